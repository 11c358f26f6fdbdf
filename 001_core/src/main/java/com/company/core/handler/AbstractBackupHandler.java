/*
 * Runs one backup through a fixed sequence of steps, with subclasses supplying the item, its
 * names, its size, its point attributes and the actual copying. doHandle checks permissions and,
 * in stream mode, prepares a fresh metadata file, either empty or seeded from the latest
 * savepoint. It then creates the object and point rows and caches them on the session factory, and
 * starts a size job in parallel while backupItems runs. Once the work and all waits are done,
 * finalizeBackup always runs: in stream mode it cleans up or promotes an incremental point to
 * full, ships the metadata, waits for the transporter and publishes the repository status. A
 * failure marks the point corrupted and deletes it, and any finalization error is attached to the
 * first failure as suppressed.
 */
package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.gate.CacheableGate;
import com.company.core.process.RowSaverProcess;
import com.company.core.service.ExecutionLogService;
import com.company.core.service.TransporterService;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.BooleanUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class AbstractBackupHandler<T, S extends SessionFactory<?, ?>, R> extends AbstractExtendedHandler<T, S> {
    /**
     * Holds the gates registered through addToCacheableGateSet; clearCache empties it as the last
     * step of finalizeBackup.
     */
    private final GateCacher gateCacher = new GateCacher();
    /**
     * May be null: deleteBackup checks for null before delegating to it.
     */
    private final AbstractDeleteBackupV2Handler<T, S> deleteBackupHandler;
    /**
     * Futures of jobs started through addParallelJob; doHandle blocks on all of them after
     * backupItems returns.
     */
    private final List<Future<?>> parallelJobs = new ArrayList<>();

    public AbstractBackupHandler(final AbstractDeleteBackupV2Handler<T, S> deleteBackupHandler) {
        this.deleteBackupHandler = deleteBackupHandler;
    }

    protected abstract boolean hasPermissions(S sessionFactory);

    protected abstract String getBackupName(S sessionFactory, R backupItem);

    protected abstract String getPointName(S sessionFactory, R backupItem);

    protected abstract void backupItems(S sessionFactory, PointRow currentPoint, R backupItem);

    protected abstract R getBackupItem(S sessionFactory);

    protected abstract Long getBackupSize(S sessionFactory, R backupItem);

    protected abstract void logBackupDetails(S sessionFactory, R backupItem);

    public AbstractDeleteBackupV2Handler<T, S> getDeleteBackupHandler() {
        return deleteBackupHandler;
    }

    protected void logDetails(final String spec, final DetailedInfo details) {
        getSessionFactory().info("{} discovered: {}, processed: {}, saved: {}",
            spec,
            details.getDiscoveredCount().get(),
            details.getProcessedCount().get(),
            details.getSavedCount().get());
    }

    /**
     * Downloads the savepoint file whose name matches the local metadata file. doHandle calls this
     * only when a previous savepoint id exists and the file has just been deleted.
     */
    protected void preloadBlobs(final S sessionFactory, final String savepointId, final File metadataFile) {
        SaaS2StreamUtils.downloadFile(sessionFactory, savepointId, metadataFile.getName());
    }

    /**
     * Runs the job asynchronously and records its future, so the wait after backupItems also
     * covers this job.
     */
    protected void addParallelJob(Runnable job) {
        parallelJobs.add(SessionUtil.async(job));
    }

    @Override
    protected T doHandle() {
        final S sessionFactory = getSessionFactory();
        // Installs the counter only when none is cached yet, so a counter already present on the
        // session keeps its value.
        if (Objects.isNull(sessionFactory.peekCachedValue(RowSaverProcess.class))) {
            sessionFactory.putCachedValue(RowSaverProcess.class, new AtomicLong(0));
        }
        if (!hasPermissions(sessionFactory)) {
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permissions to get info.")
                    .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .build();
        }
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (repositoryProvider.isStream(sessionFactory)) {
            final File metadataFile = SaaS2StreamUtils.getMetadataFile(sessionFactory);
            String latestId = SaaS2StreamUtils.getLatestSavepointId(sessionFactory);
            // For the active type the previous savepoint is ignored, so the metadata starts empty
            // instead of being seeded from earlier data.
            if (BackupUtil.isActiveType(sessionFactory)) {
                latestId = null;
            }

            final String metadataPath = metadataFile.getAbsolutePath();

            // Removes leftovers from an earlier run, so the new metadata is either empty or a
            // fresh download.
            FileUtils.delete(metadataFile);
            sessionFactory.info("Deleted existed metadata file before create new one: {}", metadataPath);

            // With no savepoint id the parent folders and an empty file are created; otherwise the
            // previous metadata is downloaded and logged, and the savepoint is released.
            if (StringUtils.isEmpty(latestId)) {
                metadataFile.getParentFile().mkdirs();
                FileUtils.write(metadataFile, "");
            } else {
                preloadBlobs(sessionFactory, latestId, metadataFile);
                final ExecutionLogService logService = ApplicationContextProvider.getBean(ExecutionLogService.class);
                logService.logList(sessionFactory, latestId);
                SaaS2StreamUtils.releaseBackup(sessionFactory, latestId);
            }
        }

        // The item is fetched once and passed to every hook, so all hooks see the same item.
        final R backupItem = getBackupItem(sessionFactory);

        final String objectName = getBackupName(sessionFactory, backupItem);
        sessionFactory.setName(objectName);
        final String pointName = getPointName(sessionFactory, backupItem);
        final ObjectRow objectRow = prepareObjectRow(objectName);
        // Both rows are cached under their runtime class, so later code can look them up on the
        // session factory by that class.
        sessionFactory.putCachedValue(objectRow.getClass(), objectRow);
        // May delete an incomplete earlier point before the new point row is built.
        final PointRow pointRow = preparePointRow(objectRow, objectName, pointName);
        sessionFactory.putCachedValue(pointRow.getClass(), pointRow);

        // Paired with finishCheckStuckJobProcess in the finally block below.
        sessionFactory.startCheckStuckJobProcess();
        Throwable throwable = null;
        try {
            // Started before backupItems, so the size calculation runs alongside the copy and
            // fills the total size while it progresses.
            addParallelJob(createBackupSizeJob(sessionFactory, backupItem, pointRow));
            final BlobCleanup blobCleanup = ApplicationContextProvider.getBean(BlobCleanup.class);
            // The key is the repository path plus the object id; the finally block unlocks the
            // same key whether or not the backup fails.
            blobCleanup.lock(RepositoryUtil.getRepositoryPath(sessionFactory) + objectRow.getId());
            if (repositoryProvider.isStream(sessionFactory)) {
                // The diff base is cleaned when the session flag asks for it or when this point is
                // a full backup.
                if (BooleanUtils.toPrimitive(sessionFactory.peekCachedValue(Constants.NEED_TO_REMOVE_DIFF_BASE)) || Objects
                        .equals(pointRow.getType(), BackupType.FULL)) {
                    getSessionFactory().info("Cleanup existed backup diff base");
                    SaaS2StreamUtils.cleanupDiffBase(getSessionFactory());
                }
                SaaS2StreamUtils.pipeBackup(sessionFactory, objectRow, pointRow);
            }
            backupItems(sessionFactory, pointRow, backupItem);
            // Parallel jobs are awaited first, then the row saver, so status and size are set only
            // after every row has been written.
            ThreadUtils.waitCompleteFutures(parallelJobs);
            final RowSaverProcess rowSaverProcess = ApplicationContextProvider.getBean(RowSaverProcess.class);
            rowSaverProcess.await(sessionFactory);
            logBackupDetails(sessionFactory, backupItem);
            // The completed status and the size are set only on this success path; the size is
            // taken from the processed byte counter.
            pointRow.setStatus(RepositoryUtil.POINT_STATUS_COMPLETED);
            pointRow.setSize(sessionFactory.getProcessedSize().get());
            createPointAttributes(pointRow);
        } catch (Throwable t) {
            throwable = t;
            // Out-of-memory errors are also registered on the session before the point is marked
            // corrupted.
            if (ThrowableUtils.isOutOfMemory(t)) {
                getSessionFactory().registerError(CommonException.build(t));
            }
            processThrowable(objectRow, pointRow, t);
        } finally {
            sessionFactory.finishCheckStuckJobProcess();
            final BlobCleanup blobCleanup = ApplicationContextProvider.getBean(BlobCleanup.class);
            blobCleanup.unlock(RepositoryUtil.getRepositoryPath(sessionFactory) + objectRow.getId());
            // Finalization errors never hide the backup error. If the backup fails with A and
            // finalization fails with B, B is added to A as suppressed and A is thrown. If only B
            // occurs, B is thrown.
            try {
                finalizeBackup(objectRow, pointRow);
            } catch (Throwable t) {
                if (throwable == null) {
                    throwable = t;
                } else {
                    throwable.addSuppressed(t);
                }
            }
        }
        // Errors are rethrown only after the unlock and finalization have run, wrapped by
        // CommonException.build.
        if (throwable != null) {
            throw CommonException.build(throwable);
        }
        return null;
    }

    protected abstract void createPointAttributes(PointRow pointRow);

    /**
     * The default job ignores currentPoint and only stores the total size; overriding subclasses
     * receive the point.
     */
    protected Runnable createBackupSizeJob(final S sessionFactory, final R backupItem, final PointRow currentPoint) {
        return () -> {
            storeBackupSize(sessionFactory, backupItem);
        };
    }

    /**
     * The calculating info is marked finished even when getBackupSize throws. A null size leaves
     * the total size unchanged and only logs a warning.
     */
    private void storeBackupSize(final S sessionFactory, final R backupItem) {
        try {
            sessionFactory.getCalculatingDetailedInfo().started();
            final Long backupSize = getBackupSize(sessionFactory, backupItem);
            if (Objects.nonNull(backupSize)) {
                sessionFactory.info("Total backup size: {}", ConverterUtils.formatExtendedSize(backupSize));
                sessionFactory.getTotalSize().set(backupSize);
            } else {
                sessionFactory.warn("Total backup size is undefined");
            }
        } finally {
            sessionFactory.getCalculatingDetailedInfo().finished();
        }
    }

    protected ObjectRow prepareObjectRow(final String objectName) {
        return RepositoryUtil.createObjectRow(getSessionFactory(), objectName);
    }

    /**
     * If the object already has an incomplete point, that point is deleted and the object row is
     * built again before the new point row is created from it.
     */
    PointRow preparePointRow(ObjectRow objectRow, final String objectName, final String pointName) {
        final S sessionFactory = getSessionFactory();
        final PointRow pointRow = RepositoryUtil.findIncompletePointRow(sessionFactory, objectRow);
        if (Objects.nonNull(pointRow)) {
            deleteBackup(objectRow, pointRow);
            objectRow = prepareObjectRow(objectName);
        }
        return RepositoryUtil.newPointRow(sessionFactory, objectRow, pointName);
    }

    /**
     * Marks the point corrupted with the throwable, then removes its data through deleteBackup.
     */
    protected void processThrowable(final ObjectRow objectRow, final PointRow pointRow, final Throwable t) {
        RepositoryUtil.setPointRowCorruptedStatus(getSessionFactory(), pointRow, t);
        deleteBackup(objectRow, pointRow);
    }

    /**
     * Does nothing in stream mode, where finalizeBackup's cleanup handles failed points. Otherwise
     * the delete handler runs as a child handler with the director ids of the object and the
     * point.
     */
    private void deleteBackup(final ObjectRow objectRow, final PointRow pointRow) {
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (repositoryProvider.isStream(getSessionFactory())) {
            return;
        }
        if (Objects.nonNull(deleteBackupHandler)) {
            deleteBackupHandler.init(getSessionFactory(), objectRow.getDirectorId(), pointRow.getDirectorId());
            handleChild(deleteBackupHandler, false);
        }
    }

    /**
     * Runs in every mode, after both success and failure. Only stream mode adds cleanup or
     * promotion, metadata shipping and the status update, and the cache is cleared at the end.
     */
    public void finalizeBackup(final ObjectRow objectRow, final PointRow pointRow) {
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        // A corrupted point skips the repository finalization here and selects cleanup in the
        // stream branch below.
        if (!Objects.equals(pointRow.getStatus(), RepositoryUtil.POINT_STATUS_CORRUPTED)) {
            RepositoryUtil.finalizeBackup(getSessionFactory(), pointRow);
        }
        if (repositoryProvider.isStream(getSessionFactory())) {
            try {
                // A cancelled session or a corrupted point is cleaned up, and nothing is
                // shipped.
                if (getSessionFactory().isCanceled() || Objects.equals(pointRow.getStatus(), RepositoryUtil.POINT_STATUS_CORRUPTED)) {
                    SaaS2StreamUtils.cleanupBackup(getSessionFactory(), objectRow, pointRow);
                } else {
                    if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
                        // Merge the oldest point into the current one so the stored point becomes a full backup
                        PointRow tempPointRow = getSessionFactory().getDaoFactory().getPointDao()
                                .getRows()
                                .stream()
                                .min(Comparator.comparing(PointRow::getCreated))
                                .get();
                        // Sizes are summed with null counted as 0: for example, a current point of
                        // 100 and an oldest point of 900 give 1000.
                        pointRow.setSize(CommonUtils.valueOrDefault(pointRow.getSize(), 0L)
                                + CommonUtils.valueOrDefault(tempPointRow.getSize(), 0L));
                        pointRow.setStrategy(BackupStrategy.FULL);
                        pointRow.setType(BackupType.FULL);
                        // With the parent cleared, the point no longer refers to a base point.
                        pointRow.setParentId(null);
                        // The merged size, strategy, type and parent are saved before the oldest
                        // point's data is moved and its row is deleted.
                        getSessionFactory().getDaoFactory()
                                .getPointDao()
                                .update(
                                        pointRow,
                                        DaoCriteria.newBuilder()
                                                .setFilterColumns(RowUtils.buildColumns(pointRow, PointRow.ID_INDEX))
                                                .setModifyColumns(RowUtils.buildColumns(pointRow, PointRow.PARENT_ID_INDEX, PointRow.SIZE_INDEX, PointRow.TYPE_INDEX, PointRow.STRATEGY_INDEX))
                                );
                        // For a non-synthetic type the in-memory type goes back to INCREMENTAL
                        // after the save. For a synthetic type the processed size becomes the
                        // merged size, so the final log reports the merged total.
                        if (BackupUtil.notSyntheticType(getSessionFactory())) {
                            pointRow.setType(BackupType.INCREMENTAL);
                        } else {
                            getSessionFactory().getProcessedSize().set(pointRow.getSize());
                        }
                        // The oldest point's data moves into the current point before the oldest
                        // row is deleted.
                        deleteBackupHandler.move(getSessionFactory(), objectRow, tempPointRow, pointRow);
                        deleteBackupHandler.deletePointRow(getSessionFactory(), tempPointRow);
                    }
                    // Attributes are read before the repository is shut down on the next line;
                    // they are needed later for the statistics.
                    final Map<String, List<PointAttributeRow>> pointAttributeMap = RepositoryUtil.getPointAttributeMap(getSessionFactory(),
                            Collections.singletonList(pointRow));
                    // Shutdown is called again in the finally block, whose result decides whether
                    // the metadata file is deleted.
                    repositoryProvider.shutdown(getSessionFactory());
                    final ExecutionLogService executionLogService = ApplicationContextProvider.getBean(ExecutionLogService.class);
                    executionLogService.add(getSessionFactory());

                    // The metadata is written through the pipe provider, so it must come before
                    // the pipe is closed.
                    writeMetadata();
                    getSessionFactory().getPipeProvider().close();
                    // Wait until the transporter finishes processing the pipe
                    PrimaryProtocol.Status status;
                    do {
                        // The status key is the pipe id and the command joined by a colon; the
                        // loop exits once the state is no longer IN_PROGRESS.
                        status = TransporterService.read(null, getSessionFactory().getPipeProvider().getId() + ":" + getSessionFactory().getCommand(), 0L);
                    } while (Objects.equals(status.getState(), PrimaryProtocol.Status.State.IN_PROGRESS));
                    // Any final state other than COMPLETED throws, carrying the transporter's
                    // error id.
                    if (!Objects.equals(status.getState(), PrimaryProtocol.Status.State.COMPLETED)) {
                        throw CommonException.newBuilder().setId(status.getError()).build();
                    }
                    final byte[] stats = RepositoryUtil.getPointStats(pointRow, pointAttributeMap.get(pointRow.getId()));
                    ByteString metadata = ProtobufUtil.getTargetPointMetadata(getSessionFactory());
                    // Target point metadata is used first; source point metadata is used only when
                    // the target's is empty.
                    if (metadata.isEmpty()) {
                        metadata = ProtobufUtil.getSourcePointMetadata(getSessionFactory());
                    }
                    // Replaces every listed backup with a single summary for this object, holding
                    // one recovery point with its statistics and hint.
                    getSessionFactory().getStatus().setRepository(
                            getSessionFactory().getStatus().getRepository().toBuilder()
                                    .clearBackups()
                                    .addBackups(
                                            PrimaryProtocol.Status.RepositoryContent.BackupSummary.newBuilder()
                                                    .setId(objectRow.getDirectorId())
                                                    .addPoints(
                                                            BackupProtocol.RecoveryPoint.newBuilder()
                                                                    .setId(pointRow.getDirectorId())
                                                                    .setType(BackupProtocol.BackupType.SAAS)
                                                                    .setStatistics(ByteString.copyFrom(stats))
                                                                    .setHint(
                                                                            BackupProtocol.ConfigHint.newBuilder()
                                                                                    .setInstanceType(RepositoryUtil.getBackupObjectType(objectRow.getType()).name())
                                                                                    .setPrincipalName(pointRow.getName())
                                                                                    .setName(objectRow.getName())
                                                                                    .setMetadata(metadata)
                                                                                    .build()
                                                                    )
                                                                    .build()
                                                    )
                                                    .build()
                                    )
                    );
                }
            } finally {
                // The local metadata file and its folder are removed only when shutdown returns
                // true and SessionUtil.KEEP_CACHE is false; otherwise the reason is logged.
                final boolean shutdown = repositoryProvider.shutdown(getSessionFactory());
                final File metadataFile = SaaS2StreamUtils.getMetadataFile(getSessionFactory());
                final String metadataPath = metadataFile.getAbsolutePath();
                if (shutdown && !SessionUtil.KEEP_CACHE) {
                    metadataFile.delete();
                    SaaS2StreamUtils.removeMetadataFolder(getSessionFactory(), metadataFile);
                    getSessionFactory().info("Deleted metadata file: {}", metadataPath);
                } else {
                    getSessionFactory().info("Metadata file not delete: {}, reason (session shutdown: {}, keep cache: {})",
                            metadataPath,
                            shutdown,
                            SessionUtil.KEEP_CACHE
                    );
                }
            }
        }

        // The totals already include the metadata size added by writeMetadata in stream mode.
        getSessionFactory().info("Total backup size: {} saved: {}",
                ConverterUtils.formatExtendedSize(getSessionFactory().getTotalSize().get()),
                ConverterUtils.formatExtendedSize(getSessionFactory().getProcessedSize().get())
        );
        clearCache();
    }

    /**
     * Unless the disableCompression argument is true, the file is renamed with an ".orig" suffix
     * and zipped back to the original path. A file named m therefore becomes a zip holding the
     * entry m.orig. If the rename fails, the file is sent uncompressed. The file is then written
     * to the pipe, and the returned byte count is added to both the processed and total sizes.
     */
    private void writeMetadata() {
        File input = SaaS2StreamUtils.getMetadataFile(getSessionFactory());
        if (!ProtobufUtil.getJavaBoolArg(getSessionFactory(), "disableCompression")) {
            // Replace the metadata file with a zip archive holding the original content
            final Path metadataPath = input.toPath();
            final File fileToZip = new File(input.getPath() + ".orig");
            if (input.renameTo(fileToZip)) {
                final byte[] buffer = new byte[FileUtils.DEFAULT_BUFFER_SIZE];
                try (final FileInputStream fis = new FileInputStream(fileToZip);
                     final OutputStream os = Files.newOutputStream(metadataPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                     final BufferedOutputStream bos = new BufferedOutputStream(os, FileUtils.DEFAULT_BUFFER_SIZE);
                     final ZipOutputStream zos = new ZipOutputStream(bos)) {
                    final ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                    zos.putNextEntry(zipEntry);
                    int size;
                    while ((size = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, size);
                    }
                    zos.closeEntry();
                } catch (IOException ex) {
                    throw CommonException.cast(ex);
                }
                final String metadataFilePath = fileToZip.getAbsolutePath();
                // The temporary copy is deleted only after the try block has closed the zip
                // streams, so the archive is complete by then.
                FileUtils.delete(fileToZip);
                getSessionFactory().info("Deleted origMetadata file: {}", metadataFilePath);
            }
        }
        final long metadataSize = getSessionFactory().getPipeProvider().write("", input, null);
        getSessionFactory().getProcessedSize().addAndGet(metadataSize);
        getSessionFactory().getTotalSize().addAndGet(metadataSize);
    }

    private void clearCache() {
        gateCacher.clearGateCache();
    }

    /**
     * Registered gates are cleared when finalizeBackup ends.
     */
    public void addToCacheableGateSet(final CacheableGate gate) {
        gateCacher.addToCacheableGateSet(gate);
    }

}
