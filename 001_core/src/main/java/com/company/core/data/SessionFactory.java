/*
 * Holds the per-request state of one protocol session. It resolves the command from the request,
 * tracks cancellation, the first registered error, byte and item counters, warnings and a shared
 * value cache, and turns them into protocol Status messages. Worker code polls isAborted to stop
 * on cancel, error, low repository space or a stuck backup, and reports through progress, complete
 * or failure, which all fill one shared Status builder. Subclasses supply step counters through
 * getStepInfos; these drive both the percentage and the stuck-job watcher, which runs on a daemon
 * thread for backups.
 */
package com.company.core.data;

import static com.company.core.util.ProtobufUtil.getEntry;
import static com.company.core.util.ProtobufUtil.getExchangeList;
import static com.company.core.util.ProtobufUtil.getExports;
import static com.company.core.util.ProtobufUtil.getJavaBoolArg;
import static com.company.core.util.ProtobufUtil.getRecoveryOverwriteBehavior;
import static com.company.core.util.ProtobufUtil.getRecoveryTarget;
import static com.company.core.util.ProtobufUtil.getRecoveryType;
import static com.company.core.util.ProtobufUtil.getRequestFlags;
import static com.company.core.util.ProtobufUtil.getRequestId;
import static com.company.core.util.ProtobufUtil.getSearch;
import static com.company.core.util.ProtobufUtil.getSourceBackupId;
import static com.company.core.util.ProtobufUtil.getSourceRepositoryPath;
import static com.company.core.util.ProtobufUtil.getSourceSavepoint;
import static com.company.core.util.ProtobufUtil.getSourceSavepointIds;
import static com.company.core.util.ProtobufUtil.getTargetBackupId;
import static com.company.core.util.ProtobufUtil.getTargetRepositoryPath;
import static com.company.core.util.ProtobufUtil.getTargetSavepointIds;
import static com.company.core.util.SessionUtil.getJobMetadata;
import static com.company.product.exception.CommonException.build;
import static com.company.product.util.ConverterUtils.formatSize;
import static com.company.product.util.ConverterUtils.formatTime;
import static com.company.product.util.DatetimeUtils.nowMillis;
import static com.company.product.util.StringUtils.notEmpty;
import static com.company.product.util.SystemUtils.getOS;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.PointRow;
import com.company.core.data.patcher.PatchData;
import com.company.core.gate.GateFactory;
import com.company.core.log.LogService;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.EnumUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.logger.LoggerService;
import com.company.util.resources.SharedResourcesProducer;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.data.AdditionalInfo;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.data.Warning;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.ExecutionStats.DisksProgress;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.ExecutionStats.StageStats;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.springframework.util.SerializationUtils;

public class SessionFactory<D extends DaoFactory, G extends GateFactory> implements LoggerService {
	/**
	 * Appended after the subclass steps in every status, so the size-calculation stage is reported
	 * even when getStepInfos returns nothing.
	 */
	private final DetailedInfo calculatingDetailedInfo = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.CALCULATING_OBJECT_SIZE);
	/**
	 * Per-session key/value store shared by worker code; AutoCloseable values are closed by
	 * clearCache.
	 */
	private final ConcurrentMap<Object, Object> cache = new ConcurrentHashMap<>();
	private final Map<String, Object> activityDetails = new HashMap<>();

	private final Command command;
	private final SharedResourcesProducer<Status> resources;
	private final Request request;
	/**
	 * Holds the single Status builder that every createStatus call mutates and returns, so
	 * progress and execution stats accumulate across reports instead of being rebuilt.
	 */
	private final AtomicReference<Status.Builder> status = new AtomicReference<>();
	private final String id;
	private final boolean debug;
	private final AtomicBoolean canceled = new AtomicBoolean(false);
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final AtomicReference<Throwable> registeredError = new AtomicReference<>();
	private final AtomicLong processedSize = new AtomicLong(0);
	private final AtomicLong skippedItems = new AtomicLong(0);
	/**
	 * Bumped by worker code to show liveness; the stuck-job watcher treats any change of this
	 * value as progress even when no counter moved.
	 */
	private final AtomicLong activityHeartbeat = new AtomicLong(0);
	private final AtomicLong totalSize = new AtomicLong(0);
	private final AtomicLong retryingCount = new AtomicLong(0);
	/**
	 * Stage statistics from the last execution that carried any, copied into the first disk of
	 * every status.
	 */
	private final AtomicReference<List<StageStats>> bottleneckStageStats = new AtomicReference<>();
	private final ConcurrentMap<ID, Warning> warnings = new ConcurrentHashMap<>();
	@Getter
	@Setter
	private D daoFactory;
	@Getter
	@Setter
	private G gateFactory;
	@Getter
	@Setter
	private long ttlMillis = 0; // Time to Live in milliseconds
	@Getter
	@Setter
	private String name;
	@Setter
	private Logger logger;
	private PatchData patchData;
	@Getter
	@Setter
	private volatile PipeProvider pipeProvider;
	private CheckStuckJobProcess checkStuckJobDaemonJob;
	/**
	 * Set by the watcher thread and turned into an exception by checkIfJobIsStuck on the next
	 * isAborted call.
	 */
	private final AtomicBoolean isJobStuck = new AtomicBoolean(false);
	/**
	 * Polled by checkWaitForRetry; if nobody clears it, the wait ends only by timeout.
	 */
	private final AtomicBoolean isWaitForRetry = new AtomicBoolean(false);
	/**
	 * Transport status from registerTRError; it picks the error id in isAborted and marks steps
	 * failed in createStatus.
	 */
	private volatile Status trError = null;

	/**
	 * The request must be stored before the ProtobufUtil calls below, since they read it back
	 * through this session.
	 */
	public SessionFactory(Request request, SharedResourcesProducer<Status> resources) {
		this.debug = PrimaryProtocolExtender.isDebugFlag(request.getFlags());
		// The nanosecond clock in base 36; it also serves as the default name until setName
		// replaces it.
		this.id = Long.toString(System.nanoTime(), 36);
		this.name = getId();
		this.request = request;
		this.resources = resources;

		// Finds the Command whose int value matches the request action; an unknown action yields
		// null and the constructor throws, so command is never null afterwards.
		Command command = EnumUtils.findConstant(Command.class, int.class, ProtobufUtil.getRequestAction(this));
		if (Objects.isNull(command)) {
			throw CommonException.newBuilder()
					.setCode(ExceptionCode.NULL)
					.setMessage("Request action command can not be null!")
					.build();
		}
		this.command = command;
		this.status.set(Status.newBuilder()
				.setState(Status.State.ACCEPTED)
				.setId(ProtobufUtil.getRequestId(this)));
	}

	public DetailedInfo getCalculatingDetailedInfo() {
		return calculatingDetailedInfo;
	}

	public ConcurrentMap<Object, Object> getCache() {
		return cache;
	}

	/**
	 * A null key returns null here instead of reaching the ConcurrentHashMap, which rejects null
	 * keys.
	 */
	@SuppressWarnings("unchecked")
	public <T> T peekCachedValue(Object key) {
		if (Objects.isNull(key)) {
			return null;
		}
		return (T) cache.get(key);
	}

	/**
	 * Creates the Measurements entry atomically on first use; a key already holding another type
	 * fails the cast with ClassCastException.
	 */
	public Measurements measure(Object key) {
		return (Measurements) cache.computeIfAbsent(key, n -> new Measurements());
	}

	@SuppressWarnings("unchecked")
	public <T> T pullCachedValue(Object key) {
		if (Objects.isNull(key)) {
			return null;
		}
		return (T) cache.remove(key);
	}

	/**
	 * A null key is silently ignored; an existing key is reported through CommonException.ignore
	 * but still overwritten.
	 */
	public void putCachedValue(Object key, Object value) {
		if (Objects.isNull(key)) {
			return;
		}
		if (cache.containsKey(key)) {
			CommonException.ignore(CommonException.build("CacheKey already exists \"%s\"", key));
		}
		cache.put(key, value);
	}

	/**
	 * Close failures are swallowed so every value gets closed; the map is then emptied and the
	 * stuck-job watcher stopped as part of teardown.
	 */
	@SuppressWarnings("resource")
	public void clearCache() {
		for (Object value : this.cache.values()) {
			if (value instanceof AutoCloseable closeable) {
				try {
					closeable.close();
				} catch (Exception e) {
					CommonException.ignore(e);
				}
			}
		}

		cache.clear();
		finishCheckStuckJobProcess();
	}

	/**
	 * The start must come from nowMillis; format and args go through String.format, so
	 * placeholders here are %s, not {}.
	 */
	public void elapsed(long start, String format, Object... args) {
		logDuration(nowMillis() - start, format, args);
	}

	public void logDuration(long elapsed, String format, Object... args) {
		info("Elapsed log \"{}\" time: {}", String.format(format, args), formatTime(elapsed));
	}

	public void debugElapsed(long start, String format, Object... args) {
		debug("Elapsed log \"{}\" time: {}", String.format(format, args), formatTime(nowMillis() - start));
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Needs debug mode plus either the profiling bit in the request flags or a true "profiling"
	 * Java argument.
	 */
	public boolean isProfiling() {
		return isDebug() && (0 != (getRequestFlags(this) & PrimaryProtocolExtender.profilingFlag())
				|| getJavaBoolArg(this, "profiling"));
	}

	public boolean isNotFullSynthetic() {
		return !isFullSynthetic();
	}

	public boolean isFullSynthetic() {
		return 0 != (getRequestFlags(this) & 0x800);
	}

	public Logger getLogger() {
		return logger;
	}

	public Consumer<Status> getResponseListener() {
		return resources.getResponseListener();
	}

	public Command getCommand() {
		return command;
	}

	/**
	 * Checks whether the request is a backup of a mailbox entry.
	 */
	public boolean shouldUseSessionOwnedRestClient() {
		if (getCommand() != Command.BACKUP) {
			return false;
		}

		EntryType entryType = ProtobufUtil.getEntry(this);

		return entryType == EntryType.GROUP_MAILBOX || entryType == EntryType.USER_MAILBOX
				|| entryType == EntryType.OTHER_MAILBOX;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return name;
	}

	public Request getRequest() {
		return this.request;
	}

	public Status.Builder getStatus() {
		return this.status.get();
	}

	public void abort() {
		this.canceled.set(true);
	}

	/**
	 * compareAndSet lets only the first error be stored and logged; later errors are neither
	 * stored nor logged.
	 */
	public void registerError(Throwable th) {
		if (registeredError.compareAndSet(null, th)) {
			error(String.format("Thread \"%s\" has error: %s", ThreadUtils.getName(), th.getLocalizedMessage()), th);
		}
	}

	public boolean isCanceled() {
		return canceled.get();
	}

	public boolean hasError() {
		return nonNull(registeredError.get());
	}

	public Throwable getRegisteredError() {
		return registeredError.get();
	}

	public boolean isFinished() {
		return SessionUtil.isFinishedSession(this);
	}

	/**
	 * Never returns true: it throws or returns false, so callers use it as a checkpoint. Cancel is
	 * checked before errors, so cancellation wins even when an error is registered.
	 */
	public boolean isAborted() {
		if (isCanceled()) {
			throw build("Request canceled!");
		}
		if (hasError()) {
			int errorId;
			// With a transport status, the error id comes from the first disk's error text when
			// disks exist, otherwise from the status error field; the registered throwable stays
			// the cause.
			if (hasTRError()) {
				if (trError.getExecution().getDisksCount() > 0) {
					String diskError = trError.getExecution().getDisks(0).getError();
					errorId = PrimaryProtocolExtender.extractErrorCode(diskError);
				} else {
					errorId = trError.getError();
				}
				throw CommonException.newBuilder()
						.setId(errorId)
						.setCause(registeredError.get())
						.build();
			} else {
				throw CommonException.cast(registeredError.get());
			}
		}

		// check free space and whether the job is stuck
		checkFreeSpace();
		checkIfJobIsStuck();
		return false;
	}

	/**
	 * Backups always check repository space; recoveries only when the repository is a stream one.
	 */
	private void checkFreeSpace() {
		RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
		if (Objects.equals(getCommand(), Command.BACKUP)) {
			repositoryProvider.hasFreeSpace(this);
		} else if (Objects.equals(getCommand(), Command.RECOVER) && repositoryProvider.isStream(this)) {
			repositoryProvider.hasFreeSpace(this);
		}
	}

	private void checkIfJobIsStuck() {
		if (!Objects.equals(getCommand(), Command.BACKUP))
			return;
		// The "disableCheckStuck" Java argument suppresses the exception even after the watcher
		// has set the flag.
		if (getJavaBoolArg(this, "disableCheckStuck")) {
			return;
		}

		if (isJobStuck.get()) {
			String message;
			// finishCheckStuckJobProcess clears this reference, so the elapsed time may be
			// unknown.
			CheckStuckJobProcess stuckJobProcess = checkStuckJobDaemonJob;
			if (Objects.nonNull(stuckJobProcess)) {
				long timeLastUpdateProgress = stuckJobProcess.getTimeLastUpdateProgress();
				message = String.format("The job probably stuck. No progress for: %s",
						formatTime(timeLastUpdateProgress));
			} else {
				message = "The job probably stuck. No progress for a unknown time.";
			}
			throw CommonException.newBuilder()
					.setCode(ExceptionCode.JOB_STUCK)
					.setMessage(message)
					.setDescription(message)
					.build();
		}
	}

	public void start() {
		this.started.set(true);
	}

	public boolean isStarted() {
		return this.started.get();
	}

	/**
	 * isAborted runs first so a cancel or stored error surfaces as an exception, not a COMPLETED
	 * status. This is the only path that audits item counters.
	 */
	public Status complete() {
		isAborted();

		// A recovery that recorded warning error279 ends as an INCOMPLETE_RECOVERY failure.
		if (Objects.equals(getCommand(), Command.RECOVER) && getWarnings().containsKey(ID.error279)) {
			return failure(PrimaryProtocolExtender.ErrorCode.INCOMPLETE_RECOVERY.getCode());
		} else {
			return createStatus(false, true)
					.setState(Status.State.COMPLETED)
					.setProgress(10000) // 100%
					.build();
		}
	}

	/**
	 * A canceled session reports CANCELLED whatever code is passed.
	 */
	public Status failure(int errorCode, String description) {
		if (isCanceled()) {
			return canceled();
		} else {
			Status.Builder primaryProtocolStatusBuilder = createStatus().setState(Status.State.FAILED).setError(errorCode);
			if (notEmpty(description)) {
				primaryProtocolStatusBuilder.setJava(
						Status.JavaResponse.newBuilder().setOffice365(
								JavaProtocol.Office365Info.newBuilder().setErrorDescription(description)));
			}

			// Null parts are dropped before joining, e.g. code 5 with "timeout" gives "5:timeout",
			// code 5 alone gives "5".
			addActivityDetails("error", Stream.of(String.valueOf(errorCode), description).filter(Objects::nonNull).collect(Collectors.joining(":")));
			return primaryProtocolStatusBuilder.build();
		}
	}

	public Status failure(int errorCode) {
		return failure(errorCode, null);
	}

	private Status canceled() {
		return createStatus()
				.setState(Status.State.CANCELLED)
				.build();
	}

	public Status progress() {
		return progress(false);
	}

	/**
	 * Only online warnings are included. While the session runs and cloneable is set, the Status
	 * is built from a clone of the shared builder.
	 */
	public Status progress(boolean cloneable) {
		Status.Builder builder = createStatus(true);
		if (!SessionUtil.isFinishedSession(this) && cloneable) {
			builder = builder.clone();
		}
		return builder.build();
	}

	/**
	 * Only steps whose new-item counter is a subset of the processed-item counter
	 * are audited. The audit runs when the session completes, not on every
	 * progress report.
	 */
	private static final Set<JobConstants.EXECUTION_LOGICAL_STEP> SUBSET_COUNTER_STEPS =
			EnumSet.of(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
					JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT,
					JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT);

	/**
	 * Warns when a listed step reports more new items than processed ones; exceptions are
	 * swallowed so the audit never fails completion.
	 */
	private void auditItemCounters(List<LogicalStepInfo> stepInfos) {
		try {
			for (LogicalStepInfo stepInfo : stepInfos) {
				Long processed = stepInfo.getProcessedItem();
				Long created = stepInfo.getNewProcessedItem();
				if (Objects.isNull(processed) || Objects.isNull(created))
					continue;
				if (!SUBSET_COUNTER_STEPS.contains(stepInfo.getStep()))
					continue;
				if (created > processed) {
					warn("Item counters for step \"{}\" are inconsistent: "
									+ "processed \"{}\", new \"{}\". " +
									"Reported \"skipped\" would be negative - see NJM-188203.",
							stepInfo.getStep(), processed, created);
				}
			}
		} catch (Exception ex) {
			CommonException.ignore(ex);
		}
	}

	private Status.Builder createStatus() {
		return createStatus(false, false);
	}

	private Status.Builder createStatus(boolean onlineOnly) {
		return createStatus(onlineOnly, false);
	}

	/**
	 * Mutates and returns the shared builder. Warnings are copied into a fresh map, skipping
	 * offline ones when onlineOnly is set; for commands other than EXPORT_OBJECT_EXCHANGE the
	 * steps and warnings are Java-serialized into the status block.
	 */
	private Status.Builder createStatus(boolean onlineOnly, boolean auditCounters) {
		ConcurrentMap<ID, Warning> warnings = new ConcurrentHashMap<>();
		for (Map.Entry<ID, Warning> entry : this.warnings.entrySet()) {
			Warning warning = entry.getValue();
			if (onlineOnly && !warning.isOnline()) {
				continue;
			}
			warnings.put(entry.getKey(), warning); // todo copy
		}

		Status.Builder status = getStatus();
		if (!Objects.equals(Command.EXPORT_OBJECT_EXCHANGE, getCommand())) {
			AdditionalInfo additionalInfo = new AdditionalInfo();
			List<DetailedInfo> infos = new ArrayList<>(getStepInfos());
			infos.add(getCalculatingDetailedInfo());
			// Cancel takes precedence, so a canceled session with an error shows canceled steps.
			if (isCanceled()) {
				infos.forEach(DetailedInfo::notifyCanceledJob);
			} else if (hasError() || this.hasTRError()) {
				infos.forEach(DetailedInfo::notifyFailedJob);
			}
			List<LogicalStepInfo> stepInfos = infos.stream().map(DetailedInfo::convert).collect(Collectors.toList());
			if (auditCounters) {
				auditItemCounters(stepInfos);
			}
			additionalInfo.setStepInfos(stepInfos);
			additionalInfo.setWarnings(warnings);
			status.setBlock(ByteString.copyFrom(SerializationUtils.serialize(additionalInfo)));
		}

		// Progress never decreases: a lower computed value leaves the earlier one.
		int progress = calculateProgress();
		if (status.getProgress() < progress) {
			status.setProgress(progress);
		}

		Status.ExecutionStats.Builder execution = getExecution();
		if (!status.hasExecution()) {
			status.setExecution(execution);
		}

		// The fresh execution replaces the stored one only when both processed and updated grew,
		// e.g. stored 100/200 and fresh 150/300 replaces it, fresh 150/200 does not.
		DisksProgress diskProgress = status.getExecution().getDisks(0);
		if (diskProgress.getProcessed() < execution.getDisks(0).getProcessed() &&
				diskProgress.getUpdated() < execution.getDisks(0).getUpdated()) {
			status.setExecution(execution);
		}

		List<StageStats> stages = bottleneckStageStats.get();
		if (nonNull(stages) && status.getExecution().getDisksCount() > 0) { // put stage statistic
			Status.ExecutionStats.Builder merged = status.getExecution().toBuilder();
			merged.setDisks(0, merged.getDisks(0).toBuilder()
					.clearStages()
					.addAllStages(stages));
			status.setExecution(merged);
		}

		// hint with the entry type, the command and the session name
		status.setVm(Status.VmState.newBuilder()
				.setHint(BackupProtocol.ConfigHint.newBuilder()
						.setInstanceType(getEntry(this).name())
						.setVersion(getCommand().name())
						.setName(getName())));

		return status;
	}

	/**
	 * With no steps, calculateProgress falls back to byte counters and the watcher sees only size
	 * and skip counters; subclasses override to expose their steps.
	 */
	protected List<DetailedInfo> getStepInfos() {
		return Collections.emptyList();
	}

	public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
		return lastPointRow;
	}

	/**
	 * If processed bytes exceed the predicted total, the total is raised to match, e.g. processed
	 * 5000 with total 3000 sets total to 5000.
	 */
	private Status.ExecutionStats.Builder getExecution() {
		long totalSize = getTotalSize().get();
		long processedSize = getProcessedSize().get();
		if (processedSize > totalSize) {
			getTotalSize().set(processedSize);
			totalSize = processedSize;
		}

		long updated = processedSize;
		if (updated > 0) {
			updated = ((updated / 1024) * 2);
		}

		return Status.ExecutionStats.newBuilder().addDisks(
				DisksProgress.newBuilder()
						.setTag(0)
						.setSector(0)
						.setProcessed(processedSize)
						.setUpdated(updated) // todo calculate by bandwidth
						.setSize(totalSize)
		);
	}

	/**
	 * Takes the stage list of the first disk that has stages; an execution without stages keeps
	 * the previous list.
	 */
	public void updateBottleneckStageStats(Status.ExecutionStats execution) {
		for (DisksProgress disk : execution.getDisksList()) {
			if (disk.getStagesCount() > 0) {
				bottleneckStageStats.set(disk.getStagesList());
				break;
			}
		}
	}

	public AtomicLong getTotalSize() {
		return totalSize;
	}

	public AtomicLong getProcessedSize() {
		return processedSize;
	}

	public AtomicLong getSkippedItems() {
		return skippedItems;
	}

	public AtomicLong getActivityHeartbeat() {
		return activityHeartbeat;
	}

	/**
	 * Hundredths of a percent, 10000 meaning 100%. COPY and step-less sessions use byte counters;
	 * others sum discovered and processed step counts, e.g. 250 of 1000 gives 250 * 10000 / 1000 =
	 * 2500, i.e. 25%.
	 */
	protected int calculateProgress() {
		List<DetailedInfo> infos = getStepInfos();

		long total;
		long processed;
		if (infos.isEmpty() || Objects.equals(Command.COPY, getCommand())) {
			total = getTotalSize().get();
			processed = getProcessedSize().get();
		} else {
			total = infos.stream().mapToLong(n -> n.getDiscoveredCount().get()).sum();
			processed = infos.stream().mapToLong(n -> n.getProcessedCount().get()).sum();
		}

		// Zero or negative totals report 0 rather than dividing.
		if (total <= 0) {
			return 0; // N/A
		}
		if (processed <= 0) {
			return 0;
		}

		// Capped because processed can exceed total.
		return Math.min(10000, Long.valueOf(processed * 10000L / total).intValue());
	}

	public AtomicLong getRetryingCount() {
		return retryingCount;
	}

	public AtomicBoolean isWaitForRetry() {
		return isWaitForRetry;
	}

	/**
	 * Blocks the caller while the flag is set, polling every 500 ms; once waiting exceeds 1800000
	 * ms (after 3601 polls, about 30 minutes) it clears the flag itself and returns.
	 */
	public void checkWaitForRetry() {
		int waitingTimeInMillis = 0;
		int maxWaitingTimeInMillis = 1800000;
		while (isWaitForRetry().get()) {
			if (waitingTimeInMillis > maxWaitingTimeInMillis) {
				info("Waiting time for other process to finish is over, forced to reset wait for retry flag and run. Session Factory Id {}", getId());
				isWaitForRetry().set(false);
				break;
			}
			waitingTimeInMillis += 500;
			ThreadUtils.sleep(500L);
		}

	}

	public void log(Object obj) {
		log("", obj);
	}

	/**
	 * A null object is logged as an error and ignored; outside debug mode nothing is rendered.
	 * Throws when LogService yields no text for the object.
	 */
	public void log(String format, Object obj) {
		if (Objects.isNull(obj)) {
			ApplicationContextProvider.getDefaultLogger().error("Log object is null", CommonException.unimplemented());
			return;
		}
		if (!isDebug()) {
			return;
		}

		String str = ApplicationContextProvider.getBean(LogService.class).toString(obj);
		if (StringUtils.isEmpty(str)) {
			throw CommonException.build("Log for object \"%s\" not found", obj.getClass());
		}

		// Turns the format into SLF4J style: empty becomes "{}", "%s" becomes "{}", and a format
		// without a placeholder gets " {}" appended, e.g. "Result" becomes "Result {}".
		if (StringUtils.isEmpty(format)) {
			format = "{}";
		} else if (format.contains("%s")) {
			format = String.format(format, "{}");
		}

		if (!format.contains("{}")) {
			format += " " + "{}";
		}

		debug(format, str);
	}

	public ConcurrentMap<ID, Warning> getWarnings() {
		return warnings;
	}

	/**
	 * error291 is logged as throttling through CommonException.ignore before being counted.
	 */
	public Warning addWarning(ID id) {
		if (Objects.equals(id, ID.error291)) {
			CommonException.ignore(new Exception("Throttling is happening!"));
		}
		return addWarning(id, "");
	}

	public Warning addWarning(ID id, String detail) {
		return addWarning(id,
				new ExtendedInfo().setInternalId(detail));
	}

	/**
	 * One Warning per id: putIfAbsent settles a race between two creating threads, and the loser
	 * adopts the winner's instance. Every call adds 1 to the count; error291 never stores details.
	 */
	public Warning addWarning(ID id, ExtendedInfo extendedInfo) {
		Warning warning = warnings.get(id);
		if (isNull(warning)) {
			warning = new Warning();
			Warning existing = warnings.putIfAbsent(id, warning);
			if (nonNull(existing)) {
				warning = existing;
			}
		}

		if (!Objects.equals(ID.error291, id)) {
			warning.addDetail(extendedInfo);
		}
		warning.addCount(1);
		return warning;
	}

	public void addActivityDetails(String key, Object value) {
		this.activityDetails.put(key, value);
	}

	/**
	 * Starts from the stored activity details, adds common and command-specific ones, drops nulls
	 * and empty strings, and returns the map sorted by key in TreeMap.toString form, e.g. "{id=42,
	 * os=..., repo_type=stream}".
	 */
	public String getActivityDetails() {
		Command command = getCommand();
		// A null command maps to PROXY_JAVA_TRANSPORTER, which hits the default branch and leaves
		// only common details.
		if (isNull(command)) {
			command = Command.PROXY_JAVA_TRANSPORTER;
		}

		Map<String, Object> details = new HashMap<>(activityDetails);
		try {
			fillCommonDetails(details);

			switch (command) {
				case BACKUP:
					fillBackupDetails(details);
					break;
				case COPY:
					fillCopyDetails(details);
					break;
				case RECOVER:
					fillRecoverDetails(details);
					break;
				case LIST_EXCHANGE:
					fillListDetails(details);
					break;
				case SEARCH_EXCHANGE:
					fillSearchDetails(details);
					break;
				case DETAILED_OBJECTS_EXCHANGE:
					fillFullDetails(details);
					break;
				case EXPORT_OBJECT_EXCHANGE:
					fillExportDetails(details);
					break;
				case PREPARE_BACKUP:
				case RELEASE_BACKUP:
				case OPEN_EXCHANGE:
				case READ_OBJECT:
				case DELETE_OBJECT:
				case CLOSE_EXCHANGE:
				case CANCEL:
					fillSourceDetails(details);
					break;
				default:
					break;
			}
		} catch (Throwable th) {
			// Failures while filling are logged and stored under "error", replacing any value
			// failure put there; details added before the throw are kept.
			error(th.getMessage(), th);
			details.put("error", th.getMessage());
		}

		details.entrySet().removeIf(n -> {
			Object value = n.getValue();
			if (Objects.isNull(value)) {
				return true;
			}
			return value instanceof String && StringUtils.isEmpty((String) value);
		});

		//sorted
		return new TreeMap<>(details).toString();
	}

	/**
	 * The name is added only when setName changed it from the session id.
	 */
	protected void fillCommonDetails(Map<String, Object> details) {
		// repository
		boolean isSaaS = ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(this);

		details.put("repo", RepositoryUtil.getRepositoryPath(this));
		details.put("repo_type", isSaaS ? "SaaS" : "stream");
		details.put("build", Constants.IMPLEMENTATION_VERSION);
		details.put("os", getOS());

		// job or repository
		String requestId = getRequestId(this);
		EntryType entry = ProtobufUtil.getEntry(this);
		// For a SaaS repository entry the id becomes "repoId(requestId)", taking the source
		// repository id or, when empty, the target one, e.g. "r1(42)".
		if (Objects.equals(EntryType.REPOSITORY, entry) && isSaaS) {
			String repoId = ProtobufUtil.getSourceRepositoryId(this);
			if (StringUtils.isEmpty(repoId)) {
				repoId = ProtobufUtil.getTargetRepositoryId(this);
			}
			requestId = String.format("%s(%s)", repoId, requestId);
		}
		details.put("id", requestId);
		details.put("sid", getId());
		if (!Objects.equals(getId(), getName())) {
			details.put("name", getName());
		}
	}

	/**
	 * Sizes are added only when positive, and source and target repositories replace the common
	 * "repo".
	 */
	protected void fillCopyDetails(Map<String, Object> details) {
		//remove from common
		details.remove("repo");

		if (getTotalSize().get() > 0) { // copy not always has predict ~ 0
			details.put("total_size", formatSize(getTotalSize().get()));
		}

		if (getProcessedSize().get() > 0) {
			details.put("saved_size", formatSize(getProcessedSize().get()));
		}

		details.put("from_repo", getSourceRepositoryPath(this));
		details.put("to_repo", getTargetRepositoryPath(this));

		details.put("from_bo", getSourceBackupId(this));
		details.put("from_rps", getSourceSavepointIds(this));
		details.put("to_bo", getTargetBackupId(this));
		details.put("to_rps", getTargetSavepointIds(this));
	}

	protected void fillBackupDetails(Map<String, Object> details) {
        if (getTotalSize().get() > 0) {
            details.put("total_size", formatSize(getTotalSize().get()));
        }

        if (getProcessedSize().get() > 0) {
            details.put("saved_size", formatSize(getProcessedSize().get()));
        }

		Office365Metadata metadata = getJobMetadata(this);
		details.put("job_name", metadata.getJobName());
		details.put("job_uuid", metadata.getJobUuid());

		// The top-level site id, or the first source mailbox when that is empty; omitted when both
		// are empty.
		String jobObjectId = ProtobufUtil.getSourceOffice365TopLevelSiteId(this);
		if (StringUtils.isEmpty(jobObjectId)) {
			jobObjectId = ProtobufUtil.getSourceOffice365Mailbox(this, 0);
		}
		if (StringUtils.notEmpty(jobObjectId)) {
			details.put("jo_id", jobObjectId);
		}
	}

	protected void fillListDetails(Map<String, Object> details) {
		// move to common
		OlrProtocol.ExchangeList list = getExchangeList(this);
		String id = list.getFolder();
		if (StringUtils.isEmpty(id)) {
			id = list.getMailbox();
		}
		details.put("by", id);
		details.put("limit", list.getLimit());
		details.put("offset", list.getStart());
	}

	/**
	 * Each filter group becomes "key=pattern" pairs joined by ", " under its own key; empty groups
	 * add nothing.
	 */
	protected void fillSearchDetails(Map<String, Object> details) {
		// move to common
		OlrProtocol.ExchangeSearch search = getSearch(this);
		details.put("by", search.getMailbox());
		details.put("folder", search.getFolder());
		details.put("limit", search.getLimit());

		//all filter full details
		fillSearchDetails(details, "search_messages", search.getMessagesList());
		fillSearchDetails(details, "search_contacts", search.getContactsList());
		fillSearchDetails(details, "search_events", search.getEventsList());
	}

	/**
	 * Every export writes the same "item" key with its first object, so the last export's value is
	 * kept.
	 */
	protected void fillFullDetails(Map<String, Object> details) {
		List<OlrProtocol.ExchangeExport> exports = getExports(this);
		for (OlrProtocol.ExchangeExport export : exports) {
			details.put("item", export.getObjects(0));
		}
	}

	protected void fillExportDetails(Map<String, Object> details) {
		List<OlrProtocol.ExchangeExport> exports = getExports(this);
		for (OlrProtocol.ExchangeExport export : exports) {
			details.put("item", export.getObjects(0));
		}
	}

	protected void fillRecoverDetails(Map<String, Object> details) {
		details.put("behavior", getRecoveryOverwriteBehavior(this));
		details.put("target", getRecoveryTarget(this));
		details.put("type", getRecoveryType(this));
	}

	private void fillSourceDetails(Map<String, Object> details) {
		// backup id and recovery point id
		details.put("bo", getSourceBackupId(this));
		details.put("rp", getSourceSavepoint(this).getId());
	}

	/**
	 * For subclasses: records a step's saved count under key only when positive.
	 */
	protected final void fillBackupDetails(Map<String, Object> details, String key, DetailedInfo detailed) {
		if (detailed.getSavedCount().get() <= 0) {
			return;
		}
		details.put(key, detailed.getSavedCount().get());
	}

	private void fillSearchDetails(Map<String, Object> details, String key, List<OlrProtocol.ExchangeSearch.StringFilter> filters) {
		String value = filters.stream().map(n -> n.getKey() + "=" + n.getPattern()).collect(Collectors.joining(", "));
		if (StringUtils.isEmpty(value)) {
			return;
		}
		details.put(key, value);
	}

	public PatchData getPatchData() {
		if (isNull(this.patchData)) {
			patchData = new PatchData();
		}
		return patchData;
	}

	public void setPipeProvider(PipeProvider pipeProvider) {
		this.pipeProvider = pipeProvider;
	}

	public PipeProvider getPipeProvider() {
		return pipeProvider;
	}

	/**
	 * Later calls replace the stored status. On its own it does not make isAborted throw; it only
	 * changes the error id once an error is registered.
	 */
	public void registerTRError(Status status) {
		this.trError = status;
	}

	public boolean hasTRError() {
		return this.trError != null;
	}

	/**
	 * Only backups get a watcher. The daemon thread never keeps the JVM alive, and each call
	 * replaces the reference with a new watcher.
	 */
	public void startCheckStuckJobProcess() {
		if (!Objects.equals(this.command, Command.BACKUP)) {
			return;
		}
		this.checkStuckJobDaemonJob = new CheckStuckJobProcess(this);

		Thread thread = new Thread(new ThreadGroup("simple-thread"), this.checkStuckJobDaemonJob,
				CheckStuckJobProcess.class.getName());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The watcher stops at its next wake-up; clearing the reference makes checkIfJobIsStuck use
	 * the unknown-time message.
	 */
	public void finishCheckStuckJobProcess() {
		if (nonNull(this.checkStuckJobDaemonJob)) {
			this.checkStuckJobDaemonJob.setFinished();
			this.checkStuckJobDaemonJob = null;
		}
	}

	/**
	 * Samples the session every 5 seconds and, once nothing has moved for
	 * Constants.MILLIS_IN_HALF_DAY, sets the session's stuck flag and stops.
	 */
	private static class CheckStuckJobProcess implements Runnable {
		/**
		 * Starts at creation time, so the first real sample comes one threshold period after the
		 * watcher starts.
		 */
		private final AtomicLong lastSyntheticProgressChangedTime = new AtomicLong(nowMillis());
		private final AtomicLong lastSyntheticProgress = new AtomicLong(0);
		private final AtomicLong lastActivityHeartbeat = new AtomicLong(0);
		private final SessionFactory<?, ?> sessionFactory;
		private boolean isFinished = false;

		private CheckStuckJobProcess(SessionFactory<?, ?> sessionFactory) {
			this.sessionFactory = sessionFactory;
		}

		public void setFinished() {
			this.isFinished = true;
		}

		public long getTimeLastUpdateProgress() {
			return nowMillis() - lastSyntheticProgressChangedTime.get();
		}

		@Override
		public void run() {
			sessionFactory.info("Started check if job is stuck");
			while (true) {
				ThreadUtils.sleep(5, TimeUnit.SECONDS);
				// The stop flag is seen only after the current sleep ends.
				if (isFinished || sessionFactory.isFinished()) break;

				long timeLastUpdateProgress = nowMillis() - lastSyntheticProgressChangedTime.get();
				if (timeLastUpdateProgress < Constants.MILLIS_IN_HALF_DAY) continue;
				checkStuckJob();
			}
			sessionFactory.info("Finished check if job is stuck");
		}

		/**
		 * Sums discovered, processed and saved step counts with the processed, total and skipped
		 * counters into one number. A heartbeat change is checked first and counts as progress by
		 * itself; only an unchanged heartbeat and unchanged sum mean stuck. E.g. sum 1200
		 * recorded, still 1200 one threshold later with the same heartbeat, sets the flag.
		 */
		private void checkStuckJob() {
			List<DetailedInfo> infos = sessionFactory.getStepInfos();

			long progress = 0;
			progress += infos.stream().mapToLong(n -> n.getDiscoveredCount().get()).sum();
			progress += infos.stream().mapToLong(n -> n.getProcessedCount().get()).sum();
			progress += infos.stream().mapToLong(n -> n.getSavedCount().get()).sum();
			progress += sessionFactory.getProcessedSize().get();
			progress += sessionFactory.getTotalSize().get();
			progress += sessionFactory.getSkippedItems().get();

			long heartbeat = sessionFactory.getActivityHeartbeat().get();
			if (!Objects.equals(lastActivityHeartbeat.get(), heartbeat)) {
				lastActivityHeartbeat.set(heartbeat);
				lastSyntheticProgress.set(progress);
				lastSyntheticProgressChangedTime.set(nowMillis());
			} else if (Objects.equals(lastSyntheticProgress.get(), progress)) {
				long timeLastUpdateProgress = nowMillis() - lastSyntheticProgressChangedTime.get();
				sessionFactory.info("The job probably stuck. No progress for: {}, skipped items: {}",
						formatTime(timeLastUpdateProgress),
						sessionFactory.getSkippedItems().get());
				// One verdict ends the watcher; the flag stays set, so every later isAborted on a
				// backup throws JOB_STUCK unless disabled.
				sessionFactory.isJobStuck.set(true);
				setFinished();
			} else {
				lastSyntheticProgressChangedTime.set(nowMillis());
				lastSyntheticProgress.set(progress);
			}
		}
	}
}
