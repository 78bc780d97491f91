/*
 * Declares callbacks for a clip item being clicked, with its data and thumbnail view, or
 * long-clicked.
 */
package app.camera.listener;

import android.view.View;

import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;

public interface ClipListener {
    void onClipClicked(ClipFileData data, View thumbView);

    void onClipLongClick();
}
