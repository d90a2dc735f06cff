package de.britero.easyclaim.validation;

/**
 * This is a more custom validator for the Pzu Claim Number. It implements the
 * {@link IClaimNumberValidator}.
 */
public class PzuClaimNumberValidator implements IClaimNumberValidator {

    /**
     * This is our validation method. We first check if the first two signs are "PL" followed by
     * 13 digits, so that the entire length is 15, which is needed for the Pzu Claim.
     *
     * After that we check if we can get integers from 2..6=year 6..8=month 8..10=day and 10..15=number.
     * If one of them is not numeric, the validation returns false.
     *
     * Then the claim number is valid if the year is between 1000 and 3000, the month between 1 and
     * 12 and the day between 1 and 31, where February allows at most 29 days in a leap year and
     * 28 days otherwise.
     *
     * @see IClaimNumberValidator#validateClaimNumber(String)
     */
    @Override
    public boolean validateClaimNumber(String claimnumber) {
        boolean valid = false;
        // The format check comes first, so short input and signed fields return false.
        if (validateClaimNumberFormat(claimnumber)) {
            int year, month, day;
            try {
                year = Integer.parseInt(claimnumber.substring(2, 6));
                month = Integer.parseInt(claimnumber.substring(6, 8));
                day = Integer.parseInt(claimnumber.substring(8, 10));
                // The serial part is parsed only to make sure it is numeric; its value is not
                // used.
                Integer.parseInt(claimnumber.substring(10, 15));
            } catch (NumberFormatException invalidEntry) {
                return false;
            }
            // For example, PL20230229 fails because 2023 is not a leap year, while PL20240229
            // passes.
            if (year >= 1000 && year <= 3000 && month <= 12 && month != 0 && day <= 31 && day != 0
                    && !(month == 2 && day > 29)
                    && !(!isLeapYear(year) && month == 2 && day > 28)) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * This method checks if the year is a leap year.
     */
    public boolean isLeapYear(int year) {
        // 1900 is not a leap year and 2000 is.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        return claimNumber.matches("[P][L]\\d{13}");
    }
}
