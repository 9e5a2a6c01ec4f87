/*
 * Reads the node's inventory and measurements through the plug-in and compares them with values in
 * the mockups. Some tests first PATCH the RedfishBmc server to reach a branch. The server merges a
 * PATCH into its copy element by element, so a patched array keeps any elements beyond those
 * listed and keeps the unmentioned fields of listed objects.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * System information, capabilities, power state, temperature, power and location.
 */
class InformationTest extends PluginTestSupport {

    @Test
    void sysInfoOfDellIdrac9() throws Exception {
        connected("dell-idrac9.json");
        NodeSysInfo info = ok(node::getNodeSysInfo);
        assertEquals("Redfish PowerEdge R740", info.deviceModel);
        assertEquals("iDRAC9", info.mngFirmwareType);
        assertEquals("IDRAC9_Monolithic", info.iDracType);
        assertEquals("3.30.30.30", info.nodeFirmwareVer);
        assertEquals("7X2KQ42", info.nodePlatformId);
        assertEquals("50:9a:4c:7f:2e:11", info.nodeMacAddress);
        assertEquals("DC1/Room 2/A3/R12/7", info.idracLocation);
        assertEquals("2U", info.deviceSize);
    }

    @Test
    void sysInfoOfLenovoJoinsManufacturerAndModel() throws Exception {
        connected("lenovo-purley.json");
        NodeSysInfo info = ok(node::getNodeSysInfo);
        assertEquals("Lenovo - ThinkSystem SR650", info.deviceModel);
        assertEquals("J30A1B2C", info.nodePlatformId);
        assertTrue(info.hasTMMLicense);
    }

    @Test
    void capabilitiesSetThePowerSamplingPeriod() throws Exception {
        connected("dell-idrac9.json");
        // Only IntervalInMin of the first PowerControl entry changes. Its 2 minutes are expected
        // back as 120, the minimum of the first sampling period.
        patch("/redfish/v1/Chassis/System.Embedded.1/Power", "{\"PowerControl\": [{\"PowerMetrics\": {\"IntervalInMin\": 2}}]}");
        NodeCapabilities caps = ok(node::getNodeCapabilities);
        // Order matters here, since assertEquals compares the lists element by element.
        assertEquals(Arrays.asList(NodeCapabilityType.FAN_EVENT, NodeCapabilityType.POWER_SUPPLY_EVENT,
                NodeCapabilityType.POWER_UNIT_EVENT, NodeCapabilityType.PROCESSOR_THERMAL_TRIP,
                NodeCapabilityType.POWER, NodeCapabilityType.THERMAL, NodeCapabilityType.POWER_CONTROL), caps.capabilities);
        SamplingPeriod[] periods = ok(node::getAvailablePowerSamplingPeriods);
        assertEquals(120, periods[0].minVal);
    }

    @Test
    void capabilitiesLeaveOutWhatDoesNotMatch() throws Exception {
        connected("lenovo-purley.json");
        // The empty first element leaves the first sensor as it was, and the second sensor's
        // reading becomes a string. The thermal capability is then expected to drop out, leaving
        // power and power control.
        patch("/redfish/v1/Chassis/1/Thermal", "{\"Temperatures\": [{}, {\"ReadingCelsius\": \"n/a\"}]}");
        NodeCapabilities caps = ok(node::getNodeCapabilities);
        assertEquals(Arrays.asList(NodeCapabilityType.POWER, NodeCapabilityType.POWER_CONTROL), caps.capabilities);
    }

    @Test
    void powerStateAndLicenseOfLenovo() throws Exception {
        connected("lenovo-purley.json");
        // Tier2 is expected to read as unlicensed while the system still reports on.
        patch("/redfish/v1/Managers/1", "{\"LicenseTier\": \"Tier2\"}");
        SystemOnStatusData state = ok(node::getNodePowerOnOffState);
        assertTrue(state.isSystemOn);
        assertEquals(false, state.isLicensed);
    }

    @Test
    void inletTemperatureComesFromTheIntakeSensor() throws Exception {
        connected("dell-idrac9.json");
        ThermalMeasurementData thermal = ok(node::getNodeThermalMeasurement);
        assertEquals(23, thermal.currentValue);
        assertEquals(23, thermal.avgValue);
    }

    @Test
    void invalidTemperatureFails() throws Exception {
        connected("dell-idrac9.json");
        // A reading of 255 in the second sensor is expected to be taken as invalid, so the call
        // fails instead of reporting a value.
        patch("/redfish/v1/Chassis/System.Embedded.1/Thermal", "{\"Temperatures\": [{}, {\"ReadingCelsius\": 255}]}");
        assertInstanceOf(PluginOperationFailedException.class, fails(node::getNodeThermalMeasurement));
    }

    @Test
    void instantaneousPower() throws Exception {
        connected("enclosure.json");
        // The type witness is needed because ok infers T only from a target type, and reading
        // .data directly gives it none.
        assertEquals(1840, this.<InstantaneousPowerData>ok(node::getNodeInstantaneousPowerData).data);
    }

    @Test
    void locationIsWrittenToTheChassis() throws Exception {
        connected("dell-idrac9.json");
        LocationInfo location = new LocationInfo();
        location.room = "Room 5";
        location.row = "B1";
        location.rack = "R3";
        location.rackOffset = 12;
        ok(h -> node.setNodeLocationInfo(h, location));
        // value returns text, so the int rackOffset 12 is compared as "12".
        assertEquals("Room 5", value("/redfish/v1/Chassis/System.Embedded.1", "Room"));
        assertEquals("12", value("/redfish/v1/Chassis/System.Embedded.1", "RackOffset"));
    }
}
