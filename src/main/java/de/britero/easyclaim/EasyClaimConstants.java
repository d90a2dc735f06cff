/*
 * Collects the app's fixed values in one place: preference keys, backend request paths and timing,
 * image size and quality, activity request codes, file names, spin-view tuning and build-time
 * feature switches.
 */
package de.britero.easyclaim;

public class EasyClaimConstants {

    public static final String ADOBE_READER_PACKAGE = "com.adobe.reader";

    /**
     * ClaimManager stores the serialised claim JSON under this key in its preferences.
     */
    public static final String PREF_CLAIM_DATA = "claim-data";

    public static final String TEMP_PREF_VIN_NUMBER = "temp.vin-number";

    public static final String TEMP_PREF_CLAIM_NUMBER = "temp.claim-number";

    public static final String TEMP_PREF_EMAIL = "temp.email";

    public static final String TEMP_PREF_MILEAGE = "temp.mileage";

    public static final String STATE_FINISH_ACTIVITY = "finishActivity";
    
    /**
     * Substitute you own sender ID here.
     */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final int NOTIFICATION_ID = 1;

    /**
     * Pixel bound given as both the width and the height limit when ClaimManager decodes photos
     * for upload.
     */
    public static final int MAX_SIZE_IMAGE = 1280;

    public static final String SERVER_URL = "https://backend.example/EasyClaim.WebService/Handlers/RoutingHandler.ashx";

    public static final String UPLOAD_PATH = "?key=UploadData";

    /**
     * Read as a Formatter pattern, the first %s takes the transaction id and the second the
     * insurance name, and each %% becomes a literal %. The result is %22 around the name, which is
     * a URL-encoded double quote.
     */
    public static final String GET_ESTIMATE_PATH = "?key=GetTransactionInfo&id=%s&insurancename=%%22%s%%22";

    public static final String POST_DECISION_PATH = "?key=TransactionDecision";

    /**
     * Quality that ClaimManager passes to the JPEG encoder when re-encoding upload photos.
     */
    public static final int COMPRESSION_FACTOR = 70;

    public static final int TIMEOUT = 30000;

    /**
     * Number of spin-shot slots. ClaimManager reads, writes and lists indexes 0 to 49.
     */
    public static final int SHOTS_AMOUNT = 50;

    /**
     * The three photo captures use distinct codes 101 to 103, one above BASE_REQUEST_CODE each, so
     * their results can be told apart.
     */
    public static final int CAPTURE_IMAGE_1_ACTIVITY_REQUEST_CODE = 101;

    public static final int CAPTURE_IMAGE_2_ACTIVITY_REQUEST_CODE = 102;

    public static final int CAPTURE_IMAGE_3_ACTIVITY_REQUEST_CODE = 103;

    public static final int BASE_REQUEST_CODE = 100;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final long VIBRATE_DURATION = 300;

    public static final String CURRENCY_SYMBOL = "\u20ac";

    public static final String INSURANCE_NAME = "DEVK";

    public static final String RKUE_USERNAME = "YOUR_USERNAME";
    public static final String RKUE_PASSWORD = "YOUR_PASSWORD";

    public static final String CHOICE_TAG_PDF_APP = "pdf-app";

    public static final String CHOICE_TAG_RESET_CLAIM = "reset-claim";

    public static final String CHOICE_TAG_NEW_SPIN_PHOTO = "new-spin-photo";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * ClaimManager writes the downloaded report into the claim directory under this name.
     */
    public static final String REPORT_FILENAME = "report.pdf";

    public static final float SCALE_FACTOR_SPINIMAGES = 0.25f;

    public static final String IMAGENAME_PREFIX = "Image_0";

    public static final String IMAGE_SPINPREFIX = "SpinImage_";

    public static final float MIN_SWIPE_DELTA = 0.05f;

    /**
     * 1000 * 60 evaluates to 60000.
     */
    public static final int CHECK_TIME = 1000 * 60;

    /**
     * Being static final, these switches are fixed at build time.
     */
    public static final boolean ENTER_VIN = false;

    public static final boolean CLAIM_RESETTABLE = false;
    
    public static final boolean CASH_PAYOUT_BUTTON_ON_TOP = false;

    public static final boolean PRESENTATION_MODE = false;

    public static final boolean OFFLINE_MODE = false;

    public static final long ALARM_INTERVAL = 1000 * 60 * 60; // ms * sec * min
                                                              // = 1 hour
}
