/*
 * Decides, from the application's package name, which branding the app runs under, and builds the
 * matching claim number validator, input text watcher and phone number manager. getInstance
 * creates the single shared instance on its first call by running the private static factories.
 * Each factory works out the branding again from the same Context. Later calls return the cached
 * object and do not read the Context passed to them. Callers get the helpers through the getters,
 * so every caller shares the same helper objects. registerClaimNumber stores a claim number on
 * that shared instance.
 */
package de.britero.easyclaim.branding;

import android.content.Context;

import de.britero.easyclaim.text.AllianzClaimNumberTextWatcher;
import de.britero.easyclaim.text.BaseClaimNumberTextWatcher;
import de.britero.easyclaim.text.ClaimNumberTextWatcher;
import de.britero.easyclaim.text.DevkClaimNumberTextWatcher;
import de.britero.easyclaim.text.PzuClaimNumberTextWatcher;
import de.britero.easyclaim.text.VigClaimNumberTextWatcher;
import de.britero.easyclaim.text.VkbClaimNumberTextWatcher;
import de.britero.easyclaim.text.WwClaimNumberTextWatcher;
import de.britero.easyclaim.validation.AllianzClaimNumberValidator;
import de.britero.easyclaim.validation.BaseClaimNumberValidator;
import de.britero.easyclaim.validation.DevkClaimNumberValidator;
import de.britero.easyclaim.validation.IClaimNumberValidator;
import de.britero.easyclaim.validation.PzuClaimNumberValidator;
import de.britero.easyclaim.validation.VigClaimNumberValidator;
import de.britero.easyclaim.validation.VkbClaimNumberValidator;
import de.britero.easyclaim.validation.WwClaimNumberValidator;

public class BrandingManager {

    /**
     * getBranding compares the running app's package name with equals against the six branded
     * names below; any other name yields BASE.
     */
    private static final String PACKAGE_BASE = "de.britero.easyclaim";
    private static final String PACKAGE_WW = "de.britero.easyclaim.ww";
    private static final String PACKAGE_PZU = "de.britero.easyclaim.pzu";
    private static final String PACKAGE_DEVK = "de.britero.easyclaim.devk";
    private static final String PACKAGE_VIG = "de.britero.easyclaim.vig";
    private static final String PACKAGE_VKB = "de.britero.easyclaim.vkb";
    private static final String PACKAGE_ALLIANZ = "de.britero.easyclaim.allianz";

    /**
     * Process-wide cache; it is assigned only while still null, so once built it is never
     * replaced.
     */
    private static BrandingManager instance = null;
    /**
     * Set once in the constructor; together with the three helper fields below it comes from the
     * same Context inside one getInstance call, so all four match one branding.
     */
    private Branding mBranding = null;
    private IClaimNumberValidator mClaimNumberValidator = null;
    private ClaimNumberTextWatcher mClaimNumberTextWatcher = null;
    private IPhoneNumberManager mPhoneNumberManager = null;
    /**
     * Last value given to registerClaimNumber; null until the first call.
     */
    private String mClaimNumber = null;

    //----------------------------------------------------------------------------------------------

    private BrandingManager(Branding branding, IClaimNumberValidator claimNumberValidator, ClaimNumberTextWatcher claimNumberTextWatcher, IPhoneNumberManager phoneNumberManager) {
        this.mBranding = branding;
        this.mClaimNumberValidator = claimNumberValidator;
        this.mClaimNumberTextWatcher = claimNumberTextWatcher;
        this.mPhoneNumberManager = phoneNumberManager;
    }

    //----------------------------------------------------------------------------------------------

    public static BrandingManager getInstance(Context context) {
        if (instance == null) {
            // create a new instance
            instance = new BrandingManager(getBranding(context), getClaimNumberValidator(context), getClaimNumberTextWatcher(context), getPhoneNumberManager(context));
        }
        return instance;
    }

    //----------------------------------------------------------------------------------------------

    public Branding getBranding() {
        return mBranding;
    }

    //----------------------------------------------------------------------------------------------

    public IClaimNumberValidator getClaimNumberValidator() {
        return mClaimNumberValidator;
    }

    //----------------------------------------------------------------------------------------------

    public ClaimNumberTextWatcher getClaimNumberTextWatcher() {
        // Returns the one shared watcher; ClaimNumberFragment calls prepareInput on it each time
        // it creates its view, passing that view's new EditText.
        return mClaimNumberTextWatcher;
    }

    //----------------------------------------------------------------------------------------------

    public IPhoneNumberManager getPhoneNumberManager() {
        return mPhoneNumberManager;
    }

    //----------------------------------------------------------------------------------------------

    public void registerClaimNumber(String claimNumber) {
        // Overwrites any earlier claim number; null is stored as given.
        mClaimNumber = claimNumber;
    }

    //----------------------------------------------------------------------------------------------

    private static Branding getBranding(Context context) {
        // Goes through the application context, so any Context of this app gives the same package
        // name.
        String packageName = context.getApplicationContext().getPackageName();
        Branding branding = null;

        // Matching is exact: "de.britero.easyclaim.vkb" yields VKB, while
        // "de.britero.easyclaim.vkb.debug" or the base package itself falls through to BASE, so
        // this method never returns null.
        if (packageName.equals(PACKAGE_WW)) {
            branding = Branding.WW;
        } else if (packageName.equals(PACKAGE_PZU)) {
            branding = Branding.PZU;
        } else if (packageName.equals(PACKAGE_DEVK)) {
            branding = Branding.DEVK;
        } else if (packageName.equals(PACKAGE_VIG)) {
            branding = Branding.VIG;
        } else if (packageName.equals(PACKAGE_VKB)) {
            branding = Branding.VKB;
        } else if (packageName.equals(PACKAGE_ALLIANZ)) {
            branding = Branding.ALLIANZ;
        } else {
            branding = Branding.BASE;
        }

        return branding;
    }

    //----------------------------------------------------------------------------------------------

    private static IClaimNumberValidator getClaimNumberValidator(Context context) {
        IClaimNumberValidator claimNumberValidator = null;

        // Every Branding constant has a case and getBranding never returns null, so the result is
        // non-null; a constant added to the enum without a case here would make this return null.
        switch (getBranding(context)) {
            case WW:
                claimNumberValidator = new WwClaimNumberValidator();
                break;
            case PZU:
                claimNumberValidator = new PzuClaimNumberValidator();
                break;
            case DEVK:
                claimNumberValidator = new DevkClaimNumberValidator();
                break;
            case VIG:
                claimNumberValidator = new VigClaimNumberValidator();
                break;
            case VKB:
                claimNumberValidator = new VkbClaimNumberValidator();
                break;
            case ALLIANZ:
                claimNumberValidator = new AllianzClaimNumberValidator();
                break;
            case BASE:
                claimNumberValidator = new BaseClaimNumberValidator();
                break;
        }

        return claimNumberValidator;
    }

    //----------------------------------------------------------------------------------------------

    private static ClaimNumberTextWatcher getClaimNumberTextWatcher(Context context) {
        ClaimNumberTextWatcher claimNumberTextWatcher = null;

        // Runs only from getInstance's first call, so only one watcher is built while the cached
        // instance lives.
        switch (getBranding(context)) {
            case WW:
                claimNumberTextWatcher = new WwClaimNumberTextWatcher();
                break;
            case PZU:
                claimNumberTextWatcher = new PzuClaimNumberTextWatcher();
                break;
            case DEVK:
                claimNumberTextWatcher = new DevkClaimNumberTextWatcher();
                break;
            case VIG:
                claimNumberTextWatcher = new VigClaimNumberTextWatcher();
                break;
            case VKB:
                claimNumberTextWatcher = new VkbClaimNumberTextWatcher();
                break;
            case ALLIANZ:
                claimNumberTextWatcher = new AllianzClaimNumberTextWatcher();
                break;
            case BASE:
                claimNumberTextWatcher = new BaseClaimNumberTextWatcher();
                break;
        }

        return claimNumberTextWatcher;
    }

    //----------------------------------------------------------------------------------------------

    private static IPhoneNumberManager getPhoneNumberManager(Context context) {
        IPhoneNumberManager phoneNumberManager = null;

        // Same switch as the two factories above; the chosen manager later receives claim numbers
        // through getPhoneNumber.
        switch (getBranding(context)) {
            case WW:
                phoneNumberManager = new WwPhoneNumberManager();
                break;
            case PZU:
                phoneNumberManager = new PzuPhoneNumberManager();
                break;
            case DEVK:
                phoneNumberManager = new DevkPhoneNumberManager();
                break;
            case VIG:
                phoneNumberManager = new VigPhoneNumberManager();
                break;
            case VKB:
                phoneNumberManager = new VkbPhoneNumberManager();
                break;
            case ALLIANZ:
                phoneNumberManager = new AllianzPhoneNumberManager();
                break;
            case BASE:
                phoneNumberManager = new BasePhoneNumberManager();
                break;
        }

        return phoneNumberManager;
    }

}
