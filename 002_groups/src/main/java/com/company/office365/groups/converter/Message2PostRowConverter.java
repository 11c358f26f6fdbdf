/*
 * Builds PostRow records from Outlook Message items, while the converter from row2dto always
 * throws CommonException.unsupported(). The mapping follows PostConverter but also copies subject,
 * internet message id and in-reply-to. It also takes the immutable id from getImmutableId rather
 * than from getId.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converter between {@link Message} and {@link PostRow}.
 */
@Component
public class Message2PostRowConverter extends AbstractConverter<Message, PostRow> {
    @Override
    protected Converter<PostRow, Message> row2dto() {
        return new Converter<PostRow, Message>() {
            @Override
            public Message convert(PostRow row) {
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<Message, PostRow> dto2row() {
        return new Converter<Message, PostRow>() {
            @Override
            public PostRow convert(Message dto) {
                final PostRow row = new PostRow();
                row.setExternalId(dto.getId());
                row.setChangeKey(dto.getChangeKey());
                row.setSubject(dto.getSubject());
                // Sender address and name are set only when both the contact and its email address
                // are present.
                final Contact contact = dto.getSender();
                if (Objects.nonNull(contact)) {
                    final EmailAddress email = contact.getEmailAddress();
                    if (Objects.nonNull(email)) {
                        row.setSenderAddress(email.getAddress());
                        row.setSenderName(email.getName());
                    }
                }
                // The three timestamps are converted with no null checks.
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setReceived(DatetimeUtils.getDateTimeZone(dto.getReceivedDateTime()));
                row.setHasAttachment(dto.getHasAttachments());
                row.setInternetMessageId(dto.getInternetMessageId());
                row.setInReplyTo(dto.getInReplyTo());
                // The immutable id is bounded by StringUtils.correctValue with an empty default
                // and a limit of OutlookUtil.MAX_IMMUTABLE_ID_LENGTH.
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                row.setImportance(dto.getImportance());
                // Size stays 0 when the property list is null or holds no property with the size
                // tag.
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties())) {
                    // Each property id is compared with the id OutlookUtil.pidTagHex builds from
                    // PID_TAG_ITEM_SIZE, and non-matching properties are skipped.
                    for (ExtendedProperty prop : dto.getSingleValueExtendedProperties()) {
                        // 0x0E08: message size property tag
                        if (!Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), prop.getId()))
                            continue;
                        // The first match wins because of the break. For example, a value "2048"
                        // gives 2048, while a non-numeric value makes Long.valueOf throw
                        // NumberFormatException.
                        row.setSize(Long.valueOf(prop.getValue()));
                        break;
                    }
                }
                return row;
            }
        };
    }
}
