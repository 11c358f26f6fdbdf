/*
 * Graph contact, and also the recipient shape (an emailAddress) that messages and events use for
 * from, sender, the recipient lists and the organizer. Fields that only the beta endpoint returns
 * (phones, postalAddresses, websites, gender, ...) are read from beta listings.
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
 * One class serves both address-book contacts and recipients, so for a recipient most fields stay
 * null and only emailAddress is filled.
 */
@Getter
@Setter
public class Contact extends BaseResponse {
    /**
     * Null on ordinary listings; in a delta page, a non-null map marks a contact deleted since the
     * last sync.
     */
    @JsonProperty("@removed")
    private Map<String, Object> removed;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    private String changeKey;
    private String immutableId;
    private String parentFolderId;
    /**
     * Holds a recipient's single address; an address-book contact lists its addresses in
     * emailAddresses instead.
     */
    private EmailAddress emailAddress;
    private String displayName;
    private String fileAs;
    private String givenName;
    private String middleName;
    private String surname;
    private String nickName;
    private String title;
    private String generation;
    private String suffix;
    private String gender;
    private String yomiGivenName;
    private String yomiSurname;
    private String yomiCompanyName;
    private String jobTitle;
    private String companyName;
    private String department;
    private String officeLocation;
    private String profession;
    private String manager;
    private String assistantName;
    private String spouseName;
    private String businessHomePage;
    private String personalNotes;
    private String description;
    /**
     * Bound as Timestamp, so Jackson reads these two dates as date-times.
     */
    private Timestamp birthday;
    private Timestamp weddingAnniversary;
    private List<String> categories;
    private List<String> imAddresses;
    /**
     * homePhones and businessPhones are lists and mobilePhone is a single string, as in the v1.0
     * contact; the beta phones list below carries all of them, each with a type.
     */
    private List<String> homePhones;
    private List<String> businessPhones;
    private String mobilePhone;
    private List<Phone> phones;
    private List<EmailAddress> emailAddresses;
    /**
     * These three fixed addresses are the v1.0 fields, and postalAddresses holds the same kinds as
     * a typed beta list.
     */
    private Address homeAddress;
    private Address businessAddress;
    private Address otherAddress;
    private List<Address> postalAddresses;
    private List<WebSite> websites;
    /**
     * Each entry keeps its id and value as strings, in the way ExtendedProperty holds them.
     */
    private List<ExtendedProperty> singleValueExtendedProperties;
}
