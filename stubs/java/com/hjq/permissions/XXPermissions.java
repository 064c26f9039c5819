// Stand-in for the XXPermissions library (not served by Maven Central): called members only.
// It asks Android for real: checkSelfPermission / requestPermissions, and VpnService.prepare for
// the VPN permission.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XXPermissions {
    private static final String VPN = "android.permission.BIND_VPN_SERVICE";
    private static final int REQUEST_CODE = 1025;

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        if (VPN.equals(permission))
            return VpnService.prepare(context) == null;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public XXPermissions permission(String permission) {
        mPermissions.add(permission);
        return this;
    }

    /** Asks for what is not granted yet; the callback hears of those that are granted. */
    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String p : mPermissions)
            if (!isGranted(mActivity, p))
                missing.add(p);
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<>(mPermissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = mPermissions;
        fragment.missing = missing;
        fragment.callback = callback;
        mActivity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    /** A headless fragment that receives the system's answer. */
    public static class RequestFragment extends Fragment {
        List<String> permissions = Collections.emptyList();
        List<String> missing = Collections.emptyList();
        OnPermissionCallback callback;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (callback == null)
                return;
            if (missing.contains(VPN)) {
                Intent intent = VpnService.prepare(context);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE);
                    return;
                }
            }
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            finish();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            finish();
        }

        private void finish() {
            List<String> granted = new ArrayList<>();
            for (String p : permissions)
                if (isGranted(getActivity(), p))
                    granted.add(p);
            // When none of the permissions is granted, the callback hears nothing in this stub,
            // unlike XXPermissions, whose callback also reports denied permissions through
            // onDenied.
            if (!granted.isEmpty() && callback != null)
                callback.onGranted(granted, granted.size() == permissions.size());
            callback = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
