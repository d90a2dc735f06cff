package de.britero.easyclaim.validation;

import java.util.Date;

/**
 * This is a more custom validator for the Allianz Claim Number. It implements the
 * {@link IClaimNumberValidator}.
 */
public class AllianzClaimNumberValidator implements IClaimNumberValidator {

    /**
     * The claim number must have a length of 15 and consist of two parts separated by '-'.
     * The first part starts with the prefix 'AS' followed by a year, which must be the current
     * or the last year. The year and the second part must be numeric. Any parsing problem makes
     * the validation return false.
     *
     * @see IClaimNumberValidator#validateClaimNumber(String)
     */
    @Override
    public boolean validateClaimNumber(String claimNumber) {
        boolean valid = true;
        try {
            String[] claimNumberParts = claimNumber.split("-");
            // The format check fixes the layout of six characters, a dash and eight digits, as in
            // "AS2024-12345678".
            if (validateClaimNumberFormat(claimNumber)) {
                String prefix = claimNumberParts[0].substring(0, 2);
                // The format check leaves six characters in the first part, so these are the year.
                int year = Integer.parseInt(claimNumberParts[0].substring(2, 6));
                // only checks that the second part is numeric
                Integer.parseInt(claimNumberParts[1]);
                // getYear counts years from 1900, so the current calendar year is getYear plus
                // 1900.
                int currentYear = new Date().getYear() + 1900;
                if (!(prefix.equals("AS") && (year == currentYear || year == currentYear - 1)))
                    valid = false;
            } else
                valid = false;
        } catch (Exception userEntryException) {
            // A null input also lands here and yields false, not an exception.
            valid = false;
        }
        return valid;
    }


    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        // The format check allows any two capital letters, while validateClaimNumber requires
        // "AS".
        return claimNumber.matches("[A-Z]{2}\\d{4}-\\d{8}");
    }
}
