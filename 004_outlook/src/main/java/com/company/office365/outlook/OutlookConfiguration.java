/*
 * Spring configuration that, once its bean is built, registers blob-cleanup handlers for the
 * Office 365 contact, mail, event and OneNote data. Each handler ties a blob name (a BlobPrefix
 * prefix plus "content.blob") to a row class and an integer. It also registers the mail attachment
 * rows with the file DAO. It then sets JVM system properties so that StAX factory lookups resolve
 * to the module's own factory classes. Finally, it supplies a prototype-scoped ExchangeService
 * backed by EwsService.
 */
package com.company.office365.outlook;

import com.company.core.BlobCleanup;
import com.company.core.dao.impl.FileDaoImpl;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.service.EwsService;
import com.company.product.data.BlobPrefix;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

@Configuration
@ComponentScan("com.company.office365.outlook")
@PropertySource("classpath:com/company/office365/outlook/outlook.properties")
public class OutlookConfiguration {

  /**
   * Runs once after the configuration bean is created. Every registration here is a static call on
   * BlobCleanup or FileDaoImpl, so its effect does not belong to this bean instance.
   */
  @PostConstruct
  private void init() {
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_CONTACT.getPrefix() + "content.blob", ContactRow.class, ContactRow.ID_INDEX);
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_CONTACT_PHOTO.getPrefix() + "content.blob", ContactRow.class, ContactRow.ID_INDEX);
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_MAIL.getPrefix() + "content.blob", MessageRow.class, MessageRow.ID_INDEX);
    // The attachment prefixes take a list of pairs instead of a single class and integer. The same
    // row class is listed twice, with the file id column before the id column, here and for event
    // attachments.
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_MAIL_ATTACHMENT.getPrefix() + "content.blob",
        Arrays.asList(Pair.of(MailAttachmentRow.class, MailAttachmentRow.FILE_ID_INDEX),
            Pair.of(MailAttachmentRow.class, MailAttachmentRow.ID_INDEX)));
    // Only MailAttachmentRow is registered with registerFileIdBlobName. CalendarAttachmentRow gets
    // no such call.
    FileDaoImpl.registerFileIdBlobName(MailAttachmentRow.class);
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_EVENT.getPrefix() + "content.blob", CalendarRow.class, CalendarRow.ID_INDEX);
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_EVENT_ATTACHMENT.getPrefix() + "content.blob",
        Arrays.asList(Pair.of(CalendarAttachmentRow.class, CalendarAttachmentRow.FILE_ID_INDEX),
            Pair.of(CalendarAttachmentRow.class, CalendarAttachmentRow.ID_INDEX)));

    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_ONE_NOTE.getPrefix() + "content.blob", OneNoteRow.class, OneNoteRow.ID_INDEX);
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_ONE_NOTE_CONTENT.getPrefix() + "content.blob", OneNoteRow.class, OneNoteRow.ID_INDEX);
    BlobCleanup.registerHandler(BlobPrefix.OFFICE365_ONE_RESOURCE.getPrefix() + "content.blob", OneNoteResourceRow.class, OneNoteResourceRow.ID_INDEX);

    // Register the custom StAX factories system-wide
    System.setProperty(XMLInputFactory.class.getName(),"com.company.office365.outlook.util.MsWstxInputFactory");
    // These properties are process-wide. Any later XMLInputFactory or XMLOutputFactory lookup
    // anywhere in the JVM that honours the system property picks these classes. Factories created
    // before init runs are not affected.
    System.setProperty(XMLOutputFactory.class.getName(),"com.company.office365.outlook.util.MsWstxOutputFactory");
  }

  /**
   * Prototype scope means every injection point or getBean call gets a new EwsService built from
   * the supplied SessionFactory. Callers therefore never share one ExchangeService instance.
   */
  @Bean
  @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  public ExchangeService exchangeService(SessionFactory<?, ?> sessionFactory) {
    return new EwsService(sessionFactory);
  }

}
