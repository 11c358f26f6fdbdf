/*
 * Turns Exchange Web Services Conversation items into ConversationRow records. Only this direction
 * is supported: the converter from row2dto throws CommonException.unsupported() for any input. The
 * update time and the external id are each read through CommonUtils.readValue with a fallback
 * value. That fallback is DatetimeUtils.def() for the time and null for the id.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.ConversationRow;
import com.company.office365.outlook.util.EwsUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;

import java.sql.Timestamp;

import microsoft.exchange.webservices.data.core.service.item.Conversation;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class MSConversation2ConversationRowConverter extends AbstractConverter<Conversation, ConversationRow> {
    @Override
    protected Converter<ConversationRow, Conversation> row2dto() {
        return new Converter<ConversationRow, Conversation>() {
            @Override
            public Conversation convert(ConversationRow row) {
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<Conversation, ConversationRow> dto2row() {
        return new Converter<Conversation, ConversationRow>() {
            @Override
            public ConversationRow convert(Conversation dto) {
                final ConversationRow row = new ConversationRow();
                // The last delivery time is copied into a new Timestamp by its epoch milliseconds
                // before being passed to DatetimeUtils.getUtcDateTime.
                final Timestamp modified = CommonUtils.readValue(() ->
                        DatetimeUtils.getUtcDateTime(new Timestamp(dto.getLastDeliveryTime().getTime())),
                        DatetimeUtils.def());
                row.setUpdated(modified);
                row.setTopic(CommonUtils.valueOrEmpty(dto.getTopic()));
                String eid = CommonUtils.readValue(() ->
                        dto.getId().getUniqueId(), null);
                // EwsUtil.convertToMsGraphFormat is called only when an id was read; otherwise the
                // row's external id stays null.
                if (eid != null)
                    eid = EwsUtil.convertToMsGraphFormat(eid);
                row.setExternalId(eid);
                return row;
            }
        };
    }
}
