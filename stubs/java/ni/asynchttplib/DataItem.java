// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

/**
 * A field read as data, and the metric it stands for (avg, min, max, cur, state, limit, ...).
 */
public class DataItem {
    public String name;
    public String metric;

    public String getName() {
        return name;
    }

    public String getMetric() {
        return metric;
    }
}
