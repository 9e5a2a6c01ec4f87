// Stand-in for the host's SNMP helper library, which cannot be had here: decodes an SNMP v1 or v2c message
// with snmp4j's BER classes.
package ni.snmplib;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapParser {

    private static final OID snmpTrapAddress = new OID("1.3.6.1.6.3.18.1.3.0");

    private final PDU pdu;

    public SnmpTrapParser(byte[] message) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(message));
        BER.decodeHeader(in, new BER.MutableByte());
        Integer32 version = new Integer32();
        version.decodeBER(in);
        new OctetString().decodeBER(in);
        pdu = version.getValue() == 0 ? new PDUv1() : new PDU();
        pdu.decodeBER(in);
    }

    public int getVariableNumber() {
        return pdu.size();
    }

    public VariableBinding getVariable(int i) {
        return pdu.get(i);
    }

    /**
     * The sending agent: a v1 trap's agent address, or a v2c trap's snmpTrapAddress.0.
     */
    public String getAgentAddr() {
        if (pdu instanceof PDUv1) {
            return ((PDUv1) pdu).getAgentAddress().toString();
        }
        return pdu.getVariable(snmpTrapAddress) == null ? null : pdu.getVariable(snmpTrapAddress).toString();
    }
}
