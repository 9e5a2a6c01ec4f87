// Stand-in for the Redfish client library, which cannot be had here: a configuration class read by Gson from RedfishConfig.json.
package ni.asynchttplib;

/**
 * The jobs a platform definition configures, each with its own config entry.
 */
public enum RedfishAttribute {
    CONNECT, GET_SYS_INFO, CAPABILITIES, MONITORING_SYSTEM_ON_STATUS, MONITOR_TMM_STATE,
    POWER_ON, SOFT_POWER_OFF, HARD_POWER_OFF, GRACEFUL_RESTART,
    THERMAL, INSTANT_POWER, POWER, CPU_POWER, MEM_POWER, DYNAMIC_CUPS_DATA,
    CONTROL_POWER_LIMIT, SET_LOCATION_INFO
}
