// A replacement written for this project: no registry serves com.vansuita.pickimage. The texts,
// colours and choices of a PickImageDialog.
package com.vansuita.pickimage.bundle;

import android.graphics.Color;

import com.vansuita.pickimage.enums.EPickType;

public class PickSetup {

    private String title = "";
    private String cameraButtonText = "";
    private String galleryButtonText = "";
    private String cancelText = "";
    private int titleColor = Color.BLACK;
    private int cancelTextColor = Color.BLACK;
    private EPickType[] pickTypes = EPickType.values();

    public PickSetup setTitle(String title) {
        this.title = title;
        return this;
    }

    public PickSetup setCameraButtonText(String cameraButtonText) {
        this.cameraButtonText = cameraButtonText;
        return this;
    }

    public PickSetup setGalleryButtonText(String galleryButtonText) {
        this.galleryButtonText = galleryButtonText;
        return this;
    }

    public PickSetup setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public PickSetup setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public PickSetup setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
        return this;
    }

    /** The app asks for its own dialog (false), which is the only one this replacement has. */
    public PickSetup setSystemDialog(boolean systemDialog) {
        // The flag is ignored in this stub, whereas the library's setSystemDialog(true) shows the
        // system's app chooser in place of its own dialog.
        return this;
    }

    public PickSetup setPickTypes(EPickType... pickTypes) {
        this.pickTypes = pickTypes;
        return this;
    }

    public String getTitle() { return title; }

    public String getCameraButtonText() { return cameraButtonText; }

    public String getGalleryButtonText() { return galleryButtonText; }

    public String getCancelText() { return cancelText; }

    public int getTitleColor() { return titleColor; }

    public int getCancelTextColor() { return cancelTextColor; }

    public EPickType[] getPickTypes() { return pickTypes; }
}
