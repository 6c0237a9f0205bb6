// A replacement written for this project: no registry serves com.vansuita.pickimage. Where an image
// can come from.
package com.vansuita.pickimage.enums;

public enum EPickType {
    GALLERY, CAMERA
}
