/*
 * Maps the numeric State codes from the server to named outcomes; fromCode returns null for
 * unlisted codes, including the -1 used for a missing State.
 */
package de.britero.easyclaim.backend;

public enum TransactionState
{
    FINISHED(3),
    TOTAL_DAMAGE(9),
    BAD_PICTURES(10),
    NOT_ENOUGH_PICTURES(11);

    public final int code;

    public static TransactionState fromCode(int code) {
        TransactionState state = null;
        for (TransactionState candidate : TransactionState.values()) {
            if (candidate.code == code) {
                state = candidate;
                break;
            }
        }
        return state;
    }

    TransactionState(int code)
    {
        this.code = code;
    }
}
