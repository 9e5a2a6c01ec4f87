/*
 * Turns on Redfish alert forwarding for the chosen event types on a connected node by posting a
 * system-configuration import to the manager. The payload maps each event type to a fixed list of
 * component names, and start sends it with this object as the callback. handleEvent passes
 * node.recyclingToken to the outer callback on success, or passes on the error.
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.asynchttplib.AsyncRedfishCommands;
import ni.asynchttplib.RedfishConfigItem;

public class RedfishRegisterEventHandler implements NodeCommEventHandler {

	CallaDorImpl node;
	NodeCommEventHandler callback;
	NodeCapabilityType[] eventTypes;

	/**
	 * Appended to the node's "Managers" URI when the request is sent.
	 */
	private static final String enableEventURL = "/Actions/Oem/EID_674_Manager.ImportSystemConfiguration";
	/**
	 * %s receives the attribute elements. The inner quotes are escaped because the XML sits inside
	 * a JSON string.
	 */
	private static final String enablePayload = "{\"ImportBuffer\":"
			+ "\"<SystemConfiguration><Component FQDD=\\\"EventFilters.SystemHealth.1\\\">%s"
			+ "</Component></SystemConfiguration>\","
			+ "\"ShareParameters\": {\"Target\":\"ALL\"}}";

	private final String[] cpuComponents = { "CPU_1_1", "CPU_1_2", "CPU_1_3" };
	private final String[] fanComponents = { "FAN_1_1", "FAN_1_2", "FAN_1_3" };
	private final String[] psuComponents = { "PSU_1_1", "PSU_1_2", "PSU_1_3", "PSUA_1_1" };
	private final String[] powerComponents = { "PWR_1_1", "PWR_1_2", "PWR_1_3" };

	/**
	 * Builds one Enabled attribute element for each component of each listed event type. For
	 * example, [FAN_EVENT] yields three elements, for FAN_1_1 to FAN_1_3. Types not handled in the
	 * switch add nothing, so an empty array gives an empty component.
	 */
	private String generateEnableEventPayload() {
		String payload = "";
		for (int i = 0; i < eventTypes.length; i++) {
			String[] c = null;
			switch (eventTypes[i]) {
			case FAN_EVENT:
				c = fanComponents;
				break;
			case POWER_SUPPLY_EVENT:
				c = psuComponents;
				break;
			case POWER_UNIT_EVENT:
				c = powerComponents;
				break;
			case PROCESSOR_THERMAL_TRIP:
				c = cpuComponents;
				break;
			default:
				break;
			}

			if (c != null) {
				for (int j = 0; j < c.length; j++) {
					payload += String.format("<Attribute Name=\\\""
							+ "%s#Alert#RedfishEventing\\\">Enabled</Attribute>", c[j]);
				}
			}
		}

		return String.format(enablePayload, payload);
	}

	public RedfishRegisterEventHandler(CallaDorImpl node, NodeCapabilityType[] eventTypes, NodeCommEventHandler callback) throws Exception {
		this.node = node;
		this.callback = callback;
		this.eventTypes = eventTypes;

		// A null callback is rejected because every outcome is reported through it.
		if (callback == null) {
			throw new PluginIllegalArgumentException();
		}
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			PluginLogger.error(node.getNodeAddress() + "register event failed with exception:" + e.getMessage());
			callback.handleEvent(null, e);
			return 0;
		}

		// The reply body is ignored. The token returned is the subscription id that
		// RedfishSetNodeEventsDestinationHandler stored on the node.
		callback.handleEvent(node.recyclingToken, null);
		return 0;
	}

	public void start() {
		// Stops early when the node is not connected, since the manager URI comes from the connect
		// step.
		if (!node.isConnected.get()) {
			callback.handleEvent(null, new PluginCommunicationException(node.getNodeAddress() + "Node is not Connected! register event stopped."));
			return;
		}

		try {
			String payload = generateEnableEventPayload();
			AsyncRedfishCommands.getValuesFromPost(node.client, RedfishConfigItem.ConstructURI(node.resourceURIMap.get("Managers"), enableEventURL),
					payload,null, this);
		} catch (Exception e) {
			PluginLogger.error(node.getNodeAddress() + "register event failed with exception:" + e.getMessage());
			callback.handleEvent(null, e);
		}
	}

}
