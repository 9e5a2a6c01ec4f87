// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String mngConsoleURL;
    public String nodeFirmwareVer;
    public String mngFirmwareType;
    public String assetTag;
    public String systemGuid;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String idracLocation;
    public String deviceSize;
    public String iDracTag;
    public String iDracType;
    public String bladeChassisServiceTag;
    public boolean hasTMMLicense;
}
