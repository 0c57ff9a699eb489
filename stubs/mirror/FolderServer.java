/*
 * Serves files below root on a free loopback port; any method gets the file, while folders,
 * missing files and paths outside root get 404.
 */
package mirror;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the servers that can't be had here: the update mirrors (version.json and the APK)
 * and the libretro buildbot (<abi>/<core>_libretro_android.so.zip). It serves the files of one
 * folder over HTTP on 127.0.0.1; GameFileUtils.mirrorUrls and CoreDownloader.baseUrl point at it.
 */
public final class FolderServer implements AutoCloseable {
    public final File root;
    public final HttpServer server;

    public FolderServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath());
            if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
