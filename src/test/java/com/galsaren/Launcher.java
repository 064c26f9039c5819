package com.galsaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.galsaren.web.PowerWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import com.galsaren.R;

/**
 * The host's part of starting the app in Robolectric (not a test; left out of the test run): starts
 * the vendor-backend stand-in, builds the application and MainActivity from the manifest, lets the
 * main looper run until the start-up settles and prints what the screen shows.
 * Run: mvn -q test -Dtest=Launcher [-Dlink='webapp://open?q=...']
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Backend.start(Files.createTempDirectory("backend").toFile());
        String link = System.getProperty("link", "");
        // Without -Dlink this is a plain launcher start; with it, the link is the VIEW intent's
        // data.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        try {
            // A timeout is not a failure here: the error is caught and reported, and the rest
            // still prints.
            TestUtil.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        } catch (AssertionError timedOut) {
            System.out.println("(no dialog within 20 s)");
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog title:   " + shadowOf(dialog).getTitle());
            System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
            // AlertDialog hides buttons that were never set, so only set ones print.
            for (int which : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE)
                    System.out.println("Dialog button:  " + button.getText());
            }
        }
        PowerWebView webView = activity.findViewById(R.id.webview1);
        // Null when the view only loaded HTML, which is reported below.
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Web view URL:   " + (url != null ? url : "(none)"));
        if (shadowOf(webView).getLastLoadDataWithBaseURL() != null)
            System.out.println("Web view page:  " + shadowOf(webView).getLastLoadDataWithBaseURL().data.length() + " characters of HTML (the cover page)");
        System.out.println("Startup link:   " + com.galsaren.base.MainActivityBase.getStartupProtocalURL());
    }
}
