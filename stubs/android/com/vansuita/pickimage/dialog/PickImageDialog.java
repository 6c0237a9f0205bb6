// A replacement written for this project: no registry serves com.vansuita.pickimage. A headless
// fragment that shows an AlertDialog offering the gallery and the camera, starts the system's pick or capture
// activity, and hands the chosen image's Uri to the IPickResult (nothing when cancelled).
package com.vansuita.pickimage.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PickImageDialog extends Fragment {

    private PickSetup setup;
    private IPickResult onPickResult;
    private final ActivityResultLauncher<Intent> picker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPicked);
    // The app declares the CAMERA permission, so the capture activity may only start once it is granted.
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted) picker.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        else close();
    });

    public static PickImageDialog build(PickSetup setup) {
        final PickImageDialog dialog = new PickImageDialog();
        dialog.setup = setup;
        return dialog;
    }

    public PickImageDialog setOnPickResult(IPickResult onPickResult) {
        this.onPickResult = onPickResult;
        return this;
    }

    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, "PickImageDialog").commitNow();
        final EPickType[] pickTypes = setup.getPickTypes();
        final String[] choices = new String[pickTypes.length];
        for (int i = 0; i < pickTypes.length; i++) {
            choices[i] = pickTypes[i] == EPickType.GALLERY ? setup.getGalleryButtonText() : setup.getCameraButtonText();
        }
        final SpannableString title = new SpannableString(setup.getTitle());
        title.setSpan(new ForegroundColorSpan(setup.getTitleColor()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(choices, (d, which) -> pick(pickTypes[which]))
                .setNegativeButton(setup.getCancelText(), (d, which) -> close())
                .setOnCancelListener(d -> close())
                .show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(setup.getCancelTextColor());
    }

    private void pick(EPickType pickType) {
        if (pickType == EPickType.GALLERY) picker.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        else cameraPermission.launch(Manifest.permission.CAMERA);
    }

    private void onPicked(ActivityResult result) {
        final Intent data = result.getResultCode() == Activity.RESULT_OK ? result.getData() : null;
        Uri uri = data != null ? data.getData() : null;
        // The camera, given no file to write to, hands back a small Bitmap instead: it is kept in the cache.
        if (uri == null && data != null && data.getParcelableExtra("data") != null) uri = save(data.getParcelableExtra("data"));
        close();
        // This stub hands over only a Uri, where the library's PickResult also carries the picked
        // Bitmap and a file path.
        if (uri != null) onPickResult.onPickResult(new PickResult(uri));
    }

    private Uri save(Bitmap photo) {
        final File file = new File(requireContext().getCacheDir(), "picked_image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    private void close() {
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
