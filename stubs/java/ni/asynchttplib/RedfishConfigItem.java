// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

/**
 * One request: the operation (an AsyncRedfishCommands name, or ExecPost), the root-map resource and the
 * path below it, and what is asked, matched or sent.
 */
public class RedfishConfigItem {
    public String op;
    public String resource;
    public String path = "";
    public boolean connectResult;
    public IdentifyItem[] identifyItems = new IdentifyItem[0];
    public SysInfoItem[] sysInfoItems = new SysInfoItem[0];
    public DataItem[] dataItems = new DataItem[0];
    public ParameterItem[] parameterItems = new ParameterItem[0];
    public Condition condition;

    public String getOp() {
        return op;
    }

    public String getResource() {
        return resource;
    }

    public String getPath() {
        return path;
    }

    public boolean isConnectResult() {
        return connectResult;
    }

    public Condition getCondition() {
        return condition;
    }

    public static String ConstructURI(String base, String path) {
        return (base == null ? "" : base) + path;
    }
}
