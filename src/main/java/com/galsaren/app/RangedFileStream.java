/*
 * Serves a byte range of a streamed file as an InputStream, pulling one chunk at a time from a
 * StreamSource. On first use, the source asks the backend for the file's chunk list and groups the
 * alternatives by offset. It loads a chunk through HashChunkGroup.load only when a read reaches
 * it. Loaded chunks stay in an access-ordered map until shrink drops the least recently read ones.
 * The stream holds its current chunk, so reads within that chunk never go back to the source.
 */
package com.galsaren.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bytes [from, to) of a streamed file, its chunks fetched on demand.
 */
public class RangedFileStream extends InputStream {
    private final StreamSource mSource;
    private long mPosition;
    private final long mEnd;
    /**
     * The chunk under the read position and its file offset; they are replaced when the position
     * leaves the chunk.
     */
    private byte[] mChunk = null;
    private long mChunkOffset = 0;

    public RangedFileStream(StreamSource source, long from, long to) {
        mSource = source;
        mPosition = from;
        mEnd = to;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end of stream.
        return n < 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mPosition >= mEnd)
            return -1;
        if (len == 0)
            return 0;
        // Only a position outside the held chunk asks the source, which may have to fetch the
        // chunk over the network.
        if (mChunk == null || mPosition < mChunkOffset || mPosition >= mChunkOffset + mChunk.length) {
            Map.Entry<Long, byte[]> chunk = mSource.chunkAt(mPosition);
            mChunkOffset = chunk.getKey();
            mChunk = chunk.getValue();
        }
        // A read never crosses a chunk boundary or mEnd. With a chunk at 65536 of 65536 bytes,
        // position 100000, end 120000 and len 50000, n = min(50000, 120000 - 100000) = 20000.
        int n = (int) Math.min(len, Math.min(mEnd, mChunkOffset + mChunk.length) - mPosition);
        System.arraycopy(mChunk, (int) (mPosition - mChunkOffset), b, off, n);
        mPosition += n;
        return n;
    }

    /**
     * A streamed file's chunks: their urls asked from the backend on first use, their bytes kept in
     * the chunks cache dir and, the recently read ones, in memory (the cached size that
     * DistributedFileServer.shrinkCaches shrinks).
     */
    public static class StreamSource {
        private final DistributedFileServer mServer;
        private final DistributedFileServer.CachedFileInfo mFile;
        private final String mChunksDir;
        private TreeMap<Long, HashChunkGroup> mGroups = null;
        /**
         * Access order true makes iteration run least recently read first, which shrink relies on.
         */
        private final LinkedHashMap<Long, byte[]> mCached = new LinkedHashMap<>(16, 0.75f, true);

        public StreamSource(DistributedFileServer server, DistributedFileServer.CachedFileInfo file, String chunksDir) {
            mServer = server;
            mFile = file;
            mChunksDir = chunksDir;
        }

        public long getTotalSize() {
            return mFile.size;
        }

        public synchronized long getCachedSize() {
            long size = 0;
            for (byte[] chunk : mCached.values())
                size += chunk.length;
            return size;
        }

        /** Drops the least recently read chunks while total is above target; the total left. */
        public synchronized long shrink(long total, long target) {
            // Example: with a total of 10 MB, a target of 8 MB and 1 MB chunks, the two least
            // recently read chunks go and 8 MB is returned. The total comes from the caller, not
            // from getCachedSize.
            Iterator<byte[]> chunks = mCached.values().iterator();
            while (total > target && chunks.hasNext()) {
                total -= chunks.next().length;
                chunks.remove();
            }
            return total;
        }

        public synchronized boolean isEmpty() {
            return mCached.isEmpty();
        }

        /** The chunk that holds byte pos: its offset and bytes. */
        synchronized Map.Entry<Long, byte[]> chunkAt(long pos) throws IOException {
            if (mGroups == null)
                mGroups = requestChunks();
            Map.Entry<Long, HashChunkGroup> group = mGroups.floorEntry(pos);
            // floorEntry finds the chunk starting at or before pos. A pos past that chunk's end
            // lies in a gap or beyond the last chunk.
            if (group == null || pos >= group.getKey() + group.getValue().chunks.get(0).length)
                throw new IOException("no chunk holds offset " + pos + " of " + mFile.path);
            byte[] data = mCached.get(group.getKey());
            if (data == null) {
                // No request or listener is passed here, so failed alternatives are not reported.
                data = group.getValue().load(mChunksDir, null, null);
                if (data == null)
                    throw new IOException("chunk at " + group.getKey() + " of " + mFile.path + " can't be had");
                mCached.put(group.getKey(), data);
            }
            return new AbstractMap.SimpleImmutableEntry<>(group.getKey(), data);
        }

        // The file's chunk urls, as DistributedFileServer asks for a file's info.
        private TreeMap<Long, HashChunkGroup> requestChunks() throws IOException {
            String uri = mFile.path.startsWith("file://") ? mFile.path : "file://" + mFile.path;
            String response = Bumper.RemoteCall(1018, uri);
            TreeMap<Long, HashChunkGroup> groups = new TreeMap<>();
            try {
                JSONObject json = new JSONObject(response);
                JSONArray urls = json.getJSONArray("urls");
                for (int i = 0; i < urls.length(); ++i) {
                    JSONObject url = urls.getJSONObject(i);
                    HashChunkGroup.ChunkRequest cr = new HashChunkGroup.ChunkRequest();
                    cr.hash = url.getString("hash").toLowerCase(Locale.ROOT).trim();
                    cr.hostHash = url.getString("hostHash").toLowerCase(Locale.ROOT).trim();
                    // Entries for another host hash are skipped. The rest are grouped by offset,
                    // with several alternatives sharing one group.
                    if (!cr.hostHash.equalsIgnoreCase(mFile.hash))
                        continue;
                    cr.index = url.getInt("index");
                    cr.offset = url.getLong("offset");
                    cr.length = url.getInt("length");
                    cr.decryptKey = url.getString("dekey");
                    cr.setDownType(url.getInt("downType"));
                    cr.setUrl(url.getString("url"), mServer.getLocalURLBase());
                    if (!groups.containsKey(cr.offset))
                        groups.put(cr.offset, new HashChunkGroup(mFile.hash));
                    groups.get(cr.offset).addChunk(cr);
                }
            } catch (JSONException e) {
                // Any missing or mistyped field fails the whole list, since the JSON getters
                // throw.
                throw new IOException("no chunk urls for " + mFile.path, e);
            }
            return groups;
        }
    }
}
