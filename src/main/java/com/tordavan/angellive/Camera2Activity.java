/*
 * Shows a live preview from the first camera that is not front facing and turns a shutter tap into
 * a JPEG file, which ImageProcessActivity then edits. onResume starts a background thread and
 * opens the camera once the texture and the CAMERA permission are both in place. The open callback
 * builds a capture session that holds the preview surface and an ImageReader, and a repeating
 * request keeps the preview running. A tap sends one still request to the reader, whose listener
 * writes the file and starts the editor. onPause closes the session, device and reader under the
 * activity lock and then stops the thread, so every resume opens the camera anew.
 */
package com.tordavan.angellive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tordavan.angellive.ui.AutoFitTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Takes the photo of a new post: a camera2 preview of the back camera in an AutoFitTextureView.
 * The shutter saves a JPEG still to a file and hands it on to ImageProcessActivity; a stored image
 * can be picked instead.
 */
public class Camera2Activity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = Camera2Activity.class.getSimpleName();
    /**
     * These request codes only tell the permission result and the image pick result apart.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_PICK_IMAGE = 2;

    private AutoFitTextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    /**
     * Chosen in setUpCameraOutputs and used as the preview buffer size when the session is
     * created.
     */
    private Size mPreviewSize;
    /**
     * Degrees the sensor is turned, read for the chosen camera. It decides the width and height
     * swap and is also used as the JPEG rotation.
     */
    private int mSensorOrientation;
    // Set by closeCamera, so that a camera opened after it is closed at once. Guarded by this.
    private boolean mCameraClosed;

    // Camera callbacks and the still's file writing run on this thread.
    private HandlerThread mBackgroundThread;
    /**
     * Null between onPause and the next onResume.
     */
    private Handler mBackgroundHandler;

    public static Intent newStartIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, Camera2Activity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);

        mTextureView = findViewById(R.id.texture);
        findViewById(R.id.capture_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.pick_btn).setOnClickListener(this);
    }

    /**
     * The camera is opened on every resume, once the texture is ready, and closed on pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before opening, so that the coming onOpened keeps the device instead of closing
        // it.
        mCameraClosed = false;
        // The thread has to run first, because openCamera and the ImageReader both hand their
        // callbacks to mBackgroundHandler.
        startBackgroundThread();
        if (mTextureView.isAvailable()) {
            // The texture survives a pause, so on a later resume it is already there and no
            // availability callback will come.
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        // The thread is stopped only after the camera is closed. quitSafely still runs messages
        // already queued, such as a still being written.
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.capture_btn) {
            takePicture();
        } else if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.pick_btn) {
            // Lets the user choose any stored image; the result comes back in onActivityResult.
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * A stored image picked instead of a still goes to the editor by its uri alone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            ImageProcessActivity.startActivity(this, data.getData(), null);
            finish();
        }
    }

    /**
     * A granted permission is used by the next onResume, which follows the permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result when the dialog was cancelled, closes the screen.
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // The texture now exists for the first time, and its size is what the preview has to
            // fit.
            openCamera(width, height);
        }

        // Size changes are ignored, so the preview size chosen at open stays.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // This uses the same lock as closeCamera, so a close cannot slip in between the flag
            // check and the session setup.
            synchronized (Camera2Activity.this) {
                if (mCameraClosed) {
                    cameraDevice.close();
                    return;
                }
                mCameraDevice = cameraDevice;
                createCameraPreviewSession();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // The camera was taken away, for example by another app. The preview stops, but the
            // screen stays and a stored image can still be picked.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Logger.e(TAG, "camera error: " + error);
            cameraDevice.close();
            mCameraDevice = null;
            // Any device error ends the screen.
            finish();
        }
    };

    /**
     * Writes the still to the app's pictures folder, then opens the editor with it on the UI
     * thread and closes the camera screen.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The reader holds at most two images, and closing this one right after copying frees
            // its slot for the next still.
            Image image = reader.acquireNextImage();
            // For JPEG the first plane holds the whole compressed file, so its bytes are written
            // out unchanged.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();

            // The millisecond time in the name gives each shot its own file in the app's own
            // pictures folder.
            final File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
            } catch (IOException e) {
                Logger.e(TAG, "save picture fail! " + e.getMessage());
                // When the write fails, nothing is opened and the camera screen stays.
                return;
            }

            // This listener runs on the background thread, so starting the editor and finishing
            // are moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageProcessActivity.startActivity(Camera2Activity.this, Uri.fromFile(file), file.getPath());
                    finish();
                }
            });
        }
    };

    private void openCamera(int width, int height) {
        // Without the CAMERA permission nothing is opened now; the permission dialog is shown and
        // the method returns.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }

        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = setUpCameraOutputs(manager, width, height);
            if (cameraId == null) {
                // The screen stays: a stored image can still be picked.
                Logger.toast(this, getString(R.string.camera_not_available));
                return;
            }
            // State callbacks arrive on the background thread, where onOpened then builds the
            // session.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // The failure is only logged. The screen shows no preview, but picking a stored image
            // still works.
            Logger.e(TAG, "open camera fail! " + e.getMessage());
        }
    }

    /**
     * Takes the first camera that is not front facing. The still uses its largest JPEG size, the
     * preview the largest size of the same aspect ratio that fits the view. The sensor is turned
     * 90 or 270 degrees against a portrait screen, so then width and height swap. Returns null when
     * there is no such camera.
     */
    private String setUpCameraOutputs(CameraManager manager, int width, int height) throws CameraAccessException {
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera that does not report its facing counts as usable.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                continue;
            }

            // Example: JPEG sizes 4032x3024 and 1920x1080 give 4032x3024 as the largest, and the
            // preview must then match its 4:3 ratio.
            Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
            // A new reader is made on each open and closed again in closeCamera.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            boolean swapped = mSensorOrientation == 90 || mSensorOrientation == 270;
            // With the sensor at 90 degrees and a portrait view of 1080x1920, the bounds become
            // 1920x1080, so the view is measured in the sensor's landscape terms.
            mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    swapped ? height : width, swapped ? width : height, largest);
            if (swapped) {
                // The view gets the preview's ratio turned back to portrait: for a 1440x1080
                // preview it is told 1080 wide by 1440 high.
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            }
            return cameraId;
        }
        return null;
    }

    /**
     * The ratio test cross-multiplies, so no rounding is involved. Example: against 4032x3024 with
     * bounds 1920x1080, 1440x1080 matches (1080*4032 = 1440*3024 = 4354560) and fits, while
     * 1920x1080 is 16:9 and is dropped. The largest fitting size wins, and if none fits the first
     * offered size is used whatever its ratio.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        List<Size> fitting = new ArrayList<>();
        for (Size option : choices) {
            if (option.getHeight() * aspectRatio.getWidth() == option.getWidth() * aspectRatio.getHeight()
                    && option.getWidth() <= width && option.getHeight() <= height) {
                fitting.add(option);
            }
        }
        return fitting.isEmpty() ? choices[0] : Collections.max(fitting, new CompareSizesByArea());
    }

    /**
     * Runs from onOpened under the activity lock, after setUpCameraOutputs has set mPreviewSize
     * and mImageReader.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Setting the buffer to the preview size makes the camera deliver frames of that size
            // to the texture.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            // A capture can only target surfaces listed in its session, so the reader's surface is
            // included now for later stills. With a null handler the session callbacks use the
            // current thread's looper, which here is the background thread.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The camera may have been closed while the session was set up.
                            if (mCameraDevice == null) {
                                return;
                            }
                            mCaptureSession = session;
                            try {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // The repeating request keeps the preview running until the
                                // session is closed. No per-frame result is needed, so no capture
                                // callback is passed.
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                Logger.e(TAG, "start preview fail! " + e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Logger.e(TAG, "preview configuration failed");
                        }
                    }, null);
        } catch (CameraAccessException e) {
            Logger.e(TAG, "create preview fail! " + e.getMessage());
        }
    }

    /**
     * A tap before the preview runs does nothing. The still arrives in mOnImageAvailableListener.
     */
    private void takePicture() {
        if (mCaptureSession == null || mCameraDevice == null) {
            return;
        }
        try {
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The reader is the only target, so the still goes to mOnImageAvailableListener and
            // not to the screen.
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The sensor orientation alone is used as the JPEG rotation, which matches a phone
            // held upright in portrait.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, mSensorOrientation);
            mCaptureSession.capture(captureBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Logger.e(TAG, "take picture fail! " + e.getMessage());
        }
    }

    /**
     * Each object is closed only if present and then set to null, so a repeated call does no more
     * than set the flag.
     */
    private synchronized void closeCamera() {
        mCameraClosed = true;
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private void startBackgroundThread() {
        // A new thread is made on each resume, because the old one was ended in onPause.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            // join waits for the thread to end before the handler reference is dropped.
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Logger.e(TAG, e.getMessage());
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The products and their difference are taken as long, so large areas cannot overflow
            // int; signum then gives -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
