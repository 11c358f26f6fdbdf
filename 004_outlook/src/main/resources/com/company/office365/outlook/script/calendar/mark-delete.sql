UPDATE "_OutlookCalendars"
SET "Status" = :Status;
