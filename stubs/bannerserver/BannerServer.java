/*
 * Stand-in for the MoreGames banner server, which can't be had here. It serves a folder over
 * HTTP on 127.0.0.1 at a free port: GET /NAME answers with the bytes of file NAME in that
 * folder, or 404 where there is no such file. The tests start it in-process and point the
 * library's setting com.hg.moregames.server at url().
 */
package bannerserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class BannerServer {
    private final HttpServer mServer;

    public BannerServer(final File folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
