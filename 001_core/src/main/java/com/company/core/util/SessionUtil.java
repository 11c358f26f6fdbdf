/*
 * Session helpers: the session bound to the current thread (and handed to the threads that
 * async starts), the tenant credentials and job data carried in the request, logger names, the
 * step-counter helpers and a few process-wide switches read from system properties.
 */
package com.company.core.util;

import com.company.core.RepositoryProvider;
import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.data.SimulatorSkippedItems;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class SessionUtil {

    /**
     * -DswapHttpTraffic=true: HTTP replies are written to temporary files before being read.
     */
    public static final boolean SWAP_HTTP_TRAFFIC = Boolean.getBoolean("swapHttpTraffic");
    /**
     * -DkeepCache=true: session metadata files and swapped blobs are kept after the session.
     */
    public static final boolean KEEP_CACHE = Boolean.getBoolean("keepCache");
    /**
     * -DdebuggingMode=true: extra diagnostics such as received token roles.
     */
    public static final boolean DEBUGGING_MODE = Boolean.getBoolean("debuggingMode");

    private static final String PROPERTY_PREFIX = "outlook";
    private static final String CBT_STUCK_KEY = "CBT_STUCK";
    private static final String BEARER_PREFIX = "Bearer ";
    private static final Set<Status.State> FINISHED_STATES = EnumSet.of(Status.State.COMPLETED, Status.State.FAILED, Status.State.CANCELLED);

    private static final ThreadLocal<SessionFactory<?, ?>> SESSION = new InheritableThreadLocal<>();
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "session-async-" + THREAD_COUNTER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private SessionUtil() {
    }

    public static SessionFactory<?, ?> getSession() {
        return SESSION.get();
    }

    public static void setSession(SessionFactory<?, ?> sessionFactory) {
        SESSION.set(sessionFactory);
    }

    public static void clearSession() {
        SESSION.remove();
    }

    /**
     * Runs the task on a pooled daemon thread that sees the caller's session, named after the
     * caller's thread plus the name parts, e.g. "42-ItemSaver_0" or "42-BACKUP-127.0.0.1:9446-x1".
     */
    public static Future<?> async(Runnable runnable, Object... nameParts) {
        SessionFactory<?, ?> session = getSession();
        String parentName = Thread.currentThread().getName();
        String name = Arrays.stream(nameParts).map(String::valueOf).collect(Collectors.joining("-"));
        return EXECUTOR.submit(() -> {
            Thread thread = Thread.currentThread();
            String ownName = thread.getName();
            setSession(session);
            if (StringUtils.notEmpty(name)) {
                thread.setName(String.join("-", parentName, name));
            }
            try {
                runnable.run();
            } finally {
                clearSession();
                thread.setName(ownName);
            }
        });
    }

    public static boolean isFinishedSession(SessionFactory<?, ?> sessionFactory) {
        return FINISHED_STATES.contains(sessionFactory.getStatus().getState());
    }

    private static JavaProtocol.Office365Endpoint office365(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getSource().getOffice365();
    }

    public static String getTenantId(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getTenantId();
    }

    public static String getClientId(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getClientId();
    }

    public static String getClientSecret(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getClientSecret();
    }

    public static String getUsername(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getUsername();
    }

    public static String getPassword(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getPassword();
    }

    /**
     * PKCS12 bytes; empty when the tenant uses a client secret.
     */
    public static byte[] getClientCertificate(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getClientCertificate().toByteArray();
    }

    public static String getClientCertificatePassword(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getClientCertificatePassword();
    }

    /**
     * The item kinds ("messages", "contacts", "events") to be read through EWS instead of Graph.
     */
    public static List<String> applyEwsApi(SessionFactory<?, ?> sessionFactory) {
        return office365(sessionFactory).getEwsApiList();
    }

    public static Office365Metadata getJobMetadata(SessionFactory<?, ?> sessionFactory) {
        JavaProtocol.JavaEndpoint java = sessionFactory.getRequest().getSource().getJava();
        Office365Metadata metadata = new Office365Metadata();
        metadata.setJobName(java.getJobName());
        metadata.setJobUuid(java.getJobUuid());
        return metadata;
    }

    /**
     * Prefix of the OAuth settings: "<prefix>.oauth.login.uri", "<prefix>.oauth.scope",
     * "<prefix>.oauth.resource".
     */
    public static String getPropertyPrefix(SessionFactory<?, ?> sessionFactory) {
        return PROPERTY_PREFIX;
    }

    /**
     * Session log name prefix of a job, e.g. "USER_MAILBOX_BACKUP".
     */
    public static String getPrefix(EntryType entry, Command command) {
        return String.join("_", String.valueOf(entry), String.valueOf(command));
    }

    /**
     * Session log name prefix of a repository request, e.g. "REPOSITORY".
     */
    public static String getLoggerPrefixByType(EntryType entry) {
        return String.valueOf(entry);
    }

    public static String getSeeDetailedInfoInLogMessage(Logger logger) {
        return String.format("See detailed info in log \"%s\"", Objects.isNull(logger) ? "" : logger.getName());
    }

    /**
     * Whether the point keeps its blobs as files (current layout) rather than in a legacy blob
     * table: always for stream repositories, and for SaaS points written with a build version.
     */
    public static boolean isV3(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return true;
        }
        return Objects.nonNull(pointRow) && StringUtils.notEmpty(pointRow.getVersion());
    }

    /**
     * Session cache key telling whether change tracking got stuck on the current folder.
     */
    public static String getCbtStuckKey() {
        return CBT_STUCK_KEY;
    }

    /**
     * Java argument "stuckCbt": simulates change tracking that never finishes.
     */
    public static boolean shouldStuckCbt(SessionFactory<?, ?> sessionFactory) {
        return ProtobufUtil.getJavaBoolArg(sessionFactory, "stuckCbt");
    }

    /**
     * Java argument "skippedItemsSimulator": the first session call puts the simulator's switches
     * into the session cache, where the gates read and clear them.
     */
    public static boolean isSkippedItemsSimulator(SessionFactory<?, ?> sessionFactory) {
        if (!ProtobufUtil.getJavaBoolArg(sessionFactory, "skippedItemsSimulator")) {
            return false;
        }
        sessionFactory.getCache().putIfAbsent(SimulatorSkippedItems.class, new SimulatorSkippedItems());
        return true;
    }

    /**
     * The token without its "Bearer " scheme, as JWT decoders expect.
     */
    public static String getJwtOnly(String token) {
        if (Objects.nonNull(token) && token.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return token.substring(BEARER_PREFIX.length()).trim();
        }
        return token;
    }

    /**
     * Marks the steps of an item kind that is not backed up (enabled false or null).
     */
    public static void disableInfos(Boolean enabled, DetailedInfo... infos) {
        if (Boolean.TRUE.equals(enabled)) {
            return;
        }
        for (DetailedInfo info : infos) {
            info.disable();
        }
    }

    /**
     * One step made of several counters: the counts are summed, the step has started once any
     * counter that is not disabled has, and finished once all of them have.
     */
    public static DetailedInfo mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP step, DetailedInfo... infos) {
        DetailedInfo merged = new DetailedInfo(step);
        boolean allFinished = true;
        boolean anyEnabled = false;
        boolean anyStarted = false;
        for (DetailedInfo info : infos) {
            merged.getDiscoveredCount().addAndGet(info.getDiscoveredCount().get());
            merged.getProcessedCount().addAndGet(info.getProcessedCount().get());
            merged.getSavedCount().addAndGet(info.getSavedCount().get());
            if (info.isDisabled()) {
                continue;
            }
            anyEnabled = true;
            anyStarted |= Objects.nonNull(info.getStarted());
            allFinished &= Objects.nonNull(info.getFinished());
        }
        if (!anyEnabled) {
            merged.disable();
        } else if (anyStarted) {
            merged.started();
            if (allFinished) {
                merged.finished();
            }
        }
        return merged;
    }

    /**
     * In a synthetic full backup every processed item belongs to the new point, so the processed
     * count becomes the saved count.
     */
    public static void acquireItemsCount(DetailedInfo info) {
        info.getSavedCount().set(Math.max(info.getSavedCount().get(), info.getProcessedCount().get()));
    }
}
