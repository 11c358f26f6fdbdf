/*
 * Restores backed-up OneDrive items into a live drive. It refuses EXPORT recovery and checks the
 * Files.ReadWrite.All grant, then loads the source savepoint and starts the worker pool. Next it
 * walks every export path segment by segment. A drive segment sets the target drive and, when it
 * is last, hands over the drive's active root items. An item segment restores that item under the
 * parent recovered for an earlier segment. Worker futures are awaited in a finally block after the
 * finished flag is raised, whether the walk succeeds or throws.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * RECOVER of a OneDrive backup. Each export path is a slash-joined vid chain "drive/item/.../item"
 * as OPEN and SEARCH give it; an empty path means every drive of the savepoint. Path segments are
 * restored in order, each intermediate item as a bare folder under its recovered parent, the last
 * one with its whole content. Files of restored folders go through a queue drained by
 * odRecoveryConcurrentCount workers. The target drive is the recovery target user's drive, or the
 * original drive when no target is given.
 */
public class RecoveryHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    /**
     * The worker count comes from the property with a default of 30, and one
     * ConcurrentHandleProcessor is started per worker.
     */
    private final int recoveryConcurrentCount = ApplicationContextProvider.getIntProperty("odRecoveryConcurrentCount", 30);
    /**
     * The capacity property, with a default of 1000, bounds the shared queue created below.
     */
    private final int recoveryQueueCapacity = ApplicationContextProvider.getProperty(
            "onedrive.recovery.file.queue.capacity", Integer.TYPE, 1000);
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue = new LinkedBlockingQueue<>(recoveryQueueCapacity);
    /**
     * Handed to every worker with the queue, and raised only in the finally block of voidHandle.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Source item id to the id of the item restored for it, so a later segment finds its parent.
     */
    private final ConcurrentMap<String, String> recoveredDriveItemIds = new ConcurrentHashMap<>();

    /**
     * Set once before the walk, then read by the walk and by process without being passed around.
     */
    private PointRow pointRow;
    /**
     * Carries over between segments and between export paths: a drive segment always resets it,
     * while an item segment sets it only when it is still null.
     */
    private String targetDriveEid;

    @Override
    protected void voidHandle() {
        // EXPORT is refused here, so only recoveries that write into a drive continue.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.build("Unsupported recovery type!");
        }
        // The grant is checked before any worker starts, so a missing permission fails before
        // anything is written.
        if (!getSessionFactory().getGateFactory().getOAuth2Gate().hasPermission(new String[]{"Files.ReadWrite.All"})) {
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permission \"%s\" to modify OneDrive.", "Files.ReadWrite.All")
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .build();
        }
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());

        // Workers start before the walk so they can take items off the queue while segments are
        // still being processed.
        List<Future<?>> futures = startWorkers();
        try {
            recover();
        } finally {
            // The flag is raised before the wait both on success and when recover throws.
            finished.set(true);
            getSessionFactory().info("Waiting finished drive item recovery handlers...");
            ThreadUtils.waitCompleteFutures(futures);
        }
    }

    private void recover() {
        // A fresh uuid is set as the OLR helper of the status before any item is restored.
        getSessionFactory().getStatus()
                .setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setHelper(StringUtils.uuid()));

        for (OlrProtocol.ExchangeExport exchangeExport : ProtobufUtil.getExports(getSessionFactory())) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Empty segments are dropped, so "/a//b/" yields ["a", "b"], and a path that is
                // empty or made only of slashes yields none.
                List<String> vIds = Stream.of(pathToItem.split("/"))
                        .filter(StringUtils::notEmpty)
                        .collect(Collectors.toList());
                // No vids means the whole savepoint: each drive of the chain is processed as a
                // last segment, which restores all of its active root items.
                if (vIds.isEmpty()) {
                    for (DriveRow driveRow : getSessionFactory().getDaoFactory().getDriveDao()
                            .getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA)) {
                        process(driveRow.toVid(), true);
                    }
                    continue;
                }
                // Only the last segment is restored with its content, and the ids recovered for
                // earlier segments become parents for the later ones.
                for (int i = 0; i < vIds.size(); i++) {
                    process(vIds.get(i), i == vIds.size() - 1);
                }
            }
        }
    }

    private void process(String vId, boolean lastItem) {
        getSessionFactory().isAborted();
        String id = RowUtils.getVidId(vId);
        String prefix = RowUtils.getVidPrefix(vId);
        // A vid whose prefix matches but whose row is missing falls through to the checks below
        // and ends in the "Unknown vid" error.
        if (Objects.equals(DriveRow.TABLE_NAME, prefix)) {
            DriveRow driveRow = getSessionFactory().getDaoFactory().getDriveDao().get(id);
            if (Objects.nonNull(driveRow)) {
                // The target is resolved again at every drive segment, so a path that starts with
                // a drive uses that drive or the recovery target user's drive.
                targetDriveEid = getTargetDriveEid(driveRow);
                if (lastItem) {
                    for (DriveItemRow driveItemRow : getSessionFactory().getDaoFactory().getDriveItemDao()
                            .getActiveRootItemRows(pointRow, id)) {
                        // Root items are placed under "root" of the target drive with their
                        // content, which restores the drive as a whole.
                        handleChild(new RecoveryDriveItemHandler(driveItemRow, getTargetDrivePath(), "root", true, recoveryQueue));
                    }
                }
                return;
            }
        }
        if (Objects.equals(DriveItemRow.TABLE_NAME, prefix)) {
            DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(id);
            if (Objects.nonNull(driveItemRow)) {
                // Because the field survives between paths, the item's own drive is used only when
                // no earlier segment or path has set a target yet.
                if (Objects.isNull(targetDriveEid)) {
                    targetDriveEid = getTargetDriveEid(getSessionFactory().getDaoFactory().getDriveDao().get(driveItemRow.getDriveId()));
                }
                // A parent with no recovered id in this run, for instance when the path starts at
                // this item, is replaced by the target's root.
                String parentItemEid = Objects.isNull(driveItemRow.getParentId())
                        ? "root" : recoveredDriveItemIds.getOrDefault(driveItemRow.getParentId(), "root");
                // handleChild returns the id of the item the handler created, and a null leaves no
                // mapping, so later segments under this item go to root.
                String itemEid = handleChild(new RecoveryDriveItemHandler(driveItemRow, getTargetDrivePath(), parentItemEid,
                        lastItem, recoveryQueue, false));
                if (Objects.nonNull(itemEid)) {
                    recoveredDriveItemIds.put(driveItemRow.getId(), itemEid);
                }
                return;
            }
        }
        throw CommonException.build("Unknown vid \"%s\"", vId);
    }

    /**
     * The recovery target names the user whose drive receives the items; without one, items go
     * back into the drive they came from.
     */
    private String getTargetDriveEid(DriveRow driveRow) {
        String target = ProtobufUtil.getRecoveryTarget(getSessionFactory());
        if (StringUtils.isEmpty(target)) {
            return driveRow.getExternalId();
        }
        Drive drive = getSessionFactory().getGateFactory().getDriveGate()
                .get(Office365Util.createCriteriaV1(String.join("/", "users", target, "drive")));
        // An unknown user or a drive without an id fails the whole recovery with
        // EXTERNAL_OBJECT_NOT_FOUND.
        if (Objects.isNull(drive) || Objects.isNull(drive.getId())) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setMessage("There is no drive of \"%s\"", target)
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .build();
        }
        return drive.getId();
    }

    private String getTargetDrivePath() {
        // A target id "b!x" gives "drives/b!x", the base path handed to each
        // RecoveryDriveItemHandler.
        return String.join("/", "drives", targetDriveEid);
    }

    private List<Future<?>> startWorkers() {
        // All workers share this one list, which is why a copy-on-write list is used.
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryConcurrentCount; i++) {
            // Each worker runs asynchronously through SessionUtil with the same session, queue and
            // finished flag.
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(
                            getSessionFactory(), recoveryQueue, finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }
}
