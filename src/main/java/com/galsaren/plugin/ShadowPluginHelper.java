package com.galsaren.plugin;

import android.content.Context;

import java.io.File;

/**
 * What the main process needs of the plugin host: the folder that plugins are kept in.
 */
public final class ShadowPluginHelper {
    private static final ShadowPluginHelper sInstance = new ShadowPluginHelper();

    private File mPluginDir;

    public static ShadowPluginHelper getInstance() {
        return sInstance;
    }

    /**
     * mPluginDir stays null until init runs. Calling init again points it at the same folder.
     */
    public synchronized void init(Context context) {
        mPluginDir = new File(context.getFilesDir(), "plugins");
        mPluginDir.mkdirs();
    }

    private ShadowPluginHelper() {
    }
}
