/*
 * Converts mail messages between the API Message model and MessageRow. Reading a row restores the
 * id, timestamps, subject, classification, importance, and the receipt, draft and read flags.
 * Writing a row fills in defaults for a missing classification or importance, converts every
 * timestamp with DatetimeUtils.getDateTimeZone, reduces the flag object to a boolean and reads the
 * size from a single-value extended property. The flag state, size and immutable id are stored but
 * never read back.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.gate.model.item.Flag;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.InferenceClassification;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookMessageConverter extends AbstractConverter<Message, MessageRow> {

    @Override
    protected Converter<MessageRow, Message> row2dto() {
        return new Converter<MessageRow, Message>() {
            @Override
            public Message convert(MessageRow row) {
                Message dto = new Message();
                dto.setId(row.getExternalId());
                // Stored timestamps are copied back directly, without the getDateTimeZone
                // conversion applied when writing.
                dto.setLastModifiedDateTime(row.getModified());
                dto.setCreatedDateTime(row.getCreated());
                dto.setChangeKey(row.getChangeKey());
                dto.setReceivedDateTime(row.getReceived());
                dto.setSentDateTime(row.getSent());
                dto.setHasAttachments(row.hasAttachment());
                dto.setSubject(row.getSubject());
                dto.setInferenceClassification(row.getInferenceClassification());
                dto.setImportance(row.getImportance());
                dto.setDeliveryReceiptRequested(row.isDeliveryReceiptRequested());
                dto.setReadReceiptRequested(row.isReadReceiptRequested());
                dto.setDraft(row.isDraft());
                dto.setRead(row.isRead());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Message, MessageRow> dto2row() {
        return new Converter<Message, MessageRow>() {
            @Override
            public MessageRow convert(Message dto) {
                MessageRow row = new MessageRow();
                row.setExternalId(dto.getId());
                // A message without an inference classification is stored as FOCUSED, and one
                // without importance as NORMAL.
                row.setInferenceClassification(CommonUtils.valueOrDefault(dto.getInferenceClassification(), InferenceClassification.FOCUSED));
                row.setSubject(StringUtils.correctValue(dto.getSubject(), "", OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH));
                row.setImportance(CommonUtils.valueOrDefault(dto.getImportance(), Importance.NORMAL));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setReceived(DatetimeUtils.getDateTimeZone(dto.getReceivedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setDeliveryReceiptRequested(dto.getDeliveryReceiptRequested());
                row.setSent(DatetimeUtils.getDateTimeZone(dto.getSentDateTime()));
                row.setChangeKey(CommonUtils.valueOrEmpty(dto.getChangeKey()));
                row.setReadReceiptRequested(dto.getReadReceiptRequested());
                row.setHasAttachment(dto.getHasAttachments());
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                // The draft, read, receipt and attachment flags are copied without defaults.
                row.setDraft(dto.getDraft());
                row.setRead(dto.getRead());
                Flag flag = dto.getFlag();
                // A missing flag is treated as NOT_FLAGGED, so the flagged column becomes false.
                if (Objects.isNull(flag)) {
                    flag = new Flag();
                    flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
                }
                // Any status other than NOT_FLAGGED counts as flagged. That includes a null status
                // on an existing flag, since Objects.equals(null, NOT_FLAGGED) is false.
                row.setFlagged(!Objects.equals(flag.getFlagStatus(), FlagStatus.NOT_FLAGGED));
                // Size stays 0 unless a property with id pidTagHex(PID_TAG_ITEM_SIZE) is present. Its value is
                // parsed as a decimal long, so "5120" gives 5120, and a non-numeric value makes
                // Long.valueOf throw.
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties())) {
                    for (ExtendedProperty extendedProperty : dto.getSingleValueExtendedProperties()) {
                        // message size property tag
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), extendedProperty.getId())) {
                            row.setSize(Long.valueOf(extendedProperty.getValue()));
                            // The first match ends the search, so later duplicates of the property
                            // are ignored.
                            break;
                        }
                    }
                }
                return row;
            }
        };
    }
}
