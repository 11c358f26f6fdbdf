/*
 * Accepts protobuf Request messages whose Java entry type matches the subclass's EntryService
 * annotation, and runs each one through a session factory cached by request id. processMessage
 * creates or reuses the session, then runs the command's handler on a thread renamed after the
 * session id and with its own logger. When a request is retried, the call waits for the running
 * attempt to finish. A session that is already finished just returns its stored status. Status
 * polls only read the cache and report progress. After every run, measurement tables are logged,
 * the logger is closed, a one-hour TTL is set and expired sessions are pruned. Subclasses supply
 * createSessionFactory and override the handler getters for the commands they serve.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.MeasureType;
import com.company.core.data.Measurements;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.service.ExecutionLogService;
import com.company.core.util.LoggerUtils;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.core.util.TempPathOverrideKey;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.TempPathUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.message.handler.MessageHandler;
import com.company.util.message.handler.MessageHandlerConfig;
import com.company.util.resources.SharedResourcesProducer;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.postgresql.core.SqlCommandType;
import org.slf4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

/**
 * S is the concrete session type a subclass creates; one entry instance serves many requests
 * concurrently, sharing the session cache below.
 */
public abstract class AbstractEntry<S extends SessionFactory<?, ?>> implements MessageHandler<Request, Status> {

    /**
     * Maps request id to session. Entries are added under synchronized(this) in
     * obtainSessionFactory and moved to a new id by findEqualSessionFactory. cleanupSessions
     * removes them once their TTL has passed; a TTL of 0 keeps an entry indefinitely.
     */
    private final ConcurrentMap<String, S> cachedSessions = new ConcurrentHashMap<>();

    //----------------- MESSAGE HANDLER IMPLEMENTATION -----------------//

    public MessageHandlerConfig getConfig() {
        // Thread count comes from the JOB_HANDLER_MAX_THREAD_NUMBER command-line argument; the
        // timeout is ten seconds and up to 1024 messages may queue.
        MessageHandlerConfig config = new MessageHandlerConfig();
        config.setThreadMaxNumber(CommonUtils.readIntegerCommandLineArgument(CommandLineArgumentNames.ARGUMENT_NAME.JOB_HANDLER_MAX_THREAD_NUMBER.name()));
        config.setTimeoutMillis(Constants.MILLIS_IN_TEN_SECONDS);
        config.setQueueCapacity(1024);
        return config;
    }

    @Override
    public boolean isMyMessage(Request request) {
        // The concrete class must carry an EntryService annotation; the request matches when its
        // Java entry type id equals the id of any listed EntryType.
        EntryService entryService = getClass().getAnnotation(EntryService.class);
        for (EntryType entry : entryService.value()) {
            if (Objects.equals(request.getJava().getEntryType(), entry.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Status processMessage(Request request, SharedResourcesProducer<Status> sharedResourcesProducer) {
        // Any throwable, including one from session creation, is logged and turned into a FAILED
        // status for the same request, so the framework always receives a reply.
        try {
            return processRequest(request, sharedResourcesProducer);
        } catch (Throwable th) {
            ApplicationContextProvider.getErrorLogger().error(th.getMessage(), th);
            return ProtobufUtils.prepareStatus(request, Status.State.FAILED);
        }
    }

    private Status processRequest(Request request, SharedResourcesProducer<Status> resources) {
        // This overload passes real resources, so a missing session is created rather than
        // reported as absent.
        S sessionFactory = obtainSessionFactory(request, resources);
        if (Objects.isNull(sessionFactory)) {
            throw CommonException.build("Session NOT received for process.");
        }

        // A canceled session yields null instead of a status, and the handler is not run.
        if (sessionFactory.isCanceled()) {
            ApplicationContextProvider.getActivityLogger().info("Skip \"{}\" request: \"{}\", session: \"{}\" (request from queue)",
                sessionFactory.getCommand(), ProtobufUtil.getRequestId(sessionFactory), sessionFactory.getId());
            sessionFactory.setTtlMillis(DatetimeUtils.nowMillis() + Constants.MILLIS_IN_HOUR);
            return null;
        }

        // isStarted means an earlier request already ran this session. The status takes the new
        // request id so progress reports follow the latest request. The loop then checks once a
        // minute until the state leaves IN_PROGRESS.
        if (sessionFactory.isStarted()) {
            // Retrying logic
            long index = sessionFactory.getRetryingCount().incrementAndGet();
            sessionFactory.info("Start retrying request - \"{}\" (new id:{})...", index, request.getId());
            sessionFactory.getStatus().setId(request.getId());
            while (Objects.equals(sessionFactory.getStatus().getState(), Status.State.IN_PROGRESS)) {
                ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
            }
            sessionFactory.info("Finish retrying request - \"{}\"...", index);
        }

        // Reached both for a session found finished and after the retry wait above; the stored
        // status is returned without running the handler again.
        if (sessionFactory.isFinished()) {
            sessionFactory.info("Request already finished \"{}\"", sessionFactory.getStatus().getState().name());
            return sessionFactory.getStatus().build();
        }

        return ThreadUtils.renameThread(() -> {
            EntryType entry = ProtobufUtil.getEntry(sessionFactory);
            Logger logger;
            // Repository entries log under the repository prefix plus the source repository id, or
            // the target id when the source is empty, with debug taken from the default logger.
            // All other entries log under an entry/command prefix plus the request id, with debug
            // taken from the session.
            if (Objects.equals(JavaProtocolExtender.EntryType.REPOSITORY, entry)) {
                String id = ProtobufUtil.getSourceRepositoryId(sessionFactory);
                if (StringUtils.isEmpty(id)) {
                    id = ProtobufUtil.getTargetRepositoryId(sessionFactory);
                }
                logger = LoggerUtils.initLogger(String.join("_", SessionUtil.getLoggerPrefixByType(entry), id),
                        ApplicationContextProvider.getDefaultLogger().isDebugEnabled());
            } else {
                logger = LoggerUtils.initLogger(String.join("_", SessionUtil.getPrefix(entry, sessionFactory.getCommand()),
                        ProtobufUtil.getRequestId(sessionFactory)), sessionFactory.isDebug());
            }
            // Start time for the elapsed times printed in the finally block.
            long start = DatetimeUtils.nowMillis();
            try {
                sessionFactory.setLogger(logger);
                sessionFactory.start();
                // IN_PROGRESS is the state a concurrent retry waits on; SessionUtil.setSession
                // exposes the session to code on this thread until clearSession in the finally
                // block.
                sessionFactory.getStatus().setState(Status.State.IN_PROGRESS);
                SessionUtil.setSession(sessionFactory);
                ApplicationContextProvider.getActivityLogger().info("Started {}:{} {}", sessionFactory.getCommand(), entry, sessionFactory.getActivityDetails());
                sessionFactory.info("Build: {} debug: {}", Constants.IMPLEMENTATION_VERSION, sessionFactory.isDebug());
                sessionFactory.info("Request: {}", ProtobufUtil.asString(sessionFactory.getRequest()));

                // TempPath override from the job JVM arguments (-DtempPath=...).
                try {
                    // Takes the first non-null JVM argument starting with -DtempPath=, e.g.
                    // -DtempPath=/data/tmp gives /data/tmp before normalizing.
                    String perJobTemp = null;
                    for (String arg : ProtobufUtil.getJava(sessionFactory).getJvmArgumentsList()) {
                        if (arg == null) {
                            continue;
                        }
                        if (arg.startsWith("-DtempPath=")) {
                            perJobTemp = arg.substring("-DtempPath=".length());
                            perJobTemp = TempPathUtils.normalize(perJobTemp);
                            break;
                        }
                    }
                    // Three outcomes are cached: a non-empty override, an empty string when no
                    // argument was found, or no key at all when parsing threw.
                    if (StringUtils.notEmpty(perJobTemp)) {
                        sessionFactory.putCachedValue(TempPathOverrideKey.class, perJobTemp);
                        sessionFactory.info("TempPath override (from job args): {}", perJobTemp);
                    } else {
                        // An empty override means the default temp path is used.
                        sessionFactory.putCachedValue(TempPathOverrideKey.class, "");
                        sessionFactory.info("TempPath override: default (no -DtempPath in job args).");
                    }
                } catch (Throwable th) {
                    // Do not fail the whole request because of temp path override parsing.
                    sessionFactory.getCache().remove(TempPathOverrideKey.class);
                    sessionFactory.info("TempPath override: none (fallback to global -DtempPath).");
                }

                // The name lookup runs at three DatabaseStatus stages: before the handler exists,
                // after getHandler, and after the handler runs. Once the name differs from the id,
                // later calls return early.
                defineSessionFactoryName(sessionFactory, DatabaseStatus.ALREADY_INITIALIZED);
                Handler<?, S> handler = getHandler(sessionFactory);
                defineSessionFactoryName(sessionFactory, DatabaseStatus.INITIALIZED_AFTER_HANDLER_DEFINED);
                Handler.handle(handler, sessionFactory, false);
                defineSessionFactoryName(sessionFactory, DatabaseStatus.INITIALIZED_AFTER_HANDLER_EXECUTED);
                // complete() builds the returned status; the finally block still runs before the
                // value leaves the lambda.
                return sessionFactory.complete();
            } catch (Throwable th) {
                // Any failure is cast to CommonException. Its code, id and description are written
                // to the session log along with the request, and failure(id, description) builds
                // the returned status.
                CommonException ex = CommonException.cast(th);
                ApplicationContextProvider.getErrorLogger().error(SessionUtil.getSeeDetailedInfoInLogMessage(sessionFactory.getLogger()), ex);
                sessionFactory.error(String.format("%s => %s: %s", ex.getCode(), ex.getId(), ex.getDescription()), ex);
                sessionFactory.info("Request: {}", ProtobufUtil.asString(sessionFactory.getRequest()));
                return sessionFactory.failure(ex.getId(), ex.getDescription());
            } finally {
                // One table per key family: each enum constant's cached Measurements is looked up,
                // and the closing null call covers Measurements stored under non-enum keys.
                logMeasurements(SqlCommandType.values(), "SQL", sessionFactory);
                logMeasurements(HttpMethod.values(), "REST", sessionFactory);
                logMeasurements(HttpStatus.values(), "HTTP STATUS", sessionFactory);
                logMeasurements(MeasureType.values(), "MEASURE-TYPE", sessionFactory);
                logMeasurements(Command.values(), "TR-native", sessionFactory);
                logMeasurements(null, "OTHER", sessionFactory);

                sessionFactory.info("Response: {}", ProtobufUtil.asString(sessionFactory.getStatus().build()));
                sessionFactory.info("{}:{} time: {} build: {} debug: {}",
                        sessionFactory.getCommand(), sessionFactory.getStatus().getState(),
                        ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start), Constants.IMPLEMENTATION_VERSION, sessionFactory.isDebug());

                // Repository loggers are named by repository id rather than by request, so they
                // are left open. Other loggers are destroyed: the log file is deleted for a
                // non-debug READ_OBJECT and otherwise renamed by the final state. Errors in this
                // step are swallowed.
                if (!Objects.equals(JavaProtocolExtender.EntryType.REPOSITORY, entry)) {
                    Status.State state = sessionFactory.getStatus().getState();
                    Command command = sessionFactory.getCommand();
                    boolean needToRemoveLogFile = !sessionFactory.isDebug()
                        && Command.READ_OBJECT.equals(command);
                    ThrowableUtils.silentlyContinue(() -> {
                        LoggerUtils.destroyLogger(logger);
                        if (needToRemoveLogFile) {
                            LoggerUtils.deleteLogFile(logger);
                        } else {
                            LoggerUtils.renameLogFile(state, logger, sessionFactory.isDebug());
                        }
                    }, null);
                }
                // The session stays in the cache for one more hour so late polls and retries still
                // get its stored status; cleanupSessions evicts it afterwards.
                sessionFactory.setTtlMillis(DatetimeUtils.nowMillis() + Constants.MILLIS_IN_HOUR);
                ApplicationContextProvider.getActivityLogger().info("Finished {}:{}:{} time:{} {}",
                    sessionFactory.getCommand(), entry, sessionFactory.getStatus().getState().name(), ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start), sessionFactory.getActivityDetails());
                // The cache is cleared only after the measurement tables above have read it.
                sessionFactory.clearCache();
                SessionUtil.clearSession();
                // Pruning happens only here, once per finished request, so expired sessions linger
                // until the next request completes.
                cleanupSessions();
            }
        }, sessionFactory.getId());
    }

    /**
     * Stages at which defineSessionFactoryName is attempted during processRequest.
     */
    enum DatabaseStatus {
        ALREADY_INITIALIZED,
        INITIALIZED_AFTER_HANDLER_DEFINED,
        INITIALIZED_AFTER_HANDLER_EXECUTED
    }

    /**
     * Renames the session after the object that owns the source savepoint, e.g. savepoint p1 →
     * PointRow with objectId o1 → ObjectRow named "Mailbox A". This happens only while the name
     * still equals the session id. A missing savepoint id, point or object leaves the name
     * unchanged, and lookup errors are ignored.
     */
    private void defineSessionFactoryName(SessionFactory<?, ?> sessionFactory, DatabaseStatus status) {
        // For PREPARE_BACKUP the first stage is skipped, so the lookup runs only after getHandler
        // has done that command's download steps.
        if (Objects.equals(DatabaseStatus.ALREADY_INITIALIZED, status)
            && Objects.equals(Command.PREPARE_BACKUP, sessionFactory.getCommand())) {
            return;
        }
        String savepointId = ProtobufUtil.getSourceSavepoint(sessionFactory).getId();
        if (StringUtils.isEmpty(savepointId)) {
            return;
        }
        if (!Objects.equals(sessionFactory.getName(), sessionFactory.getId())) {
            return;
        }
        try {
            PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(savepointId);
            if (Objects.isNull(pointRow)) {
                return;
            }
            ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().get(pointRow.getObjectId());
            if (Objects.isNull(objectRow)) {
                return;
            }
            sessionFactory.setName(objectRow.getName());
        } catch (Throwable th) {
            CommonException.ignore(th);
        }
    }

    /**
     * Builds a fixed-width table with one row per Measurements that has at least one call, plus a
     * SUMMARY row. Nothing is logged when the total call count is zero. Example: SELECT 300 ms
     * over 3 calls on 2 threads and UPDATE 100 ms over 1 call on 1 thread give a summary of 400
     * ms, 4 calls, average 100, 3 threads.
     */
    private void logMeasurements(Object[] args, String type, SessionFactory<?, ?> sessionFactory) {
        StringBuilder sb = new StringBuilder();
        fillMeasurementsHeaders(sb);
        long summaryTotalTime = 0L;
        long summaryTotalCount = 0L;
        int summaryThreads = 0;
        // With explicit keys, each one is looked up in the session cache; with null, the whole
        // cache is scanned.
        if (Objects.nonNull(args)) {
            for (Object arg : args) {
                Measurements measurements = sessionFactory.pullCachedValue(arg);
                if (Objects.nonNull(measurements) && measurements.getCallCount() > 0) {
                    summaryThreads += measurements.getThreadNames().size();
                    summaryTotalTime += measurements.getInteractionTime();
                    summaryTotalCount += measurements.getCallCount();
                    fillMeasurementsInfo(sb, arg.toString(), measurements.getInteractionTime(), measurements.getCallCount(),
                        measurements.getMaxPackSize(), measurements.getEffectivity(), measurements.getThreadNames().size(), measurements.getThreadNames().toString());
                }
            }
        } else {
            for (Map.Entry<Object, Object> entry : sessionFactory.getCache().entrySet()) {
                // Enum-keyed values are left to the calls that pass enum constants.
                if (entry.getKey() instanceof Enum) {
                    continue;
                }
                if (!(entry.getValue() instanceof Measurements)) {
                    continue;
                }
                Measurements measurements = (Measurements) entry.getValue();
                if (measurements.getCallCount() > 0) {
                    summaryThreads += measurements.getThreadNames().size();
                    summaryTotalTime += measurements.getInteractionTime();
                    summaryTotalCount += measurements.getCallCount();
                    fillMeasurementsInfo(sb, String.valueOf(entry.getKey()), measurements.getInteractionTime(), measurements.getCallCount(),
                        measurements.getMaxPackSize(), measurements.getEffectivity(), measurements.getThreadNames().size(), measurements.getThreadNames().toString());
                }
            }
        }

        // The summary passes pack size and effectivity as 0, so its quality column stays blank;
        // count > 0 keeps its average division valid.
        if (summaryTotalCount > 0) {
            fillMeasurementsInfo(sb, "SUMMARY", summaryTotalTime, summaryTotalCount, 0, 0, summaryThreads, null);

            // remove last new line
            sb.setLength(sb.length() - "\n".length());
            sessionFactory.info("{} interaction measurements\n{}", type, sb.toString());
        }
    }

    /**
     * Column widths are 40 for the name and 15 for each figure; Params is the last column and
     * unpadded.
     */
    private static void fillMeasurementsHeaders(StringBuilder sb) {
        sb.append(StringUtils.fixedLength(40, "Name"));
        sb.append(StringUtils.fixedLength(15, "TotalTime(ms)"));
        sb.append(StringUtils.fixedLength(15, "AvgTime(ms)"));
        sb.append(StringUtils.fixedLength(15, "CallCnt"));
        sb.append(StringUtils.fixedLength(15, "Effect"));
        sb.append(StringUtils.fixedLength(15, "Threads"));
        sb.append("Params");
        sb.append("\n");
    }

    private void fillMeasurementsInfo(StringBuilder sb, String name, long interactionTime, long callCount, int packSize,
                                      double effectivity, int parallelCount, String params) {
        sb.append(StringUtils.fixedLength(40, name));
        sb.append(StringUtils.fixedLength(15, interactionTime));
        // Every caller passes callCount > 0, and integer division truncates, e.g. 100 ms over 3
        // calls prints 33.
        sb.append(StringUtils.fixedLength(15, interactionTime / callCount));
        sb.append(StringUtils.fixedLength(15, callCount));
        String strQuality = "";
        // Quality renders as effectivity%|packSize with effectivity truncated to an int in a
        // three-wide field, e.g. 87.6 and 64 give 87%|64; it is blank when both are zero.
        if (packSize > 0 || effectivity > 0.0) {
            strQuality += StringUtils.fixedLength(3, (int) effectivity, true) + "%|" + packSize;
        }

        sb.append(StringUtils.fixedLength(15, strQuality));
        sb.append(StringUtils.fixedLength(15, parallelCount));
        if (StringUtils.notEmpty(params)) {
            sb.append(params);
        }
        sb.append("\n");
    }

    /**
     * Removes only sessions whose TTL is set and already past; iterator removal on a
     * ConcurrentHashMap may run alongside other threads' reads and puts.
     */
    private void cleanupSessions() {
        Iterator<Map.Entry<String, S>> iterator = cachedSessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, S> entry = iterator.next();
            S session = entry.getValue();
            if (session.getTtlMillis() == 0 || session.getTtlMillis() > DatetimeUtils.nowMillis()) {
                continue;
            }
            iterator.remove();
        }
    }

    /**
     * Maps the session's command to a handler. Some commands do their work right here and return a
     * VoidHandler, so errors raised here reach the catch in processRequest like handler errors do.
     */
    private Handler<?, S> getHandler(SessionFactory<?, ?> sessionFactory) {
        Command command = sessionFactory.getCommand();
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        switch (command) {
            case INIT_ENDPOINT:
                return getInitRepositoryHandler();
            case DELETE_REPOSITORY:
                return getDeleteRepositoryHandler();
            case LIST_REPOSITORY:
                return getListRepositoryHandler();
            case READ_OBJECT:
                return getReadRepositoryHandler();
            case DETACH_ENDPOINT:
                return getDetachRepositoryHandler();
            case PREPARE_BACKUP: {
                String savepointId = ProtobufUtil.getSourceSavepoint(sessionFactory).getId();
                Status.RepositoryContent.BackupSummary backupSummary;
                // Stream repositories: download the session's metadata file for the savepoint,
                // then its execution logs, before any handler runs.
                if (repositoryProvider.isStream(sessionFactory)) {
                    File metadataFile = SaaS2StreamUtils.getMetadataFile(sessionFactory);
                    SaaS2StreamUtils.downloadFile(sessionFactory, savepointId, metadataFile.getName());
                    ApplicationContextProvider.getBean(ExecutionLogService.class).downloadLogs(sessionFactory, savepointId);
                    return new VoidHandler<>();
                } else if (repositoryProvider.isSaaS(sessionFactory)) {
                    String directorBackupId = ProtobufUtil.getSourceBackupId(sessionFactory);
                    Status.RepositoryContent.Builder repository = RepositoryUtil.getRepositoryInfo(sessionFactory, directorBackupId);
                    Iterator<Status.RepositoryContent.BackupSummary> iterator = repository.getBackupsList().iterator();

                    if (iterator.hasNext()) {
                        backupSummary = iterator.next();
                        for (BackupProtocol.RecoveryPoint recoveryPoint : backupSummary.getPointsList()) {
                            if (Objects.equals(recoveryPoint.getId(), savepointId)) {
                                return new VoidHandler<>();
                            }
                        }
                        throw CommonException.newBuilder().setId(ErrorCode.BACKUP_OBJECT_RP_MISSING.getCode()).build();
                    }
                    throw CommonException.newBuilder().setId(ErrorCode.BACKUP_OBJECT_MISSING.getCode()).build();
                } else {
                    throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                }
            }
            // Closing is done inline; see closingExchange.
            case CLOSE_EXCHANGE:
                closingExchange(sessionFactory, repositoryProvider);
                return new VoidHandler<>();
            case DELETE_OBJECT:
                return getDeleteBackupHandler();
            case BACKUP:
                return getBackupHandler();
            case OPEN_EXCHANGE:
                return getOpenHandler();
            case LIST_EXCHANGE:
                return getListHandler();
            case SEARCH_EXCHANGE:
                return getSearchHandler();
            case DETAILED_OBJECTS_EXCHANGE:
                return getDetailedInfoHandler();
            case RECOVER:
                return getRecoveryHandler();
            case EXPORT_OBJECT_EXCHANGE:
                return getDownloadHandler();
            // These commands get a VoidHandler without any work in this method.
            case CONSOLIDATE_REPOSITORY:
            case DOWNLOAD_OBJECT_FILE:
            case UPLOAD_OBJECT_FILE:
            case RELEASE_BACKUP:
            case STORE_OBJECT:
            case CANCEL:
                return new VoidHandler<>();
            case UPDATE_OBJECT_METADATA:
                // SaaS only. No recovery point ids means nothing to do, and more than one is
                // rejected. The single point row must exist, and an empty block leaves it
                // untouched. Otherwise the block's UTF-8 text, defaulting to "{}", is written as
                // the point metadata, with the modified and filter columns built by RowUtils from
                // the given PointRow indexes.
                if (repositoryProvider.isSaaS(sessionFactory)) {
                    List<String> recoveryPointIds = ProtobufUtil.getSourceSavepointIds(sessionFactory);
                    if (CollectionUtils.isEmpty(recoveryPointIds)) {
                        return new VoidHandler<>();
                    } else if (!Objects.equals(recoveryPointIds.size(), 1)) {
                        throw CommonException.build("Received many RP ids. Expected only one.");
                    }
                    String recoveryPointId = recoveryPointIds.get(0);
                    PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(recoveryPointId);

                    if (Objects.isNull(pointRow)) {
                        throw CommonException.build("Recovery point not found by id \"%s\"", recoveryPointId);
                    }
                    ByteString metadata = ProtobufUtil.getBlock(sessionFactory);
                    if (metadata.isEmpty()) {
                        return new VoidHandler<>();
                    }
                    pointRow.setMetadata(CommonUtils.valueOrDefault(metadata.toStringUtf8(), "{}"));
                    sessionFactory.getDaoFactory().getPointDao()
                        .update(pointRow, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.METADATA_INDEX))
                            .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX)));
                    return new VoidHandler<>();
                } else {
                    throw CommonException.unimplemented();
                }
            case COPY:
                return getCopyHandler();
            // Any command not listed fails as BAD_PARAM / NOT_SUPPORTED, naming the command.
            default:
                throw CommonException.newBuilder().setCode(ExceptionCode.BAD_PARAM).setId(ErrorCode.NOT_SUPPORTED.getCode())
                    .setMessage("Unsupported request command code \"%s\"", command).build();
        }
    }

    /**
     * Each default getter throws unimplemented; a subclass overrides only those for commands its
     * entry types accept.
     */
    protected Handler<?, S> getInitRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDeleteRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getListRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getReadRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDetachRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDeleteBackupHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getBackupHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getCopyHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getOpenHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getListHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDetailedInfoHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDownloadHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getRecoveryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getSearchHandler() {
        throw CommonException.unimplemented();
    }

    /**
     * PULL operation
     *
     * @param request request
     * @return status
     */
    public final Status pollStatus(Request request) {
        // Passing null resources means no session is ever created here. A poll for an unknown
        // request, e.g. one still queued, gets a synthetic IN_PROGRESS status carrying the request
        // id.
        S sessionFactory = obtainSessionFactory(request, null);
        if (Objects.nonNull(sessionFactory)) {
            return sessionFactory.progress();
        }

        return Status.newBuilder().setState(Status.State.IN_PROGRESS).setId(request.getId()).build();
    }

    private S obtainSessionFactory(Request request, SharedResourcesProducer<Status> resources) {
        // Lock-free fast path; the check is repeated inside the lock so two threads cannot both
        // create a session for one request id.
        S sessionFactory = cachedSessions.get(request.getId());
        if (Objects.isNull(sessionFactory)) {

            // Null resources mark the polling path.
            if (Objects.isNull(resources)) {
                // we can come here only from method 'pollStatus(Request)'
                return null;
            }

            synchronized (this) {
                sessionFactory = cachedSessions.get(request.getId());
                if (Objects.isNull(sessionFactory)) {
                    sessionFactory = createSessionFactory(request, resources);
                    // For a BACKUP with the same target savepoint, the live session found earlier
                    // is taken over and re-registered under this request id.
                    sessionFactory = findEqualSessionFactory(sessionFactory);
                    cachedSessions.put(request.getId(), sessionFactory);
                }
            }
        }

        // A CANCEL action aborts the session found, on both the processing and polling paths.
        if (Objects.equals(PrimaryProtocolExtender.Command.CANCEL.getCode(), request.getJava().getAction())) {
            sessionFactory.abort();
        }

        return sessionFactory;
    }

    protected abstract S createSessionFactory(Request request, SharedResourcesProducer<Status> resources);

    /**
     * Only backup sessions are matched; any other session factory is returned as is.
     *
     * @param sessionFactory backup session factory
     * @return found session factory with same savepoint data or given session factory
     */
    S findEqualSessionFactory(S sessionFactory) {
        // Search equal session factory by savepoint id and a previous id
        if (Objects.equals(Command.BACKUP, sessionFactory.getCommand())) {
            // A match needs both the target savepoint id and its previous id to be equal; finished
            // matches are skipped, so the first unfinished match wins.
            BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getTargetSavepoint(sessionFactory);
            for (Map.Entry<String, S> entry : cachedSessions.entrySet()) {
                S cachedSession = entry.getValue();

                BackupProtocol.RecoveryPoint otherSavepoint = ProtobufUtil.getTargetSavepoint(cachedSession);
                if (!Objects.equals(savepoint.getId(), otherSavepoint.getId())
                    || !Objects.equals(savepoint.getPreviousId(), otherSavepoint.getPreviousId())) {
                    continue;
                }

                if (cachedSession.isFinished()) {
                    // A finished session is not reused; a new session is started for the request.
                    ApplicationContextProvider.getActivityLogger().info("Found finished ({}) session for the same savepoint id: {} (request: {}). " +
                            "Starting a new session for request {}.",
                        cachedSession.isCanceled() ? "CANCELED" : cachedSession.getStatus().getState().name(),
                        savepoint.getId(), cachedSession.getRequest().getId(), sessionFactory.getRequest().getId());
                    continue;
                }

                if (!Objects.equals(sessionFactory.getRequest().getId(), cachedSession.getRequest().getId())) {
                    ApplicationContextProvider.getActivityLogger().info("Attention! Found alive session for the same savepoint id: {}. " +
                            "But Request IDs are different (existing: {}, new: {}). Using found session.",
                        savepoint.getId(), cachedSession.getRequest().getId(), sessionFactory.getRequest().getId());
                }
                // The two-argument remove drops the old key only if it still maps to this session;
                // the caller then puts the session under the new request id.
                cachedSessions.remove(entry.getKey(), cachedSession);
                return cachedSession;
            }
        }

        return sessionFactory;
    }

    /**
     * Delegates to the repository provider with no session, and returns its result.
     */
    public boolean shutdown() {
        return ApplicationContextProvider.getBean(RepositoryProvider.class).shutdown(null);
    }

    /**
     * Load bean implementation by name.
     * Bean name is simple name of given class.
     * For example for class com.company.product.name.ClassName bean name will be ClassName.
     *
     * @param clazz class
     * @param <T>   type
     * @return bean implementation
     */
    public static <T> T getBean(Class<T> clazz) {
        // Prefers the bean whose name equals the class's simple name ignoring case, e.g. bean
        // "className" for ClassName; otherwise falls back to a lookup by type.
        String[] names = ApplicationContextProvider.getApplicationContext().getBeanNamesForType(clazz);
        for (String name : names) {
            if (clazz.getSimpleName().equalsIgnoreCase(name)) {
                return ApplicationContextProvider.getBean(name, clazz);
            }
        }

        return ApplicationContextProvider.getBean(clazz);
    }

    /**
     * Get progress of request execution.
     *
     * @param request request
     * @param sharedResourcesProducer resources
     * @return progress status
     */
    @Override
    public Status getMessageProcessStatus(Request request, SharedResourcesProducer<Status> sharedResourcesProducer) {
        // Polling never creates a session; it reports the cached session's progress or the
        // synthetic IN_PROGRESS status.
        return pollStatus(request);
    }

    @Override
    public String requestMessageToString(Request request) {
        return ProtobufUtil.asString(request);
    }

    @Override
    public String responseMessageToString(Status status) {
        return ProtobufUtil.asString(status);
    }

    /**
     * Only stream repositories need closing. Session files are removed when shutdown returns true
     * and KEEP_CACHE is off. The backup for the source savepoint is released in the finally block,
     * even when shutdown throws.
     */
    private void closingExchange(SessionFactory<?, ?> sessionFactory, RepositoryProvider repositoryProvider) {
        if (repositoryProvider.isStream(sessionFactory)) {
            File metadataFile = SaaS2StreamUtils.getMetadataFile(sessionFactory);
            try {
                if (repositoryProvider.shutdown(sessionFactory) && !SessionUtil.KEEP_CACHE) {
                    removeSessionFiles(sessionFactory, metadataFile);
                }
            } finally {
                SaaS2StreamUtils.releaseBackup(sessionFactory, ProtobufUtil.getSourceSavepoint(sessionFactory).getId());
            }
        }
    }

    private void removeSessionFiles(SessionFactory<?, ?> sessionFactory, File metadataFile) {
        // The path is captured before deletion so the log line can still name it.
        String filePath = metadataFile.getAbsolutePath();
        try {
            FileUtils.delete(metadataFile);
            File folder = SaaS2StreamUtils.removeSessionFolder(sessionFactory, metadataFile);
            sessionFactory.info("CLOSE_EXCHANGE: Deleted metadata file: {} and parent folder: {}", filePath, Objects.isNull(folder) ? "" : folder.getAbsolutePath());
        } catch (CommonException ex) {
            // Failure to delete is only a warning so CLOSE_EXCHANGE still completes; the files
            // stay on disk.
            CommonException.ignore(ex);
            sessionFactory.warn("CLOSE_EXCHANGE: Cannot delete the session files of {}, they are left for the next transporter start: {}", filePath, ex.getMessage());
        }
    }
}
