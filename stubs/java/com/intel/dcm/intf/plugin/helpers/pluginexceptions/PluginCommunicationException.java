// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {

    public PluginCommunicationException() {
    }

    public PluginCommunicationException(String message) {
        super(message);
    }
}
