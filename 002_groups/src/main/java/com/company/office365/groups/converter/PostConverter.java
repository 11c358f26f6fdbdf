/*
 * Builds PostRow records from group Post DTOs, while the reverse direction returns a new empty
 * Post and copies nothing from the row. The sender is read through a null-guarded chain.
 * Timestamps go through DatetimeUtils.getDateTimeZone, and the size comes from a single-value
 * extended property, defaulting to 0.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class PostConverter extends AbstractConverter<Post, PostRow> {
    @Override
    protected Converter<PostRow, Post> row2dto() {
        return new Converter<PostRow, Post>() {
            @Override
            public Post convert(PostRow row) {
                // No row field is read, so a stored post cannot be rebuilt through this converter.
                return new Post();
            }
        };
    }

    @Override
    protected Converter<Post, PostRow> dto2row() {
        return new Converter<Post, PostRow>() {
            @Override
            public PostRow convert(Post dto) {
                final PostRow row = new PostRow();
                row.setExternalId(dto.getId());
                row.setChangeKey(dto.getChangeKey());
                // Sender address and name are written only when both contact and email address
                // exist; a post without a sender leaves them unset.
                final Contact contact = dto.getSender();
                if (Objects.nonNull(contact)) {
                    final EmailAddress email = contact.getEmailAddress();
                    if (Objects.nonNull(email)) {
                        row.setSenderAddress(email.getAddress());
                        row.setSenderName(email.getName());
                    }
                }
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setReceived(DatetimeUtils.getDateTimeZone(dto.getReceivedDateTime()));
                row.setHasAttachment(dto.getHasAttachments());
                // The immutable id reuses getId, the same value as the external id, bounded to
                // MAX_IMMUTABLE_ID_LENGTH by StringUtils.correctValue with an empty default.
                row.setImmutableId(StringUtils.correctValue(dto.getId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                row.setImportance(dto.getImportance());
                // The size stays 0 until the loop finds the tagged property; a null property list
                // skips the loop entirely.
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties())) {
                    for (ExtendedProperty prop : dto.getSingleValueExtendedProperties()) {
                        // 0x0E08: message size property tag
                        if (! Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), prop.getId()))
                            continue;
                        // The first property with the matching id wins. For example, a value
                        // "5120" sets size 5120, while a non-numeric value makes Long.valueOf
                        // throw NumberFormatException.
                        row.setSize(Long.valueOf(prop.getValue()));
                        break;
                    }
                }
                return row;
            }
        };
    }
}
