/*
 * Server operations: upload claim data to get a transaction id, then fetch that transaction's
 * result or post a decision on it.
 */
package de.britero.easyclaim.backend;

public interface Backend {
    String uploadData(UploadParams uploadParams, UploadPictures pictures);
    TransactionInfo getTransactionInfo(String transactionId);
    boolean postTransactionDecision(String transactionId, TransactionDecision decision);
}
