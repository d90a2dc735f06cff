/*
 * Defines the objects that ClaimManager's background tasks post on the EventBus, so listeners
 * learn of resets, new spin shots, sent claims, status results and decision replies. Most are
 * empty markers; the others carry a result or an error.
 */
package de.britero.easyclaim;

import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionInfo;

public interface Events {

    class ClaimResetEvent {
    }

    class TransactionInfoFailCheck {
        private final Throwable ex;

        public TransactionInfoFailCheck(Throwable ex) {
            this.ex = ex;
        }

        public Throwable getThrowable() {
            return ex;
        }
    }

    /**
     * Posted after the transaction status was checked with the backend;
     * info is null if the check failed.
     */
    class TransactionInfoEvent {
        public final TransactionInfo info;

        public TransactionInfoEvent(TransactionInfo info) {
            this.info = info;
        }
    }

    /**
     * successful is false when there is no transaction id and when the backend refuses or throws.
     * throwable is set only when an exception occurred.
     */
    class DecisionReplyEvent {

        public DecisionReplyEvent(TransactionDecision requestedDecision, boolean success, Throwable e) {
            this.requestedDecision = requestedDecision;
            this.successful = success;
            this.throwable = e;
        }

        public final TransactionDecision requestedDecision;

        public final boolean successful;

        public final Throwable throwable;
    }

    class NewSpinPhotoAvailableEvent {
    }

    class ClaimSentEvent {
    }

    class ClaimPushNotificationEvent {
    }
}
