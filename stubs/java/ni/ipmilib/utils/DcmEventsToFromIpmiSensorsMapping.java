// Stand-in for the host's IPMI helper library, which cannot be had here: maps a sensor to its event type.
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

public class DcmEventsToFromIpmiSensorsMapping {

    /**
     * The letters that open the last dot-separated part of a Redfish message id name the sensor, as in
     * iDRAC.2.5.PSU0003; other sensors have no event type.
     */
    public static NodeCapabilityType sensorTypeToEventType(String messageId) {
        if (messageId == null) {
            return null;
        }
        String sensor = messageId.substring(messageId.lastIndexOf('.') + 1).replaceAll("[^A-Za-z].*", "")
                .toUpperCase();
        switch (sensor) {
        case "FAN":
            return NodeCapabilityType.FAN_EVENT;
        case "PSU":
        case "PSUA":
            return NodeCapabilityType.POWER_SUPPLY_EVENT;
        case "PWR":
            return NodeCapabilityType.POWER_UNIT_EVENT;
        case "CPU":
            return NodeCapabilityType.PROCESSOR_THERMAL_TRIP;
        default:
            return null;
        }
    }
}
