/*
 * Fetches the display list and single JPEG frames over HTTPS from one origin, sending the remote
 * code in a header and capping each body size. stop may come from another thread: it aborts the
 * request in progress, and every later read fails.
 */
package app.zerox.connect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

final class FrameConnection {
    static final class Denied extends IOException {}

    private final URI origin;
    private final String code;
    private HttpsURLConnection current;
    /**
     * Volatile so the copy loop sees a stop without taking the lock on each chunk.
     */
    private volatile boolean stopped;

    FrameConnection(URI origin, String code) {
        this.origin = origin;
        this.code = code;
    }

    byte[] displays() throws IOException { return read("/api/displays", 8192); }

    byte[] frame(int display) throws IOException {
        return read("/api/frame?display=" + display + "&resolution=720&jpeg=balanced&chroma=420", 4 * 1024 * 1024);
    }

    synchronized void stop() {
        stopped = true;
        if (current != null) current.disconnect();
    }

    private byte[] read(String path, int limit) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) origin.resolve(path).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(6_500);
        connection.setReadTimeout(6_500);
        connection.setRequestProperty("X-Remote-Code", code);
        // Registering under the lock that stop holds closes a gap between the two. Either stop
        // sees this connection and disconnects it, or this check sees the stop first.
        synchronized (this) {
            if (stopped) {
                connection.disconnect();
                throw new IOException();
            }
            current = connection;
        }
        try {
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new Denied();
            // A declared length over the limit fails early. An unknown length (-1) passes, and the
            // copy loop enforces the cap instead.
            if (status != 200 || connection.getContentLength() > limit) throw new IOException();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (stopped || output.size() + read > limit) throw new IOException();
                    output.write(chunk, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
            synchronized (this) {
                // Only this request's own registration is cleared, leaving any other connection
                // recorded for stop.
                if (current == connection) current = null;
            }
        }
    }
}
