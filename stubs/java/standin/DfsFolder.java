// Stand-in for the vendor's distributed file system (DFS), part of the backend stand-in: answers the
// DFS file-info calls from the files in a folder and serves their chunks with HTTP Range.
// OUTLINE.
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class DfsFolder {
    public DfsFolder(File root, String baseUrl) {
    }

    /** The answer to RemoteCall(1018, uri + failed-chunk report). */
    public String fileInfo(String body) { throw new UnsupportedOperationException(); }

    /** The answer to RemoteCall(1025, "uri,uri,..." + failed-chunk report). */
    public String batchInfo(String body) { throw new UnsupportedOperationException(); }

    /** GET dfs/<file>: the file's bytes, honouring a Range header. */
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session, String file) { throw new UnsupportedOperationException(); }
}
