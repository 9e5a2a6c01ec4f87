/*
 * Turns the plug-in's callback style into plain calls. call passes a handler that completes a
 * CompletableFuture with the result and error, and waits up to 30 seconds for it; ok and fails
 * then assert which of the two arrived. Each test owns one RedfishBmc server and one CallaDorImpl
 * in fields. start replaces both, and stop, which runs after each test and at the beginning of
 * each start, closes the node's timer and the server.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import bmc.RedfishBmc;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.AsyncRedfishCommands;

import org.junit.jupiter.api.AfterEach;

/**
 * Drives the plug-in as the host does, against the BMC stand-in started on a free port with a mockup.
 */
abstract class PluginTestSupport {

    /**
     * A plug-in call reduced to the handler it answers through, so method references and lambdas
     * taking a handler fit it.
     */
    interface Call {
        void start(NodeCommEventHandler handler) throws Exception;
    }

    /**
     * One handler invocation, holding the result and the Throwable exactly as passed.
     */
    static class Answer {
        Object result;
        Throwable error;
    }

    RedfishBmc bmc;
    CallaDorImpl node;

    /** Starts the BMC with the mockup and hands a new plug-in its address, credentials and the properties. */
    CallaDorImpl start(String mockup, String... properties) throws Exception {
        // Stops any earlier node and server first, so one test may call start several times.
        stop();
        // Port 0 lets the server take a free port, which is read back through getPort.
        bmc = new RedfishBmc("stubs/bmc/" + mockup, 0, "root", "calvin");
        Properties nodeProperties = new Properties();
        nodeProperties.setProperty("HTTPS_ADDRESS", "127.0.0.1");
        nodeProperties.setProperty("HTTPS_PORT", String.valueOf(bmc.getPort()));
        nodeProperties.setProperty("HTTP_BASIC_USER", "root");
        nodeProperties.setProperty("HTTP_BASIC_PASSWORD", "calvin");
        // Each extra property is "KEY=VALUE", split at the first '=', and replaces the default set
        // above. For example, "HTTPS_PORT=1" overrides the server's port. An entry without '='
        // throws StringIndexOutOfBoundsException.
        for (String property : properties) {
            nodeProperties.setProperty(property.substring(0, property.indexOf('=')),
                    property.substring(property.indexOf('=') + 1));
        }
        node = new CallaDorImpl();
        node.setNodeProperties(nodeProperties);
        return node;
    }

    CallaDorImpl connected(String mockup, String... properties) throws Exception {
        start(mockup, properties);
        // connect must answer true, not merely finish without an error.
        assertEquals(true, ok(node::connect));
        return node;
    }

    static Answer call(Call call) throws Exception {
        CompletableFuture<Answer> future = new CompletableFuture<Answer>();
        // Only the first handler invocation counts, since a CompletableFuture completes once.
        call.start((result, e) -> {
            Answer answer = new Answer();
            answer.result = result;
            answer.error = e;
            future.complete(answer);
            return 0;
        });
        // A handler that is never called fails the test with a TimeoutException after 30 seconds
        // instead of hanging it.
        return future.get(30, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T> T ok(Call call) throws Exception {
        Answer answer = call(call);
        assertNull(answer.error, () -> "failed: " + answer.error);
        // The cast is unchecked, so a wrong T surfaces as ClassCastException only where the caller
        // uses the result.
        return (T) answer.result;
    }

    static Throwable fails(Call call) throws Exception {
        Throwable error = call(call).error;
        assertNotNull(error);
        return error;
    }

    AsyncHttpClientStub client() {
        // A second client to the same server, with certificate checking switched off, used to set
        // up or inspect data without going through the plug-in.
        AsyncHttpClientStub client = new AsyncHttpClientStub("127.0.0.1", bmc.getPort(), true);
        client.setCredential("root", "calvin");
        client.setVerifyCert(false);
        return client;
    }

    /** Changes the stand-in's data over HTTP, to reach a branch. */
    void patch(String uri, String json) throws Exception {
        ok(h -> AsyncRedfishCommands.ExecPatch(client(), uri, json, h));
    }

    /** A field of a resource of the stand-in, as it is now. */
    String value(String uri, String key) throws Exception {
        HashMap<String, String> values = ok(h -> AsyncRedfishCommands.GetValues(client(), uri, Arrays.asList(key), h));
        return values.get(key);
    }

    /** The requests the stand-in received since the last look. */
    List<String> requests() {
        // Copying and clearing happen under the list's own lock, which is the lock a
        // synchronizedList uses, so a request logged by a server thread in between is neither lost
        // nor returned twice.
        synchronized (bmc.requests) {
            List<String> requests = new ArrayList<String>(bmc.requests);
            bmc.requests.clear();
            return requests;
        }
    }

    @AfterEach
    void stop() {
        // The null checks cover a test that failed before start and the first start of a test.
        if (node != null) {
            node.closeTimerTask();
        }
        if (bmc != null) {
            bmc.stop();
        }
    }
}
