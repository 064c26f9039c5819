// Stand-in for the vendor's backend server, which can't be had here: a small NanoHTTPD program that
// answers Bumper's licence requests (POST /licence/<op>: always refused, -26), its calls
// (POST /call/<cmd>), serves DFS chunks from a folder (GET /dfs/<file>, with Range) and any other GET
// path as a static file from that folder.
// Run alone: java standin.VendorBackend <folder> [port]
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorBackend extends NanoHTTPD {
    /** The licence answer: refused, "licence expired". */
    private static final String LICENCE_REFUSED = "-26";

    /** Every call received, as "<cmd>:<body>". */
    public final List<String> calls = new CopyOnWriteArrayList<>();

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
                String body = readBody(session);
                return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8",
                        call(Integer.parseInt(path.substring(5)), body));
            }
            if (session.getMethod() == Method.POST && path.startsWith("licence/")) {
                readBody(session);
                return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", LICENCE_REFUSED);
            }
            if (path.startsWith("dfs/"))
                return mDfs.serve(session, path.substring(4));
            File file = new File(mRoot, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator))
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path), new FileInputStream(file), file.length());
        } catch (IOException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** Answers Bumper.RemoteCall(cmd, body). */
    protected String call(int cmd, String body) {
        calls.add(cmd + ":" + body);
        switch (cmd) {
            case 1018:
                return mDfs.fileInfo(body);
            case 1025:
                return mDfs.batchInfo(body);
            case 1015: // install report
            case 1021: // failed-chunk report
                return "0|";
            case 1026: // active data for migration: the command data as given
                return body;
            case 1038: // sign-in for another app
                return "0|" + body;
            default:
                return "";
        }
    }

    // The body as sent (UTF-8, whatever content type the client names).
    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(session.getInputStream()).readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18930;
        new VendorBackend(port, new File(args.length > 0 ? args[0] : ".")).start(SOCKET_READ_TIMEOUT, false);
    }
}
