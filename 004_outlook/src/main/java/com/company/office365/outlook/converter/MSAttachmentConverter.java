/*
 * Converts EWS attachments into the gate-model Attachment, and only in that direction; the reverse
 * conversion always throws. Every field is read through CommonUtils.readValue, which is given a
 * fallback beside each lambda: null for id, name, type and time, MediaType.ALL for the media type,
 * false for inline and 0L for size.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.sql.Timestamp;

import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class MSAttachmentConverter extends AbstractConverter<Attachment, com.company.office365.outlook.gate.model.item.Attachment<?>> {

  @Override
  protected Converter<com.company.office365.outlook.gate.model.item.Attachment<?>, Attachment> row2dto() {
    return new Converter<com.company.office365.outlook.gate.model.item.Attachment<?>, Attachment>() {

      @Override
      public Attachment convert(com.company.office365.outlook.gate.model.item.Attachment<?> source) {
        // Converting a gate-model attachment back into an EWS Attachment is not supported. Any
        // call throws the exception built by CommonException.unsupported.
        throw CommonException.unsupported();
      }
    };
  }

  @Override
  protected Converter<Attachment, com.company.office365.outlook.gate.model.item.Attachment<?>> dto2row() {
    return new Converter<Attachment, com.company.office365.outlook.gate.model.item.Attachment<?>>() {

      @Override
      public com.company.office365.outlook.gate.model.item.Attachment<?> convert(Attachment msAttachment){
        com.company.office365.outlook.gate.model.item.Attachment<?> attachment = new com.company.office365.outlook.gate.model.item.Attachment<>();
        attachment.setId(CommonUtils.readValue(msAttachment::getId, null));
        // MediaType.valueOf parses the EWS content type string. MediaType.ALL is the fallback
        // passed in for when the type cannot be read.
        attachment.setMediaType(CommonUtils.readValue(() -> MediaType.valueOf(msAttachment.getContentType()), MediaType.ALL));
        // The EWS Date is wrapped in a Timestamp through its epoch milliseconds, then passed to
        // DatetimeUtils.getUtcDateTime.
        attachment.setLastModifiedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(msAttachment
            .getLastModifiedTime().getTime())), null));
        attachment.setName(CommonUtils.readValue(msAttachment::getName, null));
        // The type string is chosen by runtime class: a FileAttachment gives
        // "#microsoft.graph.fileAttachment" and an ItemAttachment gives
        // "#microsoft.graph.itemAttachment". Any other subclass falls through to the
        // reference-attachment string.
        attachment.setType(CommonUtils.readValue(() -> {
          if (msAttachment instanceof FileAttachment) {
            return "#microsoft.graph.fileAttachment";
          } else if (msAttachment instanceof ItemAttachment) {
            return "#microsoft.graph.itemAttachment";
          } else {
            return "#microsoft.graph.referenceAttachment";
          }
        }, null));
        // The content id is read with a null fallback, then passed through
        // StringUtils.correctValue with "" and MAX_CONTENT_ID_LENGTH before being stored.
        attachment.setContentId(StringUtils.correctValue(CommonUtils.readValue(msAttachment::getContentId, null), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));
        attachment.setInline(CommonUtils.readValue(msAttachment::getIsInline, false));
        // getSize is cast to long here, since the setter takes a long; 0L is its fallback.
        attachment.setSize(CommonUtils.readValue(() -> (long) msAttachment.getSize(), 0L));
        return attachment;
      }
    };
  }

}
