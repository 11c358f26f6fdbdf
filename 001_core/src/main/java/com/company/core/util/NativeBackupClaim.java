/*
 * Implements a small state machine for one claim: onReply maps each reply status to an action,
 * abandon moves a waiting claim to canceled, and reopenLate permits one more cancel. Only ACCEPTED
 * or IN_PROGRESS replies can yield an action. After an abandon, an alive reply yields CANCEL and
 * then NONE until reopenLate re-arms it. The out-of-memory flag is sticky and independent of the
 * state.
 */
package com.company.core.util;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Objects;

/**
 * Tracks the one-shot claim for a session between the control side, which reads replies, and the
 * watcher, which may abandon the claim. All transitions are synchronized, so a reply decision and an
 * abandon cannot interleave: whichever side takes the monitor first owns the claim.
 */
final class NativeBackupClaim {

    enum Action {
        /** The waiting session was accepted: the caller opens the connection. */
        START_CONNECTION,
        /** The session was abandoned while waiting: the caller sends a cancel. */
        CANCEL,
        /**
         * Returned for replies that are not alive and for alive replies that need nothing further.
         */
        NONE
    }

    private enum State {
        /** Waiting for the reply. */
        WAITING,
        /** The claim was abandoned; the next alive reply triggers a cancel. */
        CANCELED,
        /** A cancel has been issued for an alive reply after the abandon. */
        CANCELED_AGAIN
    }

    /**
     * Leaves WAITING only through abandon and never returns to it; afterwards it moves between
     * CANCELED and CANCELED_AGAIN via onReply and reopenLate.
     */
    private State state = State.WAITING;
    /** A connection has been started for this claim. */
    private boolean connectionStarted;
    /** The cause passed to the abandon that ended the waiting state. */
    private Throwable abandonCause;
    /** An out-of-memory condition has been reported at least once. */
    private boolean outOfMemorySeen;

    /** @return what the calling control side must do with the reply it just read */
    synchronized Action onReply(PrimaryProtocol.Status.State replyState) {
        boolean alive = Objects.equals(PrimaryProtocol.Status.State.ACCEPTED, replyState)
                || Objects.equals(PrimaryProtocol.Status.State.IN_PROGRESS, replyState);
        if (!alive) {
            return Action.NONE;
        }
        // Checked before the start case, so after an abandon an ACCEPTED reply yields CANCEL and
        // never START_CONNECTION.
        if (State.CANCELED == state) {
            state = State.CANCELED_AGAIN;
            return Action.CANCEL;
        }
        // While waiting, IN_PROGRESS yields NONE; only ACCEPTED starts the connection, and only
        // once.
        if (State.WAITING == state && Objects.equals(PrimaryProtocol.Status.State.ACCEPTED, replyState)
                && !connectionStarted) {
            connectionStarted = true;
            return Action.START_CONNECTION;
        }
        // repeated alive replies must not start a second connection
        return Action.NONE;
    }

    /** @return whether this call abandoned the claim; {@code false} means it was no longer waiting */
    synchronized boolean abandon(Throwable cause) {
        // A second abandon returns false and keeps the first cause.
        if (State.WAITING != state) {
            return false;
        }
        state = State.CANCELED;
        abandonCause = cause;
        return true;
    }

    /**
     * Re-opens one further cancel after a cancel has been issued, so the next alive reply triggers it.
     */
    synchronized void reopenLate() {
        if (State.CANCELED_AGAIN == state) {
            state = State.CANCELED;
        }
    }

    synchronized Throwable abandonCause() {
        return abandonCause;
    }

    /**
     * Records an out-of-memory report and tells whether a cancel may still be sent: only as long as
     * no out-of-memory condition has ever been reported.
     */
    synchronized boolean cancelAllowed(boolean outOfMemoryNow) {
        // Example: calls with true and then false both return false, since the flag is never
        // cleared.
        outOfMemorySeen |= outOfMemoryNow;
        return !outOfMemorySeen;
    }

}
