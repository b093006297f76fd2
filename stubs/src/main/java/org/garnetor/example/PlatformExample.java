// Stand-in for the web-services platform that loads this transport: it does the platform's part
// and no more. "serve" loads a JMSServer and prints each request it serves; "call" loads a
// JMSClient, sends one request and prints the reply.
package org.garnetor.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garnetor.transport.jms.JmsUri;
import com.garnetor.transport.jms.client.JMSClient;
import com.garnetor.transport.jms.server.JMSServer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.config.PropertiesConfigurable;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;

public class PlatformExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("serve")) {
            serve(args[1]);
        } else if ((args.length == 4 || args.length == 5) && args[0].equals("call")) {
            call(args[1], args[2], args[3], args.length == 5 ? args[4] : "");
        } else {
            System.err.println("usage: serve <config.properties>\n"
                               + "       call <config.properties> <jms-uri> <POST|GET|PUT|DELETE> [body]");
            System.exit(2);
        }
    }

    private static void serve(String configFile) throws Exception {
        JMSServer server = new JMSServer();
        server.load(new PropertiesConfigurable(configFile));
        server.setHandler(new PrintingHandler());
        server.start(null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            System.out.println("stopped");
        }));
        System.out.println("serving at " + server.getAbsolutePath("")[0]);
        Thread.currentThread().join();
    }

    private static void call(String configFile, String uri, String methodName, String body) throws IOException {
        TransportMethod method = TransportMethod.fromInt(-1);
        for (int i = 0; i < 4; i++) {
            if (TransportMethod.fromInt(i).toString().equals(methodName)) {
                method = TransportMethod.fromInt(i);
            }
        }
        JMSClient client = new JMSClient();
        client.load(new PropertiesConfigurable(configFile));
        ClientConnection conn = client.newConnection(new JmsUri(uri), method, null);
        if (method != TransportMethod.GET) {
            OutputMessage out = conn.getOutputMessage();
            out.setContentType("text/plain;charset=UTF-8");
            out.write(body.getBytes(UTF_8));
            out.close();
        }
        InputMessage in = conn.getInputMessage();
        System.out.println("status " + in.getStatusCode());
        printHeaders(in);
        System.out.println("body: " + new String(in.readAllBytes(), UTF_8));
        in.close();
        client.destroy();
    }

    private static void printHeaders(InputMessage in) throws IOException {
        Set names = in.getHeaderNames();
        if (names == null) {
            return;
        }
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            System.out.println(name + ": " + in.getStringHeader(name));
        }
    }

    /**
     * Prints each request and replies with its body echoed back, one header and status 200.
     */
    private static class PrintingHandler implements ConnectionHandler {

        public void handlePost(ServerConnection conn) {
            handle("POST", conn);
        }

        public void handleGet(ServerConnection conn) {
            handle("GET", conn);
        }

        public void handlePut(ServerConnection conn) {
            handle("PUT", conn);
        }

        public void handleDelete(ServerConnection conn) {
            handle("DELETE", conn);
        }

        private void handle(String method, ServerConnection conn) {
            try {
                InputMessage in = conn.getInputMessage();
                byte[] body = in.readAllBytes();
                StringBuilder request = new StringBuilder(method + " " + conn.getURI().toExternalForm()
                                                          + " from " + conn.getRemoteAddress() + "\n");
                for (Iterator i = in.getHeaderNames().iterator(); i.hasNext();) {
                    String name = (String) i.next();
                    request.append(name + ": " + in.getStringHeader(name) + "\n");
                }
                System.out.print(request + "body: " + new String(body, UTF_8) + "\n");
                OutputMessage out = conn.getOutputMessage();
                out.setStringHeader("X-Served-By", "PlatformExample");
                out.setStatusCode(200);
                out.write(body);
                out.close();
            } catch (IOException e) {
                System.out.println("no reply sent: " + e.getMessage());
            }
        }
    }
}
