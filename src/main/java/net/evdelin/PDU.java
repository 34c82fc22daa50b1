/*
 * Models an SNMP PDU as a constructed TLV tagged with its PDU type, holding a request id, a
 * variable-binding list and two kind-specific integers. Generic reads those integers as error
 * status and index; Bulk reads them as non-repeaters and max-repetitions. Each subclass's
 * getComponents returns request id, both integers, then the var-bind list. The owning SnmpMessage
 * is attached later through setSnmpMessage.
 */
package net.evdelin;

public abstract class PDU extends ConstructedTLV
{
	public static class Generic 
		extends PDU
	{
		private IntegerTLV errorStatus;
		private IntegerTLV errorIndex;

		Generic (final byte type, final IntegerTLV requestId, final IntegerTLV errorStatus, final IntegerTLV errorIndex, final VarBindList varBindList)
		{
			super(type, requestId, varBindList);
			this.errorStatus = errorStatus;
			this.errorIndex  = errorIndex;
		}

		@Override
		protected TLV[] getComponents()
		{
			return new TLV[]{ getRequestId(), errorStatus, errorIndex, getVarBindList() };
		}

		public int getErrorStatus()
		{
			// intValue keeps only the low 32 bits, so an oversized encoded value wraps instead of
			// failing.
			return errorStatus.getValueAsBigInteger().intValue();
		}
		
		public int getErrorIndex()
		{
			return errorIndex.getValueAsBigInteger().intValue();
		}

		/**
		 * Codes compared against getErrorStatus, where 0 means no error.
		 */
		interface ErrorStatus
		{
			int NO_ERROR               = 0;
			int TOO_BIG                = 1;
			int NO_SUCH_NAME           = 2;
			int BAD_VALUE              = 3;
			int READ_ONLY              = 4;
			int GEN_ERR                = 5;
			int NO_ACCESS              = 6;
			int WRONG_TYPE             = 7;
			int WRONG_LENGTH           = 8;
			int WRONG_ENCODING         = 9;
			int WRONG_VALUE            = 10;
			int NO_CREATION            = 11;
			int INCONSISTENT_VALUE     = 12;
			int RESOURCE_UNAVAILABLE   = 13;
			int COMMIT_FAILED          = 14;
			int UNDO_FAILED            = 15;
			int AUTHORIZATION_ERROR    = 16;
			int NOT_WRITABLE           = 17;
			int INCONSISTENT_NAME      = 18;
		}
	}
	
	/**
	 * Same layout as Generic, but the middle two integers mean non-repeaters and max-repetitions,
	 * as in an SNMP GetBulk request.
	 */
	public static class Bulk 
		extends PDU
	{
		private IntegerTLV nonRepeaters;
		private IntegerTLV maxRepetitions;

		Bulk (final byte type, final IntegerTLV requestId, final IntegerTLV nonRepeaters, final IntegerTLV maxRepetitions, final VarBindList varBindList)
		{
			super(type, requestId, varBindList);
			this.nonRepeaters  = nonRepeaters;
			this.maxRepetitions = maxRepetitions;
		}

		@Override
		protected TLV[] getComponents()
		{
			return new TLV[]{ getRequestId(), nonRepeaters, maxRepetitions, getVarBindList() };
		}

		public int getNonRepeaters()
		{
			return nonRepeaters.getValueAsBigInteger().intValue();
		}
		
		public int getMaxRepetitions()
		{
			return maxRepetitions.getValueAsBigInteger().intValue();
		}
	}
	
    /**
     * PDU tags are A0h and above, so each is cast to a negative byte.
     */
    interface Type
    {
        byte GET_REQUEST                     = (byte)0xA0;
        byte GET_NEXT_REQUEST                = (byte)0xA1;
        byte RESPONSE                        = (byte)0xA2;
        byte SNMPV1_TRAP                     = (byte)0xA4;
        byte GET_BULK_REQUEST                = (byte)0xA5;
        byte INFORM_REQUEST                  = (byte)0xA6;
        byte SNMPV2_TRAP                     = (byte)0xA7; 
    }

    /**
     * This stays null until setSnmpMessage is called.
     */
    private SnmpMessage message;
    private IntegerTLV requestId;
    private VarBindList varBindList;
    
    PDU (final byte type, final IntegerTLV requestId, final VarBindList varBindList)
    {
        super(type);
        
        this.requestId = requestId;
        this.varBindList = varBindList;
        // A null varBindList throws NullPointerException here; setPdu gives the list a reference
        // back to this PDU.
        this.varBindList.setPdu(this);
    }
    
    void setSnmpMessage(final SnmpMessage message)
    {
    	this.message = message;
    }
    
    public SnmpMessage getSnmpMessage()
    {
    	return message;
    }

    public IntegerTLV getRequestId()
    {
        return requestId;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }
    
    public VarBind[] getVarBinds()
    {
        return varBindList.getVarBinds();
    }
}
