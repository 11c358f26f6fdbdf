/*
 * Backs up a SharePoint site collection as one recovery point by overriding the hooks of
 * AbstractBackupHandler. init registers cacheable gates and collects every requested site id,
 * getBackupItem loads the top-level site row, and the size, naming and backupItems hooks work from
 * that row. backupItems brackets the site, missing-drive and drive item delta child handlers
 * between started and finished calls on the detailed counters. Every parallel job is wrapped so
 * that a failure in doHandle or processThrowable first stops the job and waits for it before the
 * failure goes on. The site gate data cache is closed after every doHandle, whether it succeeds or
 * fails.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.core.handler.Handler;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.onedrive.handler.backup.RemoveMissingDriveHandler;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.handler.ObtainSiteHandler;
import com.company.office365.sharepoint.handler.delete.SharePointDeleteBackupHandler;
import com.company.office365.sharepoint.handler.size.SharePointSizeHandler;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.product.dao.data.Condition;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class BackupHandler extends AbstractBackupHandler<Void, SharePointSessionFactory<?, ?>, SharePointSiteRow> {

    /**
     * Seconds to wait for a submitted job to end after the cooperative stop request; only when it
     * has not ended by then is its thread interrupted.
     */
    private static final long BACKGROUND_WORK_UNWIND_SECONDS = 20L;
    /**
     * Extra wait after the interrupt; a job still running after 20 + 5 = 25 seconds in total is
     * left running and only a warning is logged.
     */
    private static final long BACKGROUND_WORK_INTERRUPT_SECONDS = 5L;

    /**
     * Starts at one and is counted down in the wrapped job's finally block, so an await returns
     * true once the job has ended, whether it returned or threw.
     */
    private final CountDownLatch backgroundWorkFinished = new CountDownLatch(1);

    /**
     * Thread running the wrapped job, or null before it starts and after it ends; volatile because
     * the worker writes it and the thread stopping the backup reads it.
     */
    private volatile Thread backgroundWorker;

    /**
     * Lets only the first call to stopAndAwaitBackgroundWork run the stop sequence, since doHandle
     * and processThrowable can both call it for the same failure.
     */
    private final AtomicBoolean backgroundWorkStopStarted = new AtomicBoolean();

    /**
     * False means no job was ever handed to the superclass, so a stop has nothing to wait for.
     */
    private volatile boolean backgroundWorkSubmitted;

    /**
     * Ids of all requested sites; being a set, an id listed twice is kept once. Filled in init and
     * passed to both the size handler and the site backup handler.
     */
    private final Set<String> siteIds = new HashSet<>();

    public BackupHandler() {
        super(ApplicationContextProvider.getBean(SharePointDeleteBackupHandler.class));
        setErrorHandler(ApplicationContextProvider.getBean(SharePointErrorHandlerImpl.class));
    }

    @Override
    protected boolean hasPermissions(final SharePointSessionFactory<?, ?> sessionFactory) {
        return true;
    }

    @Override
    protected SharePointSiteRow getBackupItem(SharePointSessionFactory<?, ?> sessionFactory) {
        // Only the top-level site id is resolved here; the ObtainSiteHandler child loads its row,
        // which then serves as the item for sizing, naming and backup.
        var siteId = ProtobufUtil.getSourceOffice365TopLevelSiteId(sessionFactory);
        return handleChild(new ObtainSiteHandler<>(siteId));
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory) {
        super.init(sessionFactory);
        // Without a gate factory, the access token and request digest gates are simply not added
        // to the cacheable set.
        if (Objects.nonNull(getSessionFactory().getGateFactory())) {
            addToCacheableGateSet(getSessionFactory().getGateFactory().getSharePointApiAccessTokenGate());
            addToCacheableGateSet(getSessionFactory().getGateFactory().getSharePointApiXRequestDigestGate());
        }
        var siteCount = ProtobufUtil.getSourceOffice365SiteCount(sessionFactory);
        for (int i = 0; i < siteCount; i++) {
            siteIds.add(ProtobufUtil.getSourceOffice365SiteId(sessionFactory, i));
        }
    }

    @Override
    protected Runnable createBackupSizeJob(SharePointSessionFactory<?, ?> sessionFactory,
                                           SharePointSiteRow sharePointSiteRow, PointRow pointRow) {
        // Example: with the property false and a parent id present, the flag stays false and
        // backupItems later seeds the discovered counters from the previous point; with no parent
        // id, the flag becomes true.
        var noParentToInheritFrom = StringUtils.isEmpty(pointRow.getParentId());
        // A point without a parent has nothing to inherit drive items from, so they are always
        // calculated on the size phase in that case.
        sessionFactory.setCalculateDriveItemsOnSizePhase
                (ApplicationContextProvider.getBean(SharePointPropertyHolder.class).isCalculateDriveItemsOnSizePhase() || noParentToInheritFrom);
        return super.createBackupSizeJob(sessionFactory, sharePointSiteRow, pointRow);
    }

    @Override
    protected void addParallelJob(final Runnable runnable) {
        // The flag below is set only after super.addParallelJob returns, so a submission that
        // throws leaves nothing counted as submitted.
        super.addParallelJob(wrapForStopping(runnable));
        backgroundWorkSubmitted = true;
    }

    private Runnable wrapForStopping(final Runnable job) {
        // Tracks the worker thread and the end of the job so a failing backup can stop and await it.
        return () -> {
            // Recorded when the job starts so the stop sequence can interrupt this exact thread;
            // if the job has not started yet, the field is null and no interrupt is sent.
            backgroundWorker = Thread.currentThread();
            try {
                job.run();
            } finally {
                // Clear a pending interrupt before the thread is handed back.
                Thread.interrupted();
                backgroundWorker = null;
                // Counted down last, so a waiter released by the latch already sees
                // backgroundWorker cleared.
                backgroundWorkFinished.countDown();
            }
        };
    }

    private void stopAndAwaitBackgroundWork() {
        // A second call, for example processThrowable after doHandle already stopped the work,
        // returns at once without waiting again.
        if (!backgroundWorkStopStarted.compareAndSet(false, true)) {
            return;
        }

        // The cooperative stop request is always sent, whether or not a job was submitted.
        getSessionFactory().stopBackgroundWork();
        if (!backgroundWorkSubmitted) {
            // Nothing was submitted, so there is nothing to wait for.
            return;
        }

        // True means the job ended within 20 seconds on its own, so no interrupt is needed.
        if (awaitBackgroundWork(BACKGROUND_WORK_UNWIND_SECONDS)) {
            return;
        }

        // The job did not stop on request; interrupt its thread and wait a little longer.
        var worker = backgroundWorker;
        if (Objects.nonNull(worker)) {
            // The session factory is told which thread is being interrupted before the interrupt
            // is sent.
            getSessionFactory().backgroundWorkerInterrupted(worker);
            worker.interrupt();
        }
        // A failed second wait only logs; the caller then carries on with the failure while the
        // job may still be running.
        if (!awaitBackgroundWork(BACKGROUND_WORK_INTERRUPT_SECONDS)) {
            getSessionFactory().warn(
                    "Size calculation did not stop within {} seconds; reporting the backup failure without it",
                    BACKGROUND_WORK_UNWIND_SECONDS + BACKGROUND_WORK_INTERRUPT_SECONDS);
        }
    }

    /**
     * Returns true only if the latch reached zero within the timeout; false on timeout or when the
     * waiting thread itself is interrupted.
     */
    private boolean awaitBackgroundWork(final long timeoutSeconds) {
        try {
            return backgroundWorkFinished.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    protected Long getBackupSize(SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteRow sharePointSiteRow) {
        // A fresh size handler is initialized with the top-level site's external id and all
        // requested site ids, and its handleChild result is the backup size.
        SharePointSizeHandler sharePointSizeHandler = ApplicationContextProvider.getBean(SharePointSizeHandler.class);
        sharePointSizeHandler.init(sessionFactory, sharePointSiteRow.getExternalId(), siteIds);
        return handleChild(sharePointSizeHandler);
    }

    @Override
    protected String getBackupName(SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteRow sharePointSiteRow) {
        // The display name is preferred over the site's internal name, through
        // CommonUtils.valueOrDefault.
        return CommonUtils.valueOrDefault(sharePointSiteRow.getDisplayName(), sharePointSiteRow.getName());
    }

    @Override
    protected String getPointName(SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteRow sharePointSiteRow) {
        // The point is named after the site's external id, not after its display name.
        return sharePointSiteRow.getExternalId();
    }

    protected void createPointAttributes(PointRow pointRow) {
        // The point ids returned for this point scope the database-derived full counts for lists
        // and list items further down.
        var allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        // For synthetic backups, acquireItemsCount runs on the site, list and list item counters
        // before they are read below.
        if (BackupUtil.isSyntheticType(getSessionFactory())) {
            SessionUtil.acquireItemsCount(getSessionFactory().getDetailedSites());
            SessionUtil.acquireItemsCount(getSessionFactory().getDetailedLists());
            SessionUtil.acquireItemsCount(getSessionFactory().getDetailedListItems());
        }
        // The OneDrive handler writes its own attributes from this factory.
        com.company.office365.onedrive.handler.backup.BackupHandler
                .createPointAttributes(pointRow, getSessionFactory());
        // For sites and drives, the saved count gives the plain attribute and the processed count
        // gives the _FULL attribute.
        var sitePointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.SITE_COUNT,
                getSessionFactory().getDetailedSites().getSavedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(sitePointAttributeRow);
        var siteFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.SITE_COUNT_FULL,
                getSessionFactory().getDetailedSites().getProcessedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(siteFullPointAttributeRow);
        var drivePointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.DRIVE_COUNT,
                getSessionFactory().getDetailedDrives().getSavedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(drivePointAttributeRow);
        var driveFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.DRIVE_COUNT_FULL,
                getSessionFactory().getDetailedDrives().getProcessedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(driveFullPointAttributeRow);
        var listPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.LIST_COUNT,
                getSessionFactory().getDetailedLists().getSavedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(listPointAttributeRow);
        // The full list count comes from the database rather than from a counter; the filter puts
        // a DELETE status condition in the status column and the point ids in the point id column.
        var listFilter = new SharePointListRow();
        listFilter.setColumnValue(SharePointListRow.STATUS_INDEX, Condition.create(Status.DELETE));
        listFilter.setColumnValue(SharePointListRow.POINT_ID_INDEX, allPointIds);
        var listFullCount = getSessionFactory().getDaoFactory().getSharePointListDao().getRecursiveCount(listFilter);
        var listFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.LIST_COUNT_FULL,
                listFullCount);
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(listFullPointAttributeRow);
        var listItemPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.LIST_ITEM_COUNT,
                getSessionFactory().getDetailedListItems().getSavedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(listItemPointAttributeRow);
        // Count only alive list items.
        long listItemFullCount = getSessionFactory().getDaoFactory().getSharePointListItemDao().getAliveCount(allPointIds);
        var listItemFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.LIST_ITEM_COUNT_FULL,
                listItemFullCount);
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(listItemFullPointAttributeRow);
    }

    @Override
    protected Void doHandle() {
        try {
            return super.doHandle();
        } catch (RuntimeException | Error throwable) {
            // Stop background work before the failure propagates.
            stopAndAwaitBackgroundWork();
            throw throwable;
        } finally {
            closeSiteGateCache();
        }
    }

    @Override
    protected void processThrowable(ObjectRow objectRow, PointRow pointRow, Throwable throwable) {
        // Stop background work before the failure is processed.
        stopAndAwaitBackgroundWork();
        // The stop has completed, or timed out, before the superclass processes the failure.
        super.processThrowable(objectRow, pointRow, throwable);
    }

    private void closeSiteGateCache() {
        try {
            // Any Throwable is swallowed, so a failure to close the cache cannot replace the
            // exception being rethrown or fail a successful run.
            getSessionFactory().getGateFactory().getSharePointSiteGate().closeDataCache();
        } catch (Throwable throwable) {
            // Closing the cache is best effort.
            CommonException.ignore(throwable);
        }
    }

    @Override
    protected void backupItems(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                               SharePointSiteRow sharePointSiteRow) {
        if (!getSessionFactory().isCalculateDriveItemsOnSizePhase()) {
            // Drive items were not discovered on the size phase, so seed the discovered counters
            // from the previous recovery point.
            DocumentLibraryDiscoveryBaseline.seed(sessionFactory, pointRow);
        }

        // The identity-complete state is reset before this point's backfill state is loaded and
        // configured.
        sessionFactory.resetPersonLookupIdentityComplete();
        final SharePointPersonLookupIdentityBackfill.State personLookupIdentityBackfill =
                SharePointPersonLookupIdentityBackfill.load(sessionFactory, pointRow);
        // Only when the backfill is required are this point's list item point ids loaded and
        // passed along; otherwise an empty list is passed.
        sessionFactory.configurePersonLookupIdentityBackfill(personLookupIdentityBackfill.isRequired(),
                personLookupIdentityBackfill.isAllListsRequired(),
                personLookupIdentityBackfill.getPendingListIds(),
                personLookupIdentityBackfill.isRequired()
                        ? sessionFactory.getDaoFactory().getSharePointListItemDao().getPointIds(pointRow)
                        : Collections.emptyList());
        // Delta cursors are loaded from this point before the site handler runs, which is where
        // list items are backed up.
        sessionFactory.setListItemDeltaCursors(SharePointListItemDeltaCursors.load(sessionFactory, pointRow));

        // Only these four counters are started here; the drive, folder and file counters are not
        // started in this method.
        getSessionFactory().getDetailedSites().started();
        getSessionFactory().getDetailedLists().started();
        getSessionFactory().getDetailedListItems().started();
        getSessionFactory().getDetailedListItemAttachments().started();

        SharePointSiteBackupHandler sharePointSiteBackupHandler = ApplicationContextProvider.getBean(SharePointSiteBackupHandler.class);
        // The site handler must run first, because its drive rows feed RemoveMissingDriveHandler
        // next.
        sharePointSiteBackupHandler.init(this, sessionFactory, pointRow, sharePointSiteRow.getExternalId(), siteIds);
        handleChild(sharePointSiteBackupHandler);
        handleChild(new RemoveMissingDriveHandler(pointRow, sharePointSiteBackupHandler.getDriveRows()));
        // The last argument is true when the size phase did not compute drive items, the same case
        // that seeded the counters above.
        handleChild(new DriveItemDeltaBackupHandler(pointRow, sharePointSiteRow.getDisplayName(),
                !getSessionFactory().isCalculateDriveItemsOnSizePhase()));
        if (sessionFactory.isPersonLookupIdentityReconciliationRequired()) {
            // Reconciliation finishes with the external ids of the lists that are not in DELETE
            // status.
            sessionFactory.finishPersonLookupIdentityListProcessing(getAliveListIds(sessionFactory, pointRow));
        }
        // When the point is not eligible, the migration stays pending, only an info line is
        // logged, and the backup continues.
        if (!SharePointPersonLookupIdentityBackfill.markCompleteIfEligible(sessionFactory, pointRow)) {
            sessionFactory.info("SharePoint person lookup identity migration remains pending for the next run");
        }

        // Finished in the reverse order of started; this is not reached if a child handler throws.
        getSessionFactory().getDetailedListItemAttachments().finished();
        getSessionFactory().getDetailedListItems().finished();
        getSessionFactory().getDetailedLists().finished();
        getSessionFactory().getDetailedSites().finished();
    }

    private Set<String> getAliveListIds(final SharePointSessionFactory<?, ?> sessionFactory,
                                        final PointRow pointRow) {
        final List<SharePointListRow> listRows =
                sessionFactory.getDaoFactory().getSharePointListDao().getRecursiveFull(
                        pointRow, SharePointListDao.EMPTY_CRITERIA);
        // A null result from the DAO is treated as no lists.
        if (Objects.isNull(listRows)) {
            return Collections.emptySet();
        }
        // Example: rows A (alive), B (DELETE) and C (alive but with an empty external id) give
        // {A}.
        return listRows.stream()
                .filter(listRow -> !Objects.equals(Status.DELETE, listRow.getStatus()))
                .map(SharePointListRow::getExternalId)
                .filter(StringUtils::notEmpty)
                .collect(Collectors.toSet());
    }

    @Override
    protected void logBackupDetails(SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteRow sharePointSiteRow) {
        // Logs seven counters, including drives, folders and files, which backupItems does not
        // start itself.
        logDetails("Sites", sessionFactory.getDetailedSites());
        logDetails("Drives", sessionFactory.getDetailedDrives());
        logDetails("Folders", sessionFactory.getDetailedFolders());
        logDetails("Files", sessionFactory.getDetailedFiles());
        logDetails("Lists", sessionFactory.getDetailedLists());
        logDetails("List items", sessionFactory.getDetailedListItems());
        logDetails("List item attachments", sessionFactory.getDetailedListItemAttachments());
    }

}
