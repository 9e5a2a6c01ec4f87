// Stand-in for a server's or enclosure's management controller (BMC), which these machines lack: a plain
// Redfish service over HTTPS that serves a mockup's resources and keeps the changes made to them in memory.
package bmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Started as: RedfishBmc mockup.json port user password (port 0 takes a free one). A mockup is one JSON
 * object, URI to resource; its key and certificate, for localhost and 127.0.0.1, are bmc.p12 beside it.
 */
public class RedfishBmc {

    private static final char[] keyStorePassword = "changeit".toCharArray();

    /** every request received, as "METHOD URI BODY" */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, JsonObject> resources = new HashMap<String, JsonObject>();
    private final String authorization;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public RedfishBmc(String mockup, int port, String user, String password) throws Exception {
        Path file = Paths.get(mockup);
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file))
                .getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonObject()) {
                resources.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        }
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.resolveSibling("bmc.p12"))) {
            keyStore.load(in, keyStorePassword);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, keyStorePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = method + " " + uri + (body.isEmpty() ? "" : " " + body);
        System.out.println(request);
        requests.add(request);

        int status = 404;
        JsonObject reply = null;
        byte[] bytes = new byte[0];
        // Every path here needs these Basic credentials, the service root included. A Redfish
        // service lets GET /redfish/v1 through without authentication and also accepts session
        // tokens.
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            synchronized (resources) {
                JsonObject resource = resources.get(uri);
                int actions = uri.indexOf("/Actions/");
                if (method.equals("POST") && actions >= 0) {
                    JsonObject target = resources.get(uri.substring(0, actions));
                    if (target != null) {
                        if (uri.endsWith("/ComputerSystem.Reset")) {
                            String type = JsonParser.parseString(body).getAsJsonObject().get("ResetType").getAsString();
                            // Any reset type other than ForceOff and GracefulShutdown sets On
                            // here, so PushPowerButton never turns power off, unlike Redfish,
                            // where it toggles power.
                            target.addProperty("PowerState",
                                    type.equals("ForceOff") || type.equals("GracefulShutdown") ? "Off" : "On");
                        }
                        // Any action under an existing resource is accepted with 204, without
                        // checking that the resource offers that action.
                        status = 204;
                    }
                } else if (resource != null) {
                    switch (method) {
                    case "GET":
                        status = 200;
                        reply = resource;
                        break;
                    case "PATCH":
                        merge(resource, JsonParser.parseString(body).getAsJsonObject());
                        status = 200;
                        reply = resource;
                        break;
                    case "DELETE":
                        resources.remove(uri);
                        JsonObject collection = resources.get(uri.substring(0, uri.lastIndexOf('/')));
                        if (collection != null && collection.has("Members")) {
                            JsonArray members = collection.getAsJsonArray("Members");
                            for (int i = members.size() - 1; i >= 0; i--) {
                                if (uri.equals(members.get(i).getAsJsonObject().get("@odata.id").getAsString())) {
                                    members.remove(i);
                                }
                            }
                        }
                        status = 204;
                        break;
                    case "POST":
                        if (resource.has("Members") && resource.get("Members").isJsonArray()) {
                            int id = 1;
                            while (resources.containsKey(uri + "/" + id)) {
                                id++;
                            }
                            reply = JsonParser.parseString(body).getAsJsonObject();
                            reply.addProperty("@odata.id", uri + "/" + id);
                            reply.addProperty("Id", String.valueOf(id));
                            resources.put(uri + "/" + id, reply);
                            JsonObject member = new JsonObject();
                            member.addProperty("@odata.id", uri + "/" + id);
                            resource.getAsJsonArray("Members").add(member);
                            exchange.getResponseHeaders().set("Location", uri + "/" + id);
                            status = 201;
                        } else {
                            // not a collection: accepted, with nothing created
                            status = 204;
                        }
                        break;
                    default:
                        status = 405;
                    }
                }
                if (reply != null) {
                    bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /**
     * Merges a PATCH body: objects field by field, arrays of objects element by element, other values
     * replaced.
     */
    private static void merge(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            JsonElement old = target.get(entry.getKey());
            JsonElement value = entry.getValue();
            if (old != null && old.isJsonObject() && value.isJsonObject()) {
                merge(old.getAsJsonObject(), value.getAsJsonObject());
            } else if (old != null && old.isJsonArray() && value.isJsonArray() && objects(value.getAsJsonArray())) {
                JsonArray array = old.getAsJsonArray();
                for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                    JsonObject element = value.getAsJsonArray().get(i).getAsJsonObject();
                    if (i < array.size() && array.get(i).isJsonObject()) {
                        merge(array.get(i).getAsJsonObject(), element);
                    } else if (i < array.size()) {
                        array.set(i, element);
                    } else {
                        array.add(element);
                    }
                }
            } else {
                target.add(entry.getKey(), value);
            }
        }
    }

    private static boolean objects(JsonArray array) {
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: RedfishBmc mockup.json port user password");
            System.exit(2);
        }
        RedfishBmc bmc = new RedfishBmc(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("Redfish BMC stand-in serving " + args[0] + " on https://localhost:" + bmc.getPort());
    }
}
