// Stand-in for Tencent Shadow's plugin runtime host (a host program, not rebuilt here): there is no
// installed plugin runtime to restore, so recovery reports that nothing was restored.
package com.tencent.shadow.dynamic.host;

import android.content.Context;

public final class DynamicRuntime {
    public static boolean recoveryRuntime(Context context) {
        return false;
    }

    private DynamicRuntime() {
    }
}
