/*
 * Field conversions shared by the converters that turn EWS items into the Graph models stored as
 * blobs: dates, body, importance, categories, addresses and the size and flag properties. Every
 * EWS getter goes through CommonUtils.readValue, so a property that was not loaded gives the
 * fallback instead of an exception.
 */
package com.company.office365.outlook.converter;

import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Flag;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;

/**
 * Holds static helpers only and is never instantiated. Most methods return null when the EWS
 * property is missing or unreadable, so the Graph model leaves that field empty; message,
 * emailAddress, sizeProperty and flag always return an object.
 */
final class EwsItemConverters {

    /**
     * MAPI tag of the follow-up flag status: 1 complete, 2 flagged.
     */
    private static final int PID_TAG_FLAG_STATUS = 4240;

    private EwsItemConverters() {
    }

    /**
     * The id is read through readValue, so an item whose id is not loaded yields null instead of
     * an exception.
     */
    static String id(Item item) {
        return CommonUtils.readValue(() -> item.getId().getUniqueId(), null);
    }

    /**
     * The message fields every EWS item has; the email and post converters add their own.
     */
    static Message message(Item item) {
        // Fills only the fields every item type has; the calling converter sets the sent time,
        // read state, internet message id, sender and recipients.
        Message message = new Message();
        message.setId(id(item));
        message.setType(CommonUtils.readValue(item::getItemClass, null));
        message.setSubject(CommonUtils.readValue(item::getSubject, null));
        message.setBody(body(item));
        message.setImportance(importance(item));
        message.setCategories(categories(item));
        message.setHasAttachments(CommonUtils.readValue(item::getHasAttachments, null));
        // Each date goes through timestamp, so a date that cannot be read stays null.
        message.setCreatedDateTime(timestamp(CommonUtils.readValue(item::getDateTimeCreated, null)));
        message.setLastModifiedDateTime(timestamp(CommonUtils.readValue(item::getLastModifiedTime, null)));
        message.setReceivedDateTime(timestamp(CommonUtils.readValue(item::getDateTimeReceived, null)));
        message.setDraft(CommonUtils.readValue(item::getIsDraft, null));
        message.setFlag(flag(item));
        // This is always a list, empty when the size is unknown.
        message.setSingleValueExtendedProperties(sizeProperty(item));
        return message;
    }

    /**
     * Converts by epoch milliseconds, so a Date of 1000 ms becomes a Timestamp of 1000 ms; null
     * maps to null.
     */
    static Timestamp timestamp(Date date) {
        return Objects.isNull(date) ? null : new Timestamp(date.getTime());
    }

    /**
     * Returns null when the body cannot be read. Otherwise it returns a Body whose content can
     * still be null if extracting the string fails.
     */
    static Body body(Item item) {
        MessageBody messageBody = CommonUtils.readValue(item::getBody, null);
        if (Objects.isNull(messageBody)) {
            return null;
        }
        Body body = new Body();
        // Only an EWS HTML body becomes HTML; every other body type becomes TEXT.
        body.setContentType(Objects.equals(messageBody.getBodyType(),
                microsoft.exchange.webservices.data.core.enumeration.property.BodyType.HTML) ? BodyType.HTML : BodyType.TEXT);
        body.setContent(CommonUtils.readValue(() -> MessageBody.getStringFromMessageBody(messageBody), null));
        return body;
    }

    /**
     * Maps High to HIGH, Low to LOW, and Normal or any other value to NORMAL; the result is null
     * only when the property cannot be read.
     */
    static Importance importance(Item item) {
        microsoft.exchange.webservices.data.core.enumeration.property.Importance importance =
                CommonUtils.readValue(item::getImportance, null);
        if (Objects.isNull(importance)) {
            return null;
        }
        switch (importance) {
            case High:
                return Importance.HIGH;
            case Low:
                return Importance.LOW;
            default:
                return Importance.NORMAL;
        }
    }

    /**
     * Copies the EWS StringList into a new ArrayList in the same order; an empty StringList gives
     * an empty list.
     */
    static List<String> categories(Item item) {
        StringList categories = CommonUtils.readValue(item::getCategories, null);
        if (Objects.isNull(categories)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        categories.forEach(result::add);
        return result;
    }

    /**
     * A null address gives null, so emailAddress is never called with null from here.
     */
    static Contact recipient(microsoft.exchange.webservices.data.property.complex.EmailAddress address) {
        if (Objects.isNull(address)) {
            return null;
        }
        Contact contact = new Contact();
        contact.setEmailAddress(emailAddress(address));
        return contact;
    }

    /**
     * Copies the name and address as they are; the argument must not be null, which recipient
     * ensures.
     */
    static EmailAddress emailAddress(microsoft.exchange.webservices.data.property.complex.EmailAddress address) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setName(address.getName());
        emailAddress.setAddress(address.getAddress());
        return emailAddress;
    }

    /**
     * Keeps the order and size of the collection, so two addresses give two Contacts. A null
     * collection gives null and an empty one gives an empty list.
     */
    static List<Contact> recipients(EmailAddressCollection addresses) {
        if (Objects.isNull(addresses)) {
            return null;
        }
        List<Contact> recipients = new ArrayList<>();
        for (microsoft.exchange.webservices.data.property.complex.EmailAddress address : addresses) {
            recipients.add(recipient(address));
        }
        return recipients;
    }

    /**
     * The item size as the size property the Graph reads expand (OutlookUtil.pidTagHex(PID_TAG_ITEM_SIZE)),
     * which the row converters read back.
     */
    static List<ExtendedProperty> sizeProperty(Item item) {
        // The size is stored as decimal text, so a size of 2048 becomes the value "2048".
        Integer size = CommonUtils.readValue(item::getSize, null);
        List<ExtendedProperty> properties = new ArrayList<>();
        if (Objects.nonNull(size)) {
            ExtendedProperty property = new ExtendedProperty();
            property.setId(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE));
            property.setValue(String.valueOf(size));
            properties.add(property);
        }
        return properties;
    }

    static Flag flag(Item item) {
        // Takes the first extended property carrying the status tag. If nothing matches, or the
        // scan throws, status stays null.
        Object status = CommonUtils.readValue(() -> {
            for (microsoft.exchange.webservices.data.property.complex.ExtendedProperty property : item.getExtendedProperties()) {
                if (Objects.equals(property.getPropertyDefinition().getTag(), PID_TAG_FLAG_STATUS)) {
                    return property.getValue();
                }
            }
            return null;
        }, null);
        Flag flag = new Flag();
        // The value is compared with boxed Integers, so it matches only when EWS returns an
        // Integer. A missing or any other value gives NOT_FLAGGED, so a status is always set.
        if (Objects.equals(status, 1)) {
            flag.setFlagStatus(FlagStatus.COMPLETE);
        } else if (Objects.equals(status, 2)) {
            flag.setFlagStatus(FlagStatus.FLAGGED);
        } else {
            flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
        }
        return flag;
    }
}
