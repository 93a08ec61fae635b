/*
 * Stand-in for the UPS agent's web server, the device that serves the diag applet. It is not the
 * device: it only serves the launch file, the applet jar and the /CPMAGENT/ resources, from memory.
 * Start it from the project root, after the build: java stubs/CpmAgent.java [port]
 * GET /diag.jnlp  the launch file for javaws, with this server's own address as its codebase
 * GET /diag.jar   target/diag.jar as the build made it
 * /CPMAGENT/X.CPM GET answers the stored body (404 when there is none); POST stores the body.
 * The store starts from the files in stubs/CPMAGENT/, so a run changes no file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CpmAgent
{
    static final Map<String, byte[]> store = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (File f : new File("stubs/CPMAGENT").listFiles())
            store.put(f.getName(), Files.readAllBytes(f.toPath()));
        String jnlp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jnlp spec=\"1.0+\" codebase=\"http://127.0.0.1:" + port + "/\">\n"
            + "  <information><title>diag</title><vendor>diag</vendor></information>\n"
            + "  <resources><jar href=\"diag.jar\" main=\"true\"/></resources>\n"
            + "  <applet-desc name=\"diag\" main-class=\"diag\" width=\"379\" height=\"234\"/>\n"
            + "</jnlp>\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/diag.jnlp", ex -> answer(ex, 200, jnlp.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/diag.jar", ex -> answer(ex, 200, Files.readAllBytes(new File("target/diag.jar").toPath())));
        server.createContext("/CPMAGENT/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/CPMAGENT/".length());
            if (ex.getRequestMethod().equals("POST")) {
                store.put(name, ex.getRequestBody().readAllBytes());
                answer(ex, 200, new byte[0]);
            } else {
                byte[] body = store.get(name);
                answer(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
            }
        });
        server.start();
        System.out.println("device stand-in on http://127.0.0.1:" + port + "/diag.jnlp");
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws IOException
    {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
