package com.galsaren.app;

import java.io.IOException;
import java.io.InputStream;

/**
 * OUTLINE: bytes [from, to) of a streamed file, its chunks fetched on demand.
 */
public class RangedFileStream extends InputStream {
    public RangedFileStream(StreamSource source, long from, long to) { throw new UnsupportedOperationException(); }

    @Override
    public int read() throws IOException { throw new UnsupportedOperationException(); }

    public static class StreamSource {
        public StreamSource(DistributedFileServer server, DistributedFileServer.CachedFileInfo file, String chunksDir) { throw new UnsupportedOperationException(); }
        public long getTotalSize() { throw new UnsupportedOperationException(); }
        public long getCachedSize() { throw new UnsupportedOperationException(); }
        public long shrink(long total, long target) { throw new UnsupportedOperationException(); }
        public boolean isEmpty() { throw new UnsupportedOperationException(); }
    }
}
