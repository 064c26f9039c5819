// Stand-in for the vendor's backend server, which can't be had here: a small NanoHTTPD program that
// answers Bumper's calls (POST /call/<cmd>), serves DFS chunks from a folder (GET /dfs/<file>, with
// Range) and any other GET path as a static file from that folder.
// OUTLINE (partly written).
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VendorBackend extends NanoHTTPD {
    private volatile File mRoot;
    private volatile DfsFolder mDfs;
    private final String mBaseUrl;

    public VendorBackend(int port, File root) {
        super("127.0.0.1", port);
        mBaseUrl = "http://127.0.0.1:" + port + "/";
        setRoot(root);
    }

    public void setRoot(File root) {
        mRoot = root;
        mDfs = new DfsFolder(root, mBaseUrl);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        while (path.startsWith("/"))
            path = path.substring(1);
        try {
            if (session.getMethod() == Method.POST && path.startsWith("call/")) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                String body = files.get("postData");
                return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8",
                        call(Integer.parseInt(path.substring(5)), body == null ? "" : body));
            }
            if (path.startsWith("dfs/"))
                return mDfs.serve(session, path.substring(4));
            File file = new File(mRoot, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator))
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path), new FileInputStream(file), file.length());
        } catch (IOException | ResponseException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** Answers Bumper.RemoteCall(cmd, body). */
    protected String call(int cmd, String body) {
        switch (cmd) {
            case 1018:
                return mDfs.fileInfo(body);
            case 1025:
                return mDfs.batchInfo(body);
            default:
                return "";
        }
    }
}
