/*
 * Drives ServiceActivity, launched with a login request on behalf of another app, against the
 * VendorBackend that Backend starts in a temporary folder. setUp waits until the status text names
 * the requesting app before any test presses a button. Each test presses one button; resultCode
 * then waits for the activity to finish and reads the "code" extra of its result.
 */
package com.galsaren.base;

import static com.galsaren.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsaren.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VendorBackend;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VendorBackend backend;
    private ServiceActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(tmp.getRoot());
        Intent intent = new Intent().putExtra("action", "login").putExtra("appName", "Other")
                .putExtra("app", "com.other").putExtra("did", "dev1");
        activity = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) activity.findViewById(R.id.tv_status)).getText().toString().contains("Other"), 20000);
    }

    private int resultCode() {
        waitUntil(activity::isFinishing, 20000);
        // The default 99 tells a missing "code" extra apart from the real codes 0, -1 and -2.
        return shadowOf(activity).getResultIntent().getIntExtra("code", 99);
    }

    @Test
    public void confirmedLoginHandsBackTheAnswer() {
        // Confirm shows the loading overlay at once. The activity then finishes with code 0,
        // RESULT_OK and the result "0|com.other|dev1". The backend's last recorded call carries
        // the app and device id.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(activity.getString(R.string.loading_message), ((TextView) activity.findViewById(R.id.tv_loading_text)).getText().toString());
        assertEquals(0, resultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0|com.other|dev1", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("1038:com.other|dev1", backend.calls.get(backend.calls.size() - 1));
    }

    @Test
    public void cancelAndFailedCall() throws Exception {
        // a call that gets no answer asks again; cancelling that dialog gives -2
        backend.stop();
        // With the backend stopped, the confirm call gets no answer. restart() sits in finally, so
        // a timed-out wait still leaves the backend running for what follows.
        try {
            activity.findViewById(R.id.btn_confirm).performClick();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        } finally {
            Backend.restart();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(-2, resultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelButtonGivesMinusOne() {
        // Cancel finishes the activity with code -1.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(-1, resultCode());
    }
}
