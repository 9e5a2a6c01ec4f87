// Stand-in for the Redfish client library, which cannot be had here: the Redfish requests the plug-in makes,
// each sent through AsyncHttpClientStub, with the reply read by Gson.
package ni.asynchttplib;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Every request returns at once; its handler is answered later with (result, null), or with (null, e)
 * when the request fails or the controller answers a status other than 2xx.
 */
public class AsyncRedfishCommands {

    private static void request(AsyncHttpClientStub client, String method, String uri, String body,
                                NodeCommEventHandler h, boolean anyStatus, Function<HttpResponse<String>, Object> reply) {
        client.send(method, uri, body).whenComplete((response, e) -> {
            Object result;
            try {
                if (e != null) {
                    throw new PluginCommunicationException(method + " " + uri + " failed: "
                            + (e instanceof CompletionException ? e.getCause() : e));
                }
                if (!anyStatus && response.statusCode() / 100 != 2) {
                    throw new PluginCommunicationException(method + " " + uri + " answered HTTP status "
                            + response.statusCode());
                }
                result = reply.apply(response);
            } catch (Exception ex) {
                h.handleEvent(null, ex);
                return;
            }
            h.handleEvent(result, null);
        });
    }

    private static void check(Object... arguments) throws PluginIllegalArgumentException {
        for (Object argument : arguments) {
            if (argument == null) {
                throw new PluginIllegalArgumentException("a Redfish request needs a client, a URI and a handler");
            }
        }
    }

    private static JsonElement json(HttpResponse<String> response) {
        String body = response.body();
        return body == null || body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
    }

    /**
     * The first object, the element itself first and then depth first in document order, that passes the
     * test; null when none does.
     */
    private static JsonObject find(JsonElement element, Predicate<JsonObject> test) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (test.test(object)) {
                return object;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonObject found = find(entry.getValue(), test);
                if (found != null) {
                    return found;
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                JsonObject found = find(item, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasScalar(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive();
    }

    /**
     * Each key that names a scalar field anywhere in the document, mapped to the field's text.
     */
    private static HashMap<String, String> values(JsonElement document, List<String> keys) {
        HashMap<String, String> values = new HashMap<String, String>();
        for (String key : keys) {
            JsonObject owner = find(document, object -> hasScalar(object, key));
            if (owner != null) {
                values.put(key, owner.get(key).getAsString());
            }
        }
        return values;
    }

    public static void EnumerateRoot(AsyncHttpClientStub client, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        check(client, h);
        request(client, "GET", "/redfish/v1", null, h, false, response -> {
            HashMap<String, String> uris = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> entry : json(response).getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonObject() || !hasScalar(entry.getValue().getAsJsonObject(), "@odata.id")) {
                    continue;
                }
                String link = entry.getValue().getAsJsonObject().get("@odata.id").getAsString();
                uris.put(entry.getKey(), link);

                // a collection stands for its first member
                HttpResponse<String> linked = client.send("GET", link, null).join();
                JsonElement resource = linked.statusCode() / 100 == 2 ? json(linked) : JsonNull.INSTANCE;
                if (resource.isJsonObject()) {
                    JsonElement members = resource.getAsJsonObject().get("Members");
                    if (members != null && members.isJsonArray() && members.getAsJsonArray().size() > 0) {
                        uris.put(entry.getKey(), members.getAsJsonArray().get(0).getAsJsonObject()
                                .get("@odata.id").getAsString());
                    }
                }
            }
            return uris;
        });
    }

    public static void CheckConnectivity(AsyncHttpClientStub client, String uri, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        check(client, uri, h);
        request(client, "GET", uri, null, h, true, response -> response.statusCode() / 100 == 2);
    }

    public static void GetValues(AsyncHttpClientStub client, String uri, List<String> keys, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        check(client, uri, keys, h);
        request(client, "GET", uri, null, h, false, response -> values(json(response), keys));
    }

    /**
     * Each key is a path from the document's root, split at '/', with array elements by index.
     */
    public static void GetValuesFromRoot(AsyncHttpClientStub client, String uri, List<String> keys,
                                         NodeCommEventHandler h) throws PluginIllegalArgumentException {
        check(client, uri, keys, h);
        request(client, "GET", uri, null, h, false, response -> {
            HashMap<String, String> values = new HashMap<String, String>();
            JsonElement document = json(response);
            for (String key : keys) {
                JsonElement element = document;
                for (String part : key.split("/")) {
                    if (element != null && element.isJsonObject()) {
                        element = element.getAsJsonObject().get(part);
                    } else if (element != null && element.isJsonArray() && part.matches("\\d+")
                            && Integer.parseInt(part) < element.getAsJsonArray().size()) {
                        element = element.getAsJsonArray().get(Integer.parseInt(part));
                    } else {
                        element = null;
                    }
                }
                if (element != null && element.isJsonPrimitive()) {
                    values.put(key, element.getAsString());
                }
            }
            return values;
        });
    }

    /**
     * The keys are looked up inside the first object whose field condition.key has the text
     * condition.value.
     */
    public static void GetValuesByCondition(AsyncHttpClientStub client, String uri, List<String> keys,
                                            Condition condition, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        check(client, uri, keys, condition, h);
        request(client, "GET", uri, null, h, false, response -> {
            JsonObject owner = find(json(response), object -> hasScalar(object, condition.key)
                    && object.get(condition.key).getAsString().equals(condition.value));
            return owner == null ? new HashMap<String, String>() : values(owner, keys);
        });
    }

    /**
     * Of the numeric values of the fields named condition.key, the last condition.count ones; each key
     * that is Min, Max or Avg gets their minimum, maximum or integer average.
     */
    public static void GetMetricsByCondition(AsyncHttpClientStub client, String uri, List<String> keys,
                                             Condition condition, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        check(client, uri, keys, condition, h);
        int count = Math.max(0, condition.count);
        request(client, "GET", uri, null, h, false, response -> {
            List<Double> samples = new ArrayList<Double>();
            find(json(response), object -> {
                if (hasScalar(object, condition.key) && object.get(condition.key).getAsJsonPrimitive().isNumber()) {
                    samples.add(object.get(condition.key).getAsDouble());
                }
                return false;
            });
            List<Double> last = samples.subList(Math.max(0, samples.size() - count), samples.size());
            HashMap<String, Integer> metrics = new HashMap<String, Integer>();
            if (last.isEmpty()) {
                return metrics;
            }
            double sum = 0;
            for (double sample : last) {
                sum += sample;
            }
            for (String key : keys) {
                if (key.equalsIgnoreCase("Min")) {
                    metrics.put(key, (int) (double) Collections.min(last));
                } else if (key.equalsIgnoreCase("Max")) {
                    metrics.put(key, (int) (double) Collections.max(last));
                } else if (key.equalsIgnoreCase("Avg")) {
                    metrics.put(key, (int) (sum / last.size()));
                }
            }
            return metrics;
        });
    }

    /**
     * The manager's attribute resource: the first link of its DellAttributes field, or null.
     */
    public static void GetDellAttributesPath(AsyncHttpClientStub client, String managerUri, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        check(client, managerUri, h);
        request(client, "GET", managerUri, null, h, false, response -> {
            JsonObject owner = find(json(response), object -> object.has("DellAttributes")
                    && object.get("DellAttributes").isJsonArray() && object.getAsJsonArray("DellAttributes").size() > 0);
            return owner == null ? null : owner.getAsJsonArray("DellAttributes").get(0).getAsJsonObject()
                    .get("@odata.id").getAsString();
        });
    }

    /**
     * Posts the payload; with keys, the result holds them as found in the reply.
     */
    public static void getValuesFromPost(AsyncHttpClientStub client, String uri, String payload, List<String> keys,
                                         NodeCommEventHandler h) throws PluginIllegalArgumentException {
        check(client, uri, payload, h);
        request(client, "POST", uri, payload, h, false, response -> keys == null ? null : values(json(response), keys));
    }

    public static void ExecPatch(AsyncHttpClientStub client, String uri, String payload, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        check(client, uri, payload, h);
        request(client, "PATCH", uri, payload, h, false, response -> null);
    }

    public static void ExecDelete(AsyncHttpClientStub client, String uri, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        check(client, uri, h);
        request(client, "DELETE", uri, null, h, false, response -> null);
    }

    /**
     * The PATCH body that sets a Redfish chassis' location.
     */
    public static String GetLocationUpdateString(LocationInfo info) {
        JsonObject postalAddress = new JsonObject();
        postalAddress.addProperty("Room", info.room);
        JsonObject placement = new JsonObject();
        placement.addProperty("Row", info.row);
        placement.addProperty("Rack", info.rack);
        placement.addProperty("RackOffset", info.rackOffset);
        JsonObject location = new JsonObject();
        location.add("PostalAddress", postalAddress);
        location.add("Placement", placement);
        JsonObject body = new JsonObject();
        body.add("Location", location);
        return body.toString();
    }

    /**
     * The first record of a Redfish event.
     */
    public static Event parseEvent(String json) {
        return new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("Events").get(0),
                Event.class);
    }
}
