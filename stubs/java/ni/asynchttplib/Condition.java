// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

/**
 * Selects the object whose field key has the text value; for metrics, key names the sampled field and
 * count how many of the last samples are taken.
 */
public class Condition {
    public String key;
    public String value;
    public int count;
}
