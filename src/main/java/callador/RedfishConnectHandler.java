/*
 * Works out which configured platform a node is by trying each platform's connect items in turn as
 * asynchronous Redfish requests and checking every reply. start picks the first platform whose
 * entity type fits and whose CONNECT entry is non-empty, then sends that entry's first request.
 * handleEvent receives each reply, with this object as the callback, and keeps the progress in
 * fields between calls: the platform iterator, the item index, the identify and sys-info maps and
 * the last failure. A good reply moves on to the next item, while an error or a mismatch moves on
 * to the next platform. After the last item passes, the node gets its connected flag, platform
 * config and enclosure flag, and the outer callback receives true; if no platform is left, it
 * receives the last recorded failure.
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.AsyncRedfishCommands;
import ni.asynchttplib.IdentifyItem;
import ni.asynchttplib.RedfishAttribute;
import ni.asynchttplib.RedfishConfigEntry;
import ni.asynchttplib.RedfishConfigItem;
import ni.asynchttplib.SysInfoItem;

public class RedfishConnectHandler implements NodeCommEventHandler {

    /**
     * Shared iterator over the platform names. It is never reset, so each platform is tried at
     * most once by a handler.
     */
    Iterator<String> platforms;
    String currentPlatform;
    /**
     * 0 while connect items are being checked. 1 after the extra attributes-path request has been
     * sent, so that its reply reaches case 1 of handleEvent.
     */
    int phase = 0;
    /**
     * Index in connectEntry.configItems of the item whose reply is awaited. It is reset to 0
     * whenever a new platform is chosen.
     */
    int uriIndex;
    RedfishConfigEntry connectEntry;
    RedfishConfigItem configItem;
    /**
     * Last failure, handed to the outer callback when no platform fits. The default here is
     * reported when every platform is skipped before any request is sent.
     */
    Throwable failedException = new PluginCommunicationException("The platform does not support Redfish API!");
    AsyncHttpClientStub client;
    NodeCommEventHandler callback;
    /**
     * Maps each reply key to the regex its value must fully match for the current platform to be
     * accepted.
     */
    HashMap<String,String> identifyMap;
    /**
     * Maps each reply key to the property name under which its value is stored in
     * node.originalSysInfoMap.
     */
    HashMap<String,String> otherInfoMap;
    CallaDorImpl node;
    
    @Override
    public int handleEvent(Object result, Throwable e) 
    {
        switch(phase)
        {
        // Reply to a connect-item request. A transport error rejects the current platform and goes
        // straight to trying the next one.
        case 0:
            if(e != null)
            {
                failedException = e;
                
                node.isConnected.set(false);
                
                try
                {
                    // Skips platforms whose first request cannot even be sent. After one send
                    // succeeds the method returns, and the reply comes back through a later
                    // handleEvent call.
                    while(getNextPlatform())
                    {
                        uriIndex = 0;
        
                        try
                        {
                            checkURI();
                            return 0;
                        }
                        catch(Exception ee)
                        {
                            node.isConnected.set(false);
                            failedException = ee;
                        }
                    }
                }
                catch(Throwable t)
                {
                    PluginLogger.error(node.getNodeAddress() + "Try next plaform failed with Exception" + t.getClass().getName());
                }
                
                // Reached only when every remaining platform was skipped or failed to send.
                callback.handleEvent(node.isConnected,failedException);
                
                return 0;
            }

            boolean identifyPass = true;
            
            // Value ops return a map from requested key to value. CheckConnectivity returns a
            // Boolean that is compared with the item's expected outcome.
            if(!configItem.getOp().equalsIgnoreCase("CheckConnectivity"))
            {
                HashMap<String,String> retHashMap = (HashMap<String,String>)result;
                
                //check identify info
                for (String idKey:identifyMap.keySet())
                {
                    String value = retHashMap.get(idKey);
                    String regexp = identifyMap.get(idKey);
                    try
                    {
                        Pattern.compile(regexp);
                    }
                    catch(Exception e1)
                    {
                    }

                    // matches() needs the whole trimmed value to fit the regex, and a missing key
                    // fails the platform. For example, the regex "R\d+" accepts " R740 " but not
                    // "XR740".
                    if(value == null || !value.trim().matches(identifyMap.get(idKey)))
                    {
                        identifyPass = false;
                        break;
                    }
                }
            
                // Sys-info values are recorded only from replies that passed identification.
                if(identifyPass)
                {    
                    if(otherInfoMap.size() > 0) 
                    {
                        for (String sysid:otherInfoMap.keySet())
                        {
                            String value = retHashMap.get(sysid);
                            String property = otherInfoMap.get(sysid);
                            
                            // A property filled by an earlier item is joined, e.g. "A" then "B"
                            // becomes "A - B". A null new value leaves the earlier one as it is.
                            if(value != null && node.originalSysInfoMap.containsKey(property))
                            {
                                String oriValue = node.originalSysInfoMap.get(property);
                                value = oriValue + " - " + value;
                            }
                            
                            if(value != null)
                                node.originalSysInfoMap.put(property, value.trim());
                        }
                    }
                }
            }
            else
            {
                // A null connectivity result counts as a pass.
                if(result != null)
                {
                    if(configItem.isConnectResult() != (Boolean)result)
                    {
                        identifyPass = false;
                    }
                }
            }
            
            // The platform did not match, so the same next-platform search as above runs with a
            // mismatch failure.
            if(!identifyPass)
            {
                failedException = new PluginOperationFailedException(node.getNodeAddress() + "This may not be a platform of " + currentPlatform);
                
                try
                {
                    while(getNextPlatform())
                    {
                        uriIndex = 0;
        
                        try
                        {
                            checkURI();
                            return 0;
                        }
                        catch(Exception ee)
                        {
                            node.isConnected.set(false);
                            failedException = ee;
                        }
                    }
                } catch (Throwable t) 
                {
                    PluginLogger.error(node.getNodeAddress() + "try next platform failed with exception: " + t.getClass().getName());
                }

                callback.handleEvent(node.isConnected,failedException);
                
                break;
            }
            
            // Advances to the next item of the same platform. Each successful send makes this
            // method run again with that item's reply.
            uriIndex++;
            if(uriIndex < connectEntry.configItems.length)
            {
                try
                {
                    // If the next item cannot be sent, the platform is dropped and the search
                    // moves on to later platforms.
                    checkURI();
                }
                catch(Exception ee)
                {
                    node.isConnected.set(false);
                    failedException = ee;
                    
                    try
                    {
                        while(getNextPlatform())
                        {
                            uriIndex = 0;
            
                            try
                            {
                                checkURI();
                                return 0;
                            }
                            catch(Exception ee1)
                            {
                                node.isConnected.set(false);
                                failedException = ee1;
                            }
                        }
                    } catch (Exception se) 
                    {
                        PluginLogger.error(node.getNodeAddress() + "try next platform failed with exception:" + se.getClass().getName());
                    }
                    
                    // Reports the final failure when no later platform could be started.
                    callback.handleEvent(node.isConnected.get(),failedException);
                }
            }
            else
            {
                //We are good, get the Dell attributes path
                if("Dell iDRAC9".equalsIgnoreCase(currentPlatform))
                {
                    // This one platform needs an extra request for its attributes path before the
                    // connection completes, so the reply is routed to case 1.
                    phase = 1;
                    try
                    {
                        // The request is based on the "Managers" URI gathered from the service
                        // root.
                        AsyncRedfishCommands.GetDellAttributesPath(client, node.resourceURIMap.get("Managers"), this);
                    }
                    catch(PluginIllegalArgumentException e1)
                    {
                        node.isConnected.set(false);
                        failedException = e1;
                        callback.handleEvent(node.isConnected.get(),failedException);
                    }
                    return 0;
                }
                
                // Every connect item passed, so the node is marked connected with the platform's
                // config and enclosure flag.
                node.isConnected.set(true);
                node.platform = RedfishConfig.platforms.get(currentPlatform);
                node.isEnclosure = RedfishConfig.isEnclosure.contains(currentPlatform);
                                
                callback.handleEvent(true,null);
            }
            break;
        // Reply to the attributes-path request. An error or a null result still completes the
        // connection and only leaves "Attributes" out of resourceURIMap.
        case 1:
            if(e == null && result != null)
            {
                node.resourceURIMap.put("Attributes",(String)result);
            }
            
            node.isConnected.set(true);
            node.platform = RedfishConfig.platforms.get(currentPlatform);
            node.isEnclosure = RedfishConfig.isEnclosure.contains(currentPlatform);
            
            callback.handleEvent(true,null);
            break;
        }
        
        return 0;
    }
    
    public RedfishConnectHandler(AsyncHttpClientStub client,NodeCommEventHandler callback,CallaDorImpl node)
    {
        // Platforms are tried in the iteration order of RedfishConfig.platforms' key set.
        this.platforms = RedfishConfig.platforms.keySet().iterator();
        this.client = client;
        this.callback = callback;
        this.node = node;
    }
    
    /**
     * Moves the iterator to the next usable platform, sets currentPlatform and connectEntry, and
     * clears data left by the previous attempt. Returns false once the platforms run out.
     */
    private boolean getNextPlatform()
    {
        while (platforms.hasNext())
        {
            currentPlatform = platforms.next();
            
            //check if the node matches the entity type
            if(node.entityType != null)
            {
                // Skips a platform whose enclosure status differs from the node's. For example,
                // entityType "Enclosure" tries only platforms listed in isEnclosure, and a null
                // entityType tries all of them.
                if("Enclosure".equalsIgnoreCase(node.entityType) != RedfishConfig.isEnclosure.contains(currentPlatform))
                        continue;
            }
            
            HashMap<RedfishAttribute,RedfishConfigEntry> configs = RedfishConfig.platforms.get(currentPlatform);
            if(configs == null)
                continue;
            
            connectEntry = configs.get(RedfishAttribute.CONNECT);
            if(connectEntry == null || connectEntry.getConfigItems() == null || connectEntry.getConfigItems().length <=0)
                continue;
            
            // Drops sys info gathered from a rejected platform so that it is not mixed with the
            // next platform's values.
            node.originalSysInfoMap.clear();
            
            if(identifyMap != null)
            {
                identifyMap.clear();
                identifyMap = null;
            }

            if(otherInfoMap != null)
            {
                otherInfoMap.clear();
                otherInfoMap = null;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Sends the request for configItems[uriIndex] with this handler as its callback, so the reply
     * arrives in handleEvent. Throws if the index is already past the last item.
     */
    private void checkURI() throws PluginIllegalArgumentException
    {
        if (uriIndex == connectEntry.configItems.length) 
            throw new PluginIllegalArgumentException("URIs reach the last one!");
        
        configItem = connectEntry.configItems[uriIndex];
        // The URI is the base URI of the item's resource, looked up in resourceURIMap, joined with
        // the item's path.
        String uriString = RedfishConfigItem.ConstructURI(node.resourceURIMap.get(configItem.getResource()), configItem.getPath());

        String opString = configItem.getOp();
        
       ArrayList<String> keyList = new ArrayList<String>();
        if (opString.equalsIgnoreCase("CheckConnectivity")) {
            AsyncRedfishCommands.CheckConnectivity(client, uriString, this);
        } else if (opString.contains("GetValues")) {
            if (identifyMap == null) {
                identifyMap = new HashMap<String, String>();
            } else {
                identifyMap.clear();
            }
            // Items with a null name or value are skipped. The keys requested are the identify
            // keys followed by the sys-info keys.
            for (IdentifyItem item : configItem.identifyItems) {
                if (item == null || item.getName() == null || item.getValue() == null) {
                    continue;
                }

                identifyMap.put(item.getName(), item.getValue());
            }

            keyList.addAll(identifyMap.keySet());

            if (otherInfoMap == null) {
                otherInfoMap = new HashMap<String, String>();
            } else {
                otherInfoMap.clear();
            }

            for (SysInfoItem item : configItem.sysInfoItems) {
                if (item == null || item.getName() == null || item.getProperty() == null) {
                    continue;
                }
                otherInfoMap.put(item.getName(), item.getProperty().name());
                // Under PLATFORM_ID this stores the name of the property that holds the platform
                // id, not the id value itself.
                if (item.platformId) {
                    node.originalSysInfoMap.put(EntityProperty.PLATFORM_ID.name(), item.getProperty().name());
                }
            }

            keyList.addAll(otherInfoMap.keySet());

            // An exact op name selects the variant. Any other op containing "GetValues" uses plain
            // GetValues.
            if (opString.equalsIgnoreCase("GetValuesByCondition")) {
                AsyncRedfishCommands.GetValuesByCondition(client, uriString, keyList, configItem.getCondition(), this);
            } else if (opString.equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, uriString, keyList, this);
            } else {
                AsyncRedfishCommands.GetValues(client, uriString, keyList, this);
            }
        }
    }
    
    /**
     * Entry point. Sends the first request of the first usable platform; if no request can be
     * sent, it reports to the callback at once with the last failure.
     */
    public void start() 
    {
        
        try
        {
            while(getNextPlatform())
            {
                uriIndex = 0;

                try
                {
                    checkURI();
                    return;
                }
                catch(Exception ee)
                {
                    PluginLogger.error(node.getNodeAddress() + "checkURI failed with Exception:" + ee.getClass().getName());
                    node.isConnected.set(false);
                    failedException = ee;
                }
            }
        }
        catch(Throwable t)
        {
            PluginLogger.error(node.getNodeAddress() + "getNextPlatform failed with Exception" + t.getClass().getName());
        }
        
        callback.handleEvent(node.isConnected,failedException);
        return;
    }
}
