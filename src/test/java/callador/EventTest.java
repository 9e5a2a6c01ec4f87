/*
 * Tests event subscriptions against the RedfishBmc server, which gives a new member of the
 * Subscriptions collection the lowest free id counting from 1, so a fresh server's first
 * subscription is /1. A listening port is put in the REDFISH_EVENT_LISTENING_PORT system property
 * before each test and removed after each, since the destination URL must carry it. The node's
 * recyclingToken is read directly to see whether a clear or recycle dropped it.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import host.PluginHost;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import ni.asynchttplib.AsyncRedfishCommands;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Event subscription, enabling alerts, parsing an event and verifying the event route.
 */
class EventTest extends PluginTestSupport {

    private static final String subscriptions = "/redfish/v1/EventService/Subscriptions";
    private static final InetAddress local = InetAddress.getLoopbackAddress();

    @BeforeEach
    void listen() {
        System.setProperty("REDFISH_EVENT_LISTENING_PORT", "8080");
    }

    @AfterEach
    void stopListening() {
        // System properties are shared by the whole JVM, and some tests change this one, so it is
        // cleared to keep it from reaching later test classes.
        System.clearProperty("REDFISH_EVENT_LISTENING_PORT");
    }

    @Test
    void subscribeThenClear() throws Exception {
        connected("dell-idrac9.json");
        // The answer is the new subscription's id, which is also the last segment of its URI in
        // the collection.
        assertEquals("1", ok(h -> node.setNodeEventsDestinationAddress(h, local)));
        assertEquals("https://127.0.0.1:8080/DcmHttpEventListener/redfish/event",
                value(subscriptions + "/1", "Destination"));
        // deregisterOnEvents is expected to answer with the same id and keep the subscription,
        // since the clear below still has to delete /1 successfully.
        assertEquals("1", ok(h -> node.deregisterOnEvents(h, new NodeCapabilityType[0])));

        // Empties the request log so the next check sees only the clear's DELETE.
        requests();
        assertEquals("", ok(node::clearNodeEventsDestinationAddress));
        assertEquals("DELETE " + subscriptions + "/1", requests().get(0));
        assertNull(node.recyclingToken);

        // After /1 is gone, the server hands out the lowest free id again, so the id is taken from
        // the answer. An IPv6 listener must appear in brackets in the URL.
        String id = ok(h -> node.setNodeEventsDestinationAddress(h, InetAddress.getByName("::1")));
        assertEquals("https://[0:0:0:0:0:0:0:1]:8080/DcmHttpEventListener/redfish/event",
                value(subscriptions + "/" + id, "Destination"));
    }

    @Test
    void recycleOfAGoneSubscriptionSucceedsButClearFails() throws Exception {
        connected("dell-idrac9.json");
        ok(h -> node.setNodeEventsDestinationAddress(h, local));
        // Deletes the subscription through a separate client, so the plug-in's own DELETE then
        // gets 404 from the server.
        ok(h -> AsyncRedfishCommands.ExecDelete(client(), subscriptions + "/1", h));

        // With recycle false, RedfishClearNodeEventsDestinationHandler passes the failure to the
        // handler and returns before clearing the token, so "1" remains.
        assertInstanceOf(PluginCommunicationException.class, fails(node::clearNodeEventsDestinationAddress));
        assertEquals("1", node.recyclingToken);

        // With recycle true, the same failure is only logged, and the handler still answers "" and
        // drops the token.
        assertEquals("", ok(h -> node.recycleNodeEventResource(h, "1")));
        assertNull(node.recyclingToken);
    }

    @Test
    void subscriptionWithoutIdOrListeningPortFails() throws Exception {
        connected("dell-idrac9.json");
        // A port that is not a number is expected to make subscribing unsupported.
        System.setProperty("REDFISH_EVENT_LISTENING_PORT", "eighty");
        assertInstanceOf(PluginUnsupportedOperationException.class,
                fails(h -> node.setNodeEventsDestinationAddress(h, local)));

        System.setProperty("REDFISH_EVENT_LISTENING_PORT", "8080");
        // the collection turned into a plain resource takes the POST without making a member
        patch(subscriptions, "{\"Members\": null}");
        // The PATCH stores Members as JSON null, so the server's check for an array fails and the
        // POST gets 204 with no Location header and no id to keep as the token.
        assertTrue(fails(h -> node.setNodeEventsDestinationAddress(h, local)).getMessage().contains("recycle token"));
    }

    @Test
    void registerEnablesAlertsOfTheEventTypes() throws Exception {
        connected("dell-idrac9.json");
        requests();
        // Registering answers null. The request must be a configuration import that enables alerts
        // for the fan entry only, so no power supply entry may appear.
        assertNull(ok(h -> node.registerOnEvents(h, new NodeCapabilityType[] {NodeCapabilityType.FAN_EVENT})));
        String request = requests().get(0);
        assertTrue(request.startsWith("POST /redfish/v1/Managers/iDRAC.Embedded.1/Actions/Oem/EID_674_Manager.ImportSystemConfiguration"));
        assertTrue(request.contains("FAN_1_3#Alert#RedfishEventing"));
        assertTrue(!request.contains("PSU_1_1"));
    }

    @Test
    void parseEventOfThisNodesSubscription() throws Exception {
        connected("dell-idrac9.json");
        ok(h -> node.setNodeEventsDestinationAddress(h, local));
        // The path is relative to the working directory, so the test must run from the project
        // root.
        String event = new String(Files.readAllBytes(Paths.get("stubs/bmc/alert-event.json")), "UTF-8");

        PlatformEventData data = node.parsePlatformEvent(PluginHost.trap(event, "127.0.0.1"));
        assertEquals(NodeCapabilityType.POWER_SUPPLY_EVENT, data.type);
        assertEquals(SeverityLevel.CRITICAL, data.severity);
        assertEquals(local, data.source);
        // The expected instant is parsed with an explicit offset, so the check does not depend on
        // the JVM's time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse("2026-12-12 08:15:30-0600"), data.time);
        assertEquals("The power input for power supply 1 is lost.", data.message);
        // An offset written with a colon must give the same instant.
        assertEquals(data.time, node.parsePlatformEvent(PluginHost.trap(event.replace("-0600", "-06:00"),
                "127.0.0.1")).time);

        // on Dell 14G an event of another subscription is not this node's
        assertNull(node.parsePlatformEvent(PluginHost.trap(event.replace("\"MemberId\": \"1\"", "\"MemberId\": \"2\""),
                "127.0.0.1")));
    }

    @Test
    void verifyEventRoute() throws Exception {
        connected("dell-idrac9.json");
        // A reachable server gives true. When nothing answers on the port, the route check is
        // expected to answer false instead of failing.
        assertEquals(true, ok(h -> node.verifyEventRoute(h, local)));

        start("dell-idrac9.json", "HTTPS_PORT=1");
        assertEquals(false, ok(h -> node.verifyEventRoute(h, local)));
    }
}
