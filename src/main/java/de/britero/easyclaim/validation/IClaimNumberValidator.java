/*
 * Contract with two checks: the claim number's content, and its written layout.
 */
package de.britero.easyclaim.validation;

public interface IClaimNumberValidator {

    boolean validateClaimNumber(String claimNumber);

    boolean validateClaimNumberFormat(String claimNumber);
}
