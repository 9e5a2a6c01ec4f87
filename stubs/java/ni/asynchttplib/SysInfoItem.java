// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;

/**
 * A field stored as a system information property; platformId marks the property that identifies the node.
 */
public class SysInfoItem {
    public String name;
    public EntityProperty property;
    public boolean platformId;

    public String getName() {
        return name;
    }

    public EntityProperty getProperty() {
        return property;
    }
}
