/*
 * Stand-in for the scales and RFID readers the app reaches over the network (devices, not
 * rebuilt). It serves this machine's loopback with the values given on its command line:
 *   http=PORT       HTTP POST /eid -> {"eid":EID} ({} when eid is empty),
 *                   /weight.json -> {"status":1,"stablemass":STABLE,"rawmass":RAW},
 *                   /weight.txt -> "Averaged Stable Mass: STABLE kg" and "Raw Mass: RAW kg"
 *   tcpEid=PORT     one line {"epcList":[EPCS...]} per connection
 *   tcpWeight=PORT  one line "STABLE kg" per connection
 *   eid=, stable=, raw=, epcs=A,B,...
 * Port 0 takes a free port; the bound ports are printed.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScaleReaderStandIn {
    private final Map<String, String> values = new HashMap<>();
    private HttpServer http;
    private ServerSocket tcpEid, tcpWeight;
    public int httpPort, tcpEidPort, tcpWeightPort;

    public ScaleReaderStandIn(String... args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            values.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
    }

    public ScaleReaderStandIn start() throws IOException {
        String eid = values.getOrDefault("eid", "");
        String stable = values.getOrDefault("stable", "0"), raw = values.getOrDefault("raw", "0");
        if (values.containsKey("http")) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(values.get("http"))), 0);
            reply("/eid", "application/json", eid.isEmpty() ? "{}" : "{\"eid\":\"" + eid + "\"}");
            reply("/weight.json", "application/json",
                    "{\"status\":1,\"stablemass\":\"" + stable + "\",\"rawmass\":\"" + raw + "\"}");
            reply("/weight.txt", "text/plain",
                    "Averaged Stable Mass: " + stable + " kg\nRaw Mass: " + raw + " kg\n");
            http.start();
            httpPort = http.getAddress().getPort();
        }
        if (values.containsKey("tcpEid")) {
            StringBuilder list = new StringBuilder();
            for (String epc : values.getOrDefault("epcs", "").split(",")) {
                if (epc.isEmpty()) continue;
                list.append(list.length() == 0 ? "" : ",").append('"').append(epc).append('"');
            }
            tcpEid = serve(values.get("tcpEid"), "{\"epcList\":[" + list + "]}\n");
            tcpEidPort = tcpEid.getLocalPort();
        }
        if (values.containsKey("tcpWeight")) {
            tcpWeight = serve(values.get("tcpWeight"), stable + " kg\n");
            tcpWeightPort = tcpWeight.getLocalPort();
        }
        return this;
    }

    private void reply(String path, String type, String body) {
        http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
    }

    private static ServerSocket serve(String port, String line) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    client.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                } catch (IOException closed) {
                    // The server was stopped or the client went away.
                }
            }
        }, "stand-in " + port);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() throws IOException {
        if (http != null) http.stop(0);
        if (tcpEid != null) tcpEid.close();
        if (tcpWeight != null) tcpWeight.close();
    }

    public static void main(String[] args) throws Exception {
        ScaleReaderStandIn standIn = new ScaleReaderStandIn(args).start();
        System.out.println("http=" + standIn.httpPort + " tcpEid=" + standIn.tcpEidPort
                + " tcpWeight=" + standIn.tcpWeightPort);
        Thread.currentThread().join();
    }
}
