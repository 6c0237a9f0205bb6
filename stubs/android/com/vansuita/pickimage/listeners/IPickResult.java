// A replacement written for this project: no registry serves com.vansuita.pickimage. Told the image
// that was picked.
package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

public interface IPickResult {

    void onPickResult(PickResult r);
}
