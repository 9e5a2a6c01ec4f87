/*
 * Each test builds a fresh plug-in against the RedfishBmc server through start or connected, then
 * checks how connect ends through the handler's answer and the node's fields. A failure is checked
 * by its exception type or by a fragment of its message, because fails returns only the Throwable
 * given to the handler. The chosen platform is checked by comparing node.platform with the
 * RedfishConfig.platforms entry under the expected name.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Configure, connect, disconnect, and the ways connect fails or picks a platform.
 */
class ConnectTest extends PluginTestSupport {

    @Test
    void setNodePropertiesAnswersWhetherAnythingChanged() throws Exception {
        start("dell-idrac9.json");
        Properties properties = new Properties();
        properties.setProperty("HTTPS_ADDRESS", "127.0.0.1");
        properties.setProperty("HTTPS_PORT", String.valueOf(bmc.getPort()));
        properties.setProperty("HTTP_BASIC_USER", "root");
        properties.setProperty("HTTP_BASIC_PASSWORD", "calvin");
        properties.setProperty("AUTHENTICATE_ENTITY", "false");
        properties.setProperty("REQUESTED_TIMEOUT", "15");
        // Expected false even though AUTHENTICATE_ENTITY and REQUESTED_TIMEOUT were not given to
        // start, so the test holds only while these two values do not count as a change.
        assertFalse(node.setNodeProperties(properties));

        properties.setProperty("HTTP_BASIC_PASSWORD", "other");
        assertTrue(node.setNodeProperties(properties));
    }

    @Test
    void connectIdentifiesDellIdrac9AndFindsItsAttributes() throws Exception {
        connected("dell-idrac9.json");
        assertEquals("/redfish/v1/Managers/iDRAC.Embedded.1/Attributes", node.resourceURIMap.get("Attributes"));
        assertEquals(RedfishConfig.platforms.get("Dell iDRAC9"), node.platform);
    }

    @Test
    void disconnectStopsFurtherCalls() throws Exception {
        connected("dell-idrac9.json");
        // disconnect answers with a null result, and a later call must fail with
        // PluginCommunicationException.
        assertNull(ok(node::disconnect));
        assertInstanceOf(PluginCommunicationException.class, fails(node::getNodePowerOnOffState));
    }

    @Test
    void connectFailsOnWrongPasswordClosedPortAndUntrustedCertificate() throws Exception {
        // These are three separate setups, each replacing the node and server. Port 1 is not where
        // the server listens, and AUTHENTICATE_ENTITY=true makes the TLS handshake fail.
        start("dell-idrac9.json", "HTTP_BASIC_PASSWORD=wrong");
        assertTrue(fails(node::connect).getMessage().contains("401"));

        start("dell-idrac9.json", "HTTPS_PORT=1");
        assertInstanceOf(PluginOperationFailedException.class, fails(node::connect));

        start("dell-idrac9.json", "AUTHENTICATE_ENTITY=true");
        assertTrue(fails(node::connect).getMessage().contains("SSLHandshake"));
    }

    @Test
    void connectFailsWhenNoPlatformMatches() throws Exception {
        start("dell-idrac9.json");
        // The patched Manufacturer is meant to leave no platform matching, and a failed match must
        // not leave the node connected.
        patch("/redfish/v1/Systems/System.Embedded.1", "{\"Manufacturer\": \"Contoso\"}");
        assertTrue(fails(node::connect).getMessage().contains("may not be a platform"));
        assertFalse(node.isConnected.get());
    }

    @Test
    void enclosureEntityTypeTriesEnclosurePlatformsOnly() throws Exception {
        connected("enclosure.json", "ENTITY_TYPE=Enclosure");
        NodeSysInfo info = ok(node::getNodeSysInfo);
        assertEquals("Enclosure", info.deviceType);
        assertEquals("CN7792162D0071", info.nodePlatformId);

        // The same setting against a server mockup must fail, so an enclosure entity type is
        // expected to try enclosure platforms only.
        start("dell-idrac9.json", "ENTITY_TYPE=Enclosure");
        fails(node::connect);
        assertFalse(node.isConnected.get());
    }
}
