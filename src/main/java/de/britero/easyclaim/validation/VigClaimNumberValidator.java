/*
 * Accepts any claim number: both checks return true without reading the input.
 */
package de.britero.easyclaim.validation;

public class VigClaimNumberValidator implements IClaimNumberValidator {
    @Override
    public boolean validateClaimNumber(String claimNumber) {
        return true;
    }

    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        // Even null passes, since the argument is never touched.
        return true;
    }
}
