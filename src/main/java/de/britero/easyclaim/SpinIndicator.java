/*
 * Custom view that draws a translucent white pie slice between a start and an end angle. If
 * enabled, it also draws a white line from the centre at the current angle. The canvas is rotated
 * by -90 degrees, so angle 0 points up and angles grow clockwise. Each setter stores its value and
 * calls invalidate so that onDraw repaints.
 */
package de.britero.easyclaim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpinIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF arcRect = new RectF();

    /**
     * By default the view shows a quarter slice from 0 to 90 degrees.
     */
    private float filledAreaStartAngle = 0f;

    private float filledAreaEndAngle = 90f;

    private float currentAngle = 90f;

    private boolean showCurrentAngle;

    public SpinIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpinIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinIndicator(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        // The smaller half-size is used, so the circle fits inside a non-square view.
        float radius = Math.min(centerX, centerY);

        // The rotation is undone by the restore at the end, so it never leaks into other drawing.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(-90, centerX, centerY);

        // x-start, y-start, x-end, y-end
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // draw background piece
        float start;
        float sweep;
        // The slice runs clockwise from start to end. When end isn't past start, the span wraps
        // through 0: start 300 and end 60 give (60 - 300 + 360) % 360 = 120. Equal angles give a
        // sweep of 0.
        if (filledAreaStartAngle < filledAreaEndAngle) {
            start = filledAreaStartAngle;
            sweep = filledAreaEndAngle - filledAreaStartAngle;
        } else {
            start = filledAreaStartAngle;
            sweep = (filledAreaEndAngle - filledAreaStartAngle + 360f) % 360f;
        }

        // color with transparency
        paint.setColor(0x70FFFFFF);
        // useCenter true fills a pie wedge rather than stroking only the arc.
        canvas.drawArc(arcRect, start, sweep, true, paint);

        // draw current angle
        if (showCurrentAngle) {
            paint.setColor(0xFFFFFFFF);

            // Simplifies to r·cos(a) and r·sin(a), the same angle convention drawArc uses. For
            // example, a = 90 gives (0, r), which points right on screen after the -90 rotation.
            float xLine = (float) (radius * Math.sin(Math.PI * 0.5 + Math.PI * -currentAngle
                    / 180));
            float yLine = (float) (radius * Math.cos(Math.PI * 0.5 + Math.PI * -currentAngle
                    / 180));
            paint.setStrokeWidth(4);
            canvas.drawLine(arcRect.centerX(), arcRect.centerY(), arcRect.centerX() + xLine,
                    arcRect.centerY() + yLine, paint);
        }

        canvas.restore();
    }

    public float getFilledAreaStartAngle() {
        return filledAreaStartAngle;
    }

    public void setFilledAreaStartAngle(float filledAreaStartAngle) {
        this.filledAreaStartAngle = filledAreaStartAngle;
        invalidate();
    }

    public float getFilledAreaEndAngle() {
        return filledAreaEndAngle;
    }

    public void setFilledAreaEndAngle(float filledAreaEndAngle) {
        this.filledAreaEndAngle = filledAreaEndAngle;
        invalidate();
    }

    public float getCurrentAngle() {
        return currentAngle;
    }

    public void setCurrentAngle(float currentAngle) {
        // Changes of 0.5 degrees or less are ignored without a redraw; for example, moving from 90
        // to 90.4 keeps 90.
        if (Math.abs(this.currentAngle - currentAngle) > 0.5f) {
            this.currentAngle = currentAngle;
            invalidate();
        }
    }

    public boolean isShowCurrentAngle() {
        return showCurrentAngle;
    }

    public void setShowCurrentAngle(boolean showCurrentAngle) {
        this.showCurrentAngle = showCurrentAngle;
        invalidate();
    }
}
