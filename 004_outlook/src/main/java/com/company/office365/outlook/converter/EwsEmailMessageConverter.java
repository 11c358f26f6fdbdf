/*
 * Converts an EWS email message into the Graph message model stored for it, and only in that
 * direction; the reverse conversion always throws. The item class is kept as the type, so the
 * recovery can tell posts and meeting messages apart.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class EwsEmailMessageConverter extends AbstractConverter<EmailMessage, Message> {

    @Override
    protected Converter<Message, EmailMessage> row2dto() {
        return source -> {
            throw CommonException.unsupported();
        };
    }

    @Override
    protected Converter<EmailMessage, Message> dto2row() {
        return item -> {
            Message message = EwsItemConverters.message(item);
            message.setSentDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getDateTimeSent, null)));
            message.setRead(CommonUtils.readValue(item::getIsRead, null));
            message.setReadReceiptRequested(CommonUtils.readValue(item::getIsReadReceiptRequested, null));
            message.setDeliveryReceiptRequested(CommonUtils.readValue(item::getIsDeliveryReceiptRequested, null));
            message.setInternetMessageId(CommonUtils.readValue(item::getInternetMessageId, null));
            message.setFrom(EwsItemConverters.recipient(CommonUtils.readValue(item::getFrom, null)));
            message.setSender(EwsItemConverters.recipient(CommonUtils.readValue(item::getSender, null)));
            message.setToRecipients(EwsItemConverters.recipients(CommonUtils.readValue(item::getToRecipients, null)));
            message.setCcRecipients(EwsItemConverters.recipients(CommonUtils.readValue(item::getCcRecipients, null)));
            message.setBccRecipients(EwsItemConverters.recipients(CommonUtils.readValue(item::getBccRecipients, null)));
            return message;
        };
    }
}
