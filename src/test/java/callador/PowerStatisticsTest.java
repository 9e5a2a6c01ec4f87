/*
 * Tests sampling periods, power measurements and power capping on each mockup's platform. Results
 * are read back from the plug-in and, for capping, from the attributes or power resource the
 * RedfishBmc server keeps. A PATCH to the server merges nested objects key by key, so only the
 * named attribute changes.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import org.junit.jupiter.api.Test;

/**
 * Power statistics, power draw range and power capping.
 */
class PowerStatisticsTest extends PluginTestSupport {

    private static final String attributes = "/redfish/v1/Managers/iDRAC.Embedded.1/Attributes";

    @Test
    void dell14GAggregatesPowerEachSamplingPeriod() throws Exception {
        connected("dell-idrac9.json");
        // A 90 second period is expected to be refused on this platform while 120 is accepted.
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(h -> node.setPowerSamplingPeriod(h, 90)));
        ok(h -> node.setPowerSamplingPeriod(h, 120));

        // one cycle of the scheduled task, run now rather than at the next sampling boundary
        node.powerMonitorTask.run();
        PowerMeasurementData power;
        // run may return before the measurement it starts has answered. The loop therefore polls
        // every 100 ms for up to 10 seconds until the average is no longer -1, and on timeout the
        // asserts below see the -1 values.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(100);
            power = ok(node::getNodePowerMeasurement);
        } while (power.avgValue == -1 && System.currentTimeMillis() < end);
        assertEquals(224, power.currentValue);
        assertEquals(198, power.minValue);
        assertEquals(287, power.maxValue);
        assertEquals(231, power.avgValue);

        ok(node::removePowerSamplingPeriod);
        // Removing the period is expected to cancel the scheduled task and leave the field null.
        assertEquals(null, node.powerMonitorTask);
    }

    @Test
    void lenovoTakesTheLastSamplesOfTheSamplingPeriod() throws Exception {
        connected("lenovo-purley.json");
        ok(h -> node.setPowerSamplingPeriodEx(h, 300, StatisticsDomainId.CPU));
        PowerMeasurementData cpu = ok(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU));
        assertEquals(129, cpu.minValue);
        assertEquals(171, cpu.maxValue);
        assertEquals(147, cpu.avgValue);

        // This domain answers with DynamicCUPSData instead of PowerMeasurementData, and ok casts
        // to whichever type the variable asks for.
        DynamicCUPSData cups = ok(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA));
        assertEquals(40, cups.CPUUsed);
        assertEquals(61, cups.MemoryUsed);
        assertEquals(10, cups.DiskUsed);
    }

    @Test
    void lenovoMeasurementFailsOnceTheSamplingPeriodIsRemoved() throws Exception {
        connected("lenovo-purley.json");
        ok(h -> node.removePowerSamplingPeriodEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
        // Removing the ENTIRE_PLATFORM period is expected to affect the plain
        // getNodePowerMeasurement as well.
        assertInstanceOf(PluginOperationFailedException.class, fails(node::getNodePowerMeasurement));
    }

    @Test
    void powerDrawRangeReadsTheCappingState() throws Exception {
        connected("dell-idrac9.json");
        // Only the cap setting changes, so the limit read back, 500, is expected to come from the
        // mockup's unchanged cap value.
        patch(attributes, "{\"Attributes\": {\"ServerPwr.1.PowerCapSetting\": \"Enabled\"}}");
        PowerDrawRange range = ok(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(253, range.minPowerDraw);
        assertEquals(750, range.maxPowerDraw);
        assertEquals(500, this.<ControlPolicy>ok(node::getNodePowerControlPolicy).getLimit());
    }

    @Test
    void dellPowerCapping() throws Exception {
        connected("dell-idrac9.json");
        // refused until the power draw range is read
        assertInstanceOf(PluginUnsupportedOperationException.class,
                fails(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(400))));
        ok(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        // 900 is above the 750 maximum this mockup gives for the range, so it is refused even
        // after the range is read.
        assertInstanceOf(PluginUnsupportedOperationException.class,
                fails(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(900))));

        // value returns the attribute as text, hence the comparison with "400".
        ok(h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(400), StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals("Enabled", value(attributes, "ServerPwr.1.PowerCapSetting"));
        assertEquals("400", value(attributes, "ServerPwr.1.PowerCapValue"));
        assertEquals(400, this.<ControlPolicy>ok(node::getNodePowerControlPolicy).getLimit());

        ok(node::clearAllNodePowerControlPolicies);
        assertEquals("Disabled", value(attributes, "ServerPwr.1.PowerCapSetting"));
        // Once capping is disabled, reading the policy must fail with a message saying it is not
        // enabled.
        assertTrue(fails(node::getNodePowerControlPolicy).getMessage().contains("not enabled"));
    }

    @Test
    void lenovoPowerCapping() throws Exception {
        connected("lenovo-purley.json");
        // The range is read first, as in dellPowerCapping, before a limit is set.
        ok(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        ok(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(400)));
        assertEquals("true", value("/redfish/v1/Chassis/1/Power", "EnablePowerCapping"));
        assertEquals("400", value("/redfish/v1/Chassis/1/Power", "LimitInWatts"));

        ok(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
        // Removal is expected to turn capping off, and only that flag is checked.
        assertEquals("false", value("/redfish/v1/Chassis/1/Power", "EnablePowerCapping"));
    }
}
