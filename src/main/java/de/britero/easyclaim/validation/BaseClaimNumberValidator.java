package de.britero.easyclaim.validation;

/**
 * This is a simple implementation of the {@link IClaimNumberValidator}.
 */
public class BaseClaimNumberValidator implements IClaimNumberValidator {
    /**
     * Accepts every input, including empty text.
     */
    @Override
    public boolean validateClaimNumber(String claimNumber) {
        return true;
    }

    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        return true;
    }
}
