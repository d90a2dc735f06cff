package de.britero.easyclaim.backend;

public interface Backend {
    String uploadData(UploadParams uploadParams, UploadPictures pictures);
    TransactionInfo getTransactionInfo(String claimNumber);
    /**
     * getTransactionInfo is called with a transaction id by EasyClaimBackend, despite the
     * claimNumber parameter name.
     */
    boolean postTransactionDecision(String transactionId, TransactionDecision decision);
}
