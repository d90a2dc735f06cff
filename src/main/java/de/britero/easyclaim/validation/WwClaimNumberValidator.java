package de.britero.easyclaim.validation;

/**
 * This is a more custom validator for the Ww Claim Number. It implements the
 * {@link IClaimNumberValidator}.
 */
public class WwClaimNumberValidator implements IClaimNumberValidator {

    /**
     * We remove all the delimiters and check if the length of 11 is reached. Then we parse the
     * number as a long; if that fails the validation returns false.
     *
     * After that the first nine digits modulo 97 are compared to the last two digits, which are
     * the checksum.
     */
    @Override
    public boolean validateClaimNumber(String claimnumber) {
        boolean valid = false;
        String clearedClaimNumber = claimnumber.replaceAll("[-]", "");
        long number;
        long checksum;
        // The modulo is 100 and splits off the last two digits as the checksum.
        int modulo = (int) Math.pow(10, 2);

        if (clearedClaimNumber.trim().length() == 11) {
            try {
                number = Long.parseLong(clearedClaimNumber);
            } catch (NumberFormatException parse) {
                return valid;
            }
            // For 12345678901, 123456789 % 97 = 39, so the number is valid only if it ends in 39.
            checksum = (number / modulo) % 97;
            if (checksum == number % modulo)
                valid = true;
        }
        return valid;
    }

    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        // The dashes sit after digit 2 and digit 9, which matches the BaseClaimNumberTextWatcher
        // layout.
        return claimNumber.matches("\\d{2}[-]\\d{7}[-]\\d{2}");
    }
}
