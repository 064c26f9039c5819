package com.galsaren;

import android.net.Uri;

import com.galsaren.base.ApplicationBase;

import java.io.File;
import java.io.IOException;

import com.galsaren.R;
import standin.VendorBackend;

/** Starts the vendor-backend stand-in once, on the port that the backend_url setting names. */
public final class Backend {
    private static VendorBackend sBackend;

    public static synchronized VendorBackend start(File root) throws IOException {
        if (sBackend == null) {
            // The URL must carry an explicit port, since getPort gives -1 otherwise.
            int port = Uri.parse(ApplicationBase.getApp().getString(R.string.backend_url)).getPort();
            sBackend = new VendorBackend(port, root);
            sBackend.start(5000, true);
        } else {
            sBackend.setRoot(root);
        }
        return sBackend;
    }

    /** Starts the stand-in again after a test stopped it. */
    public static synchronized void restart() throws IOException {
        // start must have run first; sBackend is null until then.
        sBackend.start(5000, true);
    }

    private Backend() {
    }
}
