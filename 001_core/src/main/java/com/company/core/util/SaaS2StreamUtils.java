/*
 * Sends backup and restore commands to a native peer and handles its status replies. Each request
 * is signed with a token and id taken from the session's folder pairs, sent through
 * TransporterService, and then polled until its state is final. A backup asks for a pipe name,
 * sends BACKUP, and then streams a tar archive into that pipe: a reply starts an asynchronous
 * connect, which publishes a PipeProvider that the calling thread polls for. A shared lock and a
 * NativeBackupClaim decide which side sends the native CANCEL when the pipe never connects. A
 * restore opens an FLR session, which is cached per backup and point in a static map, downloads
 * files as a zip under the session's temp folder and extracts them there.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.NamedPipeOutputStream;
import com.company.core.data.PipeProvider;
import com.company.core.data.RingBufferPipeProvider;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.service.ExecutionLogService;
import com.company.core.service.TransporterService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.EnumUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.TempPathUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.company.product.utils.OsUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.joda.time.DateTime;

/**
 * Holds only static members; BACKUP_HOLDERS is shared by every session in the JVM, the other state
 * travels through the SessionFactory argument.
 */
public class SaaS2StreamUtils {
    /**
     * In send, commands listed here get a rotating suffix 0 to 9 on their signature key, so up to
     * ten folder-pair signatures are used in turn; for example the fourth DOWNLOAD_FLR call of a
     * session uses the counter value 3 and looks up "SOURCE_DOWNLOAD_FLR_3".
     */
    private static final List<PrimaryProtocolExtender.Command> MULTI_COMMANDS = Stream.of(PrimaryProtocolExtender.Command.DOWNLOAD_FLR)
            .collect(Collectors.toList());

    /**
     * Error id returned by PREPARE_BACKUP that makes prepareBackup release the point once and send
     * the request a second time.
     */
    private static final int FLR_SESSION_ALREADY_EXISTS = 13;

    /**
     * Prefix of the signature keys matched against FoldersPair.srcPath, giving for example
     * "SOURCE_BACKUP" or "SOURCE_CANCEL".
     */
    private static final String SOURCE_ENDPOINT = "SOURCE";

    /**
     * Used instead of SOURCE_ENDPOINT by send when the session has proxies and the command is
     * neither PIPE_NAME nor a job command; also names the proxy token pair, e.g. "TARGET_BACKUP".
     */
    private static final String TARGET_ENDPOINT = "TARGET";

    /**
     * A downloaded entry with this exact name is itself unpacked as a zip by extractFiles, which
     * then renames the ".orig" file it yields back to this name.
     */
    private static final String METADATA_FILE_NAME = "metadata.db";

    /**
     * Suffix of the file that the nested metadata archive is expected to contain; extractFiles
     * renames it over the metadata file.
     */
    public static final String ORIGINAL_EXTENSION = ".orig";

    /**
     * Cache of open FLR sessions keyed "backupId@pointId"; prepareBackup fills it on first use and
     * releaseBackup removes the key before releasing, so a failed release still leaves no stale
     * entry.
     */
    private static final ConcurrentMap<String, BackupHolder> BACKUP_HOLDERS = new ConcurrentHashMap<>();

    // One monitor per "backupId@pointId" key, so only one session at a time opens the FLR session
    // for a point.
    private static final ConcurrentMap<String, Object> PREPARE_LOCKS = new ConcurrentHashMap<>();

    /**
     * Final states treated as success by send and downloadFiles; CANCELLED counts as success, and
     * any other final state becomes a CommonException carrying the status error id.
     */
    private static final Set<PrimaryProtocol.Status.State> SUCCESSFUL_STATES = Stream.of(
            PrimaryProtocol.Status.State.COMPLETED, PrimaryProtocol.Status.State.CANCELLED)
            .collect(Collectors.toSet());

    /**
     * Commands always signed for the source endpoint even when proxies exist; send also attaches
     * every session proxy to them, each with the TARGET_<command> token when one is present.
     */
    public static final Set<PrimaryProtocolExtender.Command> JOB_COMMANDS = Stream.of(PrimaryProtocolExtender.Command.BACKUP, PrimaryProtocolExtender.Command.COPY)
            .collect(Collectors.toSet());

    /**
     * Ten-minute deadline counted from the start of pipeBackup; both the wait for the provider and
     * the wait for the pipe to appear use the same absolute time.
     */
    private static final long PIPE_WAIT_MILLIS = Constants.MILLIS_IN_MINUTE * 10;

    // Extra wait after the connect deadline before the missing pipe is reported as stuck.
    private static final long PIPE_STUCK_GRACE_MILLIS = Constants.MILLIS_IN_MINUTE;

    /**
     * Pause between pipe existence checks on non-Windows systems and between not-ready retries on
     * Windows.
     */
    private static final long PIPE_RETRY_INTERVAL_MILLIS = 100;

    /**
     * Upper bound of one WaitNamedPipe call, so the deadline and the abort state are rechecked at
     * least about once per second plus the retry pause.
     */
    private static final int PIPE_WAIT_ATTEMPT_MILLIS = (int) Constants.MILLIS_IN_SECOND;

    // Time budget for the native CANCEL of a backup whose pipe was never connected.
    static final long NATIVE_CANCEL_BUDGET_MILLIS = TimeUnit.SECONDS.toMillis(130);

    /* Plain daemon threads for the late native CANCEL; the task does not depend on any backup session. */
    private static final ThreadFactory LATE_CANCEL_THREADS = task -> {
        // Threads get a fixed name so a late CANCEL is easy to find in a thread dump.
        Thread thread = new Thread(task, "native-cancel-late");
        // Daemon, so a CANCEL still waiting on its 130-second budget does not keep the JVM from
        // exiting.
        thread.setDaemon(true);
        return thread;
    };

    /* The named-pipe calls used by openWindowsPipe; the default binding calls kernel32 directly. */
    interface NamedPipeApi {

        /**
         * Clock used for every deadline check in openWindowsPipe; a binding can override it
         * together with sleep to control timing.
         */
        default long nowMillis() {
            return DatetimeUtils.nowMillis();
        }

        /**
         * Pause between retries in openWindowsPipe; it goes through the API so the same binding
         * controls both time and sleep.
         */
        default void sleep(long millis) {
            ThreadUtils.sleep(millis);
        }

        /**
         * Returns true when an instance of the pipe can be opened within timeoutMillis; on false
         * the reason is read through getLastError.
         */
        boolean waitNamedPipe(String pipeName, int timeoutMillis);

        /**
         * Returns the pipe handle, or WinBase.INVALID_HANDLE_VALUE when the open fails.
         */
        WinNT.HANDLE createFile(String pipeName);

        /**
         * Must be called right after the failing waitNamedPipe or createFile on the same thread,
         * before any other native call changes the code.
         */
        int getLastError();
    }

    /**
     * Default binding used by connectToPipe on Windows; each method maps one-to-one to a kernel32
     * call.
     */
    private static final NamedPipeApi KERNEL32_PIPE_API = new NamedPipeApi() {
        @Override
        public boolean waitNamedPipe(String pipeName, int timeoutMillis) {
            return Kernel32.INSTANCE.WaitNamedPipe(pipeName, timeoutMillis);
        }

        @Override
        public WinNT.HANDLE createFile(String pipeName) {
            // Opens the existing pipe for writing only, with no sharing and no security
            // attributes; OPEN_EXISTING means it never creates the pipe, so it fails until the
            // native side has made it.
            return Kernel32.INSTANCE.CreateFile(pipeName, WinNT.GENERIC_WRITE,
                    0, null, WinNT.OPEN_EXISTING, 0, null);
        }

        @Override
        public int getLastError() {
            // Reads the error code JNA recorded for this thread's last native call, which is why
            // openWindowsPipe calls it immediately after the failing call.
            return Native.getLastError();
        }
    };

    /**
     * Resolves the temp root in this order: a String cached under TempPathOverrideKey, then the
     * "tempPath" property, then a "tmp" folder beside the JRE directory; e.g. with java.home at
     * /opt/t/jre the default is /opt/t/tmp. It is called again by every path helper, so the folder
     * is re-checked and created on demand each time.
     */
    public static File initTempPath(SessionFactory<?, ?> sessionFactory) {
        // A temp path override may be propagated via the session cache
        String jobTempPathOverride = null;
        Object cached = sessionFactory.peekCachedValue(TempPathOverrideKey.class);
        // Cached values of any other type are ignored and treated as no override.
        if (cached instanceof String) {
            jobTempPathOverride = (String) cached;
        }

        final File javaHome = new File(System.getProperty("java.home"));
        final File transporterJavaDir = javaHome.getParentFile();
        final String defaultTransporterTmp = new File(transporterJavaDir, "tmp").getAbsolutePath();

        final String candidate;
        if (jobTempPathOverride == null) {
            candidate = ApplicationContextProvider.getProperty("tempPath"); // may be null
        } else if (jobTempPathOverride.isEmpty()) {
            candidate = null; // explicit reset to default
        } else {
            candidate = jobTempPathOverride; // override non-empty
        }

        // When normalization yields null (no usable candidate), the method falls through to the
        // JRE-relative default below.
        final String root = TempPathUtils.normalize(candidate);
        if (Objects.nonNull(root)) {
            final File ownedFolder = TempPathUtils.getOwnedFolder(new File(root));
            // The check only decides whether to log; the folder actually returned comes from
            // ensureOwnedFolder on the same root.
            if (!ownedFolder.isDirectory()) {
                sessionFactory.info("BasePath does not exist. Creating base path: {}", ownedFolder.getPath());
            }

            return TempPathUtils.ensureOwnedFolder(new File(root));
        }

        // The default folder is used as is, without the owned-folder step applied to configured
        // roots.
        File basePath = new File(defaultTransporterTmp);
        if (!basePath.exists()) {
            sessionFactory.info("BasePath does not exist. Creating base path: {}", defaultTransporterTmp);
            basePath.mkdirs();
        }
        return basePath;
    }

    /**
     * Appends a per-command id to the temp root, so each backup or restore session gets its own
     * folder; e.g. RECOVER with session uuid "s1" and source savepoint "p1" gives <temp>/s1/p1.
     */
    public static String initBasePath(SessionFactory<?, ?> sessionFactory) {
        // TempPath
        File tempPath = initTempPath(sessionFactory);

        String backupId;
        switch (sessionFactory.getCommand()) {
            case BACKUP:
                // BACKUP writes into a folder named after the target savepoint being created.
                backupId = ProtobufUtil.getTargetSavepoint(sessionFactory).getId();
                break;
            case COPY:
                // COPY uses only the first target savepoint id; an empty list throws
                // IndexOutOfBoundsException here.
                backupId = ProtobufUtil.getTargetSavepointIds(sessionFactory).get(0);
                break;
            case OPEN_EXCHANGE:
            case CLOSE_EXCHANGE:
            case LIST_EXCHANGE:
            case SEARCH_EXCHANGE:
            case EXPORT_OBJECT_EXCHANGE:
            case DETAILED_OBJECTS_EXCHANGE:
            case RECOVER:
            case PREPARE_BACKUP:
            case RELEASE_BACKUP:
                // Restore-side commands are grouped under the session uuid first, so two sessions
                // reading the same savepoint do not share a folder.
                String sessionUuid = ProtobufUtil.getSessionUuid(sessionFactory);
                String sourceSavepointId = ProtobufUtil.getSourceSavepoint(sessionFactory).getId();
                backupId = sessionUuid + "/" + sourceSavepointId;
                break;
            default:
                // Any other command uses the plain backup id.
                backupId = ProtobufUtil.getBackupId(sessionFactory);
                break;
        }

        return StringUtils.joinPath(true, tempPath.getPath(), backupId);
    }

    /**
     * Same "blobs" folder that prepareFolderStructure writes as the first tar entry.
     */
    public static String getBlobPath(SessionFactory<?, ?> sessionFactory) {
        return String.join("/",
                SaaS2StreamUtils.initBasePath(sessionFactory),
                "blobs"
        );
    }

    /**
     * The metadata file that extractFiles may unpack and rename in place.
     */
    public static File getMetadataFile(SessionFactory<?, ?> sessionFactory) {
        return new File(String.join("/",
                SaaS2StreamUtils.initBasePath(sessionFactory),
                SaaS2StreamUtils.METADATA_FILE_NAME
        ));
    }

    /**
     * Removes the highest folder inside the temp root that contains the metadata file's folder,
     * e.g. <temp>/s1 for <temp>/s1/p1/metadata.db; returns that folder, or null when none is found
     * or removal fails.
     */
    public static File removeSessionFolder(SessionFactory<?, ?> sessionFactory, File metadataFile) {
        final File tempPath = SaaS2StreamUtils.initTempPath(sessionFactory);
        File folder = TempPathUtils.getTopFolderInside(tempPath, metadataFile.getParentFile());
        if (Objects.nonNull(folder) && TempPathUtils.removeInside(tempPath, folder)) {
            return folder;
        }
        return null;
    }

    /**
     * Removes only the metadata file's own folder, and only within the temp root, leaving sibling
     * folders of the same session.
     */
    public static boolean removeMetadataFolder(SessionFactory<?, ?> sessionFactory, File metadataFile) {
        final File tempPath = SaaS2StreamUtils.initTempPath(sessionFactory);
        return TempPathUtils.removeInside(tempPath, metadataFile.getParentFile());
    }

    /**
     * Sends READ_OBJECT for the session's backup id against the session repository and blocks
     * until the final status; send polls this command with a read timeout of 0 instead of ten
     * minutes.
     */
    public static PrimaryProtocol.Status readObject(SessionFactory<?, ?> sessionFactory) {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.READ_OBJECT.getCode())
                .setFlags(SaaS2StreamUtils.getRequestFlags(sessionFactory))
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(ProtobufUtil.getRepository(sessionFactory).toBuilder()
                                .setFlags(4))
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                                .setId(ProtobufUtil.getBackupId(sessionFactory))));
        return SaaS2StreamUtils.send(sessionFactory, request);
    }

    /**
     * Looks only at the first backup in the listing; with no backup, a placeholder with a random
     * id and no points makes the result null, and otherwise the point with the latest timestamp
     * wins.
     */
    public static String getLatestSavepointId(SessionFactory<?, ?> sessionFactory) {
        final PrimaryProtocol.Status status = SaaS2StreamUtils.readObject(sessionFactory);
        // Timestamps are compared after DateTime.parse, so one unparseable timestamp makes the
        // whole call throw.
        final BackupProtocol.RecoveryPoint recoveryPoint = status.getRepository().getBackupsList().stream()
                .findFirst().orElse(PrimaryProtocol.Status.RepositoryContent.BackupSummary.newBuilder().setId(StringUtils.uuid()).build())
                .getPointsList().stream().max(Comparator.comparing(o -> (DateTime.parse(o.getTimestamp())))).orElse(null);
        if (Objects.isNull(recoveryPoint)) {
            return null;
        }
        return recoveryPoint.getId();
    }

    /**
     * Order matters: the pipe name must be known before BACKUP is sent, the provider must be
     * published before folder entries are written, and every step blocks the caller until done or
     * failed.
     */
    public static void pipeBackup(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow,
                                  PointRow pointRow) {
        // Uses the folder pair tagged 1; when there is none, get() throws NoSuchElementException
        // before anything is sent.
        PrimaryProtocol.Request.FoldersPair folderPair = sessionFactory.getRequest().getFoldersList()
                .stream()
                .filter(n -> Objects.equals(1, n.getTag()))
                .findFirst().get();
        // A separate PIPE_NAME round trip returns the path the native side will create; BACKUP
        // then streams into that pipe.
        String pipeName = SaaS2StreamUtils.getPipeName(sessionFactory, folderPair);
        PrimaryProtocol.Request.Builder request = SaaS2StreamUtils.prepareBackupRequest(
                sessionFactory,
                folderPair,
                objectRow,
                pointRow,
                false);

        // One absolute deadline shared by the provider wait, the existence poll and the Windows
        // open loop.
        final long waitPipeTime = DatetimeUtils.nowMillis() + PIPE_WAIT_MILLIS;
        /* Both are updated while holding pipeAbandoned: the flag records that this backup gave up waiting for
        the pipe, and the claim decides which side sends the native CANCEL. */
        AtomicBoolean pipeAbandoned = new AtomicBoolean();
        NativeBackupClaim claim = new NativeBackupClaim();
        // The first lambda sends BACKUP with a streaming consumer: each reply passes through the
        // claim, START_CONNECTION starts connectPipeProvider on an async "PIPE" task, and CANCEL
        // starts a late CANCEL whose deadline is computed only at that moment. The last argument
        // is the inline CANCEL used when this thread gives up.
        SaaS2StreamUtils.awaitPipeProvider(sessionFactory, pipeName,
                () -> SaaS2StreamUtils.send(sessionFactory, request,
                        SaaS2StreamUtils.pipeBackupStatusConsumer(sessionFactory, claim,
                                status -> SessionUtil.async(() ->
                                        SaaS2StreamUtils.connectPipeProvider(sessionFactory, folderPair, pipeName, status,
                                                waitPipeTime, pipeAbandoned), "PIPE"),
                                () -> SaaS2StreamUtils.dispatchLateCancel(sessionFactory, claim,
                                        SaaS2StreamUtils.nativeCancelDeadline(), LATE_CANCEL_THREADS))),
                waitPipeTime, pipeAbandoned, claim, SaaS2StreamUtils.unconnectedCanceller(sessionFactory, claim));

        // Runs only after awaitPipeProvider returned normally, which needs a published provider,
        // so getPipeProvider() is set when it writes.
        SaaS2StreamUtils.prepareFolderStructure(sessionFactory, objectRow);
    }

    /**
     * Sends the backup, then polls once a second for the published provider; the finally block
     * runs on success and on failure alike and decides whether this thread must send the native
     * CANCEL.
     */
    static void awaitPipeProvider(SessionFactory<?, ?> sessionFactory, String pipeName, Runnable sendBackup,
                                  long waitPipeTime, AtomicBoolean pipeAbandoned, NativeBackupClaim claim,
                                  Consumer<Throwable> cancelUnconnected) {
        Throwable failure = null;
        try {
            sendBackup.run();

            sessionFactory.info("Wait until PIPE connection \"{}\" will be ready", pipeName);
            // Errors are registered only after the deadline plus one minute of grace; e.g. a
            // deadline ten minutes after start gives registration from minute eleven, on every
            // pass while the provider is still missing.
            final long pipeStuckTime = waitPipeTime + PIPE_STUCK_GRACE_MILLIS;
            while (Objects.isNull(sessionFactory.getPipeProvider())) {
                if (DatetimeUtils.nowMillis() > pipeStuckTime) {
                    sessionFactory.registerError(CommonException.build("PIPE stuck..."));
                }
                sessionFactory.isAborted();
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            }
        } catch (Throwable th) {
            // Kept so the claim and the OutOfMemory check in cancelUnconnectedBackup can see why
            // the wait ended.
            failure = th;
            throw th;
        } finally {
            // Same lock as the publish, so setting the flag and taking the claim form one decision
            final boolean claimed;
            // Uses the same monitor as publishPipeProvider, so the connect thread either publishes
            // before this check, and the pipe counts as connected, or sees the flag and closes its
            // pipe; a provider can never appear after the decision.
            synchronized (pipeAbandoned) {
                boolean abandoned = Objects.isNull(sessionFactory.getPipeProvider());
                // CANCEL is owned here only when no provider exists and claim.abandon accepts;
                // otherwise this thread sends nothing.
                claimed = abandoned && claim.abandon(failure);
                pipeAbandoned.set(abandoned);
            }
            if (claimed) {
                // Called outside the lock because the native CANCEL can wait up to
                // NATIVE_CANCEL_BUDGET_MILLIS, and holding the lock would block a concurrent
                // publish for that long.
                cancelUnconnected.accept(failure);
            }
        }
    }

    /**
     * Handles each native backup reply: updates the bottleneck stage statistics and, depending on the claim,
     * either starts the pipe connection or triggers the late {@code CANCEL}.
     */
    static Consumer<PrimaryProtocol.Status> pipeBackupStatusConsumer(SessionFactory<?, ?> sessionFactory,
                                                                     NativeBackupClaim claim,
                                                                     Consumer<PrimaryProtocol.Status> startConnection,
                                                                     Runnable cancelLate) {
        // Runs on the reply path of send, which binds the session around each call; the claim
        // keeps the order of replies and the give-up decision consistent.
        return status -> {
            if (status.hasExecution()) {
                // Execution data from every reply updates the bottleneck stage statistics,
                // whatever action the claim returns.
                sessionFactory.updateBottleneckStageStats(status.getExecution());
            }
            // Only START_CONNECTION and CANCEL lead to work; any other action leaves the reply
            // with nothing more to do.
            NativeBackupClaim.Action action = claim.onReply(status.getState());
            if (NativeBackupClaim.Action.START_CONNECTION == action) {
                startConnection.accept(status);
            } else if (NativeBackupClaim.Action.CANCEL == action) {
                cancelLate.run();
            }
        };
    }

    /**
     * Sends the native {@code CANCEL} for a backup whose pipe was never connected, unless the backup failed on
     * OutOfMemory.
     */
    static void cancelUnconnectedBackup(SessionFactory<?, ?> sessionFactory, NativeBackupClaim claim,
                                        Throwable cause, long deadlineMillis) {
        // Every failure is caught and logged, because callers are a finally block and a bare
        // daemon thread where an exception would hide the original error or be lost.
        try {
            // Out-of-memory is checked both in the cause and in the error registered on the session
            if (!claim.cancelAllowed(ThrowableUtils.isOutOfMemory(cause)
                    || ThrowableUtils.isOutOfMemory(sessionFactory.getRegisteredError()))) {
                sessionFactory.info("Native CANCEL not sent: the backup failed on OutOfMemory");
                return;
            }
            sessionFactory.info("The PIPE was not connected, sending the native CANCEL so the native backup ends");
            // The supplier is handed to sendLocalCancel as the still-wanted check, so an
            // OutOfMemory error registered during the wait can withdraw the CANCEL before the
            // deadline.
            PrimaryProtocol.Status reply = sendSourceCancel(sessionFactory, deadlineMillis, () ->
                    // Re-read the registered error while waiting, it may be registered later
                    claim.cancelAllowed(ThrowableUtils.isOutOfMemory(sessionFactory.getRegisteredError())));
            // A null reply is not logged; the CANCEL outcome is then known only from the transport
            // side.
            if (Objects.nonNull(reply)) {
                sessionFactory.info("Native CANCEL answered {} ({})", reply.getState(), reply.getError());
            }
        } catch (Throwable th) {
            sessionFactory.warn("Failed to send the native CANCEL: {}", th.getMessage());
        }
    }

    /**
     * Runs the late {@code CANCEL} on a separate thread so the reply consumer is not blocked while it waits.
     */
    static void dispatchLateCancel(SessionFactory<?, ?> sessionFactory, NativeBackupClaim claim, long deadlineMillis,
                                   ThreadFactory threads) {
        // The abandon cause is read on the reply thread before the new thread starts, so the
        // OutOfMemory check works on the cause present at dispatch.
        try {
            Throwable cause = claim.abandonCause();
            // The new thread runs without the session bound to it; cancelUnconnectedBackup works
            // only through the SessionFactory argument.
            threads.newThread(() -> SaaS2StreamUtils.cancelUnconnectedBackup(sessionFactory, claim,
                    cause, deadlineMillis)).start();
        } catch (Throwable th) {
            // The CANCEL was not started: reopen the claim so a later reply can try again
            claim.reopenLate();
            sessionFactory.warn("Failed to start the native CANCEL: {}", th.getMessage());
        }
    }

    /** Cancellation used when the backup gives up waiting for the pipe; runs inline. */
    static Consumer<Throwable> unconnectedCanceller(SessionFactory<?, ?> sessionFactory, NativeBackupClaim claim) {
        // The deadline is computed when the consumer runs, so the 130-second budget starts at the
        // moment the backup gives up, not when pipeBackup builds the consumer.
        return cause -> SaaS2StreamUtils.cancelUnconnectedBackup(sessionFactory, claim, cause,
                SaaS2StreamUtils.nativeCancelDeadline());
    }

    /**
     * Absolute deadline: the current time plus 130,000 ms.
     */
    static long nativeCancelDeadline() {
        return DatetimeUtils.nowMillis() + NATIVE_CANCEL_BUDGET_MILLIS;
    }

    /**
     * Builds the source {@code CANCEL} request signed with the backup session's own folder pair.
     */
    static PrimaryProtocol.Request.Builder buildSourceCancel(SessionFactory<?, ?> sessionFactory) {
        // Always uses the source signature, e.g. "SOURCE_CANCEL", even when the session has
        // proxies, unlike cancelBackup, which goes through send's endpoint choice.
        String commandKey = SOURCE_ENDPOINT + "_" + PrimaryProtocolExtender.Command.CANCEL.name();
        // Throws CommonException when the session request has no pair for this key, before
        // anything is sent.
        PrimaryProtocol.Request.FoldersPair signature = sessionFactory.getRequest().getFoldersList().stream()
                .filter(n -> Objects.equals(commandKey, n.getSrcPath())).findFirst()
                .orElseThrow(() -> CommonException.build("Signature not found \"%s\"", commandKey));
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.CANCEL.getCode())
                .setFlags(sessionFactory.isDebug() ? PrimaryProtocolExtender.debugLogFlag() : 0)
                .setId(signature.getId());
        // Token is copied only when the session request carries one, matching send's clearing
        // rule.
        if (sessionFactory.getRequest().hasToken()) {
            request.setToken(signature.getToken());
        }
        return request;
    }

    /**
     * Bypasses send: no flag merging, no proxy list and no IN_PROGRESS polling loop; waiting and
     * its deadline are up to sendLocalCancel.
     */
    private static PrimaryProtocol.Status sendSourceCancel(SessionFactory<?, ?> sessionFactory, long deadlineMillis,
                                                           BooleanSupplier stillWanted) {
        TransporterService service = ApplicationContextProvider.getApplicationContext().getBean(TransporterService.class);
        return service.sendLocalCancel(sessionFactory, buildSourceCancel(sessionFactory), deadlineMillis, stillWanted);
    }

    /**
     * Runs on the async "PIPE" task started by a reply; any failure is registered on the session
     * so the thread waiting in awaitPipeProvider can see it.
     */
    private static void connectPipeProvider(SessionFactory<?, ?> sessionFactory,
                                            PrimaryProtocol.Request.FoldersPair folderPair, String pipeName,
                                            PrimaryProtocol.Status status, long waitPipeTime, AtomicBoolean pipeAbandoned) {
        // Cheap early exit when the backup already gave up; the flag is checked again under the
        // lock in publishPipeProvider, because it can change during the connect.
        if (pipeAbandoned.get()) {
            sessionFactory.info("PIPE \"{}\" not opened: the backup no longer waits for it", pipeName);
            return;
        }
        OutputStream pipeOs = null;
        try {
            pipeOs = connectToPipe(sessionFactory, pipeName, status, waitPipeTime);
            // The tar stream wraps the raw pipe, so everything the provider writes reaches the
            // native side as tar entries.
            TarArchiveOutputStream tarOs = new TarArchiveOutputStream(pipeOs);
            // POSIX big-number mode stores entry sizes and ids too large for the classic header in
            // PAX headers instead of failing.
            tarOs.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // Names longer than the classic 100-character field are written in PAX headers.
            tarOs.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // Non-ASCII names also get PAX headers, so they keep their full encoding.
            tarOs.setAddPaxHeadersForNonAsciiNames(true);
            // The "ringBuffer" java argument selects RingBufferPipeProvider instead of PipeProvider; both
            // are built on the same tar stream and folder pair.
            boolean ringBufferApproach = ProtobufUtil.getJavaBoolArg(sessionFactory, "ringBuffer");
            // The abandoned check and the publish happen under the same lock as the give-up side
            boolean published = SaaS2StreamUtils.publishPipeProvider(sessionFactory, pipeAbandoned,
                    () ->
                            ringBufferApproach
                                    ? new RingBufferPipeProvider(status.getId(), tarOs, sessionFactory, folderPair)
                                    : new PipeProvider(status.getId(), tarOs, sessionFactory, folderPair));
            // Lost the race with the give-up side: no provider will own the stream, so it is
            // closed here.
            if (!published) {
                sessionFactory.info("PIPE connected after the backup stopped waiting for it, closing it");
                SaaS2StreamUtils.closePipeQuietly(sessionFactory, pipeOs);
                return;
            }
            sessionFactory.info("PIPE is connected [RingBuffer: {}]", ringBufferApproach);
        } catch (Throwable th) {
            // pipeOs is null when the failure came from the connect itself, and closePipeQuietly
            // then does nothing.
            sessionFactory.info("Failed to set PIPE: {}", th.getMessage());
            SaaS2StreamUtils.closePipeQuietly(sessionFactory, pipeOs);
            CommonException ex = CommonException.build(th);
            // Registered before rethrowing, so the polling thread learns of the failure even
            // though the exception ends on the async task.
            sessionFactory.registerError(ex);
            throw ex;
        }
    }

    /**
     * Publishes the provider unless the backup already gave up waiting; returns whether it was published.
     */
    static boolean publishPipeProvider(SessionFactory<?, ?> sessionFactory, AtomicBoolean pipeAbandoned,
                                       Supplier<? extends PipeProvider> provider) {
        // Same monitor as the finally block in awaitPipeProvider; the supplier is called only
        // after the flag check, so no provider object is built for a pipe that will be closed.
        synchronized (pipeAbandoned) {
            if (pipeAbandoned.get()) {
                return false;
            }
            sessionFactory.setPipeProvider(provider.get());
            return true;
        }
    }

    /**
     * Best-effort close of a pipe no provider will own; a failed close is only logged.
     */
    private static void closePipeQuietly(SessionFactory<?, ?> sessionFactory, OutputStream pipeOs) {
        // Null when connectToPipe failed before returning a stream.
        if (Objects.isNull(pipeOs)) {
            return;
        }
        try {
            pipeOs.close();
        } catch (Exception ex) {
            // Logged at info level only; closing is the last use of this stream.
            sessionFactory.info("Failed to close PIPE: {}", ex.getMessage());
        }
    }

    private static OutputStream connectToPipe(SessionFactory<?, ?> sessionFactory, String pipeName, PrimaryProtocol.Status status, long waitPipeTime) throws IOException {
        sessionFactory.info("[{}] Wait for the PIPE \"{}\" to be created", status.getId(), pipeName);
        // Fixed five-second pause before the first check on every platform; it counts against the
        // same deadline.
        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 5);

        if (OsUtils.isWindows()) {
            // Windows named pipes are opened through kernel32 and wrapped in NamedPipeOutputStream
            // rather than opened as files.
            return new NamedPipeOutputStream(
                    openWindowsPipe(sessionFactory, KERNEL32_PIPE_API, pipeName, status.getId(), waitPipeTime));
        }

        Path pipePath = Paths.get(pipeName);
        // Polls every 100 ms until the path exists or the shared deadline passes.
        while (Files.notExists(pipePath)) {
            if (DatetimeUtils.nowMillis() >= waitPipeTime) {
                throw CommonException.build("Pipe \"%s\" not available: not created", pipeName);
            }
            sessionFactory.isAborted();
            ThreadUtils.sleep(PIPE_RETRY_INTERVAL_MILLIS);
        }

        sessionFactory.info("[{}] Try connecting to PIPE \"{}\"", status.getId(), pipeName);
        // WRITE without CREATE fails if the path is gone; for a FIFO the open blocks until the
        // native side opens it for reading.
        return Files.newOutputStream(pipePath, StandardOpenOption.WRITE);
    }

    /**
     * Opens the Windows named pipe, waiting until the deadline while it is not ready yet: each
     * {@code WaitNamedPipe} is bounded by the remaining time and not-ready errors are retried.
     */
    static WinNT.HANDLE openWindowsPipe(SessionFactory<?, ?> sessionFactory, NamedPipeApi api,
                                        String pipeName, String statusId, long waitPipeTime) {
        // Example: with 2,500 ms left, the first wait is capped at 1,000 ms; after a not-ready
        // error and a 100 ms pause about 1,400 ms remain, so the next wait is 1,000 ms and the one
        // after about 300 ms, and then the loop throws the last failure.
        CommonException lastFailure = null;
        while (true) {
            long remainingMillis = waitPipeTime - api.nowMillis();
            if (remainingMillis <= 0) {
                // The last real failure is preferred over the generic message, so the caller sees
                // the Windows error code that kept the pipe unavailable.
                throw Objects.nonNull(lastFailure) ? lastFailure : CommonException.build(
                        "Pipe \"%s\" not available: not created", pipeName);
            }
            sessionFactory.isAborted();
            // The cast cannot overflow: the value never exceeds PIPE_WAIT_ATTEMPT_MILLIS.
            final int attemptTimeout = (int) Math.min(remainingMillis, SaaS2StreamUtils.PIPE_WAIT_ATTEMPT_MILLIS);
            final CommonException failure;
            final int error;
            if (api.waitNamedPipe(pipeName, attemptTimeout)) {
                sessionFactory.info("[{}] Try connecting to PIPE \"{}\"", statusId, pipeName);
                // The pipe can be taken by another client between the wait and the open, which
                // shows up as ERROR_PIPE_BUSY and is retried.
                WinNT.HANDLE handle = api.createFile(pipeName);
                if (!WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
                    return handle;
                }
                // Read immediately after createFile, before the logging call could make another
                // native call.
                error = api.getLastError();
                failure = CommonException.build("[%s] Failed to connect to PIPE \"%s\": %s", statusId,
                        pipeName, error);
            } else {
                error = api.getLastError();
                failure = CommonException.build("Pipe \"%s\" not available: %s", pipeName, error);
            }
            // ERROR_FILE_NOT_FOUND / ERROR_SEM_TIMEOUT / ERROR_PIPE_BUSY mean the pipe is not ready yet —
            // retry within the remaining time; anything else is a failure.
            if (!isPipeNotReadyError(error)) {
                throw failure;
            }
            // Logged only on the first not-ready error, so a ten-minute wait does not log every
            // retry.
            if (Objects.isNull(lastFailure)) {
                sessionFactory.info("[{}] PIPE \"{}\" is not ready yet ({}), keep waiting", statusId, pipeName, error);
            }
            lastFailure = failure;
            // Short pause so a pipe that reports not found without blocking is not polled in a
            // tight loop.
            api.sleep(PIPE_RETRY_INTERVAL_MILLIS);
        }
    }

    /**
     * The three error codes that mean "retry"; any other code ends openWindowsPipe with an
     * exception.
     */
    private static boolean isPipeNotReadyError(int error) {
        return error == WinError.ERROR_FILE_NOT_FOUND
                || error == WinError.ERROR_SEM_TIMEOUT
                || error == WinError.ERROR_PIPE_BUSY;
    }

    /**
     * Minimal CANCEL with no endpoints; send supplies id, token and flags from the session, and
     * its polling reads CANCEL without the session.
     */
    private static void cancelBackup(SessionFactory<?, ?> sessionFactory) {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.CANCEL.getCode())
                .setFlags(sessionFactory.isDebug() ? PrimaryProtocolExtender.debugLogFlag() : 0);
        SaaS2StreamUtils.send(sessionFactory, request);
    }

    /**
     * Does nothing when no provider was ever published, because no native backup is then known to
     * be streaming.
     */
    public static void cleanupBackup(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow,
                                     PointRow pointRow) {
        if (Objects.isNull(sessionFactory.getPipeProvider())) {
            return;
        }
        // CANCEL is skipped when the session has a TR error or an OutOfMemory error; the cleanup
        // BACKUP is still sent below.
        if (!sessionFactory.hasTRError() && !ThrowableUtils.isOutOfMemory(sessionFactory.getRegisteredError())) {
            SaaS2StreamUtils.cancelBackup(sessionFactory);
        }
        // OBJECT_IS_BUSY is retried up to 20 times with ten seconds between tries (21 sends in
        // all, about 200 s of waiting); any other error, or the 21st busy reply, is thrown.
        int attempts = 0;
        while (true) {
            try {
                // Rebuilt on each try from the provider's folder pair with the cleanup flag set,
                // because send changes the builder it is given.
                PrimaryProtocol.Request.Builder request = SaaS2StreamUtils.prepareBackupRequest(
                        sessionFactory,
                        sessionFactory.getPipeProvider().getFolderPair(),
                        objectRow,
                        pointRow,
                        true);
                SaaS2StreamUtils.send(sessionFactory, request);
                break;
            } catch (CommonException ex) {
                final Integer errorId = ex.getId();
                if (Objects.equals(PrimaryProtocolExtender.ErrorCode.OBJECT_IS_BUSY.getCode(), errorId) && attempts++ < 20) {
                    sessionFactory.info("Cleanup retry {}/{} after {}ms.", attempts, 20, Constants.MILLIS_IN_TEN_SECONDS);
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Deletes the bases tied to the folder pair tagged 1; get() throws when no such pair exists.
     */
    public static void cleanupDiffBase(SessionFactory<?, ?> sessionFactory) {
        final PrimaryProtocol.Request.FoldersPair folderPair = sessionFactory.getRequest().getFoldersList()
                .stream()
                .filter(n -> Objects.equals(1, n.getTag()))
                .findFirst().get();
        // The random id is replaced by send with the id of the matching signature pair.
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(StringUtils.uuid())
                .setFlags(SaaS2StreamUtils.getRequestFlags(sessionFactory))
                .setCommand(PrimaryProtocolExtender.Command.DELETE_BASES.getCode())
                .addFiles(PrimaryProtocol.FileHint.newBuilder().setId(folderPair.getId()));

        SaaS2StreamUtils.send(sessionFactory, request);
    }

    private static PrimaryProtocol.Request.Builder prepareBackupRequest(SessionFactory<?, ?> sessionFactory,
                                                                        PrimaryProtocol.Request.FoldersPair foldersPair,
                                                                        ObjectRow objectRow,
                                                                        PointRow pointRow,
                                                                        boolean cleanupFlag) {
        // The backup folder always declares regular files and a tar archive as source content;
        // synthetic backups also ask for a merge with the parent disk.
        int folderFlags = PrimaryProtocolExtender.sourceContentRegularFileFlag()
                | PrimaryProtocolExtender.sourceContentTarArchiveFileFlag();
        if (BackupUtil.isSyntheticType(sessionFactory)) {
            folderFlags |= PrimaryProtocolExtender.diskMergeParentFlag();
        }
        final PrimaryProtocol.Request.FoldersPair.Builder pairBuilder = foldersPair.toBuilder()
                .setFlagsPort(folderFlags);

        // For an incremental point the destination parent is the director id of the parent point,
        // loaded through the point DAO.
        if (StringUtils.notEmpty(pointRow.getParentId())) {
            final PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());
            final PointRow previousPointRow = sessionFactory.getDaoFactory().getPointDao().get(pointFilter);
            pairBuilder.setDstParent(previousPointRow.getDirectorId());
        }

        // Source is a raw named-pipe channel; target is the session's target with its three
        // sub-messages cleared and the backup id replaced by the object's director id.
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.BACKUP.getCode())
                .setFlags(sessionFactory.isDebug() ? PrimaryProtocolExtender.debugLogFlag() : 0)
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                                .setFlags(PrimaryProtocolExtender.namedPipeChannelFlag()))
                )
                .setTarget(sessionFactory.getRequest().getTarget().toBuilder()
                        .clearOffice365()
                        .clearBackup()
                        .clearJava()
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(objectRow.getDirectorId()))
                )
                .addFolders(pairBuilder);
        if (cleanupFlag) {
            // Added on top of the debug flag; send later merges the session-level flags as well.
            request.setFlags(request.getFlags() | PrimaryProtocolExtender.cleanupOperationMode());
        }
        return request;
    }

    private static void prepareFolderStructure(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow) {
        // A name ending in "/" with null arguments writes the "blobs/" directory entry before any
        // content.
        sessionFactory.getPipeProvider().write(String.join("/", "blobs", ""), null, null);

        // One sub-folder per blob prefix used by the object type; an unknown type throws
        // unimplemented before anything else is written.
        final List<BlobPrefix> prefixes = new ArrayList<>();
        switch (objectRow.getType()) {
            case USER_MAILBOX:
            case OTHER_MAILBOX:
                prefixes.add(BlobPrefix.OFFICE365_CONTACT);
                prefixes.add(BlobPrefix.OFFICE365_CONTACT_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_EVENT);
                prefixes.add(BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_MAIL);
                prefixes.add(BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_RESOURCE);
                break;
            case GROUP_MAILBOX:
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);
                prefixes.add(BlobPrefix.OFFICE365_GROUP_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_POST);
                prefixes.add(BlobPrefix.OFFICE365_POST_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_POST_ATTACHMENT_CONTENT);
                prefixes.add(BlobPrefix.OFFICE365_CONTACT);
                prefixes.add(BlobPrefix.OFFICE365_CONTACT_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_EVENT);
                prefixes.add(BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_MAIL);
                prefixes.add(BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_RESOURCE);
                break;
            case SHARE_POINT_GROUP_SITE:
            case SHARE_POINT_PERSONAL_SITE:
            case SHARE_POINT_NON_PERSONAL_SITE:
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);
                prefixes.add(BlobPrefix.OFFICE365_LIST_FIELDS);
                prefixes.add(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT);
                prefixes.add(BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
                break;
            case O365_TEAMS:
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_TEAM);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_APPLICATION);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_TAG);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHANNEL);
                break;
            case USER_ONE_DRIVE:
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);
                break;
            default:
                throw CommonException.unimplemented();
        }

        // A throwaway point with a random id serves only to ask the file DAO where a blob of each
        // prefix would go; only the parent folder's name is used, e.g. giving "blobs/<folder>/".
        final PointRow stubRow = new PointRow();
        stubRow.setId(StringUtils.uuid());
        for (BlobPrefix prefix : prefixes) {
            sessionFactory.getPipeProvider().write(String.join("/",
                    "blobs",
                    sessionFactory.getDaoFactory().getFileDao().getFile(stubRow, stubRow, prefix).getParentFile().getName(),
                    ""
            ), null, null);
        }
        // Called last, so the execution log records the folder only after all directory entries
        // were written.
        ExecutionLogService executionLogService = ApplicationContextProvider.getBean(ExecutionLogService.class);
        executionLogService.addFolder(sessionFactory);
    }

    /**
     * PIPE_NAME is never sent to the target endpoint (send excludes it), and the pipe path comes
     * back in responseDetails.
     */
    private static String getPipeName(SessionFactory<?, ?> sessionFactory, PrimaryProtocol.Request.FoldersPair folderPair) {
        PrimaryProtocol.Request.Builder pipeRequest = PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.PIPE_NAME.getCode())
                .setFlags(sessionFactory.isDebug() ? PrimaryProtocolExtender.debugLogFlag() : 0)
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                                .setFlags(PrimaryProtocolExtender.namedPipeChannelFlag()))
                )
                .addFolders(folderPair.toBuilder().setFlagsPort(PrimaryProtocolExtender.sourceContentRegularFileFlag()
                        | PrimaryProtocolExtender.sourceContentTarArchiveFileFlag()));
        return SaaS2StreamUtils.send(sessionFactory, pipeRequest).getResponseDetails();
    }

    /**
     * Returns the cached FLR session for the backup and point, or opens one; the listing supplies
     * the point's first folder id, or "" when the point has none.
     */
    private static BackupHolder prepareBackup(SessionFactory<?, ?> sessionFactory, String pointId) {
        final String backupId = ProtobufUtil.getBackupId(sessionFactory);

        final String keyHolder = String.join("@", backupId, pointId);
        BackupHolder backupHolder = BACKUP_HOLDERS.get(keyHolder);
        if (Objects.isNull(backupHolder)) {
            synchronized (PREPARE_LOCKS.computeIfAbsent(keyHolder, k -> new Object())) {
                backupHolder = BACKUP_HOLDERS.get(keyHolder);
                if (Objects.nonNull(backupHolder)) {
                    return backupHolder;
                }
                final PrimaryProtocol.Status listRepo = SaaS2StreamUtils.readObject(sessionFactory);
                // Uses the first backup in the listing; without one, a placeholder with no points
                // makes folderId "".
                final String folderId = listRepo.getRepository().getBackupsList().stream()
                        .findFirst().orElse(PrimaryProtocol.Status.RepositoryContent.BackupSummary.newBuilder().setId(StringUtils.uuid()).build())
                        .getPointsList().stream()
                        .filter(n -> Objects.equals(pointId, n.getId()))
                        .map(BackupProtocol.RecoveryPoint::getFoldersList)
                        .flatMap(Collection::stream)
                        .map(BackupProtocol.FolderHint::getId)
                        .findAny().orElse("");

                // PREPARE_BACKUP names the session backup id and this single point and asks for
                // file-based access.
                final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                        .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                        .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag()
                                | SaaS2StreamUtils.getRequestFlags(sessionFactory))
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                .setRepository(ProtobufUtil.getRepository(sessionFactory).toBuilder())
                                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                                        .addPoints(pointId)
                                        .setId(backupId)
                                )
                        );

                boolean allowRetry = true;
                while (true) {
                    try {
                        final PrimaryProtocol.Status status = SaaS2StreamUtils.send(sessionFactory, request);
                        // The holder keeps the portal and the first target id; a reply with no targets
                        // throws at getTargets(0).
                        final FlrProtocol.FilebasedResult filebasedResult = status.getFlr().getFilebased();
                        backupHolder = new BackupHolder(
                                filebasedResult.getPortal(),
                                filebasedResult.getTargets(0).getId(),
                                folderId);
                        // Cached only after a successful reply, so a failure leaves nothing in the
                        // map.
                        SaaS2StreamUtils.BACKUP_HOLDERS.put(keyHolder, backupHolder);
                        break;
                    } catch (CommonException ex) {
                        // Only one retry: an existing session for this point is released, with
                        // failures ignored, and the same request is sent again; a second identical
                        // error is thrown.
                        if (allowRetry && Objects.equals(FLR_SESSION_ALREADY_EXISTS, ex.getId())) {
                            ThrowableUtils.silentlyContinue(() -> SaaS2StreamUtils.releaseBackup(sessionFactory, pointId), null);
                            allowRetry = false;
                            continue;
                        }
                        throw ex;
                    }
                }
            }
        }
        return backupHolder;
    }

    /**
     * The cache entry is removed before the release, so the next prepareBackup opens a new session
     * even if this release fails.
     */
    public static void releaseBackup(SessionFactory<?, ?> sessionFactory, String pointId) {
        final String keyHolder = String.join("@",ProtobufUtil.getBackupId(sessionFactory), pointId);
        BACKUP_HOLDERS.remove(keyHolder);
        // The "backupId@pointId" cache key also identifies the file-based session to the native
        // side.
        releaseBackupWithRetry(sessionFactory, keyHolder, () -> {
            PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                    .setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag()
                            | SaaS2StreamUtils.getRequestFlags(sessionFactory))
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(ProtobufUtil.getRepository(sessionFactory).toBuilder()))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                            .setFilebased(keyHolder));
            SaaS2StreamUtils.send(sessionFactory, request);
        });
    }

    /**
     * Releases an FLR backup session, retrying failed attempts every ten seconds. An {@code OBJECT_NOT_FOUND}
     * answer means the session is already gone and ends the loop; after 20 retries the release fails.
     */
    static void releaseBackupWithRetry(SessionFactory<?, ?> sessionFactory, String keyHolder, Runnable attempt) {
        // Each failure is logged with the count before incrementing, so logs read 0 to 20; the
        // 21st failure brings the count to 21 and throws "after 21 attempts", after 20 pauses of
        // ten seconds.
        int attempts = 0;
        while (true) {
            try {
                attempt.run();
                break;
            } catch (Throwable th) {
                // Errors other than CommonException have no id, so they are neither "already
                // released" nor "busy" and are always retried.
                Integer errorId = th instanceof CommonException ? ((CommonException) th).getId() : null;
                if (isAlreadyReleased(errorId)) {
                    sessionFactory.info("Nothing to {} for \"{}\", already released", PrimaryProtocolExtender.Command.RELEASE_BACKUP.name(), keyHolder);
                    break;
                }
                sessionFactory.warn("Cannot {} for \"{}\" attempt {}", PrimaryProtocolExtender.Command.RELEASE_BACKUP.name(), keyHolder, attempts++);
                if (attempts > 20) {
                    CommonException.Builder failure = CommonException.newBuilder();
                    // The busy id is kept on the final exception so callers can tell an object
                    // that stayed busy from other failures.
                    if (isBusy(errorId)) {
                        failure.setId(PrimaryProtocolExtender.ErrorCode.OBJECT_IS_BUSY.getCode());
                    }
                    throw failure.setMessage("Failed to release backup \"{}\" after {} attempts", keyHolder, attempts)
                            .setCode(ExceptionCode.RETRY_REACHED).setCause(th).build();
                }
                ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
            }
        }
    }

    /**
     * OBJECT_NOT_FOUND means the session is already gone and counts as a finished release.
     */
    static boolean isAlreadyReleased(Integer errorId) {
        return Objects.equals(PrimaryProtocolExtender.ErrorCode.OBJECT_NOT_FOUND.getCode(), errorId);
    }

    static boolean isBusy(Integer errorId) {
        return Objects.equals(PrimaryProtocolExtender.ErrorCode.OBJECT_IS_BUSY.getCode(), errorId);
    }

    /**
     * Single-file form of downloadFiles with the same folder and zip handling.
     */
    public static void downloadFile(SessionFactory<?, ?> sessionFactory, String pointId, String filePath) {
        SaaS2StreamUtils.downloadFiles(sessionFactory, pointId, Collections.singletonList(filePath));
    }

    /**
     * Downloads the given paths of one point as a zip and extracts it into the session base
     * folder; the holder's lock makes downloads of the same backup and point take turns, even
     * across sessions.
     */
    public static void downloadFiles(SessionFactory<?, ?> sessionFactory, String pointId, List<String> filePaths) {
        BackupHolder holder = SaaS2StreamUtils.prepareBackup(sessionFactory, pointId);
        synchronized (holder.getLock()) {
            // profiling
            if (sessionFactory.isProfiling()) {
                // With profiling on, the parent folder is listed first; the listing result is not
                // used.
                SaaS2StreamUtils.listFlr(sessionFactory, pointId, filePaths, null);
            }
            PrimaryProtocolExtender.Command command = PrimaryProtocolExtender.Command.DOWNLOAD_FLR;
            PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                    .setCommand(command.getCode())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag()
                            | SaaS2StreamUtils.getRequestFlags(sessionFactory))
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(ProtobufUtil.getRepository(sessionFactory).toBuilder())
                    )
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                            .setDownload(FlrProtocol.DownloadRequest.newBuilder()
                                    .setPortal(holder.getPortal())
                                    .addLocations(FlrProtocol.DownloadRequest.Location.newBuilder()
                                            .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(holder.getTarget()).build())
                                            .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(holder.getFolderId()).build())
                                            .addAllSubpaths(filePaths)
                                            .setTrim(0)
                                            .build()
                                    )
                                    .build()
                            )
                    );

            // Random name, so concurrent downloads of different points in the same folder do not
            // collide.
            final File zip = new File(String.join(
                    "/",
                    SaaS2StreamUtils.initBasePath(sessionFactory),
                    StringUtils.uuid() + ".zip"
            ));

            // CREATE_NEW below fails if the file exists, hence the delete and the parent folder
            // creation first.
            FileUtils.delete(zip);
            zip.getParentFile().mkdirs();

            try (final OutputStream os = new BufferedOutputStream(Files.newOutputStream(
                    zip.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE
            ), FileUtils.DEFAULT_BUFFER_SIZE)) {
                // === First read blocks
                SaaS2StreamUtils.send(sessionFactory, request, blockStatus -> {
                    // Only replies carrying a block are written, in the order they arrive; write
                    // errors are rethrown as CommonException from the consumer.
                    if (blockStatus.hasBlock()) {
                        try {
                            blockStatus.getBlock().writeTo(os);
                        } catch (Exception ex) {
                            throw CommonException.build(ex);
                        }
                    }
                });

                // === Expect File is downloaded or get error message
                PrimaryProtocol.Status downloadStatus;
                do {
                    // send returns null once a consumer is given, so the final state is read here,
                    // with a read timeout of 0, until it leaves IN_PROGRESS.
                    downloadStatus = TransporterService.read(sessionFactory, request.getId() + ":" + command, 0);
                } while (Objects.equals(downloadStatus.getState(), PrimaryProtocol.Status.State.IN_PROGRESS));

                if (!SaaS2StreamUtils.SUCCESSFUL_STATES.contains(downloadStatus.getState())) {
                    sessionFactory.info("Failed to download file with request id '{}': error {}",
                            request.getId(), downloadStatus.getError());
                    // The native error id becomes the exception id and is then wrapped again by
                    // the catch below.
                    throw CommonException.newBuilder().setId(downloadStatus.getError()).build();
                }
            } catch (Throwable th) {
                // Every failure, including I/O on the zip, is wrapped; the zip is left on disk in
                // that case.
                throw CommonException.build(th);
            }
            // Runs after the stream is closed and still under the lock, so the zip is complete
            // before it is read.
            SaaS2StreamUtils.extractFiles(sessionFactory, zip);
        }
    }

    /**
     * Lists the parent folder of the first path that contains "/", e.g. ["a/b/c.txt", "d.txt"]
     * lists "a/b", and a list without such a path lists "./".
     */
    public static PrimaryProtocol.Status listFlr(SessionFactory<?, ?> sessionFactory, String pointId, List<String> filePaths,
                                                 Consumer<PrimaryProtocol.Status> consumer) {
        BackupHolder holder = SaaS2StreamUtils.prepareBackup(sessionFactory, pointId);

        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.LIST_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(ProtobufUtil.getRepository(sessionFactory).toBuilder())
                )
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                        .setList(FlrProtocol.ListRequest.newBuilder()
                                .setTarget(holder.getTarget())
                                .setPortal(holder.getPortal())
                                .setSubpath(filePaths.stream().filter(n ->n.contains("/")).map(n -> n.substring(0, n.lastIndexOf("/")))
                                        .distinct()
                                        .findFirst().orElse("./"))
                                .build()
                        )
                );
        // With a null consumer, send waits for and returns the final status; with a consumer it
        // returns null.
        return SaaS2StreamUtils.send(sessionFactory, request, consumer);
    }

    private static void extractFiles(SessionFactory<?, ?> sessionFactory, File zip) {
        // Becomes true after the first entry is fully written, so the zip is deleted even if a
        // later entry fails, and kept when no entry was extracted.
        boolean removeZipFile = false;
        byte[] buffer = new byte[FileUtils.DEFAULT_BUFFER_SIZE];
        try (FileInputStream fis = new FileInputStream(zip); ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, FileUtils.DEFAULT_BUFFER_SIZE))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Recomputed for each entry, so every entry lands under the current session base
                // folder.
                String basePath = SaaS2StreamUtils.initBasePath(sessionFactory);
                File file = new File(String.join("/", basePath, entry.getName()));
                // Reject entries that would be written outside the base folder
                if (!file.getCanonicalPath().startsWith(new File(basePath).getCanonicalPath() + File.separator)) {
                    throw CommonException.build("Zip entry \"%s\" is outside of the target folder", entry.getName());
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(file); BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    int size;
                    // Reads only the current entry; the zip stream signals that entry's end with
                    // -1.
                    while ((size = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                }
                zis.closeEntry();
                sessionFactory.debug("Downloaded file {}, size: {}", file.getPath(), ConverterUtils.formatExtendedSize(Files.size(file.toPath())));
                // A metadata entry is a nested archive: it is extracted under the base path, which
                // deletes the nested zip, and the ".orig" file it held is renamed to the metadata
                // name; any failure there is ignored.
                if (Objects.equals(METADATA_FILE_NAME, file.getName())) {
                    ThrowableUtils.silentlyContinue(() -> {
                        SaaS2StreamUtils.extractFiles(sessionFactory, file);
                        final File fileOrig = new File(file.getPath() + ORIGINAL_EXTENSION);
                        if (!fileOrig.renameTo(file)) {
                            throw CommonException.build("Failed to rename file from \"%s\" to \"%s\"", fileOrig.getPath(), file.getPath());
                        }
                    }, null);
                }
                removeZipFile = true;
            }
        } catch (Exception ex) {
            throw CommonException.build(ex);
        } finally {
            if (removeZipFile) {
                FileUtils.delete(zip);
            }
        }
    }

    /**
     * Builds the base flags from the session's debug and profiling switches and from the
     * bottleneck bit in the session request.
     */
    private static int getRequestFlags(SessionFactory<?, ?> sessionFactory) {
        int flags = 0;
        if (sessionFactory.isDebug()) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }
        if (sessionFactory.isProfiling()) {
            flags |= PrimaryProtocolExtender.profilingFlag();
        }
        if (0 != (ProtobufUtil.getRequestFlags(sessionFactory) & PrimaryProtocolExtender.bottleneckDetectionFlag())) {
            flags |= PrimaryProtocolExtender.bottleneckDetectionFlag();
        }
        return flags;
    }

    /**
     * A null consumer makes send block until the final status and return it.
     */
    private static PrimaryProtocol.Status send(SessionFactory<?, ?> sessionFactory, PrimaryProtocol.Request.Builder builder) {
        return send(sessionFactory, builder, null);
    }

    /**
     * Finds the command, picks the endpoint, signs the request from the matching folder pair,
     * merges the session flags and sends; without a consumer it then polls until the state is
     * final and throws on a non-successful state.
     */
    private static PrimaryProtocol.Status send(SessionFactory<?, ?> sessionFactory, PrimaryProtocol.Request.Builder builder, Consumer<PrimaryProtocol.Status> consumer) {
        PrimaryProtocolExtender.Command command = EnumUtils.findConstant(PrimaryProtocolExtender.Command.class, int.class, builder.getCommand());
        if (Objects.isNull(command)) {
            // Codes with no Command constant fail before any lookup or send.
            throw CommonException.build("Unknown command code \"%s\"", builder.getCommand());
        }

        String endpoint = SOURCE_ENDPOINT;
        // Proxies send commands to the target, except PIPE_NAME and the job commands, which stay
        // on the source.
        if (!ProtobufUtil.getProxies(sessionFactory).isEmpty()
                && !Objects.equals(PrimaryProtocolExtender.Command.PIPE_NAME, command)
                && JOB_COMMANDS.stream().noneMatch(m -> Objects.equals(m, command))) {
            endpoint = TARGET_ENDPOINT;
        }

        String commandKey = endpoint + "_" + command.name();
        if (MULTI_COMMANDS.contains(command)) {
            // The counter is kept per session under the unsuffixed key and created on first use.
            AtomicLong counter = sessionFactory.peekCachedValue(commandKey);
            if (Objects.isNull(counter)) {
                counter = new AtomicLong(0);
                sessionFactory.putCachedValue(commandKey, counter);
            }
            commandKey += "_" + (counter.getAndIncrement() % 10);
        }

        // The first pair whose srcPath equals the key supplies both token and id, overwriting any
        // id the caller set.
        for (PrimaryProtocol.Request.FoldersPair foldersPair : sessionFactory.getRequest().getFoldersList()) {
            if (Objects.equals(commandKey, foldersPair.getSrcPath())) {
                builder.setToken(foldersPair.getToken());
                builder.setId(foldersPair.getId());
                break;
            }
        }
        // A matching pair is required even when the token is cleared afterwards; the message names
        // the command, not the full key.
        if (!builder.hasToken()) {
            throw CommonException.build("Signature not found \"%s\"", command.name());
        }

        if (!sessionFactory.getRequest().hasToken()) {
            // Sessions whose request has no token send unsigned requests, but only after the
            // signature lookup above has succeeded.
            builder.clearToken();
        }

        // Each proxy is copied and gets the TARGET_<command> token when that pair holds a
        // non-empty one; otherwise the proxy keeps its own token.
        if (JOB_COMMANDS.contains(command)) {
            List<PrimaryProtocol.Request.ProxyEndpoint> proxyEndpoints = ProtobufUtil.getProxies(sessionFactory);
            for (PrimaryProtocol.Request.ProxyEndpoint proxyEndpoint : proxyEndpoints) {
                PrimaryProtocol.Request.ProxyEndpoint.Builder proxyEndpointBuilder = proxyEndpoint.toBuilder();
                for (PrimaryProtocol.Request.FoldersPair foldersPair : sessionFactory.getRequest().getFoldersList()) {
                    if (Objects.equals(TARGET_ENDPOINT + "_" + command.name(), foldersPair.getSrcPath())) {
                        if (foldersPair.hasToken() && !foldersPair.getToken().isEmpty()) {
                            proxyEndpointBuilder.setToken(foldersPair.getToken());
                        }
                        break;
                    }
                }
                builder.addProxy(proxyEndpointBuilder);
            }
        }
        // switch over encryption flag
        int flags = builder.build().getFlags();
        int sessionRequestFlags = ProtobufUtil.getRequestFlags(sessionFactory);
        // With source-side encryption the session's source and target ciphers are copied onto the
        // request endpoints that carry one.
        if (0 != (sessionRequestFlags & PrimaryProtocolExtender.sourceSideEncryptionFlag())) {
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
            if (sessionFactory.getRequest().getSource().hasCipher()) {
                builder.setSource(builder.getSource().toBuilder().setCipher(sessionFactory.getRequest().getSource().getCipher()));
            }
            if (sessionFactory.getRequest().getTarget().hasCipher()) {
                builder.setTarget(builder.getTarget().toBuilder().setCipher(sessionFactory.getRequest().getTarget().getCipher()));
            }
        }
        // With compression, the compression flag and the first of the two extra mode bits set in
        // the session request are copied.
        if (0 != (sessionRequestFlags & PrimaryProtocolExtender.compressionFlag())) {
            flags |= PrimaryProtocolExtender.compressionFlag();
            if (0 != (sessionRequestFlags & 0x100)) {
                flags |= 0x100;
            } else if (0 != (sessionRequestFlags & 0x200)) {
                flags |= 0x200;
            } else if (0 != (sessionRequestFlags & 0)) {
                flags |= 0;
            }
        }
        if (0 != (sessionRequestFlags & PrimaryProtocolExtender.profilingFlag())) {
            flags |= PrimaryProtocolExtender.profilingFlag();
        }
        if (0 != (sessionRequestFlags & PrimaryProtocolExtender.bottleneckDetectionFlag())) {
            flags |= PrimaryProtocolExtender.bottleneckDetectionFlag();
        }
        // Written back once, after all merging, so the request carries the union of caller and
        // session flags.
        builder.setFlags(flags);

        final TransporterService service = ApplicationContextProvider.getApplicationContext().getBean(TransporterService.class);

        Consumer<PrimaryProtocol.Status> sessionConsumer = consumer;
        if (Objects.nonNull(consumer)) {
            // The consumer runs with this session bound, and the binding is cleared even when the
            // consumer throws.
            sessionConsumer = replyStatus -> {
                try {
                    SessionUtil.setSession(sessionFactory);
                    consumer.accept(replyStatus);
                } finally {
                    SessionUtil.clearSession();
                }
            };
        }

        long start = DatetimeUtils.nowMillis();
        service.send(sessionFactory, builder, sessionConsumer);
        // The SEND statistic measures only the send call, not the wait for replies.
        Statistic statistic = ManagementStatistic.createStatistic("SEND:" + command.name(), StatisticGroup.TRANSPORTER);
        ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start, builder.getId());

        if (Objects.nonNull(consumer)) {
            // With a consumer, replies are handled there and the caller reads the final state
            // itself if it needs it.
            return null;
        }

        long readStart = DatetimeUtils.nowMillis();
        PrimaryProtocol.Status status;
        do {
            // The session is passed to read except for CANCEL and for BACKUP after the session
            // finished; the read timeout is ten minutes except for the five listed commands, which
            // use 0.
            status = TransporterService.read(
                    Objects.equals(command, PrimaryProtocolExtender.Command.BACKUP) && sessionFactory.isFinished()
                            || Objects.equals(command, PrimaryProtocolExtender.Command.CANCEL) ? null : sessionFactory,
                    builder.getId() + ":" + command,
                    !Objects.equals(command, PrimaryProtocolExtender.Command.READ_OBJECT)
                            && !Objects.equals(command, PrimaryProtocolExtender.Command.DETACH_ENDPOINT)
                            && !Objects.equals(command, PrimaryProtocolExtender.Command.LIST_REPOSITORY)
                            && !Objects.equals(command, PrimaryProtocolExtender.Command.INIT_ENDPOINT)
                            && !Objects.equals(command, PrimaryProtocolExtender.Command.DELETE_OBJECT)
                            ? Constants.MILLIS_IN_MINUTE * 10 : 0);
        } while (Objects.equals(status.getState(), PrimaryProtocol.Status.State.IN_PROGRESS));

        Statistic readStatistic = ManagementStatistic.createStatistic("READ:" + command.name(), StatisticGroup.TRANSPORTER);
        ManagementStatistic.updateStatistic(readStatistic, DatetimeUtils.nowMillis() - readStart, builder.getId());

        // COMPLETED and CANCELLED return the status; any other final state throws with the native
        // error id.
        if (SaaS2StreamUtils.SUCCESSFUL_STATES.contains(status.getState())) {
            return status;
        } else {
            throw CommonException.newBuilder().setId(status.getError()).build();
        }
    }

    /**
     * Immutable data of one open FLR session plus its own monitor; instances live in
     * BACKUP_HOLDERS until releaseBackup.
     */
    static class BackupHolder {

        private final String portal;
        private final String target;
        private final String folderId;
        /**
         * Private monitor created per holder; downloadFiles synchronizes on it so downloads on the
         * same FLR session take turns.
         */
        private final Object lock;

        public BackupHolder(String portal, String target, String folderId) {
            this.portal = portal;
            this.target = target;
            this.folderId = folderId;
            this.lock = new Object();
        }

        public String getPortal() {
            return portal;
        }

        public String getTarget() {
            return target;
        }

        public String getFolderId() {
            return folderId;
        }

        public Object getLock() {
            return lock;
        }
    }
}
