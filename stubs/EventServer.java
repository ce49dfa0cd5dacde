// Stand-in for the SDK's ad server, so that the screen can be tried on this machine. It only takes
// the events that EventRequest posts: it prints each one and answers OK. It serves no ads.
// Start it with: java stubs/EventServer.java [port]   (port 8090 by default, the SDK's default)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EventServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Event received at " + exchange.getRequestURI() + ": " + body);
            byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ok);
            }
        });
        server.start();
        System.out.println("Event server listening on http://127.0.0.1:" + port + "/event");
    }
}
