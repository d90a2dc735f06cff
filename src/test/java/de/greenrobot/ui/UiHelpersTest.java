/*
 * Tests three greenrobot UI helpers. ExceptionMapping picks message, title and icon resources
 * along a throwable's cause chain and falls back to defaults. ViewWalker visits a view tree parent
 * first, with skipChildren and finish taking effect during a visit. SpinIndicator draws the
 * covered arc and a needle, which the test samples at single pixels of a 100x100 bitmap.
 */
package de.greenrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.britero.easyclaim.App;
import de.britero.easyclaim.SpinIndicator;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Exception messages (job 22), walking view trees (job 23) and the spin indicator (job 24).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiHelpersTest {

    @Test
    public void exceptionsMapToTheClosestMappingAlongTheCauses() {
        // The asserts show the Config arguments acting as defaults: title 1, message 2, icon 3.
        // IOException maps only a message (10), while FileNotFoundException maps message 11 and
        // title 12.
        ExceptionMapping mapping = new ExceptionMapping(new ExceptionMapping.Config(1, 2, 3)
                .putMapping(IOException.class, 10)
                .putMapping(FileNotFoundException.class, 11, 12));

        // FileNotFoundException is a subclass of IOException, yet its own entry wins, and the icon
        // falls back to the default 3.
        ExceptionMapping.MappingResult exact = mapping.mapThrowable(new FileNotFoundException());
        assertEquals(11, exact.info.msgResId);
        assertEquals(12, exact.info.titleResId);
        assertEquals(3, exact.info.iconResId);

        EOFException cause = new EOFException();
        // The RuntimeException itself has no mapping, so the search continues to its cause.
        // EOFException matches through its superclass IOException, giving message 10 and the
        // default title 1, and the cause is reported as the matched throwable.
        ExceptionMapping.MappingResult byCause = mapping.mapThrowable(new RuntimeException(cause));
        assertSame(cause, byCause.matchedThrowable);
        assertEquals(10, byCause.info.msgResId);
        assertEquals(1, byCause.info.titleResId);

        // With no mapping on the throwable and no cause, matchedThrowable stays null and the
        // default message 2 is used.
        ExceptionMapping.MappingResult unmapped = mapping.mapThrowable(new IllegalStateException());
        assertNull(unmapped.matchedThrowable);
        assertEquals(2, unmapped.info.msgResId);
    }

    /** Records the order of the visited views by their ids; may skip or finish at given ids. */
    private static class Recorder extends ViewWalker {
        final List<Integer> visited = new ArrayList<>();
        int skipAt = -1;
        int finishAt = -1;

        @Override
        protected void visitView(View view) {
            // The id is recorded before the skip and finish checks, so the view that triggers
            // either one still appears in the list.
            visited.add(view.getId());
            if (view.getId() == skipAt) {
                skipChildren();
            }
            if (view.getId() == finishAt) {
                finish();
            }
        }
    }

    @Test
    public void viewTreesAreWalkedParentFirstWithSkipAndFinish() {
        // The tree is root 1, holding group 2 (which holds child 3) and then sibling 4.
        LinearLayout root = new LinearLayout(App.get());
        root.setId(1);
        FrameLayout group = new FrameLayout(App.get());
        group.setId(2);
        View child = new View(App.get());
        child.setId(3);
        View sibling = new View(App.get());
        sibling.setId(4);
        group.addView(child);
        root.addView(group);
        root.addView(sibling);

        Recorder all = new Recorder();
        all.walkViewTree(root);
        assertEquals(List.of(1, 2, 3, 4), all.visited);

        Recorder skipping = new Recorder();
        skipping.skipAt = 2;
        skipping.walkViewTree(root);
        // Skipping at 2 drops only its child 3; the walk continues with sibling 4. Finishing at 3
        // ends the whole walk, so 4 is never visited.
        assertEquals(List.of(1, 2, 4), skipping.visited);

        Recorder finishing = new Recorder();
        finishing.finishAt = 3;
        finishing.walkViewTree(root);
        assertEquals(List.of(1, 2, 3), finishing.visited);

        List<Integer> statically = new ArrayList<>();
        ViewWalker.walkViewTree(root, view -> statically.add(view.getId()));
        assertEquals(List.of(1, 2, 3, 4), statically);
    }

    private static Bitmap draw(SpinIndicator indicator) {
        // A new view has zero size, so it must be laid out to 100x100 before drawing into the
        // bitmap of the same size.
        indicator.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void spinIndicatorDrawsTheCoveredArcAndTheNeedle() {
        SpinIndicator indicator = new SpinIndicator(App.get());
        indicator.setFilledAreaStartAngle(0);
        indicator.setFilledAreaEndAngle(90);
        indicator.setShowCurrentAngle(true);
        indicator.setCurrentAngle(180);
        Bitmap quarter = draw(indicator);
        // Angles run clockwise from the top. The arc from 0 to 90 covers the upper right, where
        // pixel (75,25) has alpha 0x70, and leaves the lower left transparent. The needle at 180
        // points down and draws (50,90) white.
        assertEquals(0x70, Color.alpha(quarter.getPixel(75, 25)));
        assertEquals(0, Color.alpha(quarter.getPixel(25, 75)));
        assertEquals(Color.WHITE, quarter.getPixel(50, 90));

        // an arc across the top, from 300 to 30 degrees
        indicator.setFilledAreaStartAngle(300);
        // A start angle greater than the end angle wraps past 360. The arc covers the top at
        // (50,10), and with the needle off the bottom stays transparent.
        indicator.setFilledAreaEndAngle(30);
        indicator.setShowCurrentAngle(false);
        Bitmap top = draw(indicator);
        assertTrue(Color.alpha(top.getPixel(50, 10)) > 0);
        assertEquals(0, Color.alpha(top.getPixel(50, 90)));
    }
}
