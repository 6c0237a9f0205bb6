/*
 * Reads one barcode with the camera and hands its text back to the caller as the activity result.
 * onCreate sets up a single decode, onResume and onPause start and stop the camera preview, and
 * the callback builds the result Intent and finishes.
 */
package com.renvator.myjoxko.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.R;

/**
 * Scans the card's code with the camera and returns its text with RESULT_OK. Back leaves with
 * RESULT_CANCELED, the default result.
 */
public class BarcodeScannerActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    private final BarcodeCallback onBarcodeResult = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Intent returnIntent = new Intent();
            // The decoded text goes under the extra key the caller reads back.
            returnIntent.putExtra(ActivityManager.INTENT_EXTRA_BARCODE_SCAN_RESULT, result.getText());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeSingle delivers only the first decoded code, so the activity finishes after one
        // read.
        barcodeView.decodeSingle(onBarcodeResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume opens it again.
        barcodeView.pause();
    }
}
