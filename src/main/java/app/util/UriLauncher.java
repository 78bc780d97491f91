package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UriLauncher {

    private UriLauncher() {
    }

    /**
     * Opens the URI in the app that handles it, usually the browser.
     */
    public static void openUri(Context context, Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
