/*
 * Holds one claim in progress and links its storage to the backend. Form data lives in a
 * ClaimDetails object that each setter writes through to SharedPreferences as JSON. Spin shots are
 * held in memory in a SparseArray keyed by shot index and mirrored to JPEG files in an
 * app-specific external directory. File reads and writes, photo resizing, uploads, status checks
 * and decisions are queued on one background executor, so they run in the order submitted, and
 * they report back by posting events on the default EventBus. A transaction id exists only after
 * sendClaim succeeds, so status checks and decisions depend on a sent claim.
 */
package de.britero.easyclaim;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.SparseArray;

import de.britero.easyclaim.alarm.AlarmUtil;
import de.britero.easyclaim.backend.Backend;
import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;
import de.britero.easyclaim.backend.UploadParams;
import de.britero.easyclaim.backend.UploadPictures;
import de.britero.easyclaim.gcm.GcmHelper;
import de.greenrobot.MyLog;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;
import de.greenrobot.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimManager {

    private final Context context;

    private final Backend backend;

    /**
     * Current form data. startNewClaim replaces this object rather than clearing it. Background
     * tasks copy it into a local before queuing, so a task queued before a reset still works on
     * the old object.
     */
    private ClaimDetails claimDetails = new ClaimDetails();

    /**
     * Spin shots by index from 0 to SHOTS_AMOUNT - 1, with gaps allowed. The field is always
     * swapped for a whole new array, never edited in place.
     */
    private SparseArray<byte[]> spinShots = new SparseArray<>(EasyClaimConstants.SHOTS_AMOUNT);

    private AsyncExecutor executor;

    /**
     * Directory for photos, spin shots and the report. It is null when external storage is
     * unavailable or the directory can't be created, and isClaimDirAvailable reports that state.
     */
    private File claimDir;

    /**
     * Stores the claim JSON under PREF_CLAIM_DATA. startNewClaim clears every key in it.
     */
    private final SharedPreferences tempStorage;
    private GcmHelper gcmHelper;

    public ClaimManager(final Context context, final Backend backend, SharedPreferences tempStorage, GcmHelper gcmHelper) {
        this.context = context;
        this.backend = backend;
        this.tempStorage = tempStorage;
        this.gcmHelper = gcmHelper;

        // a single background thread, so tasks run one after another
        executor = AsyncExecutor.builder().threadPool(Executors.newSingleThreadExecutor()).build();

        // getExternalFilesDir returns null when shared storage isn't available, and claimDir then
        // stays null.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            claimDir = new File(externalFilesDir, "claim-data");
            if (!claimDir.isDirectory()) {
                // If mkdirs fails, claimDir goes back to null, which turns off the file features
                // instead of writing into a missing directory.
                if (!claimDir.mkdirs()) {
                    claimDir = null;
                }
            }
        }

        // read files if available
        if (isClaimDirAvailable()) {
            // Loading runs later on the executor and announces itself with
            // NewSpinPhotoAvailableEvent, so spin shots may still be empty right after
            // construction.
            executor.execute(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() throws Exception {
                    loadSpinPhotoFromFiles();
                }
            });
        }
    }

    /**
     * Serialises the whole ClaimDetails and stores it with apply, which writes to disk in the
     * background. A JSON error is logged and the stored value stays as it was.
     */
    public void save() {
        try {
            JSONObject json = claimDetails.toJson();
            tempStorage.edit().putString(EasyClaimConstants.PREF_CLAIM_DATA, json.toString()).apply();
        } catch (JSONException e) {
            MyLog.e("Can't crate json from claim data", e);
        }
    }

    /**
     * Returns true only when a stored string exists and its parse succeeds. With no stored string
     * nothing changes. A parse error is logged and gives false.
     */
    public boolean restore() {
        boolean restored = false;
        String claimDataString = tempStorage.getString(EasyClaimConstants.PREF_CLAIM_DATA, null);
        if (claimDataString != null) {
            try {
                JSONObject jsonObject = new JSONObject(claimDataString);
                claimDetails.fromJson(jsonObject);
                restored = true;
            } catch (JSONException e) {
                MyLog.e("Can't restore claim json from json", e);
            }
        }
        return restored;
    }

    /**
     * Fills a new array from the existing SpinPhoto_<i>.jpg files and assigns it to the field only
     * at the end, so other readers never see a half-filled array. An unreadable file is logged and
     * leaves a gap at its index.
     */
    private void loadSpinPhotoFromFiles() {
        SparseArray<byte[]> ret = new SparseArray<byte[]>();
        for (int i = 0; i < EasyClaimConstants.SHOTS_AMOUNT; i++) {
            File spinShotFile = new File(claimDir, spinPhotoName(i));
            if (spinShotFile.exists()) {
                try {
                    byte[] bytes = FileUtils.readAllBytes(spinShotFile);
                    ret.put(i, bytes);
                } catch (IOException e) {
                    // no problem, skip it
                    MyLog.e("Can't read spin photo with index " + i + ". Skip it.", e);
                }
            }
        }
        spinShots = ret;
        EventBus.getDefault().post(new Events.NewSpinPhotoAvailableEvent());
    }

    public void startNewClaim() {
        // commit blocks until the cleared preferences are written, so the old claim JSON is gone
        // before the in-memory reset.
        tempStorage.edit().clear().commit();
        spinShots = new SparseArray<>(EasyClaimConstants.SHOTS_AMOUNT);
        claimDetails = new ClaimDetails();
        // Deletion is queued behind any pending file writes, and ClaimResetEvent is posted only
        // after the files are removed.
        executor.execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                removeAllFiles();
                EventBus.getDefault().post(new Events.ClaimResetEvent());
            }
        });
    }

    /**
     * Deletes the direct entries of claimDir; the directory itself remains.
     */
    private void removeAllFiles() {
        if (claimDir != null && claimDir.exists()) {
            for (File file : claimDir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Upload parameters are read on the calling thread. The task then collects the photos and spin
     * shots, uploads them, stores the returned transaction id and the send date, saves, and posts
     * ClaimSentEvent.
     */
    public void sendClaim() {
        final ClaimDetails claimDetails = this.claimDetails;
        final UploadParams uploadParams = new UploadParams();
        uploadParams.setClaimNumber(claimDetails.getClaimNumber());
        uploadParams.setVinNumber(claimDetails.getVin());
        uploadParams.setEmail(claimDetails.getEmail());
        uploadParams.setMileage(claimDetails.getMileage());
        uploadParams.setNotificationToken(gcmHelper.getRegistrationId());
        executor.execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                UploadPictures uploadPictures = new UploadPictures();
                // Photos are numbered 1 to 3, matching getPhotoFile. A missing or unopenable photo
                // is left out, so fewer than three may be sent.
                for (int i = 1; i <= 3; i++) {
                    File photo = getPhotoFile(i);
                    byte[] bytes = resizeAndCompressPhoto(photo);
                    if (bytes != null) {
                        uploadPictures.getPictures().add(bytes);
                    }
                }
                // keyAt visits only the indexes that are present. For example, keys 0, 2 and 5 are
                // sent under those same keys.
                for (int i = 0; i < spinShots.size(); i++) {
                    int key = spinShots.keyAt(i);
                    uploadPictures.getSpinPicture().put(key, spinShots.get(key));
                }
                // If the upload throws, nothing after it runs: no transaction id is stored and
                // ClaimSentEvent is not posted. The exception is left to the AsyncExecutor.
                String transactionId = backend.uploadData(uploadParams, uploadPictures);
                claimDetails.setTransactionId(transactionId);
                claimDetails.setSendDate(new Date());
                save();
                EventBus.getDefault().post(new Events.ClaimSentEvent());
            }
        });
    }

    /**
     * Passes MAX_SIZE_IMAGE as both the width and the height bound to the scaled decoder, then
     * re-encodes the result as JPEG with COMPRESSION_FACTOR. Returns null when the file is missing
     * or can't be opened.
     */
    private byte[] resizeAndCompressPhoto(File photo) {
        byte[] bytes = null;
        if (photo.exists()) {
            try {
                Bitmap bitmap = BitmapUtils.decodeBitmapFileScaled(
                        photo.getAbsolutePath(),
                        EasyClaimConstants.MAX_SIZE_IMAGE,
                        EasyClaimConstants.MAX_SIZE_IMAGE);

                bytes = BitmapUtils.compressAsJpegBytes(bitmap, EasyClaimConstants.COMPRESSION_FACTOR);
            } catch (FileNotFoundException e) {
                MyLog.e("Can't resize photo", e);
            }
        }
        return bytes;
    }

    /**
     * Does nothing until a transaction id is stored. The queued task calls the backend only while
     * no info is held, so the first fetched result is kept and later calls skip the backend.
     * TransactionInfoEvent is posted after each backend attempt, carrying null if the call itself
     * threw.
     */
    public void checkTransactionStatusWithBackendAsync() {
        final ClaimDetails claimDetails = this.claimDetails;
        if (claimDetails.getTransactionId() != null) {
            executor.execute(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() throws Exception {
                    if (claimDetails.getTransactionInfo() == null) {
                        MyLog.d("Checking transaction status with backend...");
                        TransactionInfo result = null;
                        try {
                            result = backend.getTransactionInfo(claimDetails.getTransactionId());
                            claimDetails.setTransactionInfo(result);
                            // A FINISHED state sends a notification. The report file is written in
                            // every case where the info holds report bytes.
                            if (result.getState().equals(TransactionState.FINISHED)) {
                                AlarmUtil.sendNotification(context, "");
                            }
                            // The report has its own try, so a file error is logged and the
                            // fetched info is still saved.
                            try {
                                getReportFile();
                            } catch (Exception e) {
                                MyLog.e("Can't create report file from data", e);
                            }
                            save();
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyLog.d("Result is null, estimation in progress.");
                        }
                        EventBus.getDefault().post(new Events.TransactionInfoEvent(result));
                    } else {
                        MyLog.d("Checking transaction status with backend not necessary. Aborting.");
                    }
                }
            });
        }
    }

    /**
     * Writes the report bytes to REPORT_FILENAME in claimDir the first time. Later calls return
     * the existing file without rewriting it. Returns null when there is no info, the report
     * content is missing or empty, or claimDir is null.
     */
    public File getReportFile() throws IOException {
        TransactionInfo info = claimDetails.getTransactionInfo();
        File file = null;
        if (info != null && info.getReportContent() != null && info.getReportContent().length > 0 && claimDir != null) {
            file = new File(claimDir, EasyClaimConstants.REPORT_FILENAME);
            if (!file.exists()) {
                FileUtils.writeBytes(file, info.getReportContent());
            }
        }
        return file;
    }

    /**
     * For example, id "42" with no info gives true, and an empty or null id gives false whatever
     * the info says.
     */
    public boolean isStatusShouldBeChecked() {
        return claimDetails.getTransactionId() != null
                && claimDetails.getTransactionId().length() > 0
                && (claimDetails.getTransactionInfo() == null || claimDetails.getTransactionInfo().getState() != TransactionState.FINISHED);
    }

    /**
     * Each call posts one DecisionReplyEvent. It is successful only when a transaction id exists
     * and the backend accepts the decision. Only then is the decision stored and saved. A thrown
     * exception is passed in the event.
     */
    public void sendDecision(final TransactionDecision decision) {
        final ClaimDetails claimDetails = this.claimDetails;
        executor.execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                try {
                    if (claimDetails.getTransactionId() != null) {
                        boolean success = backend.postTransactionDecision(claimDetails.getTransactionId(), decision);
                        if (success) {
                            claimDetails.setUserDecision(decision);
                            save();
                        }
                        EventBus.getDefault().post(new Events.DecisionReplyEvent(decision, success, null));
                    } else {
                        EventBus.getDefault().post(new Events.DecisionReplyEvent(decision, false, null));
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new Events.DecisionReplyEvent(decision, false, e));
                }
            }
        });
    }

    /**
     * Each setter updates the details and persists the whole JSON at once, so restore can bring
     * input back after a restart.
     */
    public void setEmail(String email) {
        claimDetails.setEmail(email);
        save();
    }

    public void setMileage(Integer mileage) {
        claimDetails.setMileage(mileage);
        save();
    }

    public void setClaimNumber(String claimNumber) {
        claimDetails.setClaimNumber(claimNumber);
        save();
    }

    public void setVin(String vin) {
        claimDetails.setVin(vin);
        save();
    }

    /**
     * The swap runs on the executor, so it comes after the initial file load and any earlier
     * tasks. Listeners are notified before the files are written. The caller's array is kept by
     * reference, not copied.
     */
    public void setSpinShots(final SparseArray<byte[]> spinShots) {
        executor.execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                ClaimManager.this.spinShots = spinShots;
                EventBus.getDefault().post(new Events.NewSpinPhotoAvailableEvent());
                if (isClaimDirAvailable()) {
                    saveAllPictures(spinShots);
                }
            }
        });
    }

    /**
     * Writes one file for each index present in 0 to SHOTS_AMOUNT - 1. Keys outside that range are
     * not written.
     */
    private void saveAllPictures(SparseArray<byte[]> spinShots) throws IOException {
        for (int i = 0; i < EasyClaimConstants.SHOTS_AMOUNT; i++) {
            byte[] bytes = spinShots.get(i);
            if (bytes != null) {
                File f = new File(claimDir, spinPhotoName(i));
                FileUtils.writeBytes(f, bytes);
            }
        }
    }

    /**
     * Returns shots in index order with gaps closed up; for example, keys 0, 2 and 5 give a
     * three-element list. A null or empty array yields the immutable empty list.
     */
    public List<byte[]> getSpinShotsAsList() {
        List<byte[]> ret = Collections.emptyList();
        if (spinShots != null && spinShots.size() > 0) {
            ret = new ArrayList<>(spinShots.size());
            for (int i = 0; i < EasyClaimConstants.SHOTS_AMOUNT; i++) {
                byte[] bytes = spinShots.get(i);
                if (bytes != null) {
                    ret.add(bytes);
                }
            }
        }
        return ret;
    }

    public File getClaimDir() {
        return claimDir;
    }

    public boolean isClaimDirAvailable() {
        return claimDir != null;
    }

    /**
     * For example, index 2 gives Photo_2thumb.png, Photo_2.jpg and SpinPhoto_2.jpg.
     */
    private String thumbFileName(int i) {
        return "Photo_" + i + "thumb.png";
    }

    private String imageFileName(int i) {
        return "Photo_" + i + ".jpg";
    }

    private String spinPhotoName(int i) {
        return "SpinPhoto_" + i + ".jpg";
    }

    /**
     * Returns the path whether or not the file exists; sendClaim checks exists() before reading
     * it.
     */
    public File getPhotoFile(int i) {
        return new File(claimDir, imageFileName(i));
    }

    public File getPhotoThumbFile(int i) {
        return new File(claimDir, thumbFileName(i));
    }

    public ClaimDetails getClaimDetails() {
        return claimDetails;
    }

    public boolean hasSpinPhoto() {
        return spinShots != null && spinShots.size() > 0;
    }

    /**
     * Saves only on the first call; later calls find the flag already set.
     */
    public void started() {
        if (!claimDetails.isStarted()) {
            claimDetails.setStarted(true);
            save();
        }
    }

    public SharedPreferences getTempStorage() {
        return tempStorage;
    }
}
