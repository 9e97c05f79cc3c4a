/*
 * Checks scans started by the page. native/scan or scanprivate starts BarcodeCaptureActivity for a
 * result, and the test builds that activity and feeds it a preview frame through the shadow
 * camera. The test then passes the result back to MainActivity, after which native/scanstatus
 * reports it. Frames are either a QR code drawn into the luminance plane or the bytes of a bundled
 * card image.
 */
package com.draratro.psexp2016;

import static com.draratro.psexp2016.AppRunner.call;
import static com.draratro.psexp2016.AppRunner.launch;
import static com.draratro.psexp2016.AppRunner.read;
import static com.draratro.psexp2016.AppRunner.request;
import static com.draratro.psexp2016.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.draratro.psexp2016.barcode.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The scanned code is reported once; the next scanstatus gives empty text.
     */
    @Test
    public void aScannedQrCodeIsGivenOnce() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("EVT-2016-42", scanQrCode(activity, "scan", "EVT-2016-42"));
        assertEquals("", call(activity, "scanstatus"));
    }

    /**
     * A private scan reports an ordinary code as INVALID*CODE*0 and accepts rsvp-77.
     */
    @Test
    public void aPrivateScanTakesOnlyPrivateCodes() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("INVALID*CODE*0", scanQrCode(activity, "scanprivate", "EVT-2016-42"));
        assertEquals("rsvp-77", scanQrCode(activity, "scanprivate", "rsvp-77"));
    }

    /**
     * The test waits until the deck leaves Initializing, then feeds the bytes of the abc/2 card
     * image as the frame and expects the result as deck*id.
     */
    @Test
    public void aFrameShowingACardGivesItsDeckAndId() throws Exception {
        MainActivity activity = launch().get();
        waitFor(() -> !CardDeck.getInstance().status().equals("Initializing"));
        byte[] card = read(request(activity, "deck/image/abc/2").getData());
        ActivityController<BarcodeCaptureActivity> scanner = startScanner(activity, "scan");
        showFrame(scanner, card);
        returnResult(activity, scanner);
        assertEquals("abc*2", call(activity, "scanstatus"));
    }

    /**
     * Back finishes the scanner with RESULT_CANCELED, reported as cancel; an ERROR result with no
     * data is reported as error.
     */
    @Test
    public void backCancelsTheScanAndAFailedScannerGivesError() throws Exception {
        MainActivity activity = launch().get();
        ActivityController<BarcodeCaptureActivity> scanner = startScanner(activity, "scan");
        scanner.get().onBackPressed();
        returnResult(activity, scanner);
        assertEquals("cancel", call(activity, "scanstatus"));

        scanner = startScanner(activity, "scan");
        shadowOf(activity).receiveResult(scanner.getIntent(), CommonStatusCodes.ERROR, null);
        assertEquals("error", call(activity, "scanstatus"));
    }

    private static String scanQrCode(MainActivity activity, String call, String code) throws Exception {
        ActivityController<BarcodeCaptureActivity> scanner = startScanner(activity, call);
        showFrame(scanner, qrFrame(camera(scanner), code));
        returnResult(activity, scanner);
        return call(activity, "scanstatus");
    }

    /**
     * The page's call answers empty text and starts the scanner for a result. Robolectric only
     * records that start, so the test builds the activity from the recorded intent.
     */
    private static ActivityController<BarcodeCaptureActivity> startScanner(MainActivity activity, String call) throws Exception {
        assertEquals("", call(activity, call));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup();
    }

    /**
     * Reads the scanner's private camera field, opened in onResume during setup.
     */
    private static Camera camera(ActivityController<BarcodeCaptureActivity> scanner) throws Exception {
        Field camera = BarcodeCaptureActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(scanner.get());
    }

    private static void showFrame(ActivityController<BarcodeCaptureActivity> scanner, byte[] frame) throws Exception {
        shadowOf(camera(scanner)).invokePreviewCallback(frame);
    }

    /**
     * Hands the scanner's result code and data to MainActivity, as they would arrive for the
     * intent that started it.
     */
    private static void returnResult(MainActivity activity, ActivityController<BarcodeCaptureActivity> scanner) {
        ShadowActivity finished = shadowOf(scanner.get());
        shadowOf(activity).receiveResult(scanner.getIntent(), finished.getResultCode(), finished.getResultIntent());
    }

    /** A preview frame (NV21) whose luminance shows the text as a QR code. */
    private static byte[] qrFrame(Camera camera, String text) throws Exception {
        // An NV21 frame is width*height luminance bytes followed by half as many chroma bytes, so
        // a 640x480 preview gives 460800. All bytes start white (255), and the QR modules are
        // drawn black (0) in a square of the shorter side at the top left of the Y plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[y * size.width + x] = 0;
                }
            }
        }
        return frame;
    }
}
