/*
 * Limits how many downloads may run at once, first across the whole JVM and then per tenant once
 * that tenant has reported throttling. Callers wrap each download in acquire and close the
 * returned Permit. Throttle reports arrive through notifyThrottle or tryNotify, which create the
 * tenant's State on its first report and halve its limit. Blocked acquirers drive recovery: while
 * waiting they call maybeGrow, which adds back one permit per quiet interval, and isActive, which
 * restores the full limit once the deactivation window passes with no new report. States live in a
 * static map and are shared by every session of the same tenant.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-tenant adaptive concurrency limiter for tenant-scoped OneDrive file downloads.
 *
 * <p>Each tenant gets a {@link ResizableSemaphore} whose permit count can be reduced at
 * runtime. When a tenant is throttled, callers should invoke {@link #notifyThrottle} so the
 * acquiring threads back off by halving the tenant's effective concurrency (down to a
 * configurable floor). Once no throttle signal has been received for a configurable
 * "deactivate after" window, the tenant is considered out-of-throttle again and its permit
 * limit is automatically restored to the configured maximum. In-flight downloads are never
 * interrupted -- the reduction only affects how many upcoming downloads are allowed to start
 * concurrently.
 *
 * <p>It governs only concurrency, not bandwidth, and focuses on downloads.
 *
 * <h3>Global vs tenant limits</h3>
 * <p>A single {@code globalMaxConcurrentDownloadsForOneDrive} semaphore caps the total
 * number of simultaneous downloads across <b>all</b> tenant sessions running in the same
 * JVM. Every {@link #acquire} call must pass through this global gate first, then through
 * the tenant-scoped gate.
 *
 * <h3>Runtime Java arguments</h3>
 * <ul>
 *   <li>{@code globalMaxConcurrentDownloadsForOneDrive} -- global cap (default
 *       {@value #DEFAULT_GLOBAL_PERMITS}).</li>
 *   <li>{@code tenantMaxConcurrentDownloadsForOneDrive} -- ceiling for the tenant gate
 *       (default {@value #DEFAULT_PERMITS}).</li>
 *   <li>{@code tenantMinConcurrentDownloadsForOneDrive} -- floor for the tenant gate
 *       (default {@value #DEFAULT_MIN_PERMITS}).</li>
 *   <li>{@code tenantThrottleDeactivateAfterMinutes} -- minutes without any throttle signal
 *       before the tenant's limit is restored to max (default 5).
 *       Resets on every consecutive throttle notification.</li>
 * </ul>
 */
public final class TenantDownloadThrottle {

  private static final String GLOBAL_PERMITS_ARG_NAME = "globalMaxConcurrentDownloadsForOneDrive";

  private static final String PERMITS_ARG_NAME = "tenantMaxConcurrentDownloadsForOneDrive";

  private static final String MIN_PERMITS_ARG_NAME = "tenantMinConcurrentDownloadsForOneDrive";

  private static final String DEACTIVATE_AFTER_MIN_ARG = "tenantThrottleDeactivateAfterMinutes";

  /** Default global cap across ALL tenants in the same JVM. */
  private static final int DEFAULT_GLOBAL_PERMITS = 30;

  /** Default ceiling -- maximum concurrent downloads per tenant under normal (non-throttled) conditions. */
  private static final int DEFAULT_PERMITS = 25;

  /** Default floor -- minimum concurrent downloads per tenant, even under heavy throttling. */
  private static final int DEFAULT_MIN_PERMITS = 4;

  /** Cooldown between successive shrink operations for the same tenant. */
  private static final long SHRINK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);

  /** Minimum quiet time since the last throttle signal and since the last grow before a single-step grow. */
  private static final long GROW_INTERVAL_MS = TimeUnit.SECONDS.toMillis(15);

  /** Default: if no throttle signal arrives within this window, restore the tenant to max. */
  private static final long DEFAULT_DEACTIVATE_AFTER_MS = TimeUnit.MINUTES.toMillis(5);

  /** How often blocked waiters re-check the tenant's activation status and poll for abort. */
  private static final long POLL_INTERVAL_SEC = 1;

  /**
   * Keyed by tenant ID. Entries are created only by notifyThrottle and never removed, so a tenant
   * that never reported throttling has no entry and acquire skips its gate.
   */
  private static final ConcurrentHashMap<String, State> STATES = new ConcurrentHashMap<>();

  /** Single global gate: one instance shared across all tenants in this JVM. Lazily initialized. */
  private static volatile Semaphore globalSemaphore;

  /**
   * Both fields are null, so closing this permit releases nothing.
   */
  public static final Permit NOOP = new Permit(null, null);

  private TenantDownloadThrottle() {
  }

  /**
   * Blocks until both a global download slot and a tenant-scoped slot are available,
   * and returns a {@link Permit} that must be closed to release both.
   *
   * <p>The global slot is acquired first, then the tenant slot. If the tenant is not
   * currently being throttled, only the global gate is enforced.</p>
   */
  public static Permit acquire(SessionFactory<?, ?> sessionFactory, String tenantId) {
    // The global semaphore's size is fixed by whichever session factory reaches this first, and
    // later factories' settings are ignored.
    Semaphore global = globalSemaphore(sessionFactory);
    acquireBlocking(global, sessionFactory);
    // From here on the global permit is held, so any failure before the Permit is returned must
    // give it back, which the catch below does.
    try {
      Semaphore tenantSem = null;
      if (!StringUtils.isEmpty(tenantId)) {
        State state = STATES.get(tenantId);
        // No entry, or an expired window, means only the global gate applies. isActive may itself
        // end the throttle and restore the tenant's full limit as a side effect.
        if (state != null && state.isActive()) {
          // On false, tenantSem stays null so the Permit will not release a tenant slot it never
          // obtained.
          if (!acquireTenant(state, sessionFactory)) {
            // tenant deactivated while waiting -- fall through with only the global permit held
          } else {
            tenantSem = state.semaphore;
          }
        }
      }
      return new Permit(global, tenantSem);
    } catch (RuntimeException | Error ex) {
      global.release();
      throw ex;
    }
  }

  private static Semaphore globalSemaphore(SessionFactory<?, ?> sessionFactory) {
    // Double-checked locking: the volatile field is read once into a local, then re-checked under
    // the class lock so only one global semaphore is ever created.
    Semaphore local = globalSemaphore;
    if (local == null) {
      synchronized (TenantDownloadThrottle.class) {
        local = globalSemaphore;
        if (local == null) {
          local = new Semaphore(resolveGlobalPermits(sessionFactory), true);
          globalSemaphore = local;
        }
      }
    }
    return local;
  }

  private static void acquireBlocking(Semaphore semaphore, SessionFactory<?, ?> sessionFactory) {
    try {
      // Timed polls instead of a plain acquire let the session's abort check run about once a
      // second while the thread waits.
      while (!semaphore.tryAcquire(POLL_INTERVAL_SEC, TimeUnit.SECONDS)) {
        sessionFactory.isAborted();
      }
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before converting the exception, so code further up can still
      // see that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw CommonException.cast(ex);
    }
  }

  /**
   * Blocks until a tenant-scoped permit is obtained or the tenant throttle is deactivated.
   * Periodically consults the abort semantics of the session and attempts to grow the
   * tenant's limit toward its configured maximum while waiting.
   *
   * @return {@code true} if a tenant permit was acquired; {@code false} if the tenant
   *         throttle was deactivated while waiting.
   */
  private static boolean acquireTenant(State state, SessionFactory<?, ?> sessionFactory) {
    try {
      // Grows once before the first wait, so a waiter arriving after a long quiet spell may free a
      // slot for itself.
      state.maybeGrow();
      while (!state.semaphore.tryAcquire(POLL_INTERVAL_SEC, TimeUnit.SECONDS)) {
        sessionFactory.isAborted();
        state.maybeGrow();
        // Checked after each timeout: if the window lapsed, isActive has already restored the full
        // limit and the caller proceeds holding only the global permit.
        if (!state.isActive()) {
          return false;
        }
      }
      return true;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw CommonException.cast(ex);
    }
  }

  /**
   * Extracts the tenant ID from the session factory and delegates to
   * {@link #notifyThrottle(SessionFactory, String)}.
   * Exceptions during tenant resolution are silently suppressed.
   */
  public static void tryNotify(SessionFactory<?, ?> sessionFactory) {
    if (sessionFactory == null) {
      return;
    }
    String tenantId;
    try {
      // Any failure resolving the tenant ends the call without a report, so the caller's own error
      // handling sees no extra exception.
      tenantId = SessionUtil.getTenantId(sessionFactory);
    } catch (Exception ex) {
      return;
    }
    notifyThrottle(sessionFactory, tenantId);
  }

  /**
   * Records a throttle signal for a tenant: activates the limiter (once), refreshes the
   * deactivation window, and halves the effective concurrency (down to the configured
   * floor). Subsequent acquirers will see the reduced permit count; in-flight downloads
   * are not affected.
   *
   * <p>Note: the global semaphore is not adjusted/halved -- the global cap remains the
   * hard ceiling regardless of tenant throttling state.</p>
   */
  public static void notifyThrottle(SessionFactory<?, ?> sessionFactory, String tenantId) {
    if (StringUtils.isEmpty(tenantId)) {
      return;
    }
    // The first session to report for a tenant fixes its max, min and window. Later reports reuse
    // the existing State with those values.
    State state = STATES.computeIfAbsent(tenantId,
        k -> new State(resolvePermits(sessionFactory), resolveMinPermits(sessionFactory),
            resolveDeactivateAfterMs(sessionFactory)));
    // Recorded before activate, so a concurrent isActive never sees the flag set alongside a stale
    // timestamp and deactivates at once.
    state.recordThrottle();
    // Only the caller that flips the flag gets true, so the message is logged once per activation.
    // Activation also clears the shrink cooldown, so the first report shrinks immediately: with
    // the defaults, 25 drops to 12.
    if (state.activate()) {
      sessionFactory.info("Tenant download throttle activated for \"{}\" (permits: {}, min: {}, decay: {}ms)",
          tenantId, state.maxPermits, state.minPermits, state.deactivateAfterMs);
    }
    // Reports within five seconds of the last shrink only refresh the window and do not halve
    // again.
    if (state.shrink()) {
      sessionFactory.info("Tenant download throttle backing off for \"{}\" -> {} concurrent downloads",
          tenantId, state.currentLimit());
    }
  }

  /**
   * A missing or non-positive value falls back to the default. The three resolvers below apply the
   * same rule.
   */
  private static int resolveGlobalPermits(SessionFactory<?, ?> sf) {
    if (ProtobufUtil.hasJavaArg(sf, GLOBAL_PERMITS_ARG_NAME)) {
      int v = ProtobufUtil.getJavaIntArg(sf, GLOBAL_PERMITS_ARG_NAME);
      if (v > 0) return v;
    }
    return DEFAULT_GLOBAL_PERMITS;
  }

  private static int resolvePermits(SessionFactory<?, ?> sf) {
    if (ProtobufUtil.hasJavaArg(sf, PERMITS_ARG_NAME)) {
      int v = ProtobufUtil.getJavaIntArg(sf, PERMITS_ARG_NAME);
      if (v > 0) return v;
    }
    return DEFAULT_PERMITS;
  }

  private static int resolveMinPermits(SessionFactory<?, ?> sf) {
    if (ProtobufUtil.hasJavaArg(sf, MIN_PERMITS_ARG_NAME)) {
      int v = ProtobufUtil.getJavaIntArg(sf, MIN_PERMITS_ARG_NAME);
      if (v > 0) return v;
    }
    return DEFAULT_MIN_PERMITS;
  }

  private static long resolveDeactivateAfterMs(SessionFactory<?, ?> sf) {
    if (ProtobufUtil.hasJavaArg(sf, DEACTIVATE_AFTER_MIN_ARG)) {
      int minutes = ProtobufUtil.getJavaIntArg(sf, DEACTIVATE_AFTER_MIN_ARG);
      if (minutes > 0) return TimeUnit.MINUTES.toMillis(minutes);
    }
    return DEFAULT_DEACTIVATE_AFTER_MS;
  }

  /**
   * Per-tenant bookkeeping. currentLimit is guarded by the State's monitor, while the timestamps
   * and flag are atomics so isActive and the unsynchronized recordThrottle can use them without
   * locking.
   */
  private static final class State {

    final ResizableSemaphore semaphore;
    final int maxPermits;
    final int minPermits;
    final long deactivateAfterMs;
    final AtomicBoolean active = new AtomicBoolean(false);
    final AtomicLong lastThrottleMs = new AtomicLong(0);
    final AtomicLong lastShrinkMs = new AtomicLong(0);
    final AtomicLong lastGrowMs = new AtomicLong(0);
    private int currentLimit;

    State(int permits, int minPermits, long deactivateAfterMs) {
      this.maxPermits = permits;
      // The floor is clamped into 1..permits: a min of 0 becomes 1, and a min of 40 with a max of
      // 25 becomes 25, which turns every shrink into a no-op.
      this.minPermits = Math.max(1, Math.min(minPermits, permits));
      this.currentLimit = permits;
      this.deactivateAfterMs = deactivateAfterMs;
      this.semaphore = new ResizableSemaphore(permits);
    }

    /**
     * No timer ends a throttle. The window is checked only when an acquirer or waiter calls this,
     * and the compareAndSet ensures exactly one thread restores the permits.
     */
    boolean isActive() {
      if (!active.get()) {
        return false;
      }
      long since = System.currentTimeMillis() - lastThrottleMs.get();
      if (since > deactivateAfterMs) {
        if (active.compareAndSet(true, false)) {
          restoreToMax();
        }
        return false;
      }
      return true;
    }

    void recordThrottle() {
      lastThrottleMs.set(System.currentTimeMillis());
    }

    boolean activate() {
      boolean activated = active.compareAndSet(false, true);
      if (activated) {
        restoreToMax();
      }
      return activated;
    }

    /**
     * Halves toward the floor. With max 25 and min 4, successive shrinks give 12, then 6, then 4;
     * after that next equals currentLimit and the method returns false.
     */
    synchronized boolean shrink() {
      long now = System.currentTimeMillis();
      if (now - lastShrinkMs.get() < SHRINK_INTERVAL_MS) {
        return false;
      }
      int next = Math.max(minPermits, currentLimit / 2);
      if (next >= currentLimit) {
        return false;
      }
      // reducePermits can push available permits below zero while downloads are in flight. Their
      // releases pay off that deficit before any waiter can proceed.
      semaphore.reduce(currentLimit - next);
      currentLimit = next;
      lastShrinkMs.set(now);
      // Also restarts the grow interval, so the next single-step grow waits a full 15 seconds
      // after this shrink.
      lastGrowMs.set(now);
      return true;
    }

    /**
     * Called by blocked waiters: if we are currently below {@link #maxPermits} and the
     * grow interval has elapsed both since the last throttle signal and since the last grow,
     * release one permit and nudge {@link #currentLimit} up.
     */
    synchronized void maybeGrow() {
      if (currentLimit >= maxPermits) {
        return;
      }
      long now = System.currentTimeMillis();
      if (now - lastThrottleMs.get() < GROW_INTERVAL_MS) {
        return;
      }
      if (now - lastGrowMs.get() < GROW_INTERVAL_MS) {
        return;
      }
      // Adds one permit at most every 15 seconds, and only while some thread waits in
      // acquireTenant. Climbing from 4 back to 25 needs 21 grows, over five minutes, so with
      // default settings the deactivation window may restore the maximum sooner.
      semaphore.release();
      currentLimit++;
      lastGrowMs.set(now);
    }

    private synchronized void restoreToMax() {
      // Releases exactly the permits that shrinks removed, so the semaphore returns to maxPermits
      // once the held permits come back.
      if (currentLimit < maxPermits) {
        semaphore.release(maxPermits - currentLimit);
        currentLimit = maxPermits;
      }
      // Zeroing both timestamps lets the next shrink run immediately, with no cooldown carried
      // over from the previous throttle episode.
      lastShrinkMs.set(0);
      lastGrowMs.set(0);
    }

    synchronized int currentLimit() {
      return currentLimit;
    }

  }

  /**
   * Semaphore whose available-permit count can be reduced below the initial value at runtime.
   * Standard {@link Semaphore} only supports increasing permits via {@link Semaphore#release()};
   * this subclass exposes the protected {@link Semaphore#reducePermits(int)} method.
   */
  private static final class ResizableSemaphore extends Semaphore {

    ResizableSemaphore(int permits) {
      // A fair semaphore serves waiters in arrival order, so a newly grown or released permit goes
      // to the longest waiter rather than a newcomer.
      super(permits, true);
    }

    void reduce(int reduction) {
      reducePermits(reduction);
    }

  }

  /**
   * RAII handle returned by {@link #acquire}. Closing it releases the tenant permit (if any)
   * and the global permit in reverse order of acquisition.
   */
  public static final class Permit implements AutoCloseable {

    private final Semaphore global;
    private final Semaphore tenant;

    Permit(Semaphore global, Semaphore tenant) {
      this.global = global;
      this.tenant = tenant;
    }

    @Override
    public void close() {
      // Releases in the reverse order of acquisition: the tenant permit first, then the global
      // one.
      if (tenant != null) {
        tenant.release();
      }
      if (global != null) {
        global.release();
      }
    }

  }

}
