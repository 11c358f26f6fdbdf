/*
 * Builds the rows for one message: a MessageRow with a checksum, body rows that split a large body
 * into numbered parts, recipient rows, and a serialized blob of the message. wrap converts the
 * source message, optionally fetching its single-value extended properties first. Unless only
 * minimal info is requested, it also builds the child rows and the blob, and each child row stores
 * the message row's id. regenerateId gives the message row a new id and re-links the children to
 * it, while their own ids stay the same.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.PostItem;

public class MessageWrapper extends AbstractWrapper<MessageRow> {
    private String basePath;

    /**
     * List of {@link MailBodyRow} for splitted body in parts
     */
    private List<MailBodyRow> bodyRows;

    /**
     * List of {@link RecipientRow}
     */
    private List<RecipientRow> recipientRows;

    /**
     * Message data in EWS format
     */
    private EmailMessage emailMessage;

    /**
     * Message data in EWS format as a post item
     */
    private PostItem postItem;

    /**
     * Previous message id
     */
    private String previousItemId;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<MailBodyRow> getBodyRows() {
        return bodyRows;
    }

    public void setBodyRows(List<MailBodyRow> bodyRows) {
        this.bodyRows = bodyRows;
    }

    public List<RecipientRow> getRecipientRows() {
        return recipientRows;
    }

    public void setRecipientRows(List<RecipientRow> recipientRows) {
        this.recipientRows = recipientRows;
    }

    public EmailMessage getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(EmailMessage emailMessage) {
        this.emailMessage = emailMessage;
    }

    public PostItem getPostItem() {
        return postItem;
    }

    public void setPostItem(PostItem postItem) {
        this.postItem = postItem;
    }

    public String getPreviousItemId() {
        return previousItemId;
    }

    public void setPreviousItemId(String previousItemId) {
        this.previousItemId = previousItemId;
    }

    /**
     * regenerate ids for {@link MessageRow}, {@link MailBodyRow} and {@link RecipientRow}
     *
     * @param sessionFactory migration session
     */
    public void regenerateId(final OutlookSessionFactory<?, ?> sessionFactory) {
        // The body and recipient lists may be null, as after a minimal wrap; valueOrEmpty then
        // skips them.
        final MessageRow messageRow = getItem();
        messageRow.generateId(sessionFactory);
        for (final MailBodyRow bodyRow : CommonUtils.valueOrEmpty(bodyRows)) {
            bodyRow.setMessageId(messageRow.getId());
        }

        for (final RecipientRow recipientRow : CommonUtils.valueOrEmpty(recipientRows)) {
            recipientRow.setMessageId(messageRow.getId());
        }
    }

    /**
     * Creates a MessageWrapper object from the source (Message)
     * It will contain message attributes and blob content
     *
     * @param sessionFactory         migration session
     * @param pointRow               {@link PointRow}
     * @param folderId               folder id
     * @param minimalInfo            if true - skip loading of {@link MailBodyRow}, {@link RecipientRow} and blob content
     * @param message                source {@link Message}
     * @param loadExtendedProperties if true - load extended properties when none are cached or present on the message
     * @return {@link MessageWrapper} object
     */
    public static MessageWrapper wrap(final OutlookSessionFactory<?, ?> sessionFactory, final PointRow pointRow, final String folderId,
                                      final boolean minimalInfo, final Message message, final boolean loadExtendedProperties) {
        sessionFactory.isAborted();

        // A value cached under the message id is used first; otherwise the properties already on
        // the message are used.
        List<ExtendedProperty> extendedProperties = CommonUtils.valueOrDefault(sessionFactory.pullCachedValue(message.getId()), message::getSingleValueExtendedProperties);

        // Fetches the properties only when none were found and the caller asked for them. The
        // request looks up the message by the user's external id and the message id, selects only
        // the id, and uses the expansion that OutlookUtil supplies.
        if (CollectionUtils.isEmpty(extendedProperties) && loadExtendedProperties) {
            final long start = DatetimeUtils.nowMillis();
            try {
                // If no UserRow is cached, the NullPointerException is caught below, and the
                // message continues with empty properties after a warning.
                final UserRow userRow = sessionFactory.peekCachedValue(UserRow.class);
                final Message tempMessage = sessionFactory.getGateFactory().getMessageGate().get(
                        Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(), "messages", message.getId()))
                                .setParam("$expand", OutlookUtil.getExpandItemSize())
                                .setParam("$select", "id")
                                .setMailboxKey(GraphMailboxThrottle.keyFor(sessionFactory, userRow.getExternalId()))
                );

                extendedProperties = tempMessage.getSingleValueExtendedProperties();
            } catch (final Exception ex) {
                // A failed fetch is logged and ignored, so the wrap goes on without extended
                // properties.
                CommonException.ignore(ex);
                sessionFactory.warn("Failed to load message size \"{}\" \"{}\". {}", message.getSubject(), message.getId(), ex.getMessage());
            } finally {
                // The time spent is recorded in the finally block, so failed fetches are measured
                // too.
                final Statistic statistic = ManagementStatistic.createStatistic("LoadMessageExternalInfo", StatisticGroup.REST);
                ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start, String.format("Message %s", message.getId()));
            }
        }

        // Sets a non-null list on the message before conversion, even when nothing was found.
        message.setSingleValueExtendedProperties(CommonUtils.valueOrDefault(extendedProperties, Collections::emptyList));
        final MessageRow messageRow = ApplicationContextProvider.getConversionService().convert(message, MessageRow.class);
        messageRow.generateId(sessionFactory);
        messageRow.setPointId(pointRow.getId());
        messageRow.setStatus(Status.ACTIVE);
        messageRow.setFolderId(folderId);
        // The checksum is computed last, so it covers the point, status and folder values set just
        // above.
        messageRow.setChecksum(RowUtils.checksum(messageRow, MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES));

        final MessageWrapper messageWrapper = new MessageWrapper();
        messageWrapper.setItem(messageRow);

        // With minimalInfo, the body rows, recipient rows and blob are left null.
        if (!minimalInfo) {
            //we need to split large bodies
            final List<String> bodies = OutlookUtil.splittingBody(sessionFactory, message.getBody());
            final List<MailBodyRow> bodyRows = new ArrayList<>(bodies.size());
            for (final String body : bodies) {
                final MailBodyRow bodyRow = new MailBodyRow();
                bodyRow.generateId(sessionFactory);
                bodyRow.setMessageId(messageRow.getId());
                // Parts are numbered from 0 in split order, so a body split into three pieces
                // gives parts 0, 1 and 2.
                bodyRow.setPart(bodyRows.size());
                bodyRow.setBody(body);
                bodyRows.add(bodyRow);
            }

            // This has to run before the cleaning step, because that step changes the caller's
            // message in place.
            final List<RecipientRow> recipientRows = MessageWrapper.parseRecipients(sessionFactory, messageRow.getId(), message);

            // clear row-level fields from the message before serializing it as the blob
            final byte[] blob = MessageWrapper.cleanMessageAndGetBytes(message);

            messageWrapper.setRecipientRows(recipientRows);
            messageWrapper.setBodyRows(bodyRows);
            messageWrapper.setBlob(blob);
        }

        return messageWrapper;
    }

    /**
     * Changes the caller's Message: after this call its id, subject, dates and flags are null.
     * Anything that needs those values must read them first, as wrap does through messageRow.
     */
    private static byte[] cleanMessageAndGetBytes(final Message message) {
        message.setId(null);
        message.setChangeKey(null);
        message.setParentFolderId(null);
        message.setLastModifiedDateTime(null);
        message.setCreatedDateTime(null);
        message.setReceivedDateTime(null);
        message.setSentDateTime(null);
        message.setHasAttachments(null);
        message.setRead(null);
        message.setDraft(null);
        message.setReadReceiptRequested(null);
        message.setDeliveryReceiptRequested(null);
        message.setInferenceClassification(null);
        message.setImportance(null);
        message.setSubject(null);

        return ByteUtils.bytes(message);
    }

    /**
     * Rows are built in a fixed order: FROM, SENDER, TO, CC and then BCC. Duplicates are kept, so
     * a contact that is both the from and the sender address gives two rows.
     */
    private static List<RecipientRow> parseRecipients(final SessionFactory<?, ?> sessionFactory, final String messageId, final Message message) {
        final List<RecipientRow> recipientRows = new ArrayList<>();

        if (Objects.nonNull(message.getFrom())) {
            recipientRows.add(getRecipient(sessionFactory, messageId, message.getFrom(), RecipientType.FROM));
        }

        if (Objects.nonNull(message.getSender())) {
            recipientRows.add(getRecipient(sessionFactory, messageId, message.getSender(), RecipientType.SENDER));
        }

        recipientRows.addAll(convertRecipients(sessionFactory, message.getToRecipients(), messageId, RecipientType.TO));
        recipientRows.addAll(convertRecipients(sessionFactory, message.getCcRecipients(), messageId, RecipientType.CC));
        recipientRows.addAll(convertRecipients(sessionFactory, message.getBccRecipients(), messageId, RecipientType.BCC));

        return recipientRows;
    }

    private static List<RecipientRow> convertRecipients(final SessionFactory<?, ?> sessionFactory, List<Contact> recipients,
                                                        final String messageId, final RecipientType type) {
        // A null or empty recipient list yields no rows.
        if (CollectionUtils.isEmpty(recipients)) {
            recipients = Collections.emptyList();
        }

        return recipients.stream()
                .map(contact -> getRecipient(sessionFactory, messageId, contact, type))
                .collect(Collectors.toList());
    }

    /**
     * Every recipient row gets its own new id and is linked to the given message id.
     */
    private static RecipientRow getRecipient(final SessionFactory<?, ?> sessionFactory, final String messageId, final Contact contact, final RecipientType type) {
        final RecipientRow recipientRow = ApplicationContextProvider.getConversionService().convert(contact, RecipientRow.class);
        recipientRow.generateId(sessionFactory);
        recipientRow.setMessageId(messageId);
        recipientRow.setType(type);
        return recipientRow;
    }
}
