package callador;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import ni.asynchttplib.RedfishAttribute;
import ni.asynchttplib.RedfishConfigEntry;

/**
 * The platform definitions, read once from the class-path resource RedfishConfig.json. Platforms keep the
 * file's order, since connect tries them in that order.
 */
public class RedfishConfig {

    public static LinkedHashMap<String, HashMap<RedfishAttribute, RedfishConfigEntry>> platforms;
    public static HashSet<String> isEnclosure;

    // the file's layout: {"platforms": {...}, "isEnclosure": [...]}
    private static class Definitions {
        LinkedHashMap<String, HashMap<RedfishAttribute, RedfishConfigEntry>> platforms;
        HashSet<String> isEnclosure;
    }

    static {
        // getResourceAsStream gives null when the resource is missing, and the reader then throws
        // NullPointerException. That, and any Gson error or an empty file (null definitions),
        // fails class initialization, so every later use of RedfishConfig throws.
        try (Reader reader = new InputStreamReader(
                RedfishConfig.class.getResourceAsStream("/RedfishConfig.json"), StandardCharsets.UTF_8)) {
            Definitions definitions = new Gson().fromJson(reader, Definitions.class);
            platforms = definitions.platforms;
            isEnclosure = definitions.isEnclosure;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
