/*
 * Parses the head of an HTTP request from a byte stream into method, path, decoded query
 * parameters and lowercased headers, with the parameters and headers held as maps in the
 * Serializable fields. parse reads the request line, then header lines through readLine until a
 * blank line or the end of the stream, and leaves any body unread in the stream. getParam reads
 * the query map and never returns null.
 */
package app.emulator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

// With kind 2 the four fields hold the index arrays of an archive stream map instead of request data.
public final class HttpRequest {

    public final int kind;
    public final Serializable headers;
    public Serializable method;
    public Serializable path;
    public final Serializable query;

    public HttpRequest(Serializable method, Serializable path, Serializable query, Serializable headers, int kind) {
        this.kind = kind;
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = headers;
    }

    public HttpRequest() {
        // Ordinary requests use kind 0 with fresh maps for query and headers.
        this(null, null, new HashMap(), new HashMap(), 0);
    }

    public static HttpRequest parse(BufferedInputStream bufferedInputStream) throws IOException {
        String requestLine = HttpRequest.readLine(bufferedInputStream);
        HttpRequest httpRequest = null;
        // An empty or absent first line makes parse return null, as does a line with fewer than
        // two space-separated parts.
        if (requestLine != null && !requestLine.isEmpty()) {
            String[] parts = requestLine.split(" ");
            if (parts.length < 2)
                return null;
            httpRequest = new HttpRequest();
            httpRequest.method = parts[0];
            String target = parts[1];
            int q = target.indexOf('?');
            // The path keeps its raw encoding; only query values are URL-decoded. Example: "GET
            // /a?x=1&y=b%20c HTTP/1.1" gives path "/a" and query x=1, y="b c".
            httpRequest.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    // Pairs without '=' or with an empty name are dropped, and a repeated name
                    // keeps its last value. Names are stored undecoded, and a malformed percent
                    // escape in a value makes URLDecoder throw IllegalArgumentException.
                    if (eq > 0) {
                        HashMap query = (HashMap) httpRequest.query;
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            while (true) {
                String line = HttpRequest.readLine(bufferedInputStream);
                // A null from readLine, at end of stream or for an over-long line, ends the
                // headers just like a blank line.
                if (line == null || line.isEmpty())
                    return httpRequest;
                int colon = line.indexOf(':');
                if (colon > 0) {
                    HashMap headers = (HashMap) httpRequest.headers;
                    // Names are lowercased with Locale.US, so lookups ignore case whatever the
                    // device locale is; repeated headers keep the last value.
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                            line.substring(colon + 1).trim());
                }
            }
        }
        return httpRequest;
    }

    /**
     * Reads bytes up to LF, dropping every CR, and decodes them as UTF-8. Returns null once the
     * line passes 8192 bytes, or at end of stream with nothing read; a partial line cut off by end
     * of stream is returned as is.
     */
    public static String readLine(BufferedInputStream bufferedInputStream) throws IOException {
        ByteArrayOutputStream byteArrayOStream = new ByteArrayOutputStream();
        int i;
        for (; ; ) {
            i = bufferedInputStream.read();
            if (i < 0 || i == '\n')
                break;
            if (i != '\r')
                byteArrayOStream.write(i);
            if (byteArrayOStream.size() > 8192)
                return null;
        }
        if (i < 0) {
            if (byteArrayOStream.size() == 0)
                return null;
        }
        return byteArrayOStream.toString("UTF-8");
    }

    public String getParam(String name) {
        String value = (String) ((HashMap) this.query).get(name);
        // Missing parameters come back as an empty string.
        return value != null ? value : "";
    }

    @Override
    public String toString() {
        switch (kind) {
            case 2:
                return "StreamMap with indices of " + ((int[]) method).length + " folders, offsets of "
                        + ((long[]) path).length + " packed streams, first files of " + ((int[]) query).length
                        + " folders and folder indices for " + ((int[]) headers).length + " files";
            default:
                return super.toString();
        }
    }

}
