/*
 * Builds SNMPv1 trap messages and sends them over UDP. From the command line, main checks the
 * version argument. sendFromArgs then parses the receiver, community, enterprise OID, trap numbers
 * and variable-bindings text, stamps the time, builds the PDU through getV1TrapPdu and sends it
 * once before closing. An instance holds one datagram socket, the receiver address and the
 * community, and sendV1Trap wraps these with each PDU in a version-1 message. close must be called
 * to release the socket.
 */
package net.evdelin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * <p>A class that sends an SNMP trap message.
 * 
 */
public class SnmpTrapSender {
    private DatagramSocket socket;
    private InetSocketAddress receiver;
    private OctetStringTLV community;

    /**
     * <p>Main-method.
     */
    public static void main(String[] args) throws Exception{
        // Fewer than seven arguments prints the usage; arguments past the seventh are ignored.
        if(args.length < 7){
            printUsage();
        }else{
            String version = args[0];
            // Only v1 is handled; any other version text only prints an error.
            if(version.equals("v1")){
                sendFromArgs(args);
            }else{
                System.out.println("version error.");
            }
        }
    }
    
    private static void printUsage(){
        String usage = 
            "usage: " + "\n" +
            " v1 " + "[receiver address]" + 
            " [community]" +
            " [enterprise oid]" +
            " [generic trap]" +
            " [specific trap]" +
            " [variable-bindings]" +
            "\n\n" +
            " variable-bindings:" + "\n" +
            "  varbind-entry: " + "[oid]([type])=[value-hex]" + "\n" + 
            "  - no varbinds: " + "{}" + "\n" +
            "  - one varbind: " + "{[varbind-entry]}" + "\n" + 
            "  - multiple varbinds: " + "{[varbind-entry],[varbind-entry]...}" + 
            "\n";
        
        System.out.println(usage);
    }
    
    private static void sendFromArgs(String[] args) throws Exception{
        String receiverText = args[1];
        String communityText = args[2];
        String enterpriseText = args[3];
        String genericText = args[4];
        String specificText = args[5];
        String varbindsText = args[6];
        
        // trap pdu
        InetSocketAddress receiverAddress = 
            SnmpClient.resolveAddress(receiverText, SnmpTrapReceiver.PORT);
        OidTLV enterpriseOid = OidTLV.getInstance(enterpriseText);
        // Integer.parseInt throws NumberFormatException for non-numeric trap numbers, and main
        // passes it on since it declares Exception.
        int genericTrap = Integer.parseInt(genericText);
        int specificTrap = Integer.parseInt(specificText);
        TimeTicksTLV timestamp = new TimeTicksTLV(new Date());
        VarBind[] varbinds = parseVarBinds(varbindsText);
        // null marks a variable-bindings text that parseVarBinds rejected; nothing is sent and no
        // socket is opened.
        if(varbinds == null){
            System.out.println("format error: variable-bindings.");
            return;
        }
        
        // send
        SnmpTrapSender sender = new SnmpTrapSender(receiverAddress, communityText.getBytes());
        // The finally block closes the socket even when building the PDU or sending throws.
        try{
            SnmpV1TrapPdu pdu = getV1TrapPdu(enterpriseOid, genericTrap, specificTrap, timestamp, varbinds);
            sender.sendV1Trap(pdu);
        }finally{
            sender.close();
        }
    }
    
    /**
     * <p>Returns an SNMPv1 trap pdu with the address of the local host
     *    as its agent address.
     */
    public static SnmpV1TrapPdu getV1TrapPdu(
        OidTLV enterpriseOid, int genericTrap, int specificTrap,
        TimeTicksTLV timestamp, VarBind[] varbinds)
    {
        InetAddress agentAddr;
        // The agent address is the local host; an UnknownHostException is rethrown unchecked so
        // callers need not declare it.
        try{
            agentAddr = InetAddress.getLocalHost();
        }catch(UnknownHostException e){
            throw new RuntimeException(e);
        }
        return getV1TrapPdu(
            enterpriseOid, agentAddr, genericTrap, specificTrap, 
            timestamp, varbinds);
        
    }

    /**
     * <p>Returns an SNMPv1 trap pdu with the specified agent address.
     */
    public static SnmpV1TrapPdu getV1TrapPdu(
        OidTLV enterpriseOid, InetAddress agentAddr, int genericTrap,
        int specificTrap, TimeTicksTLV timestamp, VarBind[] varbinds)
    {
        // The varbinds array is wrapped in a SequenceTLV, so it is encoded as one SEQUENCE after
        // the timestamp.
        return new SnmpV1TrapPdu( 
            enterpriseOid, 
            new IpAddressTLV(agentAddr), 
            new IntegerTLV(genericTrap), 
            new IntegerTLV(specificTrap), 
            timestamp, 
            new SequenceTLV(varbinds));
    }
    
    /**
     * <p>Constructs an <code>SnmpTrapSender</code> for sending trap messages.
     *
     * @param receiverAddress an address of a trap receiver.
     * @param community a community name.
     */
    public SnmpTrapSender(InetSocketAddress receiverAddress, byte[] community) throws SocketException{
        // Both arguments are checked before the socket is opened, so a rejected call leaves no
        // socket behind.
        if(receiverAddress == null || community == null){
            throw new IllegalArgumentException();
        }
        // A DatagramSocket made with no arguments binds to an ephemeral local port; the
        // SocketException in the signature comes from here.
        this.socket = new DatagramSocket();
        this.receiver = receiverAddress;
        this.community = new OctetStringTLV(community);
    }

    /**
     * <p>Sends an SNMPv1 trap to the receiver.
     *
     * @param v1TrapPdu an SNMPv1 trap pdu to be sent.
     */
    public void sendV1Trap(SnmpV1TrapPdu v1TrapPdu) throws IOException{
        // Each send builds a fresh message from the stored community and the given PDU and sends
        // it as one datagram; no reply is awaited.
        SnmpMessage message = new SnmpMessage(SnmpMessage.VERSION_1, community, v1TrapPdu);
        byte[] encoded = message.encode();
        DatagramPacket packet = new DatagramPacket(encoded, encoded.length, receiver);
        socket.send(packet);
    }
    
    /**
     * <p>Closes this <code>SnmpTrapSender</code> and the socket underlies.
     */
    public void close(){
        this.socket.close();
    }
    
    /**
     * Parses text of the form {oid(type)=hex,...}. It returns null when the braces are missing or
     * an entry does not split into exactly an OID, a type and a value, and {} gives an empty
     * array. Entries are split on commas.
     */
    private static VarBind[] parseVarBinds(String text){
        if(text.length() < 2){
            return null;
        }
        if(text.charAt(0) != '{' || text.charAt(text.length() - 1) != '}'){
            return null;
        }
        if(text.length() == 2){
            // "{}" stands for no varbinds
            return new VarBind[0];
        }
        
        String[] entries = text.substring(1, text.length() - 1).split(",");
        VarBind[] varbinds = new VarBind[entries.length];
        for (int i = 0; i < varbinds.length; i++) {
            // The pattern cuts at ( and at )=, so 1.3.6.1.2.1.1.5.0(4)=4142 gives
            // 1.3.6.1.2.1.1.5.0, 4 and 4142. An entry ending in )= loses its empty last piece and
            // is rejected.
            String[] values = entries[i].split("\\(|\\)=");
            if(values.length != 3){
                return null;
            }
            String oidText = values[0]; 
            // The type is read as a decimal byte, so it must lie in -128..127. A non-numeric type
            // throws NumberFormatException rather than returning null.
            byte type = Byte.parseByte(values[1]);
            String valueText = values[2];
            // An odd count of hex digits gets a leading zero, so abc becomes 0abc and yields the
            // bytes 0a and bc.
            if(valueText.length() % 2 == 1){
                valueText = "0" + valueText;
            }
            byte[] value = new byte[valueText.length() / 2];
            for (int j = 0; j < value.length; j++) {
                String hexByte = valueText.substring(j * 2, j * 2 + 2);
                value[j] = (byte) Integer.parseInt(hexByte, 16); 
            }
            
            varbinds[i] = new VarBind(
                OidTLV.getInstance(oidText),
                PrimitiveTLV.createFromType(type, value));
        }
        
        return varbinds;
    }
}
