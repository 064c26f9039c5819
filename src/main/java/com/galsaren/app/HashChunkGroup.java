package com.galsaren.app;

/**
 * OUTLINE: the alternatives for one chunk index of a file.
 */
public class HashChunkGroup {
    public HashChunkGroup(String fileHash) { throw new UnsupportedOperationException(); }
    public void addChunk(ChunkRequest chunk) { throw new UnsupportedOperationException(); }

    public static class ChunkRequest {
        public String hash;
        public String hostHash;
        public int index;
        public long offset;
        public int length;
        public String decryptKey;

        public void setDownType(int downType) { throw new UnsupportedOperationException(); }
        public void setUrl(String url, String localURLBase) { throw new UnsupportedOperationException(); }
    }
}
