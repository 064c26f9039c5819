package com.galsaren.app;

import android.content.Context;

/**
 * OUTLINE: remembers which pack file holds each cache key.
 */
public class DistributeFileVersions {
    public DistributeFileVersions(Context context) { throw new UnsupportedOperationException(); }
    public void fetchCacheFile(DistributedFileServer server, String cacheUri, String uri) { throw new UnsupportedOperationException(); }
    public void cacheFilePackInfo(String cacheKey, DistributedFileServer.DFSFileInfo info, String packPath) { throw new UnsupportedOperationException(); }
}
