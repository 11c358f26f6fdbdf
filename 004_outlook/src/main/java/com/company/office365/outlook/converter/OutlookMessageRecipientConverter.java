/*
 * Converts message recipients between the API Contact model and RecipientRow, which holds only an
 * email address and a name. Reading a row wraps both values in a new EmailAddress inside a new
 * Contact. Writing a row takes both from the contact's email address, each passed to correctValue
 * with its MAX_RECIPIENT_ADDRESS_LENGTH or MAX_RECIPIENT_NAME_LENGTH limit.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookMessageRecipientConverter extends AbstractConverter<Contact, RecipientRow> {


    @Override
    protected Converter<RecipientRow, Contact> row2dto() {
        return new Converter<RecipientRow, Contact>() {
            @Override
            public Contact convert(RecipientRow row) {
                // Only the email address is filled in; every other Contact field stays at its
                // default.
                Contact dto = new Contact();
                EmailAddress emailAddress = new EmailAddress();
                emailAddress.setAddress(row.getAddress());
                emailAddress.setName(row.getName());
                dto.setEmailAddress(emailAddress);
                return dto;
            }
        };
    }

    @Override
    protected Converter<Contact, RecipientRow> dto2row() {
        return new Converter<Contact, RecipientRow>() {
            @Override
            public RecipientRow convert(Contact dto) {
                RecipientRow row = new RecipientRow();
                // Precondition: the contact must carry an email address object, because no empty
                // substitute is created here.
                row.setAddress(StringUtils.correctValue(dto.getEmailAddress().getAddress(), "", OutlookUtil.MAX_RECIPIENT_ADDRESS_LENGTH));
                row.setName(StringUtils.correctValue(dto.getEmailAddress().getName(), "", OutlookUtil.MAX_RECIPIENT_NAME_LENGTH));
                return row;
            }
        };
    }
}
