// Base of the stand-in servers: an HTTP server on a free port of 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public abstract class StubServer {
    private final HttpServer server;

    protected StubServer() throws IOException {
        // Port 0 makes the system choose a free port. Unlike the real services, which are reached
        // over HTTPS at fixed hosts, the address is known only through url() after construction.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, ex.getRequestURI().getPath().substring(1).split("/"));
            } finally {
                ex.close();
            }
        });
    }

    /** Called at the end of a subclass constructor, once its data is loaded. */
    protected void listen() {
        server.start();
    }

    /** Base URL, "http://127.0.0.1:PORT". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void handle(HttpExchange ex, String[] path) throws IOException;

    protected static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return null;
    }

    protected static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers a 64 x 64 picture ("jpeg" or "png") of one solid colour derived from the name. */
    protected static void sendImage(HttpExchange ex, String name, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        send(ex, 200, "image/" + format, out.toByteArray());
    }
}
