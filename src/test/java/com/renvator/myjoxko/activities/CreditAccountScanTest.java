/*
 * Checks the card scan from the credit screen. The test grants the camera permission and registers
 * a back camera, logs in, opens CreditAccountActivity and scans twice. scan opens
 * BarcodeScannerActivity and posts a decode result straight to the scanner view's result handler,
 * so the scanner closes and hands the code back as it would for a camera frame. The credit screen
 * then answers in a dialog: a 4-character code is reported as unreadable, and an 8-digit one
 * credits the account.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** The card scan: BarcodeScannerActivity hands the decoded code back to CreditAccountActivity. */
@RunWith(RobolectricTestRunner.class)
public class CreditAccountScanTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Scans the card, the decoder handing the code to the scanner as it does for a camera frame. */
    private String scan(CreditAccountActivity credit, String code) {
        // Forgets the dialogs of an earlier scan, so the dialog confirmed below is this scan's
        // answer.
        ShadowAlertDialog.reset();
        credit.findViewById(R.id.bt_scan_card).performClick();
        BarcodeScannerActivity scanner = host.waitFor(BarcodeScannerActivity.class);
        // resultHandler is the BarcodeView's handler for decoder messages, reached by reflection
        // because no camera frames are decoded in the test.
        Handler decoder = ReflectionHelpers.getField(((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView(), "resultHandler");
        // zxing_decode_succeeded, carrying a CODE_128 result, is the message the decoder sends
        // when a frame decodes.
        decoder.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null)).sendToTarget();
        // The scanner has closed once the credit screen is on top again.
        host.waitUntil(() -> host.top() == credit);
        return host.confirmNextDialog();
    }

    @Test
    public void aScannedCardCreditsTheAccountAndAWrongLengthIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the back-facing camera "0" are set up before login, so the scanner
        // finds a camera when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        MainActivity main = LoginSteps.login(host.start(), "0612345678");
        main.findViewById(R.id.bt_submenu_credit_account).performClick();
        CreditAccountActivity credit = host.waitFor(CreditAccountActivity.class);

        assertEquals(credit.getString(R.string.msg_box_unable_to_scan_code), scan(credit, "1234"));
        // This dialog is confirmed without a check, and the credit then shows as a balance of 10
        // in MainActivity's account.
        scan(credit, "12345678");
        host.waitUntil(() -> host.top() == main && main.getloginInfo().getAccount().getSolde() == 10);
    }
}
