package com.galsaren.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Remembers which pack file holds each cache key (kept in SharedPreferences, so across restarts),
 * and loads that pack into the server when a uri's files are not loaded yet.
 */
public class DistributeFileVersions {
    private static final String PREFS_NAME = "dfs_file_versions";
    private final SharedPreferences mPrefs;

    public DistributeFileVersions(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when the uri is already cached, when no pack is recorded for cacheUri, when the
     * record has no '|', or when the pack file is gone. Only then does it load the pack with its
     * recorded host hash.
     */
    public void fetchCacheFile(DistributedFileServer server, String cacheUri, String uri) {
        if (server.CheckURICached(uri))
            return;
        // hostHash|packPath
        String pack = mPrefs.getString(cacheUri, null);
        if (pack == null)
            return;
        String[] fields = Bumper.split(pack, '|');
        if (fields.length < 2 || !new File(fields[1]).isFile())
            return;
        server.loadPackedZipToCache(fields[1], fields[0]);
    }

    public void cacheFilePackInfo(String cacheKey, DistributedFileServer.DFSFileInfo info, String packPath) {
        // A later call with the same key replaces the record. apply() writes to disk in the
        // background, but the value is readable at once.
        mPrefs.edit().putString(cacheKey, info.hostHash + "|" + packPath).apply();
    }
}
