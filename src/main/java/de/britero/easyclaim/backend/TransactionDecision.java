/*
 * Lists the decisions that can be posted for a transaction, each paired with the integer code the
 * server receives as DecisionState.
 */
package de.britero.easyclaim.backend;

public enum TransactionDecision
{
    FICTIVE(1),
    REPAIR(2),
    WORKSHOP_ASSIGNED(3),
    DIRECT_CALL(4),
    CALLBACK_SERVICE(5);

    public final int code;

    /**
     * Linear scan over all values; an unmatched code such as 0 or 6 yields null rather than an
     * exception.
     */
    public static TransactionDecision fromCode(int code)
    {
        TransactionDecision decision = null;
        for (TransactionDecision candidate : TransactionDecision.values())
        {
            if (candidate.code == code)
            {
                decision = candidate;
                break;
            }
        }
        return decision;
    }

    TransactionDecision(int code)
    {
        this.code = code;
    }
}
