package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.asynchttplib.AsyncRedfishCommands;

/**
 * Deletes this node's Redfish event subscription, named by the node's recycling token. With recycle, the host
 * is freeing a token it handed in, so the token is dropped even when the delete fails.
 */
public class RedfishClearNodeEventsDestinationHandler implements NodeCommEventHandler {

	private static final String subscriptionURL = "/redfish/v1/EventService/Subscriptions/";

	CallaDorImpl node;
	NodeCommEventHandler callback;
	boolean recycle;

	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			PluginLogger.error(node.getNodeAddress() + "delete event subscription failed with exception:" + e.getMessage());
			if (!recycle) {
				callback.handleEvent(null, e);
				return 0;
			}
		}

		// Reached on success, or on failure when recycling; either way the host gets "" and no
		// error.
		node.recyclingToken = null;
		callback.handleEvent("", null);
		return 0;
	}

	public RedfishClearNodeEventsDestinationHandler(CallaDorImpl node, NodeCommEventHandler callback, boolean recycle) {
		this.node = node;
		this.callback = callback;
		this.recycle = recycle;
	}

	public void start() {

		// Fails through the callback rather than throwing, so the caller always gets exactly one
		// answer, even when offline.
		if (!node.isConnected.get()) {
			callback.handleEvent(null, new PluginCommunicationException(node.getNodeAddress() + "Node is not Connected! delete subscription stopped."));
			return;
		}

		try {
			AsyncRedfishCommands.ExecDelete(node.client, subscriptionURL + node.recyclingToken, this);
		} catch (Exception e) {
			// A synchronous throw from ExecDelete takes the same path as an asynchronous failure,
			// so with recycle the token is still dropped.
			handleEvent(null, e);
		}
	}

}
