package de.britero.easyclaim.photo;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.greenrobot.MyLog;

import java.io.IOException;

/**
 * Shows the preview of an opened camera on its surface. The camera stays owned by the activity,
 * which releases it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraPreviewListener {
        void onSurfaceChanged(CameraPreview cameraPreview);
    }

    private final Camera camera;
    private final CameraPreviewListener listener;

    /**
     * @param listener may be null
     */
    public CameraPreview(Context context, Camera camera, CameraPreviewListener listener) {
        super(context);
        this.camera = camera;
        this.listener = listener;
        // The camera is attached only once the surface exists, in surfaceCreated.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // the preview must be stopped before the surface it draws on is set again
        camera.stopPreview();
        startPreview(holder);
        if (listener != null) {
            listener.onSurfaceChanged(this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // On failure the preview stays blank; taking a picture is still attempted.
            MyLog.e("Can't start camera preview", e);
        }
    }
}
