/*
 * Adapts the plugin runtime's logging interface to android.util.Log, one anonymous Logger per
 * name, each method writing at the matching log level.
 */
package com.galsaren.plugin;

import android.util.Log;

import com.tencent.shadow.core.common.ILoggerFactory;
import com.tencent.shadow.core.common.Logger;

/**
 * Gives the plugin runtime loggers that write to android.util.Log under the logger's name.
 */
public class ShadowAndroidLoggerFactory implements ILoggerFactory {
    @Override
    public Logger getLogger(String name) {
        // Keeps the last 23 characters, the tag length limit on older Android releases; a
        // 30-character name loses its first 7.
        final String tag = name.length() > 23 ? name.substring(name.length() - 23) : name;
        return new Logger() {
            @Override
            public void debug(String msg) {
                Log.d(tag, msg);
            }

            @Override
            public void info(String msg) {
                Log.i(tag, msg);
            }

            @Override
            public void warn(String msg) {
                Log.w(tag, msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                Log.e(tag, msg, t);
            }
        };
    }
}
