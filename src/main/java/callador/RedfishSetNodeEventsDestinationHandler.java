/*
 * Subscribes the node to send Redfish Alert events to a listener on the given address. start
 * checks the connection, reads the listening port from configuration, builds the https destination
 * and posts the subscription, asking for the "Id" key of the reply. handleEvent stores that id on
 * the node as recyclingToken and passes it to the callback, or reports the failure.
 */
package callador;

import com.intel.dcm.configuration.InternalProperty;
import com.intel.dcm.core.Core;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import ni.asynchttplib.AsyncRedfishCommands;

public class RedfishSetNodeEventsDestinationHandler implements NodeCommEventHandler {

	/**
	 * Used as an absolute path, not joined with a resource URI from resourceURIMap.
	 */
	private static final String subscribeEventURL = "/redfish/v1/EventService/Subscriptions";
	private static final String subscribePayload = "{\"Destination\": \"%s\",\"EventTypes\":[\"Alert\"],\"Context\":\"DCM\",\"Protocol\":\"Redfish\"}";

	CallaDorImpl node;
	NodeCommEventHandler callback;
	int port;

	private String destination = null;
	private InetAddress address;

	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			PluginLogger.error(node.getNodeAddress() + "subscribe event failed with exception:" + e.getMessage());
			callback.handleEvent(null, e);
			return 0;
		}

		@SuppressWarnings("unchecked")
		HashMap<String, String> ret = ((HashMap<String, String>) result);
		// A reply without "Id" is reported as a failure, and the stored token is left unchanged.
		if (!ret.containsKey("Id")) {
			callback.handleEvent(null, new PluginCommunicationException("failed to get recycle token"));
			return 0;
		}

		// Kept on the node so that RedfishRegisterEventHandler can return it later.
		node.recyclingToken = ret.get("Id");
		callback.handleEvent(ret.get("Id"), null);
		return 0;
	}

	public RedfishSetNodeEventsDestinationHandler(CallaDorImpl node, InetAddress address, NodeCommEventHandler callback)
			throws Exception {
		this.node = node;
		this.callback = callback;
		this.address = address;

		if (callback == null) {
			throw new PluginIllegalArgumentException();
		}
	}

	public void start() {

		if (!node.isConnected.get()) {
			callback.handleEvent(null, new PluginCommunicationException(node.getNodeAddress() + "Node is not Connected! subscribe event stopped."));
			return;
		}

		try {

			// A missing or non-numeric port, or one outside 1 to 65535, is reported as an
			// unsupported operation.
			port = Integer.parseInt(
					Core.getInstance().getConfigurationReader().getProperty(null, InternalProperty.REDFISH_EVENT_LISTENING_PORT.toString(), true));
			if (port > 65535 || port < 1) {
				callback.handleEvent(null, new PluginUnsupportedOperationException());
				return;
			}
		} catch (Exception e) {
			callback.handleEvent(null, new PluginUnsupportedOperationException());
			return;
		}

		String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
		destination = "https://" + host + ":" + port + "/DcmHttpEventListener/redfish/event";

		try {

			String payload = String.format(subscribePayload, destination);
			ArrayList<String> keys = new ArrayList<String>();
			// Only the subscription id is requested from the reply.
			keys.add("Id");
			// create subscription
			AsyncRedfishCommands.getValuesFromPost(node.client, subscribeEventURL, payload,keys, this);
		} catch (Exception e) {
			PluginLogger.error(node.getNodeAddress() + "subscribe event failed  with exception:" + e.getMessage());
			callback.handleEvent(null, e);

		}

	}

}
