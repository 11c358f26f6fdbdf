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
            Message message = new Message();
            message.setId(EwsItemConverters.id(item));
            message.setType(CommonUtils.readValue(item::getItemClass, null));
            message.setSubject(CommonUtils.readValue(item::getSubject, null));
            message.setBody(EwsItemConverters.body(item));
            message.setImportance(EwsItemConverters.importance(item));
            message.setCategories(EwsItemConverters.categories(item));
            message.setHasAttachments(CommonUtils.readValue(item::getHasAttachments, null));
            message.setCreatedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getDateTimeCreated, null)));
            message.setLastModifiedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getLastModifiedTime, null)));
            message.setReceivedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getDateTimeReceived, null)));
            message.setSentDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getPostedTime, null)));
            message.setDraft(CommonUtils.readValue(item::getIsDraft, null));
            message.setRead(CommonUtils.readValue(item::getIsRead, null));
            message.setInternetMessageId(CommonUtils.readValue(item::getInternetMessageId, null));
            message.setFrom(EwsItemConverters.recipient(CommonUtils.readValue(item::getFrom, null)));
            message.setSender(EwsItemConverters.recipient(CommonUtils.readValue(item::getSender, null)));
            message.setFlag(EwsItemConverters.flag(item));
            message.setSingleValueExtendedProperties(EwsItemConverters.sizeProperty(item));
            return message;
        };
    }
}
