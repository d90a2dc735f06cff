/*
 * Checks that ClaimManager persists a claim so that a second ClaimManager can read it back, and
 * that startNewClaim wipes it. The second manager shares the first one's temp storage but gets a
 * new backend. Each test changes the App's own manager from setUp, saves through it, then builds a
 * second one with afterRestart and inspects what restore or the background file loading yields.
 * Photo files are written and loaded off the main thread, so tests poll with waitFor, which also
 * runs the main looper between checks.
 */
package de.britero.easyclaim;

import static de.britero.easyclaim.TestSupport.jpeg;
import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.SparseArray;

import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;
import de.greenrobot.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Keeping the claim over a restart and resetting it (job 18).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimManagerTest {
    private App app;
    private ClaimManager claimManager;

    @Before
    public void setUp() {
        app = App.get();
        claimManager = app.getClaimManager();
    }

    /** The claim manager of the app's next start. */
    private ClaimManager afterRestart() {
        // Sharing getTempStorage is what lets the new manager's restore see what the old one
        // saved. The backend is created anew, as on a real start.
        return new ClaimManager(app, Factory.createBackend(app), claimManager.getTempStorage(), app.getGcmHelper());
    }

    @Test
    public void claimAndResultSurviveARestart() {
        // A fixed millisecond instant, so the equality after restore proves the exact time
        // survives and not just the day.
        Date sent = new Date(1449300000000L);
        claimManager.setClaimNumber("2015.11.05.00288.7");
        claimManager.setEmail("max@example.com");
        claimManager.setMileage(45000);
        ClaimDetails claim = claimManager.getClaimDetails();
        claim.setTransactionId("4711");
        claim.setSendDate(sent);
        // The report bytes include a zero and a negative byte, so the round trip must keep
        // arbitrary binary content intact.
        claim.setTransactionInfo(new TransactionInfo("1200", new byte[] {37, 80, 68, 70, 0, -1}, TransactionState.FINISHED));
        claim.setUserDecision(TransactionDecision.CALLBACK_SERVICE);
        // Nothing reaches storage until save, so without this call restore would find no claim.
        claimManager.save();

        ClaimManager restarted = afterRestart();
        // restore answers true when a saved claim is found. Compare the false it gives after
        // startNewClaim in the last test.
        assertTrue(restarted.restore());
        ClaimDetails restored = restarted.getClaimDetails();
        assertEquals("2015.11.05.00288.7", restored.getClaimNumber());
        assertEquals("max@example.com", restored.getEmail());
        assertEquals(Integer.valueOf(45000), restored.getMileage());
        assertEquals("4711", restored.getTransactionId());
        assertEquals(sent, restored.getSendDate());
        assertEquals(TransactionDecision.CALLBACK_SERVICE, restored.getUserDecision());
        assertEquals(TransactionState.FINISHED, restored.getTransactionInfo().getState());
        assertArrayEquals(new byte[] {37, 80, 68, 70, 0, -1}, restored.getTransactionInfo().getReportContent());
    }

    @Test
    public void unsetValuesComeBackEmptyAndABrokenReportIsLeftOut() throws Exception {
        // Saving an untouched claim shows the asymmetry of defaults: the transaction id comes back
        // as an empty string while mileage stays null.
        claimManager.save();
        ClaimManager restarted = afterRestart();
        restarted.restore();
        ClaimDetails restored = restarted.getClaimDetails();
        assertEquals("", restored.getTransactionId());
        assertNull(restored.getMileage());
        assertFalse(restarted.isStatusShouldBeChecked());

        TransactionInfo info = new TransactionInfo();
        // fromJson maps state 9 to TOTAL_DAMAGE. It drops a report it cannot decode, leaving null,
        // instead of throwing.
        info.fromJson(new JSONObject("{\"state\": 9, \"reportContent\": \"not base64!\"}"));
        assertEquals(TransactionState.TOTAL_DAMAGE, info.getState());
        assertNull(info.getReportContent());
    }

    @Test
    public void spinShotsAreKeptAsFiles() throws Exception {
        SparseArray<byte[]> shots = new SparseArray<>();
        // Indices are given out of order and with gaps, and each gets its own red value so every
        // JPEG differs.
        for (int index : new int[] {30, 0, 7}) {
            shots.put(index, jpeg(Color.rgb(index, 0, 0)));
        }
        claimManager.setSpinShots(shots);
        // The highest index, 30, is waited for as the sign that writing has reached the last shot.
        waitFor(() -> new File(claimManager.getClaimDir(), "SpinPhoto_30.jpg").exists());

        ClaimManager restarted = afterRestart();
        waitFor(restarted::hasSpinPhoto);
        List<byte[]> loaded = restarted.getSpinShotsAsList();
        assertEquals(3, loaded.size());
        // Positions 0, 1 and 2 hold shots 0, 7 and 30, so the list follows ascending index and not
        // insertion order 30, 0, 7.
        assertArrayEquals(shots.get(0), loaded.get(0));
        assertArrayEquals(shots.get(7), loaded.get(1));
        assertArrayEquals(shots.get(30), loaded.get(2));
    }

    @Test
    public void newClaimClearsStorageAndFiles() throws Exception {
        claimManager.setClaimNumber("2015.11.05.00288.7");
        // The photo is written straight to disk, so the test shows startNewClaim removes files the
        // manager did not write itself.
        File photo = claimManager.getPhotoFile(1);
        FileUtils.writeBytes(photo, jpeg(Color.RED));

        claimManager.startNewClaim();
        assertNull(claimManager.getClaimDetails().getClaimNumber());
        // After startNewClaim the storage holds no claim, so a fresh manager's restore reports
        // false.
        assertFalse(afterRestart().restore());
        // The file is deleted in the background, hence the polling.
        waitFor(() -> !photo.exists());
    }
}
