/*
 * Graph event. The organizer is read into eventOrganizer (a recipient), the event type
 * (singleInstance, occurrence, exception, seriesMaster) into eventType, and @removed marks an
 * event deleted in a delta page.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Event fields sit beside the id and error inherited from BaseResponse, and Jackson also applies
 * that class's ignore-unknown and non-null rules here.
 */
@Getter
@Setter
public class Calendar extends BaseResponse {
    /**
     * Null on ordinary listings. A non-null map marks a removed event, and Graph's payload is kept
     * as raw JSON values.
     */
    @JsonProperty("@removed")
    private Map<String, Object> removed;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    private String changeKey;
    private String immutableId;
    private String subject;
    private Body body;
    private Importance importance;
    private List<String> categories;
    /**
     * Boolean wrappers rather than boolean, here and in the flags below, so an absent property
     * stays null instead of reading as false.
     */
    @JsonProperty("hasAttachments")
    private Boolean hasAttachments;
    @JsonProperty("isReminderOn")
    private Boolean reminderOn;
    private Integer reminderMinutesBeforeStart;
    @JsonProperty("isAllDay")
    private Boolean allDay;
    @JsonProperty("isDraft")
    private Boolean draft;
    @JsonProperty("type")
    private EventType eventType;
    /**
     * Only dateTime is kept for start and end; the timeZone Graph sends beside it is dropped
     * because DateTimeZone ignores unknown properties.
     */
    private DateTimeZone start;
    private DateTimeZone end;
    private String originalStartTimeZone;
    private String originalEndTimeZone;
    private Location location;
    /**
     * The organizer uses the same Contact shape as the attendees, and its emailAddress holds the
     * name and SMTP address.
     */
    @JsonProperty("organizer")
    private Contact eventOrganizer;
    private List<Attendee> attendees;
    /**
     * Each entry keeps its id and value as strings, in the way ExtendedProperty holds them.
     */
    private List<ExtendedProperty> singleValueExtendedProperties;
}
