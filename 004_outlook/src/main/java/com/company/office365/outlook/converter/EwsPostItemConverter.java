/*
 * Converts an EWS post (public folder and group conversation item) into the Graph message model
 * stored for it, and only in that direction; the reverse conversion always throws. A post has no
 * recipients or receipt requests; its posted time stands for the sent time.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;

import microsoft.exchange.webservices.data.core.service.item.PostItem;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class EwsPostItemConverter extends AbstractConverter<PostItem, Message> {

    @Override
    protected Converter<Message, PostItem> row2dto() {
        return source -> {
            throw CommonException.unsupported();
        };
    }

    @Override
    protected Converter<PostItem, Message> dto2row() {
        return item -> {
            Message message = EwsItemConverters.message(item);
            message.setSentDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getPostedTime, null)));
            message.setRead(CommonUtils.readValue(item::getIsRead, null));
            message.setInternetMessageId(CommonUtils.readValue(item::getInternetMessageId, null));
            message.setFrom(EwsItemConverters.recipient(CommonUtils.readValue(item::getFrom, null)));
            message.setSender(EwsItemConverters.recipient(CommonUtils.readValue(item::getSender, null)));
            return message;
        };
    }
}
