package de.britero.easyclaim.validation;

import android.content.Context;
import android.util.Patterns;

import de.britero.easyclaim.branding.BrandingManager;

/**
 * Input checks of the claim steps; claim numbers are checked by the branding's validator.
 */
public class Validation {

    public static boolean isClaimNumberValid(Context context, String claimNumber) {
        return BrandingManager.getInstance(context).getClaimNumberValidator().validateClaimNumber(claimNumber);
    }

    public static boolean isClaimNumberFormatValid(Context context, String claimNumber) {
        return BrandingManager.getInstance(context).getClaimNumberValidator().validateClaimNumberFormat(claimNumber);
    }

    public static boolean isEmailValid(String email) {
        // Checked for null first, because matcher(null) throws.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A mileage must be a positive number of kilometres.
     */
    public static boolean isMileageValid(Integer mileage) {
        // Null, zero and negative values are all rejected.
        return mileage != null && mileage > 0;
    }
}
