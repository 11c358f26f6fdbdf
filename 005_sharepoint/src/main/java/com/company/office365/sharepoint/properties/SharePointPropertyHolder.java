/*
 * Exposes SharePoint tuning settings as getters that each perform a fresh lookup through the
 * static ApplicationContextProvider: request-attempt sleep, list and user name filters, per-level
 * thread counts, parallelization thresholds, list templates and two flags. The class keeps no
 * state of its own, so as a Spring @Component it can be injected anywhere, and every call returns
 * whatever the provider yields at that moment. Getters that pass a second argument supply a
 * fallback for an absent property. The rest leave missing-property handling to the provider.
 */
package com.company.office365.sharepoint.properties;

import com.company.core.ApplicationContextProvider;

import org.springframework.stereotype.Component;

@Component
public class SharePointPropertyHolder {

    /**
     * Falls back to 500 when the property is absent.
     */
    public long getSleepBeforeRequestAttemptTimeout() {
        return ApplicationContextProvider.getLongEnvironmentProperty(
                "sharepoint.sleep.before.request.attempt.timeout", 500L);
    }

    /**
     * The property holds several values, returned as an array. What an absent property yields is
     * decided by getStringEnvironmentProperties.
     */
    public String[] getIgnorableListNames() {
        return ApplicationContextProvider.getStringEnvironmentProperties(
                "sharepoint.ignorable.list.names");
    }

    public String[] getSystemUserNames() {
        return ApplicationContextProvider.getStringEnvironmentProperties(
                "sharepoint.system.user.names");
    }

    /**
     * Service list names and their display names come from two separate properties, and nothing
     * here keeps the two arrays aligned by index.
     */
    public String[] getServiceListNames() {
        return ApplicationContextProvider.getStringEnvironmentProperties(
                "sharepoint.service.list.names");
    }

    public String[] getServiceListDisplayNames() {
        return ApplicationContextProvider.getStringEnvironmentProperties(
                "sharepoint.service.list.display.names");
    }

    /**
     * Both this timeout and the next default to 0 when unset.
     */
    public long getBlockingQueueTimeout() {
        return ApplicationContextProvider.getLongEnvironmentProperty(
                "sharepoint.blocking.queue.timeout", 0L);
    }

    public long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return ApplicationContextProvider.getLongEnvironmentProperty(
                "sharepoint.before.item.process.new.thread.start.sleep.timeout", 0L);
    }

    /**
     * None of the max thread counts passes a fallback, unlike the min-count thresholds further
     * down. An unset property here therefore depends on how getIntProperty treats a missing key.
     */
    public int getSiteBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.site.backup.max.thread.count");
    }

    public int getListBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.list.backup.max.thread.count");
    }

    public int getListItemBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.list.item.backup.max.thread.count");
    }

    public int getListItemAttachmentBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.list.item.attachment.backup.max.thread.count");
    }

    public int getListItemCommentBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.list.item.comment.backup.max.thread.count");
    }

    public int getSiteDriveBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.site.drive.backup.max.thread.count");
    }

    public int getListContentTypeBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.list.content.type.backup.max.thread.count");
    }

    public int getListColumnBackupMaxThreadCount() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.list.column.backup.max.thread.count");
    }

    /**
     * Each min-count threshold defaults to 2 when its property is absent.
     */
    public int getMinSiteCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.site.count.to.be.paralleled", 2);
    }

    public int getMinListCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.list.count.to.be.paralleled", 2);
    }

    public int getMinListItemCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.list.item.count.to.be.paralleled", 2);
    }

    public int getMinListItemAttachmentCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.list.item.attachment.count.to.be.paralleled", 2);
    }

    public int getMinListItemCommentCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.list.item.comment.count.to.be.paralleled", 2);
    }

    public int getMinSiteDriveCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.site.drive.count.to.be.paralleled", 2);
    }

    public int getMinListContentTypeCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.list.content.type.count.to.be.paralleled", 2);
    }

    public int getMinListColumnCountToBeParalleled() {
        return ApplicationContextProvider.getIntProperty(
                "sharepoint.min.list.column.count.to.be.paralleled", 2);
    }

    /**
     * Unset gives 3. The clamp on the next line guarantees at least one attempt: a configured 0 or
     * -4 becomes 1, while 5 stays 5.
     */
    public int getGateDataListValidationAttemptMaxNumber() {
        int value = ApplicationContextProvider.getIntProperty("sharepoint.gate.data.list.validation.attempt.max.number", 3);
        return Math.max(value, 1);
    }

    /**
     * Both list templates are read as raw strings through getProperty with no fallback.
     */
    public String getDefaultDocumentLibraryListTemplate() {
        return ApplicationContextProvider.getProperty(
                "sharepoint.default.document.library.list.template");
    }

    public String getDefaultNotDocumentLibraryListTemplate() {
        return ApplicationContextProvider.getProperty(
                "sharepoint.default.not.document.library.list.template");
    }

    /**
     * Defaults to false, so drive items are calculated in the size phase only when the property is
     * set.
     */
    public boolean isCalculateDriveItemsOnSizePhase() {
        return ApplicationContextProvider.getBoolProperty(
                "sharepoint.size.calculate.drive.items", Boolean.FALSE);
    }

    /**
     * Defaults to true, so list item delta stays enabled unless the property turns it off.
     */
    public boolean isListItemDeltaEnabled() {
        return ApplicationContextProvider.getBoolProperty(
                "sharepoint.list.item.delta.enabled", Boolean.TRUE);
    }

}
