// Stand-in for the data-center management host program that loads this plug-in, which cannot be had here:
// it does the host's part only, creating the plug-in, handing it the node properties, calling it and printing
// what comes back.
package host;

import callador.CallaDorImpl;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Arguments: NAME=VALUE words are node properties (EntityProperty names), handed to setNodeProperties
 * before the first call; every other word, method or method:arg:arg, calls the plug-in's method of that
 * name, waits for its answer and prints it; wait:SECONDS only waits.
 */
public class PluginHost {

    public static void main(String[] args) throws Exception {
        CallaDorImpl node = new CallaDorImpl();
        Properties properties = new Properties();
        List<String> calls = new ArrayList<String>();
        for (String arg : args) {
            if (arg.matches("[A-Z_]+=.*")) {
                properties.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                calls.add(arg);
            }
        }

        System.out.println("setNodeProperties -> " + node.setNodeProperties(properties));
        for (String call : calls) {
            String[] words = call.split(":", -1);
            if (words[0].equals("wait")) {
                Thread.sleep(1000L * Integer.parseInt(words[1]));
            } else {
                System.out.println(words[0] + " -> " + call(node, words, properties));
            }
        }
        CallaDorImpl.closeExecutor();
    }

    private static String call(CallaDorImpl node, String[] words, Properties properties) throws Exception {
        for (Method method : CallaDorImpl.class.getMethods()) {
            if (!method.getName().equals(words[0])) {
                continue;
            }
            CompletableFuture<String> answer = new CompletableFuture<String>();
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            boolean handled = false;
            int word = 1;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == NodeCommEventHandler.class) {
                    arguments[i] = (NodeCommEventHandler) (result, e) -> {
                        answer.complete(e == null ? show(result) : e.getClass().getName() + ": " + e.getMessage());
                        return 0;
                    };
                    handled = true;
                } else {
                    arguments[i] = convert(types[i], word < words.length ? words[word++] : null, properties);
                }
            }
            try {
                Object returned = method.invoke(node, arguments);
                return handled ? answer.get(60, TimeUnit.SECONDS) : show(returned);
            } catch (InvocationTargetException e) {
                return e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
            } catch (TimeoutException e) {
                return "no answer";
            }
        }
        return "no such method";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String text, Properties properties) throws Exception {
        if (type == Properties.class) {
            return properties;
        }
        if (text == null) {
            return type == int.class ? 0 : type == boolean.class ? false : null;
        }
        if (type == int.class) {
            return Integer.parseInt(text);
        }
        if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        if (type == NodeCapabilityType[].class) {
            String[] names = text.split(",");
            NodeCapabilityType[] types = new NodeCapabilityType[names.length];
            for (int i = 0; i < names.length; i++) {
                types[i] = NodeCapabilityType.valueOf(names[i]);
            }
            return types;
        }
        if (type == InetAddress.class) {
            return InetAddress.getByName(text);
        }
        if (type == ControlPolicy.class) {
            return new ControlPolicy(Integer.parseInt(text));
        }
        if (type == SystemOnStatusData.class) {
            SystemOnStatusData status = new SystemOnStatusData();
            status.isSystemOn = Boolean.parseBoolean(text);
            return status;
        }
        if (type == LocationInfo.class) {
            String[] parts = text.split("/");
            LocationInfo location = new LocationInfo();
            location.room = parts[0];
            location.row = parts[1];
            location.rack = parts[2];
            location.rackOffset = Integer.parseInt(parts[3]);
            return location;
        }
        if (type == byte[].class) {
            return trap(new String(Files.readAllBytes(Paths.get(text)), StandardCharsets.UTF_8),
                    properties.getProperty(EntityProperty.HTTPS_ADDRESS.name()));
        }
        return text;
    }

    /**
     * Wraps a Redfish event into an SNMP v1 trap from the given agent, the event being the text of the
     * variable the plug-in reads it from.
     */
    public static byte[] trap(String event, String agentAddress) throws IOException {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setEnterprise(new OID("1.3.6.1.6.3.1.1.5"));
        pdu.setAgentAddress(new IpAddress(InetAddress.getByName(agentAddress)));
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.add(new VariableBinding(new OID("1.3.6.1.6.3.1.1.4.1.0"), new OctetString(event)));

        Integer32 version = new Integer32(0);
        OctetString community = new OctetString("public");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BER.encodeHeader(out, BER.SEQUENCE, version.getBERLength() + community.getBERLength() + pdu.getBERLength());
        version.encodeBER(out);
        community.encodeBER(out);
        pdu.encodeBER(out);
        return out.toByteArray();
    }

    private static String show(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value.getClass().isArray()) {
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(show(Array.get(value, i)));
            }
            return items.toString();
        }
        if (value.getClass().getName().startsWith("java.") || value.getClass().isEnum()) {
            return String.valueOf(value);
        }
        List<String> fields = new ArrayList<String>();
        for (Field field : value.getClass().getFields()) {
            try {
                fields.add(field.getName() + "=" + show(field.get(value)));
            } catch (IllegalAccessException e) {
                fields.add(field.getName() + "=?");
            }
        }
        return "{" + String.join(", ", fields) + "}";
    }
}
