/*
 * Implements the node management, monitoring and control plugin interfaces for one server that is
 * reached over HTTPS through an asynchronous Redfish client. Each reading or action is driven by
 * config entries looked up in platform, and their resource names are resolved to base URIs through
 * resourceURIMap. Most operations are an inner NodeCommEventHandler: start() sends the first
 * request and handleEvent() receives the reply. On a failure or an empty reply it tries the next
 * config item, and otherwise it completes the caller's handler; multi-step operations use a phase
 * field to tell their replies apart. connect() must come first, because every handler's start()
 * refuses to run while isConnected is false. State shared between calls includes the cached
 * powerURI and thermalURI items, the power-limit fields that getNodePowerDrawRange fills and
 * setNodePowerControlPolicy checks, and a power accumulator that a task on one static executor
 * fills and getNodePowerMeasurementEx drains.
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.AsyncRedfishCommands;
import ni.asynchttplib.DataItem;
import ni.asynchttplib.Event;
import ni.asynchttplib.IdentifyItem;
import ni.asynchttplib.ParameterItem;
import ni.asynchttplib.RedfishAttribute;
import ni.asynchttplib.RedfishConfigEntry;
import ni.asynchttplib.RedfishConfigItem;
import ni.asynchttplib.SysInfoItem;
import ni.ipmilib.utils.DcmEventsToFromIpmiSensorsMapping;
import ni.snmplib.SnmpTrapParser;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One instance serves one node. Only powerMetricService, iDRACModelMap and the format and interval
 * constants are static, so those are shared by every instance loaded by the same class loader.
 */
public class CallaDorImpl implements NodeMgmt, NodeMonitoring,
        NodeControl {

    /**
     * Cleared at the start of connect() and by disconnect(). Each handler's start() checks it
     * before issuing any request, and most retry loops check it again before moving on to the next
     * config item.
     */
    AtomicBoolean isConnected = new AtomicBoolean(false);

    // guards the cached URIs and the original sysinfo map; always lock and unlock in pairs
    private Lock contextLock = new ReentrantLock();

    /**
     * Unlike the connection settings, this keeps its previous value when a later setNodeProperties
     * call leaves ENTITY_TYPE out.
     */
    String entityType;
    /**
     * Stays null until GetNodePowerDrawHandler parses a numeric min, max or limit value, and
     * disconnect() resets it to null. setNodePowerControlPolicy rejects every limit while it is
     * null, so getNodePowerDrawRange has to complete before a limit can be set.
     */
    PowerDrawRange powerDrawRange;

    // config items that last returned valid power and thermal data
    RedfishConfigItem powerURI, thermalURI;
    /**
     * -1 means no limit is active. It is written after a successful limit patch and when a limit
     * is read back by GetNodePowerDrawHandler, and disconnect() sets it back to -1.
     */
    AtomicInteger curLimit = new AtomicInteger(-1);
    /**
     * Paired with curLimit. A successful patch sets it true for a real limit and false for -1, and
     * it is also updated from a state value read back from the node. getNodePowerControlPolicy
     * reports an error while it is false.
     */
    AtomicBoolean policyEnabled = new AtomicBoolean(false);
    /**
     * Initial value of timeout and the source of ESTIMATE_NETWORK_DELAY. That constant copies the
     * value once, at class initialization, so changing this field later does not move the
     * scheduling offset.
     */
    static int defaultTimeout = 15;
    /**
     * Set true just before GetNodePowerMetricDataHandler sends a request and false as soon as any
     * reply arrives. A scheduled cycle that finds it true is skipped, so no two metric requests
     * from this instance are in flight at once.
     */
    AtomicBoolean isMonitoring = new AtomicBoolean(false);
    public TimerTask powerMonitorTask = null;
    /**
     * A single thread shared by all instances, so the power tasks of every node run one after
     * another on it. The static block near the end sets the remove-on-cancel policy, so a
     * cancelled task leaves the queue at once.
     */
    private static ScheduledThreadPoolExecutor powerMetricService = new ScheduledThreadPoolExecutor(1);
    /**
     * Handle of the currently scheduled power task. closeTimerTask() cancels it and sets it to
     * null, so at most one periodic task per instance exists at a time.
     */
    private ScheduledFuture futureTask = null;

    /* internal settings */
    private int internalSamplingPeriod = 60;

    // client properties
    public HashMap<String, String> resourceURIMap = new HashMap<String, String>();
    /**
     * Keyed by lowercase strings, so GetSysInfoHandler looks it up with fwType.toLowerCase(). For
     * example "14G Modular" becomes "14g modular" and finds an entry, while a type with no entry
     * leaves iDracType null.
     */
    static HashMap<String, String> iDRACModelMap = new HashMap<String, String>();
    static {
        iDRACModelMap.put("13g monolithic", "IDRAC8_Monolithic");
        iDRACModelMap.put("13g modular", "IDRAC8_BLADE");
        iDRACModelMap.put("13g dcs", "IDRAC8_DCS");
        iDRACModelMap.put("14g monolithic", "IDRAC9_Monolithic");
        iDRACModelMap.put("14g modular", "IDRAC9_BLADE");
        iDRACModelMap.put("14g dcs", "IDRAC9_DCS");
    }

    /**
     * Built by the first connect() and reused by later ones; disconnect() sets it back to null.
     * getNodeSysInfo refuses to run while it is null.
     */
    AsyncHttpClientStub client;
    /**
     * The connection settings from here to timeout are written by setNodeProperties and read only
     * when connect() builds a new client. A change therefore reaches the node only after
     * disconnect() has cleared client. port is parsed with Integer.parseInt in connect() and
     * verifyEventRoute, so a non-numeric value throws NumberFormatException there.
     */
    String address = "";
    String user = "";
    String password = "";
    String port = "443";
    /**
     * Passed to setVerifyCert, so false is the setting that connect() gives the client for
     * certificate checks.
     */
    boolean enableAuth = false;
    int timeout = defaultTimeout;

    /**
     * Maps each operation attribute to its config entry, whose configItems are tried in order. It
     * must be assigned before handlers run, because most of them call platform.get without
     * checking platform for null; its containing MONITOR_TMM_STATE is also what isLenovoPurley()
     * tests.
     */
    public HashMap<RedfishAttribute, RedfishConfigEntry> platform;

    /**
     * Read only by GetSysInfoHandler.start(), where it selects "Enclosure" instead of "Server" as
     * the device type.
     */
    boolean isEnclosure = false;

    /**
     * Seeds every GetSysInfoHandler run and supplies the processor type that isDell14G() and the
     * soft-off filter read. connect() clears it while holding contextLock, so until it is refilled
     * isDell14G() returns false.
     */
    public HashMap<String, String> originalSysInfoMap = new HashMap<String, String>();

    /**
     * Event subscription token. While it is non-empty, setNodeEventsDestinationAddress hands it
     * back instead of registering again, and for isDell14G() nodes parsePlatformEvent keeps only
     * events whose member id equals it.
     */
    String recyclingToken = null;

    /**
     * Holds the running avg, min, max and current power values collected by the scheduled task,
     * and also serves as the monitor that guards them together with cycleCount. -1 in a field
     * means no sample has been stored since the last reset.
     */
    PowerMeasurementData powerData;

    public CallaDorImpl() {
        powerData = new PowerMeasurementData();

        // The same monitor guards the updates in GetNodePowerMetricDataHandler and the
        // snapshot-and-reset in getNodePowerMeasurementEx, so a reader never sees a half-updated
        // set of values.
        synchronized (powerData) {
            powerData.avgValue = powerData.maxValue = powerData.minValue = powerData.currentValue = -1;
            cycleCount = 0;
        }
    }

    /**
     * Every run starts a fresh GetNodePowerMetricDataHandler, so no per-request state carries over
     * between cycles; isMonitoring is what stops a new cycle while the previous request is still
     * open.
     */
    public class PowerAggregationTask extends TimerTask {
        @Override
        public void run() {
            new GetNodePowerMetricDataHandler().start();
        }
    }

    /**
     * cancel(true) also interrupts the task if it is running at that moment. Clearing both
     * references lets schedulePowerMetricsTask tell that nothing is scheduled any more.
     */
    public void closeTimerTask() {
        if (futureTask != null) {
            futureTask.cancel(true);
            futureTask = null;
            powerMonitorTask = null;
        }
    }

    /**
     * Shuts down the executor for every instance and sets the static field to null. After this
     * call no instance can use schedulePowerMetricsTask again in this class loader.
     */
    public static void closeExecutor() {
        if (powerMetricService != null) {
            powerMetricService.shutdownNow();
            powerMetricService = null;
        }
    }

    /**
     * Number of "avg" samples folded into powerData.avgValue since the last reset, used as the
     * weight of the running average. It is read and written only under the powerData monitor.
     */
    int cycleCount = 0;

    /**
     * Resets the accumulator, replaces any running task and schedules a new one that repeats every
     * internalSamplingPeriod seconds. The samplingPeriod argument is not used in the computation:
     * the period that setPowerSamplingPeriodEx accepts controls only whether this is called.
     */
    public void schedulePowerMetricsTask(int samplingPeriod) {
        synchronized (powerData) {
            powerData.avgValue = powerData.maxValue = powerData.minValue = powerData.currentValue = -1;
            cycleCount = 0;
        }

        closeTimerTask();

        powerMonitorTask = new PowerAggregationTask();
        // align the first run to the next sampling boundary, ahead by the estimated network delay
        long currentTime = System.currentTimeMillis();
        // Drops the milliseconds so the modulo below works on whole seconds.
        currentTime = currentTime - (currentTime % 1000);
        // Seconds left until the next multiple of internalSamplingPeriod on the wall clock. With a
        // period of 60 and a current time of 125 s since the epoch, 125 % 60 = 5, so delay = 60 -
        // 5 = 55.
        long delay = internalSamplingPeriod - (currentTime / 1000) % internalSamplingPeriod;

        // The first run is moved earlier by ESTIMATE_NETWORK_DELAY so that the reply lands near
        // the boundary. In the example, 55 - 15 gives a first run after 40 seconds, and then every
        // 60 seconds.
        if (delay > 0) {
            delay -= ESTIMATE_NETWORK_DELAY;
        } else {
            delay = internalSamplingPeriod - ESTIMATE_NETWORK_DELAY;
        }

        // A fixed rate keeps later runs on the same boundaries even when one run takes a long
        // time, because the next start is measured from the first one.
        futureTask = powerMetricService.scheduleAtFixedRate(powerMonitorTask, delay,
            internalSamplingPeriod, TimeUnit.SECONDS);
    }

    /**
     * Throws PluginIllegalArgumentException for a null handler; otherwise it reports
     * PluginUnsupportedOperationException through the handler with a null result. Callers return
     * right after it.
     */
    private void unSupportFunction(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
    }

    /**
     * Used as the prefix of most log and exception messages, so they show which node failed.
     */
    @Override
    public String getNodeAddress() {
        // get address
        return "[Address:" + address + ", Port:" + port + "]";
    }

    // check whether this device is 14g supported.
    private boolean isDell14G() {
        // Reads originalSysInfoMap, so the answer depends on that map being filled and is false
        // right after connect() clears it. It matches "14G" anywhere in the processor type and is
        // case-sensitive.
        String fwType = originalSysInfoMap.get(EntityProperty.MGMT_PROCESSOR_TYPE
                .name());
        return fwType != null && fwType.contains("14G");
    }

    // check whether this device is a Lenovo platform exposing the TMM state.
    private boolean isLenovoPurley() {
        // False while platform is still null; otherwise true when the loaded config defines the
        // MONITOR_TMM_STATE attribute.
        return platform != null && platform.containsKey(RedfishAttribute.MONITOR_TMM_STATE);
    }

    /**
     * Resets the connection state and cached items, builds the client if none exists, and then
     * leaves completion of nceh to RedfishExistCheckHandler.
     */
    @Override
    public void connect(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException,
            PluginInitializationException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        // set status
        isConnected.set(false);

        // The cached power and thermal items and the system info belong to the previous session.
        // Clearing them under contextLock makes every handler look up its config afresh and makes
        // the next GetSysInfoHandler start from an empty map.
        contextLock.lock();
        powerURI = null;
        thermalURI = null;
        originalSysInfoMap.clear();
        contextLock.unlock();

        /* health check to confirm connectivity */
        // get instance for checking
        if (client == null) {
            // The client is created only when none exists, so connection settings changed by
            // setNodeProperties are used only after disconnect() has cleared client. The socket
            // and connect timeouts both take the same timeout value.
            client = new AsyncHttpClientStub(address, Integer.parseInt(port),
                    true);
            client.setCredential(user, password);
            client.setVerifyCert(enableAuth);
            client.setSoTimeout(timeout);
            client.setConnTimeout(timeout);
            // Each request from this client may be retried twice by the library before the error
            // reaches a handler.
            client.setRetryCnt(2);
        }

        // add handler to parse response and set the connection state
        new RedfishExistCheckHandler(client, nceh, this).start();
    }

    /**
     * Completes synchronously with a null result and no error. It does not clear powerURI,
     * thermalURI or powerData; connect() and the next scheduling reset those.
     */
    @Override
    public void disconnect(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        client = null;

        isConnected.set(false);
        powerDrawRange = null;
        policyEnabled.set(false);
        curLimit.set(-1);

        // Stops the periodic power task of this instance only; the shared executor keeps running
        // for the other nodes.
        closeTimerTask();
        nceh.handleEvent(null, null);
    }

    /**
     * Fetches system information about the node, e.g. firmware version and
     * management processor type, walking all configured sysinfo URIs.
     */

    class GetSysInfoHandler implements NodeCommEventHandler {

        /**
         * Caller's handler. It receives one NodeSysInfo at the end, or a single error if a request
         * cannot be sent.
         */
        NodeCommEventHandler callback;
        NodeSysInfo nodeSysInfo;
        RedfishConfigEntry sysInfo;
        RedfishConfigItem configItem;
        /**
         * Maps each response key requested from the current URI to the EntityProperty name it
         * fills. It is rebuilt for every URI, and its insertion order is also the order of the key
         * list sent.
         */
        LinkedHashMap<String, String> infoMap = new LinkedHashMap<String, String>();
        /**
         * Accumulates properties across all URIs of GET_SYS_INFO, starting from a copy of
         * originalSysInfoMap.
         */
        HashMap<String, String> sysInfoMap = new HashMap<String, String>();
        /**
         * Position in sysInfo.configItems. It moves forward after every reply, whether that reply
         * succeeded or not.
         */
        int uriIndex;

        @Override
        public int handleEvent(Object result, Throwable e) {
            // A reply with an error or without data is skipped without stopping the walk: the
            // index still advances below and the next URI is queried.
            if (e == null && result != null) {
                HashMap<String, String> retHashMap = (HashMap<String, String>) result;
                // process attributes in map
                if (retHashMap != null) {
                    try {
                        if (infoMap.size() > 0) {
                            for (final String sysid : infoMap.keySet()) {
                                String value = retHashMap.get(sysid);
                                String property = infoMap.get(sysid);

                                // A DEVICE_MODEL value equal to "LNVO", in any case, is replaced
                                // by a fixed display name before it is stored.
                                if (property.equalsIgnoreCase(EntityProperty.DEVICE_MODEL.name()) &&
                                        "LNVO".equalsIgnoreCase(value)) {
                                    value = "Lenovo";
                                }

                                // A property filled again by a later URI, or already present in
                                // originalSysInfoMap, is appended to rather than replaced.
                                // IDRAC_LOCATION parts are joined with "/", e.g. "A" then "B"
                                // gives "A/B"; other properties use " - ", e.g. "1.0" then "2.0"
                                // gives "1.0 - 2.0".
                                if (sysInfoMap.containsKey(property)) {
                                    String oriValue = sysInfoMap.get(property);

                                    if (property.equalsIgnoreCase(EntityProperty.IDRAC_LOCATION.name())) {
                                        value = oriValue + "/" + value;
                                    } else {
                                        value = oriValue + " - " + value;
                                    }
                                }

                                // Only non-null values are stored, trimmed, so a key the node did
                                // not return leaves any earlier value in place.
                                if (value != null) {
                                    sysInfoMap.put(property, value.trim());
                                }
                            }
                        }
                    } catch (final Exception t) {
                        // A fault while merging one reply is logged, and the walk still continues
                        // to the next URI.
                        PluginLogger.dumpException(t);
                    }
                }
            }

            // The walk is sequential: the next request is sent only from inside this callback, so
            // only one sysinfo request per handler is in flight at a time.
            uriIndex++;

            if (uriIndex < sysInfo.configItems.length) {
                checkURI();
            } else {
                // process sysinfo
                nodeSysInfo.nodeFirmwareVer = sysInfoMap.get(EntityProperty.FIRMWARE_VERSION.name());
                // The processor type is stored raw here and may be shortened to a generation name
                // further down.
                nodeSysInfo.mngFirmwareType = sysInfoMap.get(EntityProperty.MGMT_PROCESSOR_TYPE.name());
                // Appends the model to the prefix that start() chose: an empty prefix for
                // isLenovoPurley() nodes and "Redfish " for the others.
                nodeSysInfo.deviceModel = nodeSysInfo.deviceModel +
                    sysInfoMap.get(EntityProperty.DEVICE_MODEL.name());
                nodeSysInfo.assetTag = sysInfoMap.get(EntityProperty.ASSET_TAG.name());
                nodeSysInfo.systemGuid = sysInfoMap.get(EntityProperty.BMC_GUID.name());
                nodeSysInfo.nodeMacAddress = sysInfoMap.get(EntityProperty.BMC_MAC_ADDRESS.name());
                nodeSysInfo.idracLocation = sysInfoMap.get(EntityProperty.IDRAC_LOCATION.name());
                nodeSysInfo.deviceSize = sysInfoMap.get(EntityProperty.DEVICE_SIZE.name());

                // A non-empty size gets a "U" suffix, e.g. "2" becomes "2U".
                if (nodeSysInfo.deviceSize != null && !nodeSysInfo.deviceSize.isEmpty()) {
                    nodeSysInfo.deviceSize = nodeSysInfo.deviceSize.concat("U");
                }

                // hasTMMLicense is set only when the TMM_LICENSE property was found, and then it
                // is true only for "Tier3", ignoring case.
                String tier = sysInfoMap.get(EntityProperty.TMM_LICENSE.name());

                if (tier != null) {
                    nodeSysInfo.hasTMMLicense = tier.equalsIgnoreCase("Tier3");
                }

                String fwType = nodeSysInfo.mngFirmwareType;

                // Only processor types that contain "Monolithic", "Modular" or "DCS" get the tag,
                // the iDRACModelMap lookup and the renaming. "Modular" and "DCS" also make the
                // device a "Blade", and "DCS" alone adds the chassis service tag. The "13G" or
                // "14G" part then picks the short firmware type name.
                if (fwType != null &&
                        (fwType.contains("Monolithic") || fwType.contains("Modular") || fwType.contains("DCS"))) {
                    nodeSysInfo.iDracTag = sysInfoMap.get(EntityProperty.IDRAC_TAG.name());
                    nodeSysInfo.iDracType = iDRACModelMap.get(fwType.toLowerCase());

                    if (fwType.contains("Modular") || fwType.contains("DCS")) {
                        nodeSysInfo.deviceType = "Blade";

                        if (fwType.contains("DCS")) {
                            nodeSysInfo.bladeChassisServiceTag = sysInfoMap.get(EntityProperty.SERVICE_TAG.name());
                        }
                    }

                    if (fwType.contains("13G")) {
                        nodeSysInfo.mngFirmwareType = "iDRAC8";
                    } else if (fwType.contains("14G")) {
                        nodeSysInfo.mngFirmwareType = "iDRAC9";
                    }
                }

                // PLATFORM_ID holds the name of the property that carries the platform id
                if (sysInfoMap.get(EntityProperty.PLATFORM_ID.name()) != null) {
                    // PLATFORM_ID holds a property name and not a value. If the item marked
                    // platformId fills BMC_GUID, this reads sysInfoMap["BMC_GUID"], so the
                    // platform id is the GUID.
                    nodeSysInfo.nodePlatformId = sysInfoMap.get(sysInfoMap.get(EntityProperty.PLATFORM_ID.name()));
                } else {
                    // Without a platformId item the MAC address is used as the platform id.
                    nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress;
                }

                // Reached once per run, after the last URI has answered.
                callback.handleEvent(nodeSysInfo, null);
            }

            return 0;
        }

        public GetSysInfoHandler(NodeCommEventHandler callback) {
            this.callback = callback;
        }

        /**
         * Fills the fields that do not depend on the node, copies the known properties and then
         * starts the URI walk at index 0.
         */
        public void start() {
            if (!isConnected.get()) {
                callback.handleEvent(null, new PluginCommunicationException(getNodeAddress() +
                        "node is not connected, get sysinfo stopped."));
                return;
            }

            nodeSysInfo = new NodeSysInfo();
            nodeSysInfo.nodeDesc = "Redfish API";
            // isLenovoPurley() nodes get no prefix in front of the device model; all others get
            // "Redfish ".
            nodeSysInfo.deviceModel = isLenovoPurley() ? "" : "Redfish ";

            nodeSysInfo.deviceType = (isEnclosure) ? "Enclosure" : "Server";
            nodeSysInfo.mngConsoleURL = String.format("https://%s:%s", address, port);

            // Seeding from originalSysInfoMap lets properties known from connect time show up, or
            // be appended to, without another request.
            sysInfoMap.putAll(originalSysInfoMap);
            // With no GET_SYS_INFO entry, or one without items, the caller gets a NodeSysInfo that
            // holds only the fields set above; the seeded sysInfoMap is not copied into it.
            sysInfo = platform.get(RedfishAttribute.GET_SYS_INFO);
            uriIndex = 0;
            if (sysInfo == null || sysInfo.getConfigItems() == null
                    || uriIndex >= sysInfo.getConfigItems().length) {
                callback.handleEvent(nodeSysInfo, null);
            } else {
                checkURI();
            }
        }

        /**
         * Prepares one request from the item at uriIndex. The item marked platformId also records
         * in sysInfoMap which property will carry the platform id.
         */
        private void checkURI() {
            configItem = sysInfo.configItems[uriIndex];
            String uriString = RedfishConfigItem.ConstructURI(
                    resourceURIMap.get(configItem.getResource()), configItem.getPath());
            String opString = configItem.op;
            infoMap.clear();

            ArrayList<String> keyList = new ArrayList<String>();
            for (final SysInfoItem item : configItem.sysInfoItems) {
                infoMap.put(item.name, item.property.name());
                if (item.platformId) {
                    sysInfoMap.put(EntityProperty.PLATFORM_ID.name(), item.property.name());
                }
            }
            keyList.addAll(infoMap.keySet());

            try {
                // The op string picks the library call, ignoring case: condition-based lookup,
                // lookup from the service root, or a plain GetValues for any other value,
                // including an unknown op.
                if (opString.equalsIgnoreCase("GetValuesByCondition")) {
                    AsyncRedfishCommands.GetValuesByCondition(client, uriString,
                            keyList, configItem.condition, this);
                } else if (opString.equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, uriString,
                            keyList, this);
                } else {
                    AsyncRedfishCommands.GetValues(client, uriString, keyList, this);
                }
            } catch (Exception e) {
                // A request that cannot be sent ends the whole run: the caller gets the exception
                // and no further URI is queried.
                PluginLogger.error(getNodeAddress() +  "check URI in sysinfo failed with exception:" +
                        e.getMessage());
                callback.handleEvent(null, e);
            }
        }
    }

    /**
     * Also rejects the call while client is null, that is, before the first connect() or after
     * disconnect().
     */
    @Override
    public void getNodeSysInfo(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // validate input data
        if (nceh == null || client == null)
            throw new PluginIllegalArgumentException();

        new GetSysInfoHandler(nceh).start();
    }

    /**
     * Completes at once with a null result and no error; no request is sent.
     */
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        nceh.handleEvent(null, null);
    }

    /**
     * While a non-empty recyclingToken is held, the existing token is returned as the result and
     * no new registration is made. Any exception, including a NullPointerException from a null
     * nceh, is rethrown as PluginIllegalArgumentException with the original message.
     */
    @Override
    public void setNodeEventsDestinationAddress(
            final NodeCommEventHandler nceh, final InetAddress address)
            throws PluginIllegalArgumentException {
        try {
            if (recyclingToken != null && !"".equalsIgnoreCase(recyclingToken))
                nceh.handleEvent(recyclingToken, null);
            else
                new RedfishSetNodeEventsDestinationHandler(this, address, nceh).start();
        } catch (final Exception e) {
            throw new PluginIllegalArgumentException(e.getMessage());
        }

    }

    @Override
    public void clearNodeEventsDestinationAddress(
            final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {

        // Only a held token leads to a clear request, here with the flag false; without a token
        // the caller gets an empty-string result at once.
        if (recyclingToken != null && !"".equalsIgnoreCase(recyclingToken)) {
            new RedfishClearNodeEventsDestinationHandler(this, nceh, false).start();
        } else {
            nceh.handleEvent("", null);
        }
    }

    @Override
    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // Completes at once with an empty-string result; no test event is sent to the node.
        nceh.handleEvent("", null);
    }

    @Override
    public void verifyEventRoute(final NodeCommEventHandler nceh,
                                 final InetAddress localAddress)
            throws PluginIllegalArgumentException {
        // Checks that a TCP connection to the node's address and port can be opened from the given
        // local address, which shows that traffic from that interface reaches the node.
        Socket s = new Socket();
        boolean result = true;

        try {
            // Port 0 lets the operating system pick a free local port, so only the local address
            // is fixed.
            s.bind(new InetSocketAddress(localAddress, 0));
            s.setSoTimeout(5000);
            s.connect(new InetSocketAddress(address, Integer.parseInt(port)));
        } catch (final IOException ex) {
            PluginLogger.warn( getNodeAddress() + "fail to verify route with ip address: " +
                    localAddress.getHostAddress() + "with exception:" + ex.getMessage());
            // A failed bind or connect is logged and reported as a false result rather than as an
            // error.
            result = false;
        } finally {
            // The socket is closed whether or not the connect succeeded, and a failure while
            // closing is only logged.
            if (!s.isClosed()) {
                try {
                    s.close();
                } catch (final IOException e) {
                    PluginLogger.error(getNodeAddress() + "close verify route socket with exception:" +
                            e.getMessage());
                }
            }
            // Because it sits in the finally block, nceh gets exactly one Boolean result on every
            // path that returns normally.
            nceh.handleEvent(result, null);
        }
    }

    @Override
    public void registerOnEvents(final NodeCommEventHandler nceh,
                                 final NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        try {
            // An exception raised while the handler starts is rethrown as
            // PluginIllegalArgumentException carrying the original message.
            new RedfishRegisterEventHandler(this, eventTypes, nceh).start();
        } catch (final Exception e) {
            throw new PluginIllegalArgumentException(e.getMessage());
        }

    }

    @Override
    public void deregisterOnEvents(final NodeCommEventHandler nceh,
                                   final NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        // No request is sent; the caller just gets back the current recyclingToken, which may be
        // null.
        nceh.handleEvent(recyclingToken, null);
    }

    @Override
    public void getNodeSelState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Reads the on/off state through MONITORING_SYSTEM_ON_STATUS. When MONITOR_TMM_STATE is
     * configured it also reads the license tier, and then reports one SystemOnStatusData.
     */
    @Override
    public void getNodePowerOnOffState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // validate input data
        if (nceh == null) {
            throw new PluginIllegalArgumentException("handler is null!");
        }

        class GetNodePowerOnOffStateHandler implements
                NodeCommEventHandler {

            NodeCommEventHandler callback;
            /**
             * Holds the response keys of the current request. It is refilled for each URI and
             * scanned when the reply arrives, so it always matches the request that was sent last.
             */
            ArrayList<String> keyList = new ArrayList<String>();
            RedfishConfigEntry systemStatus;
            RedfishConfigEntry tmmStatus;
            /**
             * phase 0 is the power state and phase 1 the TMM tier; uriIndex walks the items of the
             * entry that belongs to the current phase.
             */
            int uriIndex, phase = 0;
            SystemOnStatusData systemData;

            // phase 0, get system status
            // phase 1, get Tier Status
            @Override
            public int handleEvent(Object result, Throwable e) {
                switch (phase) {
                    case 0:
                        // A failed state read moves on to the next MONITORING_SYSTEM_ON_STATUS
                        // item. After the last one, the caller gets the last error.
                        if (e != null) {
                            PluginLogger.warn(getNodeAddress() +  "get power state failed with exception:" +
                                    e.getMessage());
                            uriIndex++;

                            if (uriIndex < systemStatus.configItems.length) {
                                RedfishConfigItem configItem = systemStatus.configItems[uriIndex];
                                String uriString = RedfishConfigItem.ConstructURI(
                                        resourceURIMap.get(configItem.getResource()),
                                        configItem.getPath());
                                String opString = configItem.op;

                                keyList.clear();
                                for (DataItem data : configItem.dataItems) {
                                    keyList.add(data.name);
                                }

                                try {
                                    if (opString.equalsIgnoreCase("GetValuesByCondition")) {
                                        AsyncRedfishCommands.GetValuesByCondition(client,
                                                uriString, keyList, configItem.condition, this);
                                    } else {
                                        AsyncRedfishCommands.GetValues(client, uriString,
                                                keyList, this);
                                    }
                                } catch (Exception ex) {
                                    callback.handleEvent(null, ex);
                                }
                            } else {
                                callback.handleEvent(null, e);
                            }
                            return 0;
                        }

                        // Only the first successful reply is used; a reply without "On" is not
                        // retried on other items and is reported as off.
                        HashMap<String, String> retHashMap = (HashMap<String, String>) result;
                        systemData = new SystemOnStatusData();

                        check_on:
                        {
                            // The system counts as on when any requested key holds "On", ignoring
                            // case; an empty or null map leaves isSystemOn at its default.
                            if (retHashMap != null && retHashMap.size() > 0) {
                                for (String key : keyList) {
                                    String powerdata = retHashMap.get(key);

                                    if (powerdata != null &&
                                            powerdata.equalsIgnoreCase("On")) {
                                        systemData.isSystemOn = true;
                                        break check_on;
                                    }
                                }
                            }
                        }

                        // isSystemOn is kept in systemData while phase 1 reads the tier, so the
                        // caller gets both values in one result.
                        if (platform.containsKey(RedfishAttribute.MONITOR_TMM_STATE)) {
                            phase = 1;
                            tmmStatus = platform.get(RedfishAttribute.MONITOR_TMM_STATE);

                            // An entry with no items skips phase 1 and falls through, so the power
                            // state is reported at once.
                            if (tmmStatus.configItems.length > 0) {
                                uriIndex = 0;

                                RedfishConfigItem configItem = tmmStatus.configItems[uriIndex];
                                String uriString = RedfishConfigItem.ConstructURI(
                                        resourceURIMap.get(configItem.getResource()),
                                        configItem.getPath());
                                String opString = configItem.op;

                                keyList.clear();
                                for (DataItem data : configItem.dataItems) {
                                    keyList.add(data.name);
                                }

                                try {
                                    if (opString.equalsIgnoreCase("GetValuesByCondition")) {
                                        AsyncRedfishCommands.GetValuesByCondition(client,
                                                uriString, keyList, configItem.condition, this);
                                    } else {
                                        AsyncRedfishCommands.GetValues(client, uriString,
                                                keyList, this);
                                    }
                                } catch (Exception ex) {
                                    callback.handleEvent(null, ex);
                                }

                                // Leaves the switch before the final callback below; the result is
                                // reported only when the tier reply arrives in phase 1.
                                break;
                            }
                        }

                        callback.handleEvent(systemData, null);
                        break;

                    case 1:
                        // A failed tier read moves on to the next MONITOR_TMM_STATE item. After
                        // the last one, the caller gets the error instead of the power state
                        // already read.
                        if (e != null) {
                            PluginLogger.warn(getNodeAddress() +  "get tmm state failed with exception:" +
                                    e.getMessage());
                            uriIndex++;

                            if (uriIndex < tmmStatus.configItems.length) {
                                RedfishConfigItem configItem = tmmStatus.configItems[uriIndex];
                                String uriString = RedfishConfigItem.ConstructURI(
                                        resourceURIMap.get(configItem.getResource()),
                                        configItem.getPath());
                                String opString = configItem.op;

                                keyList.clear();
                                for (DataItem data : configItem.dataItems) {
                                    keyList.add(data.name);
                                }

                                try {
                                    if (opString.equalsIgnoreCase("GetValuesByCondition")) {
                                        AsyncRedfishCommands.GetValuesByCondition(client,
                                                uriString, keyList, configItem.condition, this);
                                    } else {
                                        AsyncRedfishCommands.GetValues(client, uriString,
                                                keyList, this);
                                    }
                                } catch (Exception ex) {
                                    callback.handleEvent(null, ex);
                                }
                            } else {
                                callback.handleEvent(null, e);
                            }
                            return 0;
                        }

                        retHashMap = (HashMap<String, String>) result;

                        // The first key with a non-null value decides the license: true for
                        // "Tier3", ignoring case, and false for any other tier.
                        check_tier:
                        {
                            if (retHashMap != null && retHashMap.size() > 0) {
                                for (String key : keyList) {
                                    String tier = retHashMap.get(key);

                                    if (tier != null) {
                                        systemData.isLicensed = tier.equalsIgnoreCase("Tier3");
                                        break check_tier;
                                    }
                                }
                            }
                        }

                        callback.handleEvent(systemData, null);
                        break;

                    default:
                        break;
                }
                return 0;

            }

            public GetNodePowerOnOffStateHandler(NodeCommEventHandler callback) {
                this.callback = callback;
            }

            /**
             * Always restarts at phase 0 and at the first item.
             */
            public void start() {
                if (!isConnected.get()) {
                    callback.handleEvent(null,
                            new PluginCommunicationException(getNodeAddress() +  "Node is not Connected! get system status stopped."));
                    return;
                }

                phase = 0;
                systemStatus = platform
                        .get(RedfishAttribute.MONITORING_SYSTEM_ON_STATUS);

                // The entry is used without a null check, so MONITORING_SYSTEM_ON_STATUS has to be
                // configured; an entry with no items is reported as an operation failure.
                if (systemStatus.configItems.length > 0) {
                    uriIndex = 0;

                    RedfishConfigItem configItem = systemStatus.configItems[uriIndex];
                    String uriString = RedfishConfigItem.ConstructURI(
                            resourceURIMap.get(configItem.getResource()),
                            configItem.getPath());
                    String opString = configItem.op;

                    keyList.clear();
                    for (DataItem data : configItem.dataItems) {
                        keyList.add(data.name);
                    }

                    try {
                        if (opString.equalsIgnoreCase("GetValuesByCondition")) {
                            AsyncRedfishCommands.GetValuesByCondition(client,
                                    uriString, keyList, configItem.condition, this);
                        } else {
                            AsyncRedfishCommands
                                    .GetValues(client, uriString, keyList, this);
                        }
                    } catch (Exception e) {
                        callback.handleEvent(null, e);
                    }
                } else {
                    callback.handleEvent(
                            null,
                            new PluginOperationFailedException(
                                    "No valid configuration for monitoring system status!"));
                }
            }
        }

        new GetNodePowerOnOffStateHandler(nceh).start();
    }

    /**
     * Reads the current state first and sends a power action only if it differs from the requested
     * one.
     */
    @Override
    public void setNodePowerOnOffState(final NodeCommEventHandler nceh,
                                       final SystemOnStatusData systemStatus, final boolean isGraceful)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        // The same handler receives both the state query result (phase 0) and the reply to the
        // power POST (phase 1).
        class SetNodePowerOnOffStateHandler implements
                NodeCommEventHandler {

            NodeCommEventHandler callback;
            SystemOnStatusData systemStatus;
            boolean isGraceful;
            /**
             * Entry chosen in start(): POWER_ON, SOFT_POWER_OFF or HARD_POWER_OFF, depending on
             * the requested state and isGraceful.
             */
            RedfishConfigEntry PowerOnOff;
            int uriIndex = 0, phase = 0;

            @SuppressWarnings("unchecked")
            @Override
            public int handleEvent(Object result, Throwable e) {
                switch (phase) {
                    case 0:
                        if (e != null) {
                            callback.handleEvent(null, e);
                        } else {
                            SystemOnStatusData currentState = (SystemOnStatusData) result;
                            // Already in the requested state: the caller gets success with no POST
                            // sent.
                            if (this.systemStatus.isSystemOn == currentState.isSystemOn) {
                                callback.handleEvent(null, null);
                                break;
                            }

                            // The phase moves before the POST is sent, so the reply to that POST
                            // is handled by case 1.
                            phase = 1;
                            try {
                                if (PowerOnOff == null
                                        || PowerOnOff.configItems.length == 0) {
                                    unSupportFunction(callback);
                                    return 0;
                                }
                                RedfishConfigItem configItem = PowerOnOff.configItems[uriIndex];
                                // Only items with op "ExecPost" are used; any other op on the
                                // first item reports unsupported.
                                if (configItem.op.equalsIgnoreCase("ExecPost")) {
                                    // Builds a flat JSON object from the item's parameters, all
                                    // values quoted. Parameters a=1 and b=2 give
                                    // {"a":"1","b":"2"}: the trailing comma is replaced by "}".
                                    // With no parameters the body is empty rather than "{".
                                    String postData = "{";
                                    String jsonDataFormat = "\"%s\":\"%s\",";
                                    for (ParameterItem param : configItem.parameterItems) {
                                        postData = postData.concat(String.format(jsonDataFormat,
                                                param.name, param.value));
                                    }
                                    int len = postData.length();
                                    if (len == 1) {
                                        postData = "";
                                    } else if (postData.charAt(len - 1) == ',') {
                                        postData = postData.substring(0, len - 1).concat("}");
                                    }

                                    AsyncRedfishCommands.getValuesFromPost(client,
                                            RedfishConfigItem.ConstructURI(resourceURIMap
                                                    .get(configItem.getResource()), configItem
                                                    .getPath()), postData, null, this);
                                } else {
                                    // Not supported op
                                    unSupportFunction(callback);
                                }
                            } catch (Exception ex) {
                                callback.handleEvent(null, ex);
                            }
                        }
                        break;

                    case 1:
                        // On failure, the loop below tries each later ExecPost item and skips
                        // other ops. The first POST that goes out returns, and its reply arrives
                        // in case 1 again.
                        if (e != null) {
                            PluginLogger.warn(getNodeAddress() +  "set power state failed with exception:" +
                                    e.getMessage());

                            while (++uriIndex < PowerOnOff.configItems.length) {

                                RedfishConfigItem configItem = PowerOnOff.configItems[uriIndex];

                                if (configItem.op.equalsIgnoreCase("ExecPost")) {
                                    String postData = "{";
                                    String jsonDataFormat = "\"%s\":\"%s\",";
                                    for (ParameterItem param : configItem.parameterItems) {
                                        postData = postData.concat(String.format(jsonDataFormat,
                                                param.name, param.value));
                                    }
                                    int len = postData.length();
                                    if (len == 1) {
                                        postData = "";
                                    } else if (postData.charAt(len - 1) == ',') {
                                        postData = postData.substring(0, len - 1).concat("}");
                                    }

                                    try {
                                        AsyncRedfishCommands.getValuesFromPost(client,
                                                RedfishConfigItem
                                                        .ConstructURI(
                                                                resourceURIMap.get(configItem
                                                                        .getResource()),
                                                                configItem.getPath()), postData,
                                                null, this);
                                        return 0;
                                    } catch (Exception ex) {
                                        // go ahead
                                    }
                                }
                            }
                        }

                        // With a null e this reports success for the POST; otherwise it carries
                        // the last error, after every item has been tried.
                        callback.handleEvent(null, e);
                        break;

                    default:
                        break;
                }
                return 0;
            }

            public SetNodePowerOnOffStateHandler(NodeCommEventHandler callback,
                                                 SystemOnStatusData status, boolean isGraceful) {
                this.callback = callback;
                this.systemStatus = status;
                this.isGraceful = isGraceful;
            }

            public void start() {
                if (!isConnected.get()) {
                    callback.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
                    return;
                }

                // filter out partial soft off request
                if (!systemStatus.isSystemOn && isGraceful) {
                    // A graceful off on a node whose processor type contains "13G" is refused
                    // before any request is made.
                    String fwType = originalSysInfoMap.get(
                            EntityProperty.MGMT_PROCESSOR_TYPE.name());
                    if (fwType != null && fwType.contains("13G")) {
                        callback.handleEvent(null, new PluginUnsupportedOperationException(
                                "Soft off is not supported in this platform"));
                        return;
                    }
                }

                if (systemStatus.isSystemOn)
                    PowerOnOff = platform.get(RedfishAttribute.POWER_ON);
                else if (isGraceful)
                    PowerOnOff = platform.get(RedfishAttribute.SOFT_POWER_OFF);
                else
                    PowerOnOff = platform.get(RedfishAttribute.HARD_POWER_OFF);

                phase = 0;
                try {
                    // Calls the public state reader with this handler as the callback, which is
                    // how the state reply lands in phase 0.
                    getNodePowerOnOffState(this);
                } catch (PluginIllegalArgumentException pe) {
                    callback.handleEvent(null, pe);
                }
            }
        }

        new SetNodePowerOnOffStateHandler(nceh, systemStatus, isGraceful)
                .start();

    }

    @Override
    public void executeNodePowerControl(final NodeCommEventHandler nceh,
                                        PowerControlOption option) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        // Only GRACEFUL_RESTART is handled; any other option reports unsupported without
        // contacting the node.
        if (option != PowerControlOption.GRACEFUL_RESTART) {
            unSupportFunction(nceh);
            return;
        }

        class ExecuteNodePowerControlHandler implements
                NodeCommEventHandler {
            NodeCommEventHandler callback;
            RedfishConfigEntry PowerReset;
            int uriIndex = 0, phase = 0;

            @SuppressWarnings("unchecked")
            @Override
            public int handleEvent(Object result, Throwable e) {
                switch (phase) {
                    case 0:
                        if (e != null) {
                            callback.handleEvent(null, e);
                        } else {
                            SystemOnStatusData currentState = (SystemOnStatusData) result;
                            // A restart is attempted only on a system that reads as on; an off
                            // system gets an operation failure.
                            if (!currentState.isSystemOn) {
                                callback.handleEvent(
                                        null,
                                        new PluginOperationFailedException(
                                                "System is off, could not perform this option"));
                                break;
                            }

                            phase = 1;
                            // The GRACEFUL_RESTART entry is looked up only after the state check,
                            // and a missing or empty entry reports unsupported.
                            PowerReset = platform.get(RedfishAttribute.GRACEFUL_RESTART);
                            try {
                                if (PowerReset == null || PowerReset.configItems.length == 0) {
                                    unSupportFunction(callback);
                                    return 0;
                                }
                                RedfishConfigItem configItem = PowerReset.configItems[uriIndex];
                                // The body is built as in setNodePowerOnOffState: quoted
                                // name/value pairs, or an empty string when the item has no
                                // parameters.
                                if (configItem.op.equalsIgnoreCase("ExecPost")) {
                                    String postData = "{";
                                    String jsonDataFormat = "\"%s\":\"%s\",";
                                    for (ParameterItem param : configItem.parameterItems) {
                                        postData = postData.concat(String.format(jsonDataFormat,
                                                param.name, param.value));
                                    }
                                    int len = postData.length();
                                    if (len == 1) {
                                        postData = "";
                                    } else if (postData.charAt(len - 1) == ',') {
                                        postData = postData.substring(0, len - 1).concat("}");
                                    }

                                    AsyncRedfishCommands.getValuesFromPost(client,
                                            RedfishConfigItem.ConstructURI(resourceURIMap
                                                    .get(configItem.getResource()), configItem
                                                    .getPath()), postData, null, this);
                                } else {
                                    // Not supported op
                                    unSupportFunction(callback);
                                }
                            } catch (Exception ex) {
                                callback.handleEvent(null, ex);
                            }
                        }
                        break;

                    case 1:
                        if (e != null) {
                            PluginLogger.warn(getNodeAddress() +  "execute power control failed with exception:" +
                                    e.getMessage());

                            // Each later ExecPost item gets one try after a failed restart POST.
                            // If none can be sent, or the last one fails, the caller gets the
                            // error.
                            while (++uriIndex < PowerReset.configItems.length) {
                                RedfishConfigItem configItem = PowerReset.configItems[uriIndex];

                                if (configItem.op.equalsIgnoreCase("ExecPost")) {
                                    String postData = "{";
                                    String jsonDataFormat = "\"%s\":\"%s\",";
                                    for (ParameterItem param : configItem.parameterItems) {
                                        postData = postData.concat(String.format(jsonDataFormat,
                                                param.name, param.value));
                                    }
                                    int len = postData.length();
                                    if (len == 1) {
                                        postData = "";
                                    } else if (postData.charAt(len - 1) == ',') {
                                        postData = postData.substring(0, len - 1).concat("}");
                                    }

                                    try {
                                        AsyncRedfishCommands.getValuesFromPost(client,
                                                RedfishConfigItem
                                                        .ConstructURI(
                                                                resourceURIMap.get(configItem
                                                                        .getResource()),
                                                                configItem.getPath()), postData,
                                                null, this);
                                        return 0;
                                    } catch (Exception ex) {
                                        // go ahead
                                    }
                                }
                            }
                        }

                        callback.handleEvent(null, e);
                        break;

                    default:
                        break;
                }
                return 0;
            }

            public ExecuteNodePowerControlHandler(NodeCommEventHandler callback,
                                                  PowerControlOption option) {
                this.callback = callback;
            }

            /**
             * Starts at phase 0 by reading the power state through getNodePowerOnOffState with
             * this handler as its callback.
             */
            public void start() {
                if (!isConnected.get()) {
                    callback.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
                    return;
                }

                phase = 0;
                try {
                    getNodePowerOnOffState(this);
                } catch (PluginIllegalArgumentException pe) {
                    callback.handleEvent(null, pe);
                }
            }
        }

        new ExecuteNodePowerControlHandler(nceh, option).start();
    }

    /**
     * Maps the event severity text: null gives null, "Critical" and "Warning" (any case) give
     * their levels, and any other text is informative.
     */
    private SeverityLevel getSeverityLevel(String severityStr) {
        if (severityStr == null) {
            return null;
        }

        if (severityStr.equalsIgnoreCase("Critical")) {
            return SeverityLevel.CRITICAL;
        }

        if (severityStr.equalsIgnoreCase("Warning")) {
            return SeverityLevel.WARNING;
        }

        return SeverityLevel.INFORMATIVE;
    }

    /**
     * Returns null for a timestamp that the pattern cannot parse, for example one with fractional
     * seconds. A null argument throws NullPointerException, which parsePlatformEvent turns into a
     * null result.
     */
    private Date stringToDate(String dateString) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = null;

        try {
            // The pattern letter Z expects an offset without a colon, so a trailing "+05:30" is
            // rewritten to "+0530" before parsing.
            date = format.parse(dateString.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } catch (final ParseException e) {
            // unparsable timestamp, leave it null
        }

        return date;
    }

    /**
     * Decodes an SNMP trap whose payload is a Redfish event in JSON form and returns null instead
     * of failing when the trap does not fit.
     */
    @Override
    public PlatformEventData parsePlatformEvent(byte[] rawEvent)
            throws PluginIllegalArgumentException {

        if (rawEvent == null) {
            throw new PluginIllegalArgumentException("rawEvent is null");
        }

        try {
            SnmpTrapParser parse = new SnmpTrapParser(rawEvent);
            VariableBinding vb = null;
            String eventInJson = null;

            // Scans the variable bindings for the snmpTrapOID binding and takes its value only
            // when it is an OctetString.
            for (int i = 0; i < parse.getVariableNumber(); i++) {
                vb = parse.getVariable(i);

                if (SnmpConstants.snmpTrapOID.equals(vb.getOid())) {
                    Variable v = vb.getVariable();

                    if (v instanceof OctetString) {
                        eventInJson = v.toString();

                        if (eventInJson != null) {
                            break;
                        }
                    }
                }
            }

            // A trap without such a binding is not an event of this node type and gives null.
            if (eventInJson == null) {
                return null;
            }

            Event event = AsyncRedfishCommands.parseEvent(eventInJson);

            // For isDell14G() nodes, only events whose member id equals recyclingToken (ignoring
            // case) are accepted. A null member id or a null token drops the event.
            if (isDell14G()) {
                String memberId = event.getMemberId();

                if (memberId == null || !memberId.equalsIgnoreCase(recyclingToken)) {
                    return null;
                }
            }

            // The event type comes from the message id through the IPMI sensor mapping, and the
            // source address comes from the trap agent address, not from the node's configured
            // address.
            return new PlatformEventData(
                DcmEventsToFromIpmiSensorsMapping.sensorTypeToEventType(event
                    .getMessageId()),
                stringToDate(event.getEventTimestamp()),
                getSeverityLevel(event.getSeverity()),

                InetAddress.getByName(parse.getAgentAddr()), event
                .getMessage());
        } catch (final Exception e) {
            // Any failure, such as bad JSON, an unresolvable agent address or a null timestamp,
            // gives null rather than an exception.
            return null;
        }
    }

    /**
     * Always null; this plugin reports no SNMP engine id.
     */
    @Override
    public byte[] getNodeSNMPEngineID() {

        return null;
    }

    /**
     * Returns true when any connection setting changed. A setting left out of nodeProperties is
     * reset to its default and also counts as a change, so a partial set always returns true. Null
     * or empty properties return false and change nothing.
     */
    @Override
    public boolean setNodeProperties(Properties nodeProperties)
            throws PluginIllegalArgumentException,
            PluginInitializationException {
        boolean ret = false;

        if (nodeProperties == null || nodeProperties.size() == 0) {
            return false;
        }

        // supported properties list
        if (nodeProperties.containsKey(EntityProperty.HTTPS_ADDRESS.toString())) {
            String newAddress = nodeProperties
                    .getProperty(EntityProperty.HTTPS_ADDRESS.toString());
            // A key that is present but maps to null leaves the current address unchanged.
            if (newAddress != null) {
                if (!address.equals(newAddress)) {
                    address = newAddress;
                    ret = true;
                }
            }
        }
        else {
            // No HTTPS_ADDRESS key clears the address; the user and password below behave the same
            // way.
            address = "";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.HTTP_BASIC_USER
                .toString())) {
            String newUserName = nodeProperties
                    .getProperty(EntityProperty.HTTP_BASIC_USER
                            .toString());
            if (newUserName != null) {
                if (!user.equals(newUserName)) {
                    user = newUserName;
                    ret = true;
                }
            }
        }
        else {
            user = "";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.HTTP_BASIC_PASSWORD
                .toString())) {
            String newPassWord = nodeProperties
                    .getProperty(EntityProperty.HTTP_BASIC_PASSWORD
                            .toString());
            if (newPassWord != null) {
                if (!password.equals(newPassWord)) {
                    password = newPassWord;
                    ret = true;
                }
            }
        }
        else {
            password = "";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.HTTPS_PORT.toString())) {
            String newPort = nodeProperties
                    .getProperty(EntityProperty.HTTPS_PORT.toString());
            if (newPort != null) {
                if (!port.equals(newPort)) {
                    port = newPort;
                    ret = true;
                }
            }
        }
        else {
            // Without HTTPS_PORT the port goes back to "443".
            port = "443";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.AUTHENTICATE_ENTITY
                .toString())) {
            // Boolean.parseBoolean gives true only for "true", in any case; any other text, or
            // null, turns verification off.
            boolean toAuth = Boolean
                    .parseBoolean(nodeProperties
                            .getProperty(EntityProperty.AUTHENTICATE_ENTITY
                                    .toString()));
            if (enableAuth != toAuth) {
                enableAuth = toAuth;
                ret = true;
            }
        }
        else {
            enableAuth = false;
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT
                .toString())) {
            // A non-numeric timeout throws NumberFormatException out of this method, after the
            // earlier settings have already been changed.
            int newTimeout = Integer
                    .parseInt(nodeProperties
                            .getProperty(EntityProperty.REQUESTED_TIMEOUT
                                    .toString()));
            if (timeout != newTimeout) {
                timeout = newTimeout;
                ret = true;
            }
        }
        else {
            timeout = defaultTimeout;
            ret = true;
        }

        // ENTITY_TYPE is stored without affecting the return value.
        if (nodeProperties.containsKey(EntityProperty.ENTITY_TYPE.toString()))
        {
            entityType = nodeProperties.getProperty(EntityProperty.ENTITY_TYPE
                    .toString());
        }

        return ret;
    }

    /**
     * Builds NodeCapabilities from the hard-coded list in CAPABILITIES and then probes each config
     * item in turn. A probe that passes adds its capability type.
     */
    class GetNodeCapsHandler implements NodeCommEventHandler {

        NodeCapabilities nodeCaps = new NodeCapabilities();
        NodeCommEventHandler callback;
        RedfishConfigEntry capabilities;
        int uriIndex;

        /**
         * Maps each identify key to the regular expression that the node's value for it must
         * match, for the current item only.
         */
        HashMap<String, String> identifyMap = new HashMap<String, String>();
        /**
         * Capability type of the current item. If an item lists several identify entries, the last
         * one's type is used.
         */
        NodeCapabilityType type = null;
        /**
         * Response key whose value is read as the POWER sampling interval: the name of the last
         * data item that declared one.
         */
        String interval = null;

        public GetNodeCapsHandler(NodeCommEventHandler callback) {
            capabilities = platform.get(RedfishAttribute.CAPABILITIES);
            this.callback = callback;
        }

        @Override
        public int handleEvent(Object result, Throwable e) {
            // An error or a null result just skips the item; the walk continues below.
            if (e == null && result != null) {
                RedfishConfigItem configItem = capabilities.configItems[uriIndex];

                // For connectivity probes the result is a Boolean compared with the expected
                // value. A mismatch is only logged and adds no capability.
                if (configItem.getOp().equalsIgnoreCase("CheckConnectivity")) {
                    if (result != null &&
                            (configItem.isConnectResult() != ((Boolean) result).booleanValue())) {
                        PluginLogger.warn("could not connect to URI:" +
                                RedfishConfigItem.ConstructURI(
                                        resourceURIMap.get(configItem.getResource()), configItem.getPath()));
                    }
                } else {
                    HashMap<String, String> retHashMap = (HashMap<String, String>) result;

                    if (retHashMap != null) {
                        boolean identifyPass = true;

                        // Every identify key must be present, non-empty and, once trimmed, fully
                        // match its expression. For example, a pattern "[0-9]+" accepts " 42 " but
                        // rejects "4a".
                        for (String idKey : identifyMap.keySet()) {
                            String value = retHashMap.get(idKey);

                            if (value == null || value.isEmpty()) {
                                identifyPass = false;
                                break;
                            }

                            try {
                                Pattern.compile(value);
                            } catch (Exception ex) {
                                // Syntax error in the regular expression
                            }

                            if (!value.trim().matches(identifyMap.get(idKey))) {
                                identifyPass = false;
                                break;
                            }
                        }

                        // An item without identify entries passes as long as a map came back, but
                        // adds nothing because type is null.
                        if (identifyPass && type != null) {
                            nodeCaps.addCapability(type);

                            if (type == NodeCapabilityType.POWER) {
                                try {
                                    // The reported interval is multiplied by 60 into seconds: "2"
                                    // gives 120. An unparsable value leaves the period unchanged.
                                    internalSamplingPeriod = 60 * Integer.parseInt(retHashMap.get(interval));
                                } catch (Throwable ex) {
                                    // do nothing
                                }
                            }
                        }
                    }
                }
            }

            // Probes run one at a time, and the result goes to the caller after the last item.
            uriIndex++;

            if (uriIndex < capabilities.configItems.length) {
                checkURI();
            } else {
                callback.handleEvent(nodeCaps, null);
            }

            return 0;
        }

        /**
         * Resets the per-item state and requests the identify keys plus any data keys for this
         * item.
         */
        void checkURI() {
            RedfishConfigItem configItem = capabilities.configItems[uriIndex];
            ArrayList<String> keyList = new ArrayList<String>();
            identifyMap.clear();
            type = null;

            for (final IdentifyItem item : configItem.identifyItems) {
                identifyMap.put(item.name, item.value);
                type = item.type;
            }

            keyList.addAll(identifyMap.keySet());

            if (configItem.dataItems != null) {
                for (final DataItem item : configItem.dataItems) {
                    keyList.add(item.name);
                    interval = item.name;
                }
            }

            try {
                if (configItem.op.equalsIgnoreCase("GetValuesByCondition")) {
                    AsyncRedfishCommands.GetValuesByCondition(client,
                            RedfishConfigItem.ConstructURI(
                                    resourceURIMap.get(configItem.getResource()), configItem.getPath()),
                            keyList, configItem.condition, this);
                } else if (configItem.op.equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(configItem.getResource()),
                                    configItem.getPath()), keyList, this);
                } else if (configItem.op.equalsIgnoreCase("CheckConnectivity")) {
                    AsyncRedfishCommands.CheckConnectivity(
                            client,
                            RedfishConfigItem.ConstructURI(resourceURIMap
                                    .get(configItem.getResource()), configItem.getPath()),
                            this);
                } else {
                    AsyncRedfishCommands.GetValues(client,
                            RedfishConfigItem.ConstructURI(
                                    resourceURIMap.get(configItem.getResource()), configItem.getPath()),
                            keyList, this);
                }
            } catch (Exception e) {
                // If a probe cannot be sent, the walk ends and the capabilities collected so far
                // are reported as a success.
                callback.handleEvent(nodeCaps, null);
            }
        }

        public void start() {
            // The CAPABILITIES entry is read in the constructor, so a missing entry shows up here
            // and is reported as not connected.
            if (!isConnected.get() || capabilities == null) {
                callback.handleEvent(null, new PluginCommunicationException(getNodeAddress() +
                        "Node is not Connected!"));
                return;
            }

            // Hard-coded capabilities are added before any probe, so they appear even when every
            // probe fails.
            if (capabilities.hardcodedCapabilities != null) {
                for (final NodeCapabilityType type : capabilities.hardcodedCapabilities) {
                    nodeCaps.addCapability(type);
                }
            }

            uriIndex = 0;
            if (capabilities.configItems == null
                    || uriIndex >= capabilities.configItems.length) {
                callback.handleEvent(nodeCaps, null);
            } else {
                checkURI();
            }
        }

    }

    @Override
    public void getNodeCapabilities(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        new GetNodeCapsHandler(nceh).start();
    }

    @Override
    public void recycleNodeEventResource(NodeCommEventHandler nceh,
                                         String pefResource) throws PluginIllegalArgumentException {
        // Stores the given resource as the token before the clear starts, and the handler is
        // started with the flag true.
        recyclingToken = pefResource;
        new RedfishClearNodeEventsDestinationHandler(this, nceh, true).start();
    }

    /**
     * setNodeLocationInfo: This routine will set the location data stored on the
     * node, trying each configured URI until one succeeds.
     *
     * @param info The location information to store
     */

    @Override
    public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        // Sends a PATCH built from the location to the first SET_LOCATION_INFO item and moves to
        // the next item only after a failure.
        class SetNodeLocationInfoHandler implements NodeCommEventHandler {

            NodeCommEventHandler callback;
            RedfishConfigEntry SetLocation;
            LocationInfo location;
            int uriIndex = 0;

            @Override
            public int handleEvent(Object result, Throwable e) {
                // After a failed PATCH, each later item gets one try; an item that cannot be sent,
                // for example because building the body fails, is skipped.
                if (e != null) {

                    while (++uriIndex < SetLocation.configItems.length) {
                        RedfishConfigItem configItem = SetLocation.configItems[uriIndex];
                        try {
                            String patchData = AsyncRedfishCommands
                                    .GetLocationUpdateString(location);
                            AsyncRedfishCommands.ExecPatch(client, RedfishConfigItem
                                    .ConstructURI(
                                            resourceURIMap.get(configItem.getResource()),
                                            configItem.getPath()), patchData, this);

                            return 0;
                        } catch (Exception ex) {
                            // go ahead
                        }
                    }
                }

                // With a null e this is the success report; otherwise it carries the last failure.
                callback.handleEvent(null, e);
                return 0;
            }

            public SetNodeLocationInfoHandler(NodeCommEventHandler callback,
                                              LocationInfo location) {
                this.callback = callback;
                this.location = location;
            }

            public void start() {
                if (!isConnected.get()) {
                    callback.handleEvent(null,
                            new PluginCommunicationException("Node is not Connected!"));
                } else {
                    SetLocation = platform
                            .get(RedfishAttribute.SET_LOCATION_INFO);
                    try {
                        // A missing or empty SET_LOCATION_INFO entry reports unsupported without
                        // sending anything.
                        if (SetLocation == null
                                || SetLocation.configItems.length == 0) {
                            unSupportFunction(callback);
                            return;
                        }

                        RedfishConfigItem configItem = SetLocation.configItems[uriIndex];
                        String patchData = AsyncRedfishCommands
                                .GetLocationUpdateString(location);
                        AsyncRedfishCommands.ExecPatch(client, RedfishConfigItem
                                .ConstructURI(
                                        resourceURIMap.get(configItem.getResource()),
                                        configItem.getPath()), patchData, this);
                    } catch (Exception ex) {
                        callback.handleEvent(null, ex);
                    }
                }
            }
        }

        new SetNodeLocationInfoHandler(nceh, info).start();
    }

    /**
     * Reported as unsupported through the handler, like the load-factor calls below.
     */
    @Override
    public void getStaticCUPSData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getLoadfactors(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setLoadfactors(NodeCommEventHandler nceh,
                               Loadfactors loadfactors) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * getNodePowerMeasurement: Returns the aggregated power measurement of the
     * entire platform.
     *
     * @param nceh defines the event handler for async case
     */

    @Override
    public void getNodePowerMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        // Only isDell14G() and isLenovoPurley() nodes provide power statistics; all others report
        // unsupported.
        if (!isDell14G() && !isLenovoPurley()) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException(
                    "Not supported in this platform"));
            return;
        }

        getNodePowerMeasurementEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    /**
     * getNodePowerMeasurementEx: Returns the power measurement of the requested
     * domain.
     *
     * @param nceh     defines the event handler
     * @param domainId the measurement sensor domain results requested
     */
    @Override
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
                                          StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        if (!isDell14G() && !isLenovoPurley()) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException(
                    "Not supported in this platform"));
            return;
        }

        // Which source answers depends on the domain and the node: CUPS data and CPU or memory
        // power only on isLenovoPurley() nodes, whole-platform power on both kinds.
        switch (domainId) {
            case DYNAMIC_CUPS_DATA:
                if (isLenovoPurley()) {
                    new GetNodeCUPSMetricDataHandler(nceh).start();
                } else {
                    nceh.handleEvent(null, new PluginUnsupportedOperationException(
                            "Not supported in this platform"));
                }

                break;

            case ENTIRE_PLATFORM:
                // For isDell14G() nodes the values come from the local accumulator, not from a
                // request. Reading them also resets them, so each call covers only the samples
                // taken since the previous call, and a call with no new sample gets all -1.
                if (isDell14G()) {
                    PowerMeasurementData ret = new PowerMeasurementData();

                    synchronized (powerData) {
                        ret.avgValue = powerData.avgValue;
                        ret.minValue = powerData.minValue;
                        ret.maxValue = powerData.maxValue;
                        ret.currentValue = powerData.currentValue;
                        powerData.avgValue = powerData.maxValue = powerData.minValue = powerData.currentValue = -1;
                        cycleCount = 0;
                    }

                    nceh.handleEvent(ret, null);
                } else {
                    // Other supported nodes query their own aggregate; aggregateCount from
                    // setPowerSamplingPeriodEx sets the sample count.
                    new GetLenovoNodePowerMetricDataHandler(nceh, domainId).start();
                }

                break;

            case CPU:
            case MEMORY:
                if (isLenovoPurley()) {
                    new GetLenovoNodePowerMetricDataHandler(nceh, domainId).start();
                } else {
                    nceh.handleEvent(null, new PluginUnsupportedOperationException(
                            "Not supported in this platform"));
                }

                break;

            default:
                nceh.handleEvent(null, new PluginUnsupportedOperationException(
                        "Not supported in this platform"));
                break;
        }
    }

    /**
     * Outlet and airflow readings are not provided and report unsupported.
     */
    @Override
    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * getNodeThermalMeasurement: Reads the current thermal measurement from the
     * node, trying each configured URI until one returns valid data.
     *
     * @param nceh defines the event handler for async case
     */

    @Override
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        // Walks the THERMAL items until one returns a usable value; outside isLenovoPurley() nodes
        // the item that worked is cached in thermalURI for later calls.
        class GetNodeThermalMeasurementHandler implements
                NodeCommEventHandler {

            NodeCommEventHandler handler;
            ArrayList<String> keyList = new ArrayList<String>();
            RedfishConfigEntry thermalConfig;
            /**
             * Index into thermalConfig.configItems. It is not used on the cached path, where
             * thermalConfig stays null.
             */
            int uriIndex;

            @SuppressWarnings({"unchecked", "boxing"})
            @Override
            public int handleEvent(Object result, Throwable e) {
                if (e != null) {
                    PluginLogger.warn(getNodeAddress() +  "get thermal failed with exception:" +
                            e.getMessage());
                    // With a cached item there is no fallback: the error goes straight to the
                    // caller.
                    if (thermalURI != null) {
                        handler.handleEvent(null, e);
                    } else {
                        if (isConnected.get() &&
                                thermalConfig != null && thermalConfig.configItems != null) {
                            // Items whose request cannot even be sent are skipped; the first one
                            // sent returns, and its reply comes back here.
                            while (++uriIndex < thermalConfig.configItems.length) {
                                try {
                                    checkURI(thermalConfig.configItems[uriIndex]);
                                    return 0;
                                } catch (Exception ex) {
                                }
                            }

                            if (uriIndex >= thermalConfig.configItems.length) {
                                handler.handleEvent(null, new PluginOperationFailedException(
                                        getNodeAddress() +  "Could not find valid configuration for thermal measurements."));
                            }
                        } else {
                            handler.handleEvent(null, e);
                        }
                    }

                    return 0;
                }

                // With a cached item thermalConfig is null, so the reply is always read as a value
                // map.
                if (thermalConfig != null && thermalConfig.configItems[uriIndex].getOp()
                        .equalsIgnoreCase("CheckConnectivity")) {
                    if (result != null &&
                            (thermalConfig.configItems[uriIndex].isConnectResult() != ((Boolean) result).booleanValue())) {
                        PluginLogger.warn(
                                "could not connect to URI:" + thermalConfig.configItems[uriIndex]);
                    }
                } else {
                    HashMap<String, String> retHashMap = (HashMap<String, String>) result;

                    // The first requested key with a non-empty value is used as the temperature,
                    // and min, max, avg and current all get that single reading.
                    if (retHashMap != null && retHashMap.size() > 0) {
                        for (String key : keyList) {
                            String thermaldata = retHashMap.get(key);

                            if (thermaldata != null && !thermaldata.isEmpty()) {
                                ThermalMeasurementData thermal = new ThermalMeasurementData();
                                thermal.avgValue = Integer.parseInt(thermaldata);

                                // 0xffff and 0xff are treated as no reading and become -1, which
                                // is reported as invalid data below.
                                if (thermal.avgValue == 0xffff || thermal.avgValue == 0xff) {
                                    thermal.avgValue = -1;
                                }

                                thermal.currentValue = thermal.avgValue;
                                thermal.maxValue = thermal.minValue = thermal.avgValue;

                                // store thermal URI
                                if (!isLenovoPurley()) {
                                    // The item is cached even when the value read was invalid, so
                                    // later calls keep using it.
                                    contextLock.lock();
                                    if (thermalURI == null && thermalConfig != null) {
                                        thermalURI = thermalConfig.configItems[uriIndex];
                                    }
                                    contextLock.unlock();
                                }

                                if (thermal.avgValue == -1) {
                                    handler.handleEvent(null, new PluginOperationFailedException(
                                            "Thermal data is not valid!"));
                                } else {
                                    handler.handleEvent(thermal, null);
                                }
                                return 0;
                            }
                        }
                    }
                }

                // A reply without a usable value moves on to the next item; the cached path has no
                // thermalConfig and ends with the configuration error.
                if (isConnected.get() && thermalConfig != null && thermalConfig.configItems != null) {
                    while (++uriIndex < thermalConfig.configItems.length) {
                        try {
                            checkURI(thermalConfig.configItems[uriIndex]);
                            return 0;
                        } catch (Exception ex) {
                        }
                    }

                    if (uriIndex >= thermalConfig.configItems.length) {
                        handler.handleEvent(null, new PluginOperationFailedException(
                                getNodeAddress() +  "Could not find valid configuration for thermal measurements."));
                    }
                } else {
                    handler.handleEvent(null, new PluginOperationFailedException(getNodeAddress() +
                            "Could not find valid configuration for thermal measurements."));
                }

                return 0;
            }

            public GetNodeThermalMeasurementHandler(NodeCommEventHandler handler) {
                this.handler = handler;
            }

            /**
             * Rebuilds the key list from the item's data items and sends the request with the
             * item's op. Unlike the power handlers, it also supports CheckConnectivity.
             */
            private void checkURI(RedfishConfigItem thermal) throws PluginIllegalArgumentException {
                if (thermal == null) {
                    throw new PluginIllegalArgumentException("Invalid therml config");
                }

                keyList.clear();

                for (DataItem data : thermal.dataItems) {
                    keyList.add(data.name);
                }

                if (thermal.op.equalsIgnoreCase("GetValuesByCondition")) {
                    AsyncRedfishCommands.GetValuesByCondition(client, RedfishConfigItem
                            .ConstructURI(
                                    resourceURIMap.get(thermal.getResource()),
                                    thermal.getPath()), keyList, thermal.condition,
                            this);
                } else if (thermal.op
                        .equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                            .ConstructURI(
                                    resourceURIMap.get(thermal.getResource()),
                                    thermal.getPath()), keyList, this);
                } else if (thermal.op
                        .equalsIgnoreCase("CheckConnectivity")) {
                    AsyncRedfishCommands.CheckConnectivity(client, RedfishConfigItem
                            .ConstructURI(
                                    resourceURIMap.get(thermal.getResource()),
                                    thermal.getPath()), this);
                } else {
                    AsyncRedfishCommands.GetValues(client, RedfishConfigItem
                            .ConstructURI(
                                    resourceURIMap.get(thermal.getResource()),
                                    thermal.getPath()), keyList, this);
                }
            }

            /**
             * Uses the cached thermalURI when one exists; otherwise it searches THERMAL from the
             * first item.
             */
            public void start() {
                if (!isConnected.get()) {
                    handler.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
                    return;
                }

                if (thermalURI == null) {
                    try {
                        thermalConfig = platform.get(RedfishAttribute.THERMAL);

                        if (thermalConfig == null || thermalConfig.configItems.length == 0) {
                            unSupportFunction(handler);
                            return;
                        }

                        uriIndex = 0;

                        // Only exceptions thrown while sending move to the next item; once a
                        // request is out, later fallback happens in handleEvent.
                        while (uriIndex < thermalConfig.configItems.length) {
                            try {
                                checkURI(thermalConfig.configItems[uriIndex]);
                                return;
                            } catch (Exception ex) {
                            }

                            ++uriIndex;
                        }

                        if (uriIndex >= thermalConfig.configItems.length) {
                            throw new PluginOperationFailedException(getNodeAddress() +
                                    "Could not find valid configuration for thermal measurements.");
                        }
                    } catch (Exception e) {
                        PluginLogger.error(getNodeAddress() +  "Get thermal failed  with exception:" +
                                e.getMessage());
                        handler.handleEvent(null, e);
                    }
                } else {
                    try {
                        checkURI(thermalURI);
                    } catch (Exception e) {
                        PluginLogger.error(getNodeAddress() +  "Get thermal failed for check uri with exception:" +
                                e.getMessage());
                        handler.handleEvent(null, e);
                    }
                }
            }
        }

        new GetNodeThermalMeasurementHandler(nceh).start();
    }

    @Override
    public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // Sensor readings are not provided and report unsupported.
        unSupportFunction(nceh);
    }

    /**
     * getNodeInstantaneousPowerData: Reads the current power reading from the
     * node, trying each configured URI until one returns data.
     *
     * @param nceh defines the event handler for async case
     */

    @Override
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        // Same search-and-cache pattern as the thermal reader, over the INSTANT_POWER items.
        class GetNodeInstPowerDataHandler implements NodeCommEventHandler {

            NodeCommEventHandler callback;
            ArrayList<String> keyList = new ArrayList<String>();
            RedfishConfigEntry powerConfigs;
            int uriIndex;

            @SuppressWarnings({"unchecked", "boxing"})
            @Override
            public int handleEvent(Object result, Throwable e) {
                if (e != null) {
                    PluginLogger.warn(getNodeAddress() +  "get power failed with exception:" +
                            e.getMessage());
                    // Once powerURI is cached, an error goes straight to the caller without trying
                    // other items.
                    if (powerURI != null) {
                        callback.handleEvent(null, e);
                    } else {
                        if (isConnected.get() &&
                                powerConfigs != null && powerConfigs.configItems != null) {
                            while (++uriIndex < powerConfigs.configItems.length) {
                                try {
                                    checkURI(powerConfigs.configItems[uriIndex]);
                                    return 0;
                                } catch (Exception ex) {
                                }
                            }

                            if (uriIndex >= powerConfigs.configItems.length) {
                                callback.handleEvent(
                                        null,
                                        new PluginOperationFailedException(getNodeAddress() +
                                                "Could not find valid configuration for power measurements."));
                            }
                        } else {
                            callback.handleEvent(null, e);
                        }
                    }

                    return 0;
                }

                HashMap<String, String> retHashMap = (HashMap<String, String>) result;

                // The first requested key with a non-empty value is the reading; the item is
                // cached and the walk stops there.
                if (retHashMap != null && retHashMap.size() > 0) {
                    for (String key : keyList) {
                        String powerdata = retHashMap.get(key);

                        if (powerdata != null && !powerdata.isEmpty()) {
                            InstantaneousPowerData power = new InstantaneousPowerData();
                            power.data = Integer.parseInt(powerdata);
                            // 0xffff becomes -1 only on isLenovoPurley() nodes; on others the raw
                            // value is passed through.
                            if (power.data == 0xffff && isLenovoPurley()) {
                                power.data = -1;
                            }
                            // store power URI
                            contextLock.lock();
                            // powerURI is shared with GetNodePowerMetricDataHandler, which walks
                            // the POWER items. Whichever handler stores a working item first fixes
                            // the item that both use until connect() clears it.
                            if (powerURI == null && powerConfigs != null &&
                                    powerConfigs.configItems != null) {
                                powerURI = powerConfigs.configItems[uriIndex];
                            }
                            contextLock.unlock();

                            callback.handleEvent(power, null);
                            return 0;
                        }
                    }
                }

                if (isConnected.get() && powerConfigs != null && powerConfigs.configItems != null) {
                    while (++uriIndex < powerConfigs.configItems.length) {
                        try {
                            checkURI(powerConfigs.configItems[uriIndex]);
                            return 0;
                        } catch (Exception ex) {
                        }
                    }

                    if (uriIndex >= powerConfigs.configItems.length) {
                        callback.handleEvent(null, new PluginOperationFailedException(getNodeAddress() +
                                "Could not find valid configuration for power measurements."));
                    }
                } else {
                    callback.handleEvent(null, new PluginOperationFailedException(getNodeAddress() +
                            "Could not find valid configuration for power measurements."));
                }

                return 0;
            }

            public GetNodeInstPowerDataHandler(NodeCommEventHandler callback) {
                this.callback = callback;
            }

            /**
             * Sends with GetValuesByCondition, GetValuesFromRoot or, for any other op, GetValues;
             * CheckConnectivity items are not handled specially here.
             */
            private void checkURI(RedfishConfigItem power) throws PluginIllegalArgumentException {
                if (power == null) {
                    throw new PluginIllegalArgumentException("invalid power config!");
                }

                keyList.clear();

                for (DataItem data : power.dataItems) {
                    keyList.add(data.name);
                }

                if (power.op.equalsIgnoreCase("GetValuesByCondition")) {
                    AsyncRedfishCommands.GetValuesByCondition(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, power.condition, this);
                } else if (power.op.equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, this);
                } else {
                    AsyncRedfishCommands.GetValues(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, this);
                }
            }

            public void start() {
                if (!isConnected.get()) {
                    callback.handleEvent(null,
                            new PluginCommunicationException(getNodeAddress() +  "Node is not Connected!"));
                    return;
                }
                // A cached powerURI, possibly stored by the metric task from the POWER entry, is
                // queried directly instead of the INSTANT_POWER items.
                if (powerURI == null) {
                    try {
                        powerConfigs = platform.get(RedfishAttribute.INSTANT_POWER);

                        if (powerConfigs == null || powerConfigs.configItems.length == 0) {
                            unSupportFunction(callback);
                            return;
                        }

                        uriIndex = 0;

                        while (uriIndex < powerConfigs.configItems.length) {
                            try {
                                checkURI(powerConfigs.configItems[uriIndex]);
                                return;
                            } catch (Exception ex) {
                            }

                            ++uriIndex;
                        }

                        if (uriIndex >= powerConfigs.configItems.length) {
                            throw new PluginOperationFailedException(getNodeAddress() +
                                    "Could not find valid configuration for power measurements.");
                        }
                    } catch (Exception e) {
                        PluginLogger.error(getNodeAddress() +  "Get power failed  with exception:" +
                                e.getMessage());
                        callback.handleEvent(null, e);
                    }
                } else {
                    try {
                        checkURI(powerURI);
                    } catch (Exception e) {
                        PluginLogger.error(getNodeAddress() +  "Get power failed for check uri with exception:" +
                                e.getMessage());
                        callback.handleEvent(null, e);
                    }
                }

            }
        }

        new GetNodeInstPowerDataHandler(nceh).start();

    }

    /**
     * getAvailablePowerSamplingPeriods: Returns the min/max power sampling period
     * of the entire platform.
     *
     * @param nceh defines the event handler for async case
     */

    @Override
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // Whole-platform variant of the call below.
        getAvailablePowerSamplingPeriodsEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    /**
     * getAvailablePowerSamplingPeriodsEx: Returns the min/max power sampling
     * period of the requested domain.
     *
     * @param nceh     defines the event handler for async case
     * @param domainId the measurement sensor domain
     */
    @Override
    public void getAvailablePowerSamplingPeriodsEx(
            NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        if (!isDell14G() && !isLenovoPurley()) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException(
                    "Not supported in this platform"));
            return;
        }

        // CPU, memory and CUPS domains are allowed only on isLenovoPurley() nodes; whole-platform
        // is allowed on both, and any other domain is unsupported.
        switch (domainId) {
            case DYNAMIC_CUPS_DATA:
            case CPU:
            case MEMORY:
                if (!isLenovoPurley()) {
                    nceh.handleEvent(null, new PluginUnsupportedOperationException(
                            "Not supported in this platform"));
                    return;
                }

                break;

            case ENTIRE_PLATFORM:
                break;

            default:
                unSupportFunction(nceh);
                return;
        }

        // Returns one range. isDell14G() nodes start at internalSamplingPeriod, e.g. 60..3600,
        // because their samples come from the scheduled task; other nodes allow 1..3600.
        SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];

        samplingPeriods[0] = new SamplingPeriod();
        if (isDell14G()) {
            samplingPeriods[0].minVal = internalSamplingPeriod;
        } else {
            samplingPeriods[0].minVal = 1;
        }
        samplingPeriods[0].maxVal = 3600;
        nceh.handleEvent(samplingPeriods, null);
    }

    @Override
    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        // Completes with a null result; no thermal sampling periods are reported.
        nceh.handleEvent(null, null);
    }

    @Override
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int sp)
            throws PluginIllegalArgumentException {
        setPowerSamplingPeriodEx(nceh, sp, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    @Override
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        removePowerSamplingPeriodEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    /**
     * setPowerSamplingPeriodEx: Sets the power statistics sampling period of the
     * requested domain.
     *
     * @param nceh           defines the event handler
     * @param samplingPeriod seconds
     * @param domainId       the measurement sensor domain to apply the setting
     */

    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
                                         int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }

        // Nodes that are neither isDell14G() nor isLenovoPurley() report unsupported.
        if (!isDell14G() && !isLenovoPurley()) {
            unSupportFunction(nceh);
            return;
        }

        // isDell14G() nodes accept only whole-platform periods that are whole multiples of
        // internalSamplingPeriod, and the local scheduled task is restarted.
        if (isDell14G()) {
            if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
                nceh.handleEvent(null, new PluginUnsupportedOperationException(
                        "Not supported in this platform"));
                return;
            }

            // With internalSamplingPeriod 60, 180 is accepted, while 90 (not a multiple) and 30
            // (too small) are rejected as unsupported.
            if (samplingPeriod < internalSamplingPeriod ||
                    (samplingPeriod % internalSamplingPeriod != 0)) {
                unSupportFunction(nceh);
                return;
            }

            schedulePowerMetricsTask(samplingPeriod);
            nceh.handleEvent(null, null);
        } else {
            switch (domainId) {
                case DYNAMIC_CUPS_DATA:
                case ENTIRE_PLATFORM:
                case CPU:
                case MEMORY:
                    // Other nodes just store how many metric intervals make up the period, with
                    // integer division: 300 gives 300 / 30 = 10, and 45 gives 1. Every listed
                    // domain shares the one count.
                    aggregateCount = samplingPeriod / LENOVO_METRICS_INTERVAL;
                    nceh.handleEvent(null, null);
                    break;

                default:
                    unSupportFunction(nceh);
                    break;
            }
        }
    }

    /**
     * Number of metric intervals requested per aggregate query. It is 0 until first set, and -1
     * after removal, which makes the query handlers refuse to send requests.
     */
    int aggregateCount;

    /**
     * remove power sampling period
     */
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
                                            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        // A null handler is refused with PluginUnsupportedOperationException.
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        if (!isDell14G() && !isLenovoPurley()) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException(
                    "Not supported in this platform"));
            return;
        }

        if (isDell14G()) {
            if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
                nceh.handleEvent(null, new PluginUnsupportedOperationException(
                        "Not supported in this platform"));
                return;
            }

            // isDell14G() nodes stop the scheduled task; powerData keeps the values gathered so
            // far until the next read or scheduling.
            closeTimerTask();
            nceh.handleEvent(null, null);
        } else {
            switch (domainId) {
                case DYNAMIC_CUPS_DATA:
                case ENTIRE_PLATFORM:
                case CPU:
                case MEMORY:
                    // Later aggregate queries then fail with "sampling period is removed!" and end
                    // with the no-valid-configuration error.
                    aggregateCount = -1;
                    nceh.handleEvent(null, null);
                    break;

                default:
                    unSupportFunction(nceh);
                    break;
            }
        }
    }

    @Override
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int sp)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        // Accepted and completed at once; the period is not stored or sent anywhere.
        nceh.handleEvent(null, null);
    }

    @Override
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("event handler is null");

        nceh.handleEvent(null, null);
    }

    @Override
    public void getNodePowerMeasurementInCorrectionTime(
            NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // The remaining measurement calls in this group report unsupported.
        unSupportFunction(nceh);

    }

    @Override
    public void getPSUPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getFanFailureMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getHealthData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Seconds by which the first scheduled power run is moved ahead of the sampling boundary.
     */
    static final int ESTIMATE_NETWORK_DELAY = defaultTimeout;
    /**
     * Seconds per metric interval on isLenovoPurley() nodes; the requested sampling period is
     * divided by it.
     */
    static int LENOVO_METRICS_INTERVAL = 30;
    /**
     * Format arguments are the limit property name, the limit value and the state property name,
     * in that order. With names L and S and limit 300 it yields PowerControl with PowerLimit {"L":
     * 300} and an OEM PowerUtilization {"S": true}.
     */
    static String LENOVO_POWER_CAP = "{\"PowerControl\": [ "
            + "{\"PowerLimit\": {\"%s\": %d},"
            + " \"Oem\" :{\"Lenovo\": {\"PowerUtilization\": {\"%s\": true}}}} ] }";
    /**
     * Only turns the state property off and sends no limit.
     */
    static String LENOVO_POWER_CAP_DISABLE =
            "{\"PowerControl\": [{\"Oem\" :{\"Lenovo\": {\"PowerUtilization\": {\"%s\": false}}}} ] }";

    /**
     * Runs once per scheduled cycle on isDell14G() nodes and folds the returned values into
     * powerData. It never calls a caller's handler; failures are only logged.
     */
    class GetNodePowerMetricDataHandler implements NodeCommEventHandler {
        ArrayList<String> keyList = new ArrayList<String>();
        RedfishConfigEntry powerConfigs;
        int uriIndex;
        /**
         * Maps each response key to its metric kind, "avg", "min", "max" or "cur", which decides
         * how the value is merged.
         */
        HashMap<String, String> metricMap = new HashMap<String, String>();

        @SuppressWarnings({"unchecked", "boxing"})
        @Override
        public int handleEvent(Object result, Throwable e) {
            // Any reply, success or failure, ends the busy state at once so the next cycle may
            // run.
            isMonitoring.set(false);

            if (e != null) {
                // With a cached item a failure is only logged, and the cycle ends without trying
                // other items.
                if (powerURI != null) {
                    PluginLogger.warn(getNodeAddress() +  "get power failed with exception:" +
                            e.getMessage());
                } else {
                    if (isConnected.get() &&
                            powerConfigs != null && powerConfigs.configItems != null) {
                        while (++uriIndex < powerConfigs.configItems.length) {
                            try {
                                checkURI(powerConfigs.configItems[uriIndex]);
                                return 0;
                            } catch (Exception ex) {
                            }
                        }

                        if (uriIndex >= powerConfigs.configItems.length) {
                            PluginLogger.warn(getNodeAddress() +
                                    "Could not find valid configuration for power measurements.");
                        }
                    }
                }

                return 0;
            }

            HashMap<String, String> retHashMap = (HashMap<String, String>) result;

            if (retHashMap != null && retHashMap.size() > 0) {
                // All updates for one reply happen under the powerData monitor, so a concurrent
                // read sees either none or all of them.
                synchronized (powerData) {
                    for (String key : keyList) {
                        String data = retHashMap.get(key);
                        String metric = metricMap.get(key);

                        if (data != null && !data.isEmpty()) {
                            try {
                                int value = Integer.parseInt(data);
                                // running average over the cycles since the last read
                                if (metric.equalsIgnoreCase("avg")) {
                                    // Running mean weighted by cycleCount. After a reset the first
                                    // value v gives (-1 * 0 + v) / 1 = v; then 200 followed by 220
                                    // gives (200 * 1 + 220) / 2 = 210.
                                    powerData.avgValue = (powerData.avgValue * cycleCount +
                                            value) / (cycleCount + 1);
                                    cycleCount++;
                                }

                                if (metric.equalsIgnoreCase("min")) {
                                    // -1 stands for no minimum yet, so the first value always
                                    // replaces it.
                                    if (value < powerData.minValue || powerData.minValue == -1) {
                                        powerData.minValue = value;
                                    }
                                }

                                if (metric.equalsIgnoreCase("max")) {
                                    // The starting -1 is below any real reading, so the first
                                    // non-negative value becomes the maximum.
                                    if (value > powerData.maxValue) {
                                        powerData.maxValue = value;
                                    }
                                }

                                if (metric.equalsIgnoreCase("cur")) {
                                    powerData.currentValue = value;
                                }
                            } catch (Throwable ex) {
                                // do nothing
                            }
                        }
                    }
                }

                // store power URI
                contextLock.lock();
                // Caches the POWER item that answered, in the powerURI field shared with the
                // instantaneous power reader.
                if (powerURI == null && powerConfigs != null && powerConfigs.configItems != null) {
                    powerURI = powerConfigs.configItems[uriIndex];
                }
                contextLock.unlock();

                // One successful reply ends the cycle; the other items are not queried.
                return 0;
            }

            if (isConnected.get() && powerConfigs != null && powerConfigs.configItems != null) {
                while (++uriIndex < powerConfigs.configItems.length) {
                    try {
                        checkURI(powerConfigs.configItems[uriIndex]);
                        return 0;
                    } catch (Exception ex) {
                    }
                }

                if (uriIndex >= powerConfigs.configItems.length) {
                    PluginLogger.warn("Could not find valid configuration for power measurements");
                }
            } else {
                PluginLogger.warn("Could not find valid configuration for power measurements");
            }

            return 0;
        }

        public GetNodePowerMetricDataHandler() {
        }

        /**
         * Adds this item's keys and metric kinds and marks the handler busy before sending, so an
         * overlapping cycle is skipped even while the request is in flight.
         */
        private void checkURI(RedfishConfigItem power) throws PluginIllegalArgumentException {
            if (power == null) {
                throw new PluginIllegalArgumentException("invalid power config!");
            }

            for (DataItem data : power.dataItems) {
                keyList.add(data.name);
                metricMap.put(data.getName(), data.getMetric());
            }

            isMonitoring.set(true);
            if (power.op.equalsIgnoreCase("GetValuesByCondition")) {
                AsyncRedfishCommands.GetValuesByCondition(client, RedfishConfigItem
                        .ConstructURI(resourceURIMap.get(power.getResource()),
                                power.getPath()), keyList, power.condition, this);
            } else if (power.op.equalsIgnoreCase("GetValuesFromRoot")) {
                AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                        .ConstructURI(resourceURIMap.get(power.getResource()),
                                power.getPath()), keyList, this);
            } else {
                AsyncRedfishCommands.GetValues(client, RedfishConfigItem
                        .ConstructURI(resourceURIMap.get(power.getResource()),
                                power.getPath()), keyList, this);
            }
        }

        public void start() {
            if (!isConnected.get()) {
                PluginLogger.warn("Node is not Connected!");
                return;
            }

            // A cycle that starts while the previous request is still open is skipped, so slow
            // replies lower the sample count instead of piling up requests.
            if (isMonitoring.get()) {
                PluginLogger.warn("Power monitoring for last cycle not finished, skip this cycle!");
                return;
            }

            if (powerURI == null) {
                try {
                    powerConfigs = platform.get(RedfishAttribute.POWER);

                    // A missing or empty POWER entry ends the cycle silently.
                    if (powerConfigs == null || powerConfigs.configItems.length == 0) {
                        return;
                    }

                    uriIndex = 0;

                    while (uriIndex < powerConfigs.configItems.length) {
                        try {
                            checkURI(powerConfigs.configItems[uriIndex]);
                            return;
                        } catch (Exception ex) {
                        }

                        ++uriIndex;
                    }

                    if (uriIndex >= powerConfigs.configItems.length) {
                        PluginLogger.warn(getNodeAddress() +
                                "Could not find valid configuration for thermal measurements.");
                    }
                } catch (Exception e) {
                    PluginLogger.error(getNodeAddress() +  "Get power failed  with exception:" +
                            e.getMessage());
                }

                return;
            }

            // With a cached item only that item is queried, and a failure to send is just logged.
            try {
                checkURI(powerURI);
            } catch (Exception e) {
                PluginLogger.warn("Get power failed for check uri with exception:" +
                        e.getMessage());
            }
        }
    }

    /**
     * Queries the node's own min, max and avg aggregate for one domain over aggregateCount
     * intervals, trying each item of the domain's entry until a reply arrives.
     */
    class GetLenovoNodePowerMetricDataHandler implements NodeCommEventHandler {
        ArrayList<String> keyList = new ArrayList<String>();
        RedfishConfigEntry powerConfigs;
        int uriIndex;
        NodeCommEventHandler callback;
        StatisticsDomainId domainId;

        @SuppressWarnings({"unchecked", "boxing"})
        @Override
        public int handleEvent(Object result, Throwable e) {
            // When the node is still connected, a failure moves to the next item; after the last
            // item the caller gets a configuration error naming the domain.
            if (e != null) {
                if (!isConnected.get()) {
                    callback.handleEvent(null, e);
                } else {
                    while (++uriIndex < powerConfigs.configItems.length) {
                        try {
                            checkURI(powerConfigs.configItems[uriIndex]);
                            return 0;
                        } catch (Exception ex) {
                        }
                    }

                    if (uriIndex >= powerConfigs.configItems.length) {
                        callback.handleEvent(null, new PluginOperationFailedException(getNodeAddress() +
                                "Could not find valid configuration for power measurements:" + domainId.name()));
                    }
                }

                return 0;
            }

            // Values in this reply are already integers, keyed by metric name rather than by
            // property name.
            HashMap<String, Integer> retHashMap = (HashMap<String, Integer>) result;

            if (retHashMap != null) {
                PowerMeasurementData powerData = new PowerMeasurementData();

                // A non-empty map fills whichever of Min, Max and Avg are present. An empty map
                // gives -1 in all four fields, and current is never set from a reply.
                if (retHashMap.size() > 0) {
                    for (String key : keyList) {
                        Integer data = retHashMap.get(key);

                        if (data != null) {
                            try {
                                int value = data;
                                if (key.equalsIgnoreCase("Min")) {
                                    powerData.minValue = value;
                                }

                                if (key.equalsIgnoreCase("Max")) {
                                    powerData.maxValue = value;
                                }

                                if (key.equalsIgnoreCase("Avg")) {
                                    powerData.avgValue = value;
                                }
                            } catch (Throwable ex) {
                                // do nothing
                            }
                        }
                    }
                } else {
                    powerData.currentValue = -1;
                    powerData.avgValue = -1;
                    powerData.maxValue = -1;
                    powerData.minValue = -1;
                }

                // A non-null map ends the walk as a success, even when it was empty.
                callback.handleEvent(powerData, null);

                return 0;
            }

            if (!isConnected.get()) {
                callback.handleEvent(null, new PluginCommunicationException(getNodeAddress() +
                        "node is not connected, get power exit."));
            } else {
                while (++uriIndex < powerConfigs.configItems.length) {
                    try {
                        checkURI(powerConfigs.configItems[uriIndex]);
                        return 0;
                    } catch (Exception ex) {
                    }
                }

                if (uriIndex >= powerConfigs.configItems.length) {
                    callback.handleEvent(null,
                            new PluginOperationFailedException(getNodeAddress() +
                                    "Could not find valid configuration for power measurements." + domainId.name()));
                }
            }

            return 0;
        }

        public GetLenovoNodePowerMetricDataHandler(NodeCommEventHandler handler, StatisticsDomainId domainId) {
            this.callback = handler;
            this.domainId = domainId;
        }

        /**
         * The keys requested are the metric names of the data items, which are also the names
         * checked in the reply.
         */
        private void checkURI(RedfishConfigItem power) throws PluginIllegalArgumentException {
            if (power == null) {
                throw new PluginIllegalArgumentException("invalid power config!");
            }

            keyList.clear();
            for (DataItem data : power.dataItems) {
                keyList.add(data.getMetric());
            }

            if (aggregateCount != -1) {
                // Writes the count into the item's condition object, so the count stays on that
                // config item for later requests too.
                power.condition.count = aggregateCount;

                if (power.op.equalsIgnoreCase("GetValuesByCondition")) {
                    AsyncRedfishCommands.GetValuesByCondition(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, power.condition, this);
                } else if (power.op.equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, this);
                } else if (power.op.equalsIgnoreCase("GetMetricsByCondition")) {
                    AsyncRedfishCommands.GetMetricsByCondition(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, power.condition, this);
                } else {
                    AsyncRedfishCommands.GetValues(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(power.getResource()),
                                    power.getPath()), keyList, this);
                }
            } else {
                // Throwing here makes the caller's loop skip the item, so with the period removed
                // every item is skipped.
                throw new PluginIllegalArgumentException("sampling period is removed!");
            }
        }

        public void start() {
            if (!isConnected.get()) {
                callback.handleEvent(null,
                        new PluginCommunicationException(getNodeAddress() +
                                "node is not connected, get cups exit."));
                return;
            }
            try {
                // DYNAMIC_CUPS_DATA and other domains leave powerConfigs null, which is then
                // reported as unsupported.
                switch (domainId) {
                    case ENTIRE_PLATFORM:
                        powerConfigs = platform.get(RedfishAttribute.POWER);
                        break;
                    case CPU:
                        powerConfigs = platform.get(RedfishAttribute.CPU_POWER);
                        break;
                    case MEMORY:
                        powerConfigs = platform.get(RedfishAttribute.MEM_POWER);
                        break;
                    default:
                        break;
                }

                if (powerConfigs == null || powerConfigs.configItems.length == 0) {
                    unSupportFunction(callback);
                    return;
                }

                uriIndex = 0;
                while (uriIndex < powerConfigs.configItems.length) {
                    try {
                        checkURI(powerConfigs.configItems[uriIndex]);
                        return;
                    } catch (Exception ex) {
                    }

                    ++uriIndex;
                }

                if (uriIndex >= powerConfigs.configItems.length) {
                    throw new PluginOperationFailedException(getNodeAddress() +
                            "Could not find valid configuration for power measurements:" + domainId.name());
                }
            } catch (Exception e) {
                PluginLogger.error(getNodeAddress() +  "Get power failed  with exception:" +
                        e.getMessage());
                callback.handleEvent(null, e);
            }
        }
    }

    /**
     * Collects CPU, memory and I/O usage by querying every DYNAMIC_CUPS_DATA item in turn, one
     * metric per item, and reports them together after the last item.
     */
    class GetNodeCUPSMetricDataHandler implements NodeCommEventHandler {
        NodeCommEventHandler callback;
        ArrayList<String> keyList = new ArrayList<String>();
        RedfishConfigEntry cupsConfigs;
        int uriIndex;
        HashMap<String, String> metricMap = new HashMap<String, String>();
        DynamicCUPSData cupsData;
        /**
         * Name of the last data item of the current config item. Matched against "cpu", "mem" and
         * "io", it decides which field this item's value fills.
         */
        String currentMetric = null;

        @SuppressWarnings({"unchecked", "boxing"})
        @Override
        public int handleEvent(Object result, Throwable e) {
            if (e != null) {
                if (!isConnected.get()) {
                    callback.handleEvent(null, e);
                } else {
                    while (++uriIndex < cupsConfigs.configItems.length) {
                        try {
                            checkURI(cupsConfigs.configItems[uriIndex]);
                            return 0;
                        } catch (Exception ex) {
                        }
                    }

                    // After the last item a failure still yields the values gathered so far; only
                    // a run with no successful reply at all ends in an error.
                    if (uriIndex >= cupsConfigs.configItems.length) {
                        if (cupsData != null) {
                            callback.handleEvent(cupsData, null);
                        } else {
                            callback.handleEvent(null,
                                    new PluginOperationFailedException(getNodeAddress() +
                                            "Could not find valid configuration for cups measurements."));
                        }
                    }
                }

                return 0;
            }

            HashMap<String, Integer> retHashMap = (HashMap<String, Integer>) result;

            if (retHashMap != null) {
                // The result object is created on the first non-null reply with every field set to
                // -1, so a metric whose item failed stays -1.
                if (cupsData == null) {
                    cupsData = new DynamicCUPSData();
                    cupsData.CPUUsed = -1;
                    cupsData.MemoryUsed = -1;
                    cupsData.DiskUsed = -1;
                }

                for (String key : keyList) {
                    Integer data = retHashMap.get(key);

                    if (data != null) {
                        try {
                            int value = data;

                            // 0xffff and 0xff are treated as no reading and stored as -1.
                            if (value == 0xffff || value == 0xff) {
                                value = -1;
                            }

                            if (currentMetric.equalsIgnoreCase("cpu")) {
                                cupsData.CPUUsed = value;
                            }

                            if (currentMetric.equalsIgnoreCase("mem")) {
                                cupsData.MemoryUsed = value;
                            }

                            if (currentMetric.equalsIgnoreCase("io")) {
                                cupsData.DiskUsed = value;
                            }
                        } catch (Throwable ex) {
                            //do nothing
                        }
                    }
                }
            }

            // Unlike the other handlers, a successful reply does not end the walk: every item is
            // queried so that each metric gets a value.
            if (!isConnected.get()) {
                callback.handleEvent(null,
                        new PluginCommunicationException(getNodeAddress() +
                                "node is not connected, get cups exit."));
            } else {
                while (++uriIndex < cupsConfigs.configItems.length) {
                    try {
                        checkURI(cupsConfigs.configItems[uriIndex]);
                        return 0;
                    } catch (Exception ex) {
                    }
                }

                if (uriIndex >= cupsConfigs.configItems.length) {
                    if (cupsData != null) {
                        callback.handleEvent(cupsData, null);
                    } else {
                        callback.handleEvent(null,
                                new PluginOperationFailedException(getNodeAddress() +
                                        "Could not find valid configuration for cups measurements."));
                    }
                }
            }

            return 0;
        }

        public GetNodeCUPSMetricDataHandler(NodeCommEventHandler handler) {
            this.callback = handler;
        }

        /**
         * Requests the metric names as keys and remembers the last data item's name as the target
         * field.
         */
        private void checkURI(RedfishConfigItem cups) throws PluginIllegalArgumentException {
            if (cups == null) {
                throw new PluginIllegalArgumentException("invalid power config!");
            }

            keyList.clear();
            for (DataItem data : cups.dataItems) {
                keyList.add(data.metric);
                currentMetric = data.name;
            }

            // As with power, a removed sampling period (-1) makes the item throw, so it is
            // skipped.
            if (aggregateCount != -1) {
                cups.condition.count = aggregateCount;

                if (cups.op.equalsIgnoreCase("GetValuesByCondition")) {
                    AsyncRedfishCommands.GetValuesByCondition(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(cups.getResource()),
                                    cups.getPath()), keyList, cups.condition, this);
                } else if (cups.op.equalsIgnoreCase("GetValuesFromRoot")) {
                    AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(cups.getResource()),
                                    cups.getPath()), keyList, this);
                } else if (cups.op.equalsIgnoreCase("GetMetricsByCondition")) {
                    AsyncRedfishCommands.GetMetricsByCondition(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(cups.getResource()),
                                    cups.getPath()), keyList, cups.condition, this);
                } else {
                    AsyncRedfishCommands.GetValues(client, RedfishConfigItem
                            .ConstructURI(resourceURIMap.get(cups.getResource()),
                                    cups.getPath()), keyList, this);
                }
            } else {
                throw new PluginIllegalArgumentException("sampling period is removed!");
            }
        }

        public void start() {
            if (!isConnected.get()) {
                callback.handleEvent(null,
                        new PluginCommunicationException(getNodeAddress() +
                                "node is not connected, get cups exit."));
                return;
            }
            try {
                cupsConfigs = platform.get(RedfishAttribute.DYNAMIC_CUPS_DATA);

                if (cupsConfigs == null ||
                        cupsConfigs.configItems.length == 0) {
                    unSupportFunction(callback);
                    return;
                }

                uriIndex = 0;
                while (uriIndex < cupsConfigs.configItems.length) {
                    try {
                        checkURI(cupsConfigs.configItems[uriIndex]);
                        return;
                    } catch (Exception ex) {
                    }

                    ++uriIndex;
                }

                if (uriIndex >= cupsConfigs.configItems.length) {
                    throw new PluginOperationFailedException(getNodeAddress() +
                            "Could not find valid configuration for cups measurements.");
                }
            } catch (Exception e) {
                PluginLogger.error(getNodeAddress() +  "Get cups failed  with exception:" +
                        e.getMessage());
                callback.handleEvent(null, e);
            }
        }
    }

    @Override
    public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        // Answered from the local fields without a request; the limit reported is the last one
        // written or read.
        if (!policyEnabled.get()) {
            nceh.handleEvent(
                    null,
                    new PluginOperationFailedException("policy is not enabled!"));
        } else {
            ControlPolicy policy = new ControlPolicy(curLimit.get());
            nceh.handleEvent(policy, null);
        }
    }

    /**
     * Format arguments are the state property name, the limit property name and the limit. With
     * names S and L and limit 300 it gives {"Attributes": {"S":"Enabled", "L": 300}}.
     */
    static String IDRAC_POWER_CAP =
            "{\"Attributes\": {\"%s\":\"Enabled\", \"%s\": %d}}";
    static String IDRAC_POWER_CAP_DISABLE =
            "{\"Attributes\": {\"%s\":\"Disabled\"}}";

    static {
        // Runs after the executor field has been initialized, because static initializers run in
        // textual order.
        powerMetricService.setRemoveOnCancelPolicy(true);
    }

    /**
     * PATCHes a power limit, or with limit -1 turns limiting off, using the CONTROL_POWER_LIMIT
     * items in order until one succeeds.
     */
    class SetNodePowerControlHandler implements NodeCommEventHandler {
        NodeCommEventHandler callback;
        RedfishConfigEntry PolicyControl;
        int uriIndex = 0;
        /**
         * Requested limit in the node's units; -1 means remove the limit.
         */
        int limit;

        @Override
        public int handleEvent(Object result, Throwable e) {
            // Only a successful PATCH updates curLimit and policyEnabled, so a failed request
            // leaves the local view unchanged.
            if (e == null) {
                curLimit.set(limit);
                if (limit == -1) {
                    policyEnabled.set(false);
                } else {
                    policyEnabled.set(true);
                }
            } else {

                // After a failure each later item gets one try, with its own property names and
                // body.
                while (++uriIndex < PolicyControl.configItems.length) {
                    RedfishConfigItem configItem = PolicyControl.configItems[uriIndex];
                    String stateParam = "";
                    String limitParam = "";

                    // The data item with metric "state" names the property that switches limiting
                    // on or off, and the one with "limit" names the limit property; a missing one
                    // stays an empty string.
                    for (DataItem dataItem : configItem.dataItems) {
                        if (dataItem.metric.equalsIgnoreCase("state")) {
                            stateParam = dataItem.name;
                        }

                        if (dataItem.metric.equalsIgnoreCase("limit")) {
                            limitParam = dataItem.name;
                        }
                    }

                    String patchData;

                    // The body format depends on the node kind: an Attributes object for
                    // isDell14G() nodes, and the PowerControl form for others.
                    if (limit != -1) {
                        if (isDell14G()) {
                            patchData = String.format(IDRAC_POWER_CAP, stateParam, limitParam, limit);
                        } else {
                            patchData = String.format(LENOVO_POWER_CAP, limitParam, limit, stateParam);
                        }
                    } else {
                        if (isDell14G()) {
                            patchData = String.format(IDRAC_POWER_CAP_DISABLE, stateParam);
                        } else {
                            patchData = String.format(LENOVO_POWER_CAP_DISABLE, stateParam);
                        }
                    }
                    try {
                        AsyncRedfishCommands.ExecPatch(client, RedfishConfigItem.ConstructURI(
                                resourceURIMap.get(configItem.getResource()), configItem.getPath()),
                                patchData, this);

                        return 0;
                    } catch (Exception ex) {
                        //go ahead
                    }
                }
            }

            // With a null e this is the success report; otherwise it carries the last failure.
            callback.handleEvent(null, e);
            return 0;
        }

        public SetNodePowerControlHandler(NodeCommEventHandler callback, int limit) {
            this.callback = callback;
            this.limit = limit;
        }

        public void start() {
            if (!isConnected.get()) {
                callback.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
                return;
            }

            PolicyControl = platform.get(RedfishAttribute.CONTROL_POWER_LIMIT);
            try {
                if (PolicyControl == null ||
                        PolicyControl.configItems.length == 0) {
                    unSupportFunction(callback);
                    return;
                }

                // Starts with the first item; fallback to later items happens only in handleEvent.
                RedfishConfigItem configItem = PolicyControl.configItems[uriIndex];
                String stateParam = "";
                String limitParam = "";

                for (DataItem dataItem : configItem.dataItems) {
                    if (dataItem.metric.equalsIgnoreCase("state")) {
                        stateParam = dataItem.name;
                    }

                    if (dataItem.metric.equalsIgnoreCase("limit")) {
                        limitParam = dataItem.name;
                    }
                }


                String patchData;
                if (limit != -1) {
                    if (isDell14G()) {
                        patchData = String.format(IDRAC_POWER_CAP, stateParam, limitParam, limit);
                    } else {
                        patchData = String.format(LENOVO_POWER_CAP, limitParam, limit, stateParam);
                    }
                } else {
                    if (isDell14G()) {
                        patchData = String.format(IDRAC_POWER_CAP_DISABLE, stateParam);
                    } else {
                        patchData = String.format(LENOVO_POWER_CAP_DISABLE, stateParam);
                    }
                }


                AsyncRedfishCommands.ExecPatch(client, RedfishConfigItem.ConstructURI(
                        resourceURIMap.get(configItem.getResource()), configItem.getPath()),
                        patchData, this);
            } catch (Exception ex) {
                callback.handleEvent(null, ex);
            }
        }
    }

    @Override
    public void setNodePowerControlPolicy(final NodeCommEventHandler nceh,
                                          ControlPolicy cp) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        if (!isDell14G() && !isLenovoPurley()) {
            unSupportFunction(nceh);
            return;
        }

        // A request for the limit that is already active completes at once without a PATCH.
        if (!(policyEnabled.get() && cp.getLimit() == curLimit.get())) {
            // The limit has to lie within the range read by getNodePowerDrawRange, bounds
            // included. With a range of 100..500, 500 is sent and 600 reports unsupported.
            if (powerDrawRange != null && cp.getLimit() <= powerDrawRange.maxPowerDraw &&
                    cp.getLimit() >= powerDrawRange.minPowerDraw) {
                new SetNodePowerControlHandler(nceh, cp.getLimit()).start();
            } else {
                unSupportFunction(nceh);
                return;
            }
        } else {
            // the requested limit is already active
            nceh.handleEvent(null, null);
        }
    }

    @Override
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
                                            ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        if (!isDell14G() && !isLenovoPurley()) {
            unSupportFunction(nceh);
            return;
        }

        // Only whole-platform limits are accepted; other domains report unsupported.
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
            unSupportFunction(nceh);
        } else {
            setNodePowerControlPolicy(nceh, cp);
        }
    }

    @Override
    public void removeNodePowerControlPolicy(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        if (!isDell14G() && !isLenovoPurley()) {
            unSupportFunction(nceh);
            return;
        }

        // Removal is a PATCH with limit -1, which disables limiting and, on success, sets curLimit
        // back to -1.
        new SetNodePowerControlHandler(nceh, -1).start();
    }

    @Override
    public void clearAllNodePowerControlPolicies(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");

        if (!isDell14G() && !isLenovoPurley()) {
            unSupportFunction(nceh);
            return;
        }

        // Same request as removeNodePowerControlPolicy, since only one policy is kept per node.
        new SetNodePowerControlHandler(nceh, -1).start();
    }

    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        if (!isLenovoPurley() && !isDell14G()) {
            unSupportFunction(nceh);
            return;
        }

        // Reads the range, current limit and enabled state from every CONTROL_POWER_LIMIT item in
        // turn and reports the resulting PowerDrawRange.
        class GetNodePowerDrawHandler implements
                NodeCommEventHandler {

            NodeCommEventHandler callback;
            /**
             * The entry is read when the handler is built; a missing entry makes start() report
             * not connected.
             */
            RedfishConfigEntry policy = platform.get(RedfishAttribute.CONTROL_POWER_LIMIT);
            int uriIndex;
            HashMap<String, String> metricMap = new HashMap<String, String>();
            ArrayList<String> keyList = new ArrayList<String>();

            @SuppressWarnings({"unchecked", "boxing"})
            @Override
            public int handleEvent(Object result, Throwable e) {
                // A failed or empty reply just moves on to the next item.
                if (e == null && result != null) {
                    HashMap<String, String> retHashMap = (HashMap<String, String>) result;

                    if (retHashMap != null) {
                        for (String key : keyList) {
                            String data = retHashMap.get(key);
                            String metric = metricMap.get(key);

                            if (data != null && !data.isEmpty()) {
                                try {
                                    // "Enabled" or "true", ignoring case, means limiting is on;
                                    // any other state value means off.
                                    if (metric.equalsIgnoreCase("state")) {
                                        if (data.equalsIgnoreCase("Enabled") || data.equalsIgnoreCase("true")) {
                                            policyEnabled.set(true);
                                        } else {
                                            policyEnabled.set(false);
                                        }

                                        continue;
                                    }

                                    int value = Integer.parseInt(data);

                                    // 0xffff is treated as no value and stored as -1.
                                    if (value == 0xffff) {
                                        value = -1;
                                    }

                                    // The range object is created on the first numeric value, so
                                    // it stays null when no item returns one.
                                    if (powerDrawRange == null) {
                                        powerDrawRange = new PowerDrawRange();
                                    }

                                    if (metric.equalsIgnoreCase("min")) {
                                        powerDrawRange.minPowerDraw = value;
                                    }

                                    if (metric.equalsIgnoreCase("max")) {
                                        powerDrawRange.maxPowerDraw = value;
                                    }

                                    // The current limit read from the node replaces curLimit
                                    // directly.
                                    if (metric.equalsIgnoreCase("limit")) {
                                        curLimit.set(value);
                                    }
                                } catch (Throwable ex) {
                                    // do nothing
                                }
                            }
                        }
                    }
                }

                // Every item is queried. The reply to the last one triggers the result, which may
                // be null when no numeric value was parsed.
                if (++uriIndex < policy.configItems.length) {
                    checkURI();
                } else {
                    callback.handleEvent(powerDrawRange, null);
                }

                return 0;
            }

            public GetNodePowerDrawHandler(NodeCommEventHandler callback) {
                this.callback = callback;
            }

            /**
             * Adds this item's keys and metric kinds and sends the request with the item's op.
             */
            void checkURI() {
                RedfishConfigItem configItem = policy.configItems[uriIndex];
                metricMap.clear();

                if (configItem.dataItems != null) {
                    for (final DataItem data : configItem.dataItems) {
                        keyList.add(data.getName());
                        metricMap.put(data.getName(), data.getMetric());
                    }
                }

                try {
                    if (configItem.op.equalsIgnoreCase("GetValuesByCondition")) {
                        AsyncRedfishCommands.GetValuesByCondition(client,
                                RedfishConfigItem.ConstructURI(
                                        resourceURIMap.get(configItem.getResource()), configItem.getPath()),
                                keyList, configItem.condition, this);
                    } else if (configItem.op.equalsIgnoreCase("GetValuesFromRoot")) {
                        AsyncRedfishCommands.GetValuesFromRoot(client, RedfishConfigItem
                                .ConstructURI(resourceURIMap.get(configItem.getResource()),
                                        configItem.getPath()), keyList, this);
                    } else {
                        AsyncRedfishCommands.GetValues(client,
                                RedfishConfigItem.ConstructURI(
                                        resourceURIMap.get(configItem.getResource()), configItem.getPath()),
                                keyList, this);
                    }
                } catch (Exception e) {
                    // If a request cannot be sent, the walk stops and whatever range has been
                    // parsed so far is reported as success.
                    callback.handleEvent(powerDrawRange, null);
                }
            }

            public void start() {
                if (!isConnected.get() || policy == null) {
                    callback.handleEvent(null, new PluginCommunicationException(getNodeAddress() +
                            "Node is not Connected!"));
                    return;
                }

                uriIndex = 0;

                // An entry without items means the node offers no power limit, which is reported
                // as unsupported.
                if (policy.configItems == null || uriIndex >= policy.configItems.length) {
                    callback.handleEvent(null, new PluginUnsupportedOperationException(
                            "This platform does not support power policy!"));
                } else {
                    checkURI();
                }
            }

        }

        new GetNodePowerDrawHandler(nceh).start();
    }

    @Override
    public void setNodePowerDrawRange(NodeCommEventHandler nceh, PowerDrawRange pdr)
            throws PluginIllegalArgumentException {
        // The range is only read, never written, so setting it reports unsupported.
        unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerControlPolicyEx(final NodeCommEventHandler nceh,
                                               StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        // Only whole-platform removal is handled; it goes through removeNodePowerControlPolicy,
        // including that method's null check.
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
            unSupportFunction(nceh);
        } else {
            removeNodePowerControlPolicy(nceh);
        }
    }

    @Override
    public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // Core disabling and the efficiency policy calls report unsupported.
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerEfficientPolicy(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerEfficientPolicy(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

}
