/*
 * Runs calls the plug-in is expected to refuse and checks that each fails with
 * PluginUnsupportedOperationException. Also checks the methods that answer with fixed values on a
 * node that start created but never connected.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import org.junit.jupiter.api.Test;

/**
 * What the plug-in does not support, and its fixed answers.
 */
class UnsupportedTest extends PluginTestSupport {

    @Test
    void unsupportedFunctions() throws Exception {
        connected("dell-idrac9.json");
        // Calls that need more than a handler are wrapped in lambdas so they fit Call, and one
        // loop checks them in order.
        Call[] calls = {node::getNodeSelState, node::getStaticCUPSData, node::getLoadfactors,
            h -> node.setLoadfactors(h, new Loadfactors()), node::getNodeOutletThermalMeasurement,
            node::getNodeAirflowMeasurement, node::getNodeSensorMeasurement,
            node::getNodePowerMeasurementInCorrectionTime, node::getPSUPowerData,
            node::getNodeTempHealthSensorMeasurement, node::getFanFailureMeasurement, node::getHealthData,
            h -> node.setNodePowerDrawRange(h, new PowerDrawRange()), h -> node.disableCore(1, h),
            node::setNodePowerEfficientPolicy, node::removeNodePowerEfficientPolicy,
            h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU)};
        for (Call call : calls) {
            assertInstanceOf(PluginUnsupportedOperationException.class, fails(call));
        }
    }

    @Test
    void statisticsAndCappingAreNotSupportedOnOtherPlatforms() throws Exception {
        connected("enclosure.json");
        // On the enclosure platform, sampling periods, capping removal and temperature are
        // expected to be unsupported.
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(node::getAvailablePowerSamplingPeriods));
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(node::removeNodePowerControlPolicy));
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(node::getNodeThermalMeasurement));
    }

    @Test
    void fixedAnswers() throws Exception {
        // start without connect, so these answers must not need a connection.
        start("dell-idrac9.json");
        assertEquals("", ok(node::sendTestPlatformEvent));
        assertNull(node.getNodeSNMPEngineID());
        assertNull(ok(node::getNodeSysInfoBottomHalf));
        assertNull(ok(node::getAvailableThermalSamplingPeriods));
        assertNull(ok(h -> node.setThermalSamplingPeriod(h, 60)));
        assertNull(ok(node::removeThermalSamplingPeriod));
        // The address text is built from HTTPS_ADDRESS and the port given at start.
        assertEquals("[Address:127.0.0.1, Port:" + bmc.getPort() + "]", node.getNodeAddress());
    }
}
