/*
 * Shows the camera preview in the layout's surface and turns the first usable preview frame into a
 * result for the activity that started it. onResume opens the camera and registers this activity
 * for its frames, and surfaceCreated attaches the preview to the surface and starts it. Each frame
 * in onPreviewFrame goes first to the shared CardDeck detector, then to a ZXing multi-format
 * decode of the frame's luminance. The first frame that yields a card or a code ends the activity
 * through finishWithResult, which releases the camera before setting the result. Any camera
 * failure ends it with ERROR and no data.
 */
package com.draratro.psexp2016.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.draratro.psexp2016.CardDeck;
import com.draratro.psexp2016.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;

/*
 * Reads a card or a barcode from the back camera's preview frames and returns it to the caller:
 * "Card" (deck*card) for a frame that shows a card of the deck, else "Barcode" (the raw code).
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Shared by all the callbacks; it is null before onResume, after onPause and after a finished
     * scan, which is what releaseCamera checks.
     */
    private Camera camera;
    private SurfaceHolder previewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        previewHolder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        // Registering here lets surfaceCreated start the preview once the surface exists; the
        // camera itself is opened later, in onResume.
        previewHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera; null when the device has none
            camera = Camera.open();
            // If open returned null, this call throws and the catch ends the scan with ERROR.
            camera.setPreviewCallback(this);
        } catch (Exception e) {
            finishWithResult(CommonStatusCodes.ERROR, null);
        }
    }

    @Override
    protected void onPause() {
        // Releasing on pause frees the camera while the activity is in the background; onResume
        // opens it again.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            finishWithResult(CommonStatusCodes.ERROR, null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Intent data = new Intent();
        // The result carries back the privateOnly flag the scan was started with, defaulting to
        // false when the caller gave none.
        data.putExtra("privateOnly", getIntent().getBooleanExtra("privateOnly", false));

        CardDeck deck = CardDeck.getInstance();
        // A negative tracking ID means no card was found in the frame; only a non-negative one is
        // looked up.
        int trackingID = deck.runDetector(frame, size.height, size.width);
        HashMap<String, Object> card = trackingID >= 0 ? deck.resolveTrackingID(trackingID) : null;
        if (card != null) {
            // For example, deck abc and card 2 give "abc*2".
            data.putExtra("Card", card.get("deck") + "*" + card.get("card"));
        } else {
            try {
                // The source reads the first width*height bytes of the frame, which is its Y plane
                // in NV21; the crop is the whole frame and the image is not mirrored.
                PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(frame, size.width, size.height,
                        0, 0, size.width, size.height, false);
                data.putExtra("Barcode", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText());
            } catch (ReaderException e) {
                // No code in this frame: wait for the next one
                return;
            }
        }
        // finishWithResult clears the preview callback, so a later frame cannot produce a second
        // result.
        finishWithResult(CommonStatusCodes.SUCCESS, data);
    }

    private void finishWithResult(int resultCode, Intent data) {
        // Releasing before finish removes the frame callback at once, not only when onPause runs.
        releaseCamera();
        setResult(resultCode, data);
        finish();
    }

    /**
     * Calling it again does nothing, because camera is set to null at the end.
     */
    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback first stops further onPreviewFrame calls during teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
