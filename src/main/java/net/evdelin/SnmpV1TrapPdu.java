/*
 * Holds the six parts of an SNMPv1 trap and encodes them through ConstructedTLV under the tag
 * PDU.Type.SNMPV1_TRAP. The parts are encoded in a fixed order: enterprise OID, agent address,
 * generic trap, specific trap, timestamp and variable-bindings. The enclosing message is kept
 * separately through setMessage and is not part of the encoding.
 */
package net.evdelin;

/**
 * <p>A class that represents an SNMPv1 trap pdu.
 * 
 */
public class SnmpV1TrapPdu extends ConstructedTLV{
    private SnmpMessage message;
    private OidTLV enterpriseOid;
    private IpAddressTLV agentAddress;
    private IntegerTLV genericTrap;
    private IntegerTLV specificTrap;
    private TimeTicksTLV timestamp;
    private SequenceTLV varbinds;
    
    SnmpV1TrapPdu(
        OidTLV enterpriseOid,
        IpAddressTLV agentAddress,
        IntegerTLV genericTrap,
        IntegerTLV specificTrap,
        TimeTicksTLV timestamp,
        SequenceTLV varbinds)
    {
        super(PDU.Type.SNMPV1_TRAP);
        this.enterpriseOid = enterpriseOid;
        this.agentAddress = agentAddress;
        this.genericTrap = genericTrap;
        this.specificTrap = specificTrap;
        this.timestamp = timestamp;
        this.varbinds = varbinds;
    }
    
    @Override
    protected TLV[] getComponents(){
        // A new array is built on each call. Its order is the wire order, so changing it changes
        // the encoded PDU.
        return new TLV[]{
            this.enterpriseOid,
            this.agentAddress,
            this.genericTrap,
            this.specificTrap,
            this.timestamp,
            this.varbinds
        };
    }
    
    void setMessage(SnmpMessage message){
        this.message = message;
    }
    
    SnmpMessage getMessage(){
        return message;
    }
    
    public OidTLV getEnterpriseOid(){
        return enterpriseOid;
    }
    
    public IpAddressTLV getAgentAddress(){
        return agentAddress;
    }
    
    public int getGenericTrap(){
    // The generic trap is returned as an int taken from its BigInteger value, while the specific
    // trap is returned as the IntegerTLV itself.
    return this.genericTrap.getValueAsBigInteger().intValue();
    }
    
    public IntegerTLV getSpecificTrap(){
        return this.specificTrap;
    }
    public TimeTicksTLV getTimestamp(){
        return this.timestamp; 
    }
    
    public TLV[] getVarbinds(){
        // Returns the array held by the SequenceTLV, which is the same array object passed to its
        // constructor.
        return varbinds.getComponents();
    }
}
