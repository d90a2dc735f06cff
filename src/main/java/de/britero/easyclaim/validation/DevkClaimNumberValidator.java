package de.britero.easyclaim.validation;

/**
 * This is a more custom validator for the Devk Claim Number. It implements the
 * {@link IClaimNumberValidator}.
 *
 * We first delete the points from the raw input, because users have the possibility to not enter
 * the points. The length without the delimiters must be 14.
 *
 * In the following loop each character (except the last one, coming from the end) gets turned
 * into an Integer and then multiplied by our multiplicator, which cycles from 2 to 7. After that
 * the product is added to our 'checkdigitBase'. The 'checkdigitBase' is then divided by 11 with
 * the modulo.
 *
 * If the result of that is 1, the calculated checkDigit is 0, for a result of 0 its 1, and for
 * anything else its 11 minus result.
 *
 * That calculated checkDigit is compared to the entered checkDigit (the last digit) and if they
 * do not equal the validation returns false.
 *
 *  @see IClaimNumberValidator#validateClaimNumber(String)
 */
public class DevkClaimNumberValidator implements IClaimNumberValidator {

    private static final int MODULO = 11;
    private static final int LENGTH = 14;
    private static final int MULTIPLIER_MIN = 2;
    private static final int MULTIPLIER_MAX = 7;

    @Override
    public boolean validateClaimNumber(String claimNumber) {
        boolean result = false;
        // Dots are removed before the length check, so input with or without dots is accepted
        // alike.
        String clearedClaimNumber = claimNumber.replaceAll("\\.","");
        if (clearedClaimNumber.trim().length() == LENGTH) {
            char[] digits = clearedClaimNumber.toCharArray();
            // A non-digit throws NumberFormatException; it is not caught here.
            int checkdigit = Integer.parseInt("" + digits[digits.length - 1]);
            int checkdigitBase = 0;
            int multiplikator = MULTIPLIER_MIN - 1;
            for (int i = digits.length - 2; i >= 0; i--) {
                int digit = Integer.parseInt("" + digits[i]);
                multiplikator++;
                // Weights run 2 to 7 from the right and then wrap around, so the eighth digit from
                // the right gets 2 again.
                if (multiplikator > MULTIPLIER_MAX)
                    multiplikator = MULTIPLIER_MIN;
                checkdigitBase += digit * multiplikator;
            }
            int modulo = checkdigitBase % MODULO;
            int number = MODULO - modulo;
            // For a sum of 23, 23 % 11 = 1 and 11 - 1 = 10, which maps to 0. A remainder of 0
            // gives 11, which maps to 1.
            switch (number) {
                case 10:
                    number = 0;
                    break;
                case 11:
                    number = 1;
                    break;
            }
            if (number == checkdigit)
                result = true;
        }
        return result;
    }

    @Override
    public boolean validateClaimNumberFormat(String claimNumber) {
        return claimNumber.matches("\\d{4}[.]\\d{2}[.]\\d{2}[.]\\d{5}[.][0-9]$");
    }
}
