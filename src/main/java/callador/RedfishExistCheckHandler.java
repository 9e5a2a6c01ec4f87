/*
 * Checks that a node answers Redfish by enumerating its service root, then hands over to
 * RedfishConnectHandler with the same client and callback. start sends the enumeration request,
 * and handleEvent either stores the returned resource-to-URI map on the node and starts the
 * connect step, or reports false with a failure.
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.HashMap;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.AsyncRedfishCommands;

public class RedfishExistCheckHandler implements NodeCommEventHandler 
{
    AsyncHttpClientStub client;
    NodeCommEventHandler callback;
    CallaDorImpl node;
    
    public RedfishExistCheckHandler(AsyncHttpClientStub client,NodeCommEventHandler callback,CallaDorImpl node)
    {
        this.client = client;
        this.callback = callback;
        this.node = node;
    }
    
    public void start()
    {
        try
        {
            // Clears the old map so that stale URIs do not remain if enumeration fails.
            node.resourceURIMap.clear();
            
            //enumerate root
            AsyncRedfishCommands.EnumerateRoot(client, this);
        } 
        catch (Exception e) 
        {
            PluginLogger.error(node.getNodeAddress() + ": Check redfish existing failed with Exception: " + e.getClass().getName());
            callback.handleEvent(false,new PluginOperationFailedException(e.getMessage()));
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public int handleEvent(Object result, Throwable e) 
    {

        if(e != null)
        {
            PluginLogger.error(node.getNodeAddress() + ": Retrieving Redfish root components failed with Exception: " + e.getClass().getName());
            callback.handleEvent(false,new PluginOperationFailedException(e.getMessage()));
            return 0;
        }

        try
        {
            // A null or non-map result is treated as a failed enumeration.
            if(result != null && (result instanceof HashMap))
            {
                HashMap<String,String> retMap = (HashMap<String,String>)result;
                // A clone is stored. The connect and event handlers later look up entries such as
                // "Managers" in it.
                node.resourceURIMap = (HashMap<String,String>)retMap.clone();
                // From here on, the outer callback receives its final result from the connect
                // handler, not from this class.
                new RedfishConnectHandler(client,callback,node).start();
            }
            else
            {
                callback.handleEvent(false, new PluginOperationFailedException("Retrieving redfish root components failed!"));
            }
        }
        catch(Exception e1)
        {
            PluginLogger.error(node.getNodeAddress() + ": Connect redfish failed with Exception: " + e1.getClass().getName());
            callback.handleEvent(false,new PluginOperationFailedException(e1.getMessage()));
        }
        
        return 0;
    }

}
