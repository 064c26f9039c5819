package com.galsaren.web;

import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

/**
 * Hands the camera permission's answer back to the activity that asked for it.
 */
public class CameraPermissionCallback implements OnPermissionCallback {
    /**
     * The activity that asked, held until the answer arrives.
     */
    private final WebViewActivityBase mParent;

    public CameraPermissionCallback(WebViewActivityBase parent) {
        mParent = parent;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        // all is true only when every requested permission was granted.
        WebViewActivityBase.onCameraPermissionResult(mParent, permissions, all);
    }
}
