/*
 * Ties the camera's lifetime to both the activity and the preview surface. onResume opens the
 * camera and starts the preview only if the surface already exists, and surfaceCreated starts it
 * if the camera is already open, so whichever of the two comes second begins the preview. onPause
 * and surfaceDestroyed both release the camera, and a second release does nothing. The first frame
 * that decodes ends the activity with its text.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.R;

import java.io.IOException;

/**
 * Scans a QR code with the camera and returns RESULT_OK with the decoded text in the extra
 * "qr_scan_result". Preview frames are decoded one at a time on a worker thread.
 */
public class QrcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Same object as this; kept so the toast in cameraFailed has a Context.
     */
    private Activity mActivity;

    private SurfaceView previewSurfaceView;
    private Camera camera;
    /**
     * Set and cleared by the surface callbacks; onResume reads it to know whether startPreview can
     * run yet.
     */
    private boolean hasSurface = false;
    /**
     * Stops a second decode thread from starting while one runs; volatile because the worker
     * thread clears it and the preview callback reads it.
     */
    private volatile boolean isDecoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        mActivity = this;

        previewSurfaceView = (SurfaceView) findViewById(R.id.qrcode_preview_surfaceview);
        previewSurfaceView.getHolder().addCallback(this);
    }

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isCameraCanUse opens and releases the camera itself, so the camera is free again for the
        // open on the next step.
        if (!CommonUtil.isCameraCanUse()) {
            cameraFailed();
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            cameraFailed();
            return;
        }
        if (hasSurface) {
            startPreview(previewSurfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera previewCamera) {
        // A frame that arrives during a decode is dropped rather than queued, and frames delivered
        // after releaseCamera are ignored.
        if (isDecoding || camera == null) {
            return;
        }
        isDecoding = true;
        final Camera.Size size = previewCamera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                if (text == null) {
                    // The flag is cleared only on failure, so the next frame can start a new
                    // decode; on success it stays set and no further decode begins before finish.
                    isDecoding = false;
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("qr_scan_result", text);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Text of the QR code in one NV21 preview frame, or null if the frame holds none.
     */
    private String decode(byte[] data, int width, int height) {
        // The crop is the whole frame with no mirroring; only the luminance plane at the head of
        // the NV21 buffer is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            cameraFailed();
            return;
        }
        // This rotates only what is shown; the frames passed to onPreviewFrame keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches onPreviewFrame for a
            // released camera; nulling camera makes a second call do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void cameraFailed() {
        releaseCamera();
        CommonUtil.showToast(mActivity, "无法打开摄像头，请检查摄像头权限");
        finish();
    }
}
