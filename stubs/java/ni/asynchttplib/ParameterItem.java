// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

/**
 * A name and value sent in the body of an ExecPost request.
 */
public class ParameterItem {
    public String name;
    public String value;
}
