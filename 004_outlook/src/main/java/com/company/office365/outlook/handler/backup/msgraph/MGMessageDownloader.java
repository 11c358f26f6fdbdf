/*
 * Downloads the full content of one message through Microsoft Graph for a given mailbox and
 * folder, retrying failed requests. It returns the message wrapped without attachments, or null
 * when the message cannot be loaded. doHandle delegates to downloadMessageWithMsGraphAPI, which
 * picks the request path from the parent folder's type, times the download and the conversion
 * separately, and hands the result to MessageWrapper.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.data.MeasureType;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.DownloadedMessageData;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

public class MGMessageDownloader extends AbstractHandler<DownloadedMessageData, OutlookSessionFactory<?, ?>> {

    private final String targetMailboxId;

    private final PointRow pointRow;

    private final FolderRow parentFolderRow;

    private final Message rawMessage;

    public MGMessageDownloader(String targetMailboxId, PointRow pointRow, FolderRow parentFolderRow, Message rawMessage) {
        this.targetMailboxId = targetMailboxId;
        this.pointRow = pointRow;
        this.parentFolderRow = parentFolderRow;
        this.rawMessage = rawMessage;
    }

    @Override
    public DownloadedMessageData doHandle() {
        return downloadMessageWithMsGraphAPI();
    }

    /**
     * Messages in LITIGATION_HOLD and IN_PLACE_HOLD folders are requested through their folder
     * path instead of the mailbox-wide messages path.
     */
    private boolean isHoldFolder() {
        FolderType type = parentFolderRow.getType();
        return FolderType.LITIGATION_HOLD.equals(type) || FolderType.IN_PLACE_HOLD.equals(type);
    }

    private boolean isDeletedItemsFolder() {
        return "Deleted Items".equalsIgnoreCase(parentFolderRow.getDisplayName());
    }

    private DownloadedMessageData downloadMessageWithMsGraphAPI() {
        getSessionFactory().info("Try to download data with MS Graph API for message ID: {}", rawMessage.getId());
        Message fullMessage;

        // For a hold folder the path is users/{mailbox}/mailFolders/{folder external
        // id}/messages/{id}; otherwise it is users/{mailbox}/messages/{id}.
        String messagePath = isHoldFolder() ? String.join("/", "users", targetMailboxId,
                "mailFolders", parentFolderRow.getExternalId(), "messages", rawMessage.getId()) :
                String.join("/", "users", targetMailboxId, "messages", rawMessage.getId());
        // try to load a few times
        int attempts = 0;

        long downloadStart = DatetimeUtils.nowMillis();
        while (true) {
            try {
                // Not-found warnings are suppressed for hold folders, or for drafts in Deleted
                // Items, because && binds tighter than ||.
                fullMessage = getSessionFactory().getGateFactory()
                        .getMessageGate().get(
                                Office365Util.createCriteriaV1(messagePath)
                                        .setSuppressNotFoundWarning(
                                                isHoldFolder() ||
                                                        Boolean.TRUE.equals(rawMessage.getDraft()) &&
                                                                isDeletedItemsFolder())
                                        .setMailboxKey(GraphMailboxThrottle.keyFor(getSessionFactory(), targetMailboxId)));
                break;
            } catch (Throwable e) {
                getSessionFactory().warn("Failed to load item", e);
                String path = OutlookUtil.getFullFolderPath(getSessionFactory(), parentFolderRow);
                String messageInfo = StringUtils.getDetails(rawMessage.getSubject(), rawMessage.getId());
                String details = String.join("/", path, messageInfo);
                // isRetryReached is checked first, and when it is true the counter is not touched.
                // Otherwise the post-increment allows retries while attempts is 0 through 20: that
                // gives 21 ten-second sleeps, so up to 22 requests before giving up.
                final boolean retryBudgetReached = OutlookUtil.isRetryReached(e, getSessionFactory(), details);
                if (!retryBudgetReached && attempts++ <= 20) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                } else {
                    // The error327 warning is added only when the give-up comes from the local
                    // counter, not from isRetryReached.
                    if (!retryBudgetReached) {
                        getSessionFactory().addWarning(NotificationService.ID.error327, details);
                        getSessionFactory().warn("retry reached {}", details);
                    }
                    getSessionFactory().info("Message not found or corrupted (case 1), message ID: {}",
                            rawMessage.getId());
                    // The download time is recorded on both the failure and the success path, and
                    // it includes retries and sleeps because downloadStart is taken before the
                    // loop.
                    getSessionFactory().measure(MeasureType.MG_MESSAGE_DOWNLOAD_DRAFT)
                            .calcInteractionTime(downloadStart);

                    return null;
                }
            }
        }
        getSessionFactory().measure(MeasureType.MG_MESSAGE_DOWNLOAD_DRAFT)
                .calcInteractionTime(downloadStart);
        // A request that returns no message also ends with null, after the timing is recorded and
        // without adding a warning.
        if (fullMessage == null) {
            getSessionFactory().info("Message not found or corrupted (case 2), message ID: {}",
                    rawMessage.getId());

            return null;
        }
        long convertStart = DatetimeUtils.nowMillis();
        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, parentFolderRow.getId(),
                false, fullMessage, false);
        getSessionFactory().measure(MeasureType.MG_MESSAGE_CONVERT)
                .calcInteractionTime(convertStart);

        // The result carries the mailbox id and the raw message from the listing alongside the
        // wrapper.
        return DownloadedMessageData.withoutAttachments(targetMailboxId, rawMessage, messageWrapper);
    }


}
