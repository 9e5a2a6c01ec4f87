// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

/**
 * A field whose text must fully match the regular expression value; type is the capability it proves.
 */
public class IdentifyItem {
    public String name;
    public String value;
    public NodeCapabilityType type;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
