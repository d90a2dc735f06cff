package de.britero.easyclaim.validation;

import java.util.Arrays;

/**
 * This is a more custom validator for the Vkb Claim Number. It implements the
 * {@link IClaimNumberValidator}.
 */
public class VkbClaimNumberValidator implements IClaimNumberValidator {
    /**
     * This is our validation method. We first create an array of the allowed prefixes.
     *
     * After removing the spaces we check the length of the String. If it is below 6 or above 11
     * it cannot be valid.
     *
     * In the next step we check if the first three characters equal one of the allowed prefixes.
     * If not, the claim number is invalid.
     * @see IClaimNumberValidator#validateClaimNumber(String)
     */
    @Override
    public boolean validateClaimNumber(String claimnumber) {
        String[] schadennummernArray = {"KRH", "KRK", "KRD"};
        // Spaces are stripped before the length and prefix checks.
        claimnumber = claimnumber.replace(" ", "");
        if (claimnumber.length() < 6 || claimnumber.length() > 11)
            return false;
        // The length check above guarantees at least six characters, so substring(0, 3) cannot
        // throw.
        if (!Arrays.asList(schadennummernArray).contains(claimnumber.substring(0, 3)))
            return false;
        return true;
    }

    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        // The format check allows any three capital letters followed by three to eight digits.
        return claimNumber.replace(" ","").matches("[A-Z]{3}\\d{3,8}");
    }
}
