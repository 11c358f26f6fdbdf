UPDATE "_OutlookContacts"
SET "Status" = :Status;
