/*
 * Converts contacts between the API Contact model and the stored ContactRow. Reading a row
 * restores the id, timestamps, display name and change key, plus a single email address. Writing a
 * row merges the contact's email addresses into one column and picks business and mobile phones
 * through OutlookUtil.getPhones. It also reads the size and the car phone from single-value
 * extended properties.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class OutlookContactConverter extends AbstractConverter<Contact, ContactRow> {

    @Override
    protected Converter<ContactRow, Contact> row2dto() {
        return new Converter<ContactRow, Contact>() {
            @Override
            public Contact convert(ContactRow row) {
                Contact dto = new Contact();
                dto.setId(row.getExternalId());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setDisplayName(row.getDisplayName());
                dto.setChangeKey(row.getChangeKey());
                // The EmailAddress is built first and attached only if its address is non-empty. A
                // contact stored without an address therefore comes back with no email address
                // object at all.
                EmailAddress emailAddress = new EmailAddress();
                emailAddress.setAddress(row.getEmailAddress());
                if (StringUtils.notEmpty(emailAddress.getAddress())) {
                    dto.setEmailAddress(emailAddress);
                }
                return dto;
            }
        };
    }

    @Override
    protected Converter<Contact, ContactRow> dto2row() {
        return new Converter<Contact, ContactRow>() {
            @Override
            public ContactRow convert(Contact dto) {
                ContactRow row = new ContactRow();
                row.setExternalId(dto.getId());
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", OutlookUtil.MAX_CONTACT_NAME_LENGTH));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setChangeKey(CommonUtils.valueOrEmpty(dto.getChangeKey()));
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                // Phones are looked up only when the phone collection exists; otherwise both phone
                // columns stay unset.
                if (!Objects.isNull(dto.getPhones())) {
                    row.setBusinessPhone(OutlookUtil.getPhones(dto.getPhones(), "business"));
                    row.setCellPhone(OutlookUtil.getPhones(dto.getPhones(), "mobile"));
                }
                // The address list takes priority over the single emailAddress field, and its
                // entries are joined with spaces, so "a@x" and "b@y" are stored as "a@x b@y". If
                // both are absent, this block never sets the column.
                if (!CollectionUtils.isEmpty(dto.getEmailAddresses())) {
                    row.setEmailAddress(
                            dto.getEmailAddresses().stream()
                                    .map(EmailAddress::getAddress)
                                    .collect(Collectors.joining(" ")));
                } else if (Objects.nonNull(dto.getEmailAddress())) {
                    row.setEmailAddress(CommonUtils.valueOrEmpty(dto.getEmailAddress().getAddress()));
                }
                // Placed after both branches, this one correctValue call with MAX_EMAIL_ADDRESS_LENGTH covers the
                // joined list, the single address and the unset case alike.
                row.setEmailAddress(StringUtils.correctValue(row.getEmailAddress(), "", OutlookUtil.MAX_EMAIL_ADDRESS_LENGTH));
                // Size starts at 0 and is replaced by the value of the property whose id is
                // pidTagHex(PID_TAG_ITEM_SIZE), parsed as a long; a non-numeric value throws
                // NumberFormatException.
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties())) {
                    // The loop has no break because it looks for two different properties. If an
                    // id appears more than once, its last occurrence wins.
                    for (ExtendedProperty extendedProperty : dto.getSingleValueExtendedProperties()) {
                        // message size property tag
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), extendedProperty.getId())) {
                            row.setSize(Long.valueOf(extendedProperty.getValue()));
                        }
                        // car telephone number property tag
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_CAR_TELEPHONE_NUMBER, String.class), extendedProperty.getId())) {
                            row.setCarPhone(extendedProperty.getValue());
                        }
                    }
                }
                return row;
            }
        };
    }
}
