/*
 * Backs up one Office 365 group and its photo into a backup point. voidHandle starts three
 * single-worker stages linked by bounded queues: a batch photo loader fed by backupGroupItems, a
 * content loader that downloads the photo bytes, and a saver that writes them to file storage.
 * backupGroupItems runs inside a transaction. It saves the group row, which on incremental backups
 * is kept only when its checksum differs from the last savepoint, and queues one photo request per
 * saved row. Shutdown is ordered through the finished, photoFinished and oidFinished flags, each
 * set only after the previous stage's futures complete, so every stage drains its input before the
 * next is told to stop.
 */
package com.company.office365.groups.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.GroupsGateFactory;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.item.Photo;
import com.company.office365.outlook.handler.backup.worker.ContentLoader;
import com.company.office365.outlook.handler.backup.worker.DataLoader;
import com.company.office365.outlook.handler.backup.worker.OidSaver;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;

public class BackupGroupHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    /**
     * Column indexes fed to RowUtils.checksum; the same array is used for the new row and for rows
     * reloaded in getExistGroupRows, so both checksums are computed the same way.
     */
    public static final int[] GROUP_CHECKSUM_INDEXES = new int[]{GroupRow.VISIBILITY_INDEX, GroupRow.DISPLAY_NAME_INDEX, GroupRow.DESCRIPTION_INDEX, GroupRow.EXTERNAL_ID_INDEX, GroupRow.TYPES_INDEX};

    private final PointRow pointRow;
    private final GroupRow groupRow;

    /**
     * Path of a photo request: backupGroupItems registers into loaderQueue, the DataLoader's
     * complete() registers into contentQueue, ContentLoader moves streams into contentSaveQueue,
     * and OidSaver consumes that.
     */
    private final BlockingQueue<ProcessHolder<Pair<GateCriteria, GroupRow>, Photo>> loaderQueue = new LinkedBlockingQueue<>(200);
    private final BlockingQueue<ProcessHolder<Pair<GateCriteria, GroupRow>, InputStream>> contentQueue = new LinkedBlockingQueue<>(200);
    private final BlockingQueue<ProcessHolder<GroupRow, InputStream>> contentSaveQueue = new LinkedBlockingQueue<>(100);
    /**
     * Stop signal for the photo DataLoader; set only after backupGroupItems has returned or
     * failed, so no more requests can arrive.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Stop signal for ContentLoader, raised only once the photo loader has finished and can no
     * longer feed contentQueue.
     */
    private final AtomicBoolean photoFinished = new AtomicBoolean(false);
    /**
     * Stop signal for OidSaver, raised only once ContentLoader has finished and can no longer feed
     * contentSaveQueue.
     */
    private final AtomicBoolean oidFinished = new AtomicBoolean(false);

    public BackupGroupHandler(PointRow pointRow, GroupRow groupRow) {

        this.pointRow = pointRow;
        this.groupRow = groupRow;

    }

    @Override
    protected void voidHandle() {

        // Group progress is opened here and closed in the innermost finally below, so finished()
        // runs even when the backup throws.
        getSessionFactory().getDetailedGroups().started();

        // Workers are started before backupGroupItems so they consume requests while the group is
        // still being processed.
        List<Future<?>> photoFutures = createPhotoFutures();
        List<Future<?>> contentFutures = createContentLoaderFutures();
        List<Future<?>> oidFutures = createOidFutures();

        try {
            TransactionalProvider.wrap(this::backupGroupItems, getSessionFactory());
        } catch (Throwable e) {
            // On failure the pending work is dropped so the workers do not keep loading or saving
            // photos for a failed backup; the error is rethrown wrapped.
            this.loaderQueue.clear();
            this.contentQueue.clear();
            ProcessHolder.closeResults(this.contentSaveQueue, getSessionFactory());
            throw CommonException.build(e);
        } finally {
            // Each wait sits in its own finally, so a failure while waiting on one stage still
            // raises the next flag and waits for the later stages.
            this.finished.set(true);
            try {
                getSessionFactory().info("Waiting finished photo loader...");
                ThreadUtils.waitCompleteFutures(photoFutures);
            } finally {
                this.photoFinished.set(true);
                try {
                    getSessionFactory().info("Waiting finished photo content loader...");
                    ThreadUtils.waitCompleteFutures(contentFutures);
                } finally {
                    this.oidFinished.set(true);
                    try {
                        getSessionFactory().info("Waiting finished photo content saver...");
                        ThreadUtils.waitCompleteFutures(oidFutures);
                    } finally {
                        getSessionFactory().info("Waiting finished group saver...");
                        getSessionFactory().getDetailedGroups().finished();
                    }
                }
            }

        }


    }

    /**
     * The loop runs once, so there is a single loader; the index only names its thread.
     */
    private List<Future<?>> createPhotoFutures() {

        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {

            futures.add(SessionUtil.async(new DataLoader<Photo, GroupRow, GroupsSessionFactory<?, ?>>(
                    Office365Util.createCriteriaBetaBatch(),
                    getSessionFactory(),
                    this.loaderQueue,
                    this.finished) {

                @Override
                protected boolean ignoreResponse(
                        HttpStatus response,
                        ProcessHolder<Pair<GateCriteria, GroupRow>, Photo> holder
                ) {

                    // A 404 is treated as a group without a photo: an empty blob is stored under
                    // the photo prefix, and true makes DataLoader ignore the response. Any other
                    // status counts one discovered attachment and returns false, leaving the
                    // response to DataLoader's normal handling.
                    if (Objects.equals(response, HttpStatus.NOT_FOUND)) {

                        GroupRow groupRow = holder.getHolder().getRight();

                        getSessionFactory().getDaoFactory().getFileDao().save(
                                "".getBytes(),
                                pointRow,
                                groupRow,
                                BlobPrefix.OFFICE365_GROUP_PHOTO
                        );

                        return true;

                    } else {

                        getSessionFactory().getDetailedGroupAttachments().getDiscoveredCount().incrementAndGet();

                    }

                    return false;
                }

                @Override
                protected ParameterizedTypeReference<BatchResponse<Photo>> getBatchResponseType() {

                    // The anonymous subclass keeps the generic type BatchResponse<Photo> at
                    // runtime, which Spring needs to deserialize the batch body.
                    return new ParameterizedTypeReference<BatchResponse<Photo>>() {
                    };

                }

                @Override
                protected void complete(ProcessHolder<Pair<GateCriteria, GroupRow>, Photo> holder) {

                    // Turns a loaded photo into a content request: "$value" is appended to the
                    // metadata request's path value, and the group row rides along into
                    // contentQueue.
                    ProcessUtil.register(
                            Office365Util.createCriteriaBeta(String.join("/", Office365Util.getPathValue(holder.getHolder().getLeft().getPath()), "$value")),
                            holder.getHolder().getRight(),
                            contentQueue
                    );

                }

            }, DataLoader.class.getSimpleName() + "Photo_" + i));

        }

        return futures;

    }

    /**
     * Single ContentLoader reading contentQueue and writing to contentSaveQueue; it watches
     * photoFinished, not finished, so it outlives the photo loader.
     */
    private List<Future<?>> createContentLoaderFutures() {

        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {

            futures.add(SessionUtil.async(new ContentLoader(
                    getSessionFactory(),
                    this.contentQueue,
                    this.contentSaveQueue,
                    this.photoFinished
            ), ContentLoader.class.getSimpleName() + "Photo_" + i));

        }

        return futures;

    }

    private List<Future<?>> createOidFutures() {

        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {

            futures.add(SessionUtil.async(new OidSaver<InputStream, GroupRow>(
                    getSessionFactory(),
                    this.contentSaveQueue,
                    this.oidFinished
            ) {

                @Override
                protected void save(ProcessHolder<GroupRow, InputStream> holder) {

                    GroupRow groupRow = holder.getHolder();

                    // try-with-resources closes the stream after the save even if it throws; the
                    // counters advance only after a successful save, and an IOException from
                    // closing is rethrown wrapped.
                    try (InputStream is = holder.getResult()) {
                        BackupGroupHandler.this.getSessionFactory().getDaoFactory().getFileDao().save(
                                is,
                                pointRow,
                                groupRow,
                                BlobPrefix.OFFICE365_GROUP_PHOTO
                        );

                        BackupGroupHandler.this.getSessionFactory().getDetailedGroupAttachments().getProcessedCount().incrementAndGet();
                        BackupGroupHandler.this.getSessionFactory().getDetailedGroupAttachments().getSavedCount().incrementAndGet();

                    } catch (IOException e) {
                        throw CommonException.build(e);
                    }

                }

            }, OidSaver.class.getSimpleName() + "GrpPht_" + i));

        }

        return futures;

    }

    private void backupGroupItems() {

        // Previous backups are prepared before any savepoint lookup below relies on them.
        RepositoryUtil.preparePreviousBackups(
                getSessionFactory(),
                this.pointRow,
                this.getSessionFactory().getDaoFactory().getGroupDao()
        );

        // The checksum is taken last, so it covers the status, point id and id set just above.
        this.groupRow.setStatus(Status.ACTIVE);
        this.groupRow.setPointId(pointRow.getId());
        this.groupRow.generateId(getSessionFactory());
        this.groupRow.setChecksum(RowUtils.checksum(this.groupRow, GROUP_CHECKSUM_INDEXES));

        List<GroupRow> groupRows = new ArrayList<>();
        groupRows.add(this.groupRow);

        // Incremental backups compare the group with the last savepoint; full backups save it
        // unconditionally.
        if (Objects.equals(BackupType.INCREMENTAL, this.pointRow.getType())) {

            List<GroupRow> existRows = getExistGroupRows(getSessionFactory(), groupRows);

            getSessionFactory().info("Found \"{}\" groups!", existRows.size());

            // Rows already marked deleted are ignored, so a group that was deleted earlier and
            // reappears is saved as new and its id is not passed to deleteTempLastSavepoint.
            existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));

            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {

                Iterator<GroupRow> iterator = groupRows.iterator();
                while (iterator.hasNext()) {
                    GroupRow receivedRow = iterator.next();
                    // A row matching an existing row by checksum is dropped as unchanged; the log
                    // after this branch counts the rest as differing by checksum.
                    if (RowUtils.contains(existRows, receivedRow, new int[]{GroupRow.CHECKSUM_INDEX})) {

                        // Only synthetic backups tell the pipe that the photo file is unchanged;
                        // otherwise the row is just dropped.
                        if (BackupUtil.isSyntheticType(getSessionFactory())) {

                            getSessionFactory().getPipeProvider().fileNotChanged(
                                    receivedRow,
                                    pointRow,
                                    BlobPrefix.OFFICE365_GROUP_PHOTO
                            );

                        }

                        iterator.remove();
                    }
                }

            } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {

                // SaaS repositories simply drop matching rows with no pipe notification.
                groupRows.removeIf(n -> RowUtils.contains(existRows, n, new int[]{GroupRow.CHECKSUM_INDEX}));

            } else {
                // Any repository type other than Stream or SaaS aborts the backup and, through
                // voidHandle's catch, clears the queues.
                throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
            }

            getSessionFactory().info("Different checksum \"{}\" groups!", groupRows.size());

            groupRows.forEach(n -> {
                // A remaining row that matches an existing row by external id but not by checksum
                // becomes MODIFY; one matching neither stays ACTIVE, as a new group.
                if (RowUtils.contains(existRows, n, new int[]{GroupRow.EXTERNAL_ID_INDEX})) {

                    n.setStatus(Status.MODIFY);

                }
            });

            // Receives the ids of every non-deleted existing row, whether or not this group was
            // saved again.
            this.getSessionFactory().getDaoFactory().getGroupDao().deleteTempLastSavepoint(
                    existRows.stream().map(GroupRow::getId).collect(
                            Collectors.toList()
                    )
            );

        }

        // The log shows the value returned by saveTotal.
        getSessionFactory().info("Save \"{}\" groups!",
                getSessionFactory()
                        .getDaoFactory()
                        .getGroupDao()
                        .saveTotal(groupRows)
        );

        // Only saved rows reach this loop, so an unchanged group's photo is not requested again.
        for (GroupRow groupRow : groupRows) {

            // The group is fetched here only to add its serialized size to the processed-size
            // total.
            Group group = getSessionFactory().getGateFactory().getGroupGate().get(Office365Util.createCriteriaV1(
                    String.join(
                            "/",
                            "groups",
                            groupRow.getExternalId()
                    )
            ));

            getSessionFactory().getProcessedSize().addAndGet(ByteUtils.bytes(group).length);

            String path = String.join(
                        "/",
                        "groups",
                        groupRow.getExternalId(),
                        "photo"
            );

            // Queues the photo metadata request for the loader thread started in voidHandle.
            ProcessUtil.register(
                    Office365Util.createCriteriaV1(path),
                    groupRow,
                    loaderQueue
            );

        }

        // The processed count grows by one per handler run, while the saved count grows by the
        // rows actually saved: 0 or 1.
        getSessionFactory().getDetailedGroups().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedGroups().getSavedCount().addAndGet(groupRows.size());

        if (Objects.equals(BackupType.INCREMENTAL, this.pointRow.getType())) {

            // The callback turns each leftover row from the last savepoint into a DELETE row under
            // this point with a fresh id; on Stream repositories it also reports the stored photo
            // file as removed.
            OutlookUtil.writeRemainingAsDeleted(
                    getSessionFactory(),
                    this.pointRow,
                    this.getSessionFactory().getDaoFactory().getGroupDao(),
                    0,
                    groupRow -> {

                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {

                            getSessionFactory().getPipeProvider().fileRemoved(
                                    getSessionFactory().getDaoFactory().getFileDao().getFile(
                                            groupRow,
                                            this.pointRow,
                                            BlobPrefix.OFFICE365_GROUP_PHOTO
                                    )
                            );

                        }

                        groupRow.generateId(getSessionFactory());
                        groupRow.setPointId(this.pointRow.getId());
                        groupRow.setStatus(Status.DELETE);

                    },
                    "groups"
            );

        }

    }

    /**
     * Looks up last-savepoint rows by external id, then reloads each one by id and recomputes its
     * checksum with GROUP_CHECKSUM_INDEXES, so it is comparable to the new row's checksum.
     */
    private List<GroupRow> getExistGroupRows(GroupsSessionFactory<?, ?> sessionFactory, List<GroupRow> groupRows) {

        List<GroupRow> existRows = sessionFactory.getDaoFactory().getGroupDao().getTempLastSavepoint(
                groupRows.stream().map(GroupRow::getExternalId).collect(
                        Collectors.toList()
                )
        );

        return existRows.stream().map(n -> {
            GroupRow groupRow = sessionFactory.getDaoFactory().getGroupDao().get(n.getId());
            groupRow.setChecksum(
                    RowUtils.checksum(groupRow, GROUP_CHECKSUM_INDEXES)
            );
            return groupRow;
        }).collect(Collectors.toList());

    }

}
