/*
 * Limits concurrent Graph calls with two tiers of fair semaphores kept in static maps: one pool
 * per tenant and client pair, and one per full key that also includes the mailbox. acquire takes
 * the tenant permit before the mailbox permit and gives the tenant permit back if the second wait
 * fails, while release returns both. acquireTenantPermit and releaseTenantPermit serve requests
 * without a mailbox from the same tenant pool. Every wait polls in one-second slices so the
 * session is consulted between attempts, and the time spent waiting is recorded as a measure.
 * Pools are created lazily and never removed, so each pool's size is fixed by the property value
 * read when it was created.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Two-tier throttle for Microsoft Graph requests: a per-mailbox bulkhead plus a per-tenant budget.
 * Each bulkhead is a fair {@link Semaphore}, so waiting callers are handed permits in FIFO order.
 * <p>
 * The two tiers are acquired in order - tenant first, then the mailbox bulkhead - in {@link #acquire},
 * and released together in {@link #release}. Requests without a mailbox identity take only the tenant
 * permit via {@link #acquireTenantPermit} and {@link #releaseTenantPermit}.
 * <p>
 * Permit budgets come from {@code graph.mailbox.throttle.max.permits} and
 * {@code graph.tenant.throttle.max.permits} (defaults 4 and 32) via
 * {@link ApplicationContextProvider#getProperty}; non-positive values fall back to the defaults. The
 * properties are read only when a semaphore is first created for a key.
 */
public final class GraphMailboxThrottle {

    private static final String MAX_PERMITS_ARG_NAME = "graph.mailbox.throttle.max.permits";
    private static final String TENANT_MAX_PERMITS_ARG_NAME = "graph.tenant.throttle.max.permits";
    private static final int DEFAULT_MAX_PERMITS = 4;
    private static final int DEFAULT_TENANT_MAX_PERMITS = 32;
    /**
     * Length of one timed try; a waiter that cannot get a permit consults the session once per
     * this many seconds.
     */
    private static final long POLL_INTERVAL_SEC = 1;

    /**
     * The semaphore key: two leases share a permit pool iff all three components are equal (record).
     */
    public record Key(String tenantId, String clientId, String mailboxId) {
        /**
         * Drops the mailbox so all mailboxes of one tenant and client map to the same tenant
         * semaphore; a fresh record each call works because records compare by value.
         */
        private TenantKey tenantKey() {
            return new TenantKey(tenantId, clientId);
        }
    }

    /** The tenant-bulkhead key: permits per client installation, shared across its mailboxes. */
    private record TenantKey(String tenantId, String clientId) {
    }

    /**
     * Mailbox pools by full key; entries are only added by computeIfAbsent and never removed, so
     * the map grows with every distinct key seen.
     */
    private static final ConcurrentHashMap<Key, Semaphore> PERMITS = new ConcurrentHashMap<>();
    /**
     * Shared by acquire and acquireTenantPermit, so requests without a mailbox draw on the same
     * budget as mailbox requests of the same tenant and client.
     */
    private static final ConcurrentHashMap<TenantKey, Semaphore> TENANT_PERMITS = new ConcurrentHashMap<>();

    private GraphMailboxThrottle() {
    }

    /** Builds the lease key for a request issued within the given session and mailbox. */
    public static Key keyFor(SessionFactory<?, ?> sessionFactory, String mailboxId) {
        // Tenant and client are read from the session at call time; the mailbox id is used as
        // given, and a null id is a valid record component.
        return new Key(SessionUtil.getTenantId(sessionFactory), SessionUtil.getClientId(sessionFactory), mailboxId);
    }

    /**
     * Acquires the tenant budget and then the per-mailbox permit for {@code key}, blocking while the
     * budget is exhausted. The caller must pair this with {@link #release(Key)}. Returns once the
     * calling thread owns a permit from each tier.
     */
    public static void acquire(SessionFactory<?, ?> sessionFactory, Key key) {
        // computeIfAbsent creates the pool atomically, so concurrent first callers for a tenant
        // share one semaphore, and the property is read only inside the lambda.
        Semaphore tenantSemaphore =
                TENANT_PERMITS.computeIfAbsent(key.tenantKey(), k -> new Semaphore(resolveTenantMaxPermits(), true));
        // first tier: may abort the wait without a mailbox permit of its own...
        acquirePermit(sessionFactory, tenantSemaphore, MeasureType.MG_TENANT_THROTTLE_WAIT);

        // Waited on only after the tenant permit is held, so every mailbox waiter already counts
        // against the tenant budget; with defaults, at most 32 calls hold permits per tenant and
        // at most 4 per mailbox.
        Semaphore mailboxSemaphore = PERMITS.computeIfAbsent(key, k -> new Semaphore(resolveMaxPermits(), true));
        try {
            // ...second tier: may abort the wait holding the tenant permit - balanced by the
            // release below, because the caller never reaches release(Key)
            acquirePermit(sessionFactory, mailboxSemaphore, MeasureType.MG_MAILBOX_THROTTLE_WAIT);
        } catch (RuntimeException ex) {
            tenantSemaphore.release();
            throw ex;
        }
    }

    /**
     * Blocks until one permit of {@code semaphore} is owned by the calling thread, polling so the
     * session's abort state is checked between waits. The wait time is recorded under {@code measureType}.
     */
    private static void acquirePermit(SessionFactory<?, ?> sessionFactory, Semaphore semaphore,
            MeasureType measureType) {
        // Taken before the first try, so the recorded time covers the whole wait, including the
        // slice that succeeds.
        long start = DatetimeUtils.nowMillis();
        try {
            // A timed try rather than a plain acquire: the loop ends only when a permit is
            // obtained or an exception propagates out of it.
            while (!semaphore.tryAcquire(POLL_INTERVAL_SEC, TimeUnit.SECONDS)) {
                // checks the session for abort between polls
                sessionFactory.isAborted();
            }
        } catch (InterruptedException ex) {
            // restore the interrupt flag before rethrowing
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        } finally {
            // Runs on success and on failure alike, so interrupted or aborted waits are measured
            // too.
            sessionFactory.measure(measureType).calcInteractionTime(start);
        }
    }

    /**
     * Returns one per-mailbox permit and one tenant-budget permit to their pools.
     */
    public static void release(Key key) {
        // Uses get rather than computeIfAbsent so a release never creates a pool; with no pool for
        // the key, nothing is released for that tier.
        Semaphore mailboxSemaphore = PERMITS.get(key);
        if (Objects.nonNull(mailboxSemaphore)) {
            mailboxSemaphore.release();
        }

        // The tenant permit is returned after the mailbox one, the reverse of the order in which
        // acquire takes them.
        Semaphore tenantSemaphore = TENANT_PERMITS.get(key.tenantKey());
        if (Objects.nonNull(tenantSemaphore)) {
            tenantSemaphore.release();
        }
    }

    /**
     * Acquires only the tenant safety-net permit for a request that carries no mailbox identity,
     * blocking while the budget is exhausted. Pair with {@link #releaseTenantPermit}.
     */
    public static void acquireTenantPermit(SessionFactory<?, ?> sessionFactory) {
        // Same map and key shape as acquire, so these permits and mailbox requests compete for one
        // budget.
        Semaphore tenantSemaphore =
                TENANT_PERMITS.computeIfAbsent(tenantKeyFor(sessionFactory),
                        k -> new Semaphore(resolveTenantMaxPermits(), true));
        acquirePermit(sessionFactory, tenantSemaphore, MeasureType.MG_TENANT_THROTTLE_WAIT);
    }

    /** Returns one tenant safety-net permit to its pool - the counterpart of {@link #acquireTenantPermit}. */
    public static void releaseTenantPermit(SessionFactory<?, ?> sessionFactory) {
        Semaphore tenantSemaphore = TENANT_PERMITS.get(tenantKeyFor(sessionFactory));
        if (Objects.nonNull(tenantSemaphore)) {
            tenantSemaphore.release();
        }
    }

    private static TenantKey tenantKeyFor(SessionFactory<?, ?> sessionFactory) {
        return new TenantKey(SessionUtil.getTenantId(sessionFactory), SessionUtil.getClientId(sessionFactory));
    }

    private static int resolveMaxPermits() {
        int configured = ApplicationContextProvider.getProperty(MAX_PERMITS_ARG_NAME, int.class, DEFAULT_MAX_PERMITS);
        // Example: a configured 0 or -1 yields 4, while a configured 8 yields 8.
        return configured > 0 ? configured : DEFAULT_MAX_PERMITS;
    }

    private static int resolveTenantMaxPermits() {
        int configured =
                ApplicationContextProvider.getProperty(TENANT_MAX_PERMITS_ARG_NAME, int.class,
                        DEFAULT_TENANT_MAX_PERMITS);
        // Example: a configured -5 yields 32; any positive value is used as is.
        return configured > 0 ? configured : DEFAULT_TENANT_MAX_PERMITS;
    }

}
