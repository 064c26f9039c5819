// Stand-in for the XXPermissions library's callback (not served by Maven Central): called members only.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);
}
