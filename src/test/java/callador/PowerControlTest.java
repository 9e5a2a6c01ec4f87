/*
 * Checks power control by the requests the RedfishBmc server logs, each as method, path and body,
 * and by the PowerState the server then holds. The server sets Off for a ForceOff or
 * GracefulShutdown reset and On for any other type, so a state check tells only which of these two
 * groups was sent.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Power on and off, and graceful restart.
 */
class PowerControlTest extends PluginTestSupport {

    private static final String system = "/redfish/v1/Systems/System.Embedded.1";
    /**
     * Filled in with the ResetType. The body must match the plug-in's JSON character for
     * character, without spaces.
     */
    private static final String reset = "POST " + system + "/Actions/ComputerSystem.Reset {\"ResetType\":\"%s\"}";

    static SystemOnStatusData on(boolean isSystemOn) {
        SystemOnStatusData status = new SystemOnStatusData();
        status.isSystemOn = isSystemOn;
        return status;
    }

    @Test
    void powerOffAndOn() throws Exception {
        connected("dell-idrac9.json");
        requests();
        ok(h -> node.setNodePowerOnOffState(h, on(false), false));
        // Turning off is expected to read the power state with a GET first and then send a hard
        // off.
        assertEquals(Arrays.asList("GET " + system, String.format(reset, "ForceOff")), requests());
        assertEquals("Off", value(system, "PowerState"));

        ok(h -> node.setNodePowerOnOffState(h, on(true), false));
        assertEquals("On", value(system, "PowerState"));
    }

    @Test
    void softOffOn14GButNotOn13G() throws Exception {
        connected("dell-idrac9.json");
        ok(h -> node.setNodePowerOnOffState(h, on(false), true));
        assertEquals("Off", value(system, "PowerState"));

        start("dell-idrac9.json");
        // Changing the manager's Model before connect is expected to make the same mockup match
        // the other platform entry checked below.
        patch("/redfish/v1/Managers/iDRAC.Embedded.1", "{\"Model\": \"13G Monolithic\"}");
        ok(node::connect);
        assertEquals(RedfishConfig.platforms.get("Dell iDRAC8"), node.platform);
        assertInstanceOf(PluginUnsupportedOperationException.class,
                fails(h -> node.setNodePowerOnOffState(h, on(false), true)));
        // Power stays On, so no reset from the Off group was sent.
        assertEquals("On", value(system, "PowerState"));
    }

    @Test
    void nothingIsSentWhenAlreadyInThatState() throws Exception {
        connected("dell-idrac9.json");
        requests();
        ok(h -> node.setNodePowerOnOffState(h, on(true), false));
        // When the requested state already holds, only the state read is sent.
        assertEquals(Arrays.asList("GET " + system), requests());
    }

    @Test
    void gracefulRestartOnlyWhenOn() throws Exception {
        connected("dell-idrac9.json");
        requests();
        ok(h -> node.executeNodePowerControl(h, PowerControlOption.GRACEFUL_RESTART));
        // Index 1, because the first logged request is expected to be the power state read.
        assertEquals(String.format(reset, "GracefulRestart"), requests().get(1));

        // With PowerState Off, the restart must fail instead of being sent.
        patch(system, "{\"PowerState\": \"Off\"}");
        assertInstanceOf(PluginOperationFailedException.class,
                fails(h -> node.executeNodePowerControl(h, PowerControlOption.GRACEFUL_RESTART)));
    }
}
