/*
 * Pairs a request message with its response and interprets the response's error reporting for the
 * caller. create picks a subclass from the request PDU type. Get and GetNext resolve a requested
 * OID to the response var-bind at the same position and return null for the missing or end-of-view
 * conditions, while Bulk only classifies single var-binds. An error status with error index 0
 * counts as a message error. A non-zero status pointing at a var-bind's index, or an SNMPv2c
 * exception value in the var-bind, counts as a var-bind error. ResponseError gives both kinds one
 * set of ids.
 */
package net.evdelin;

import java.util.HashMap;
import java.util.Map;

public abstract class SnmpResponse {

	/**
	 * @param requestMessage The SnmpMessage which contains a Get... request PDU.
	 * @param responseMessage The SnmpMessage which contains a GetResponse-PDU.
	 */
	static SnmpResponse create(SnmpMessage requestMessage, SnmpMessage responseMessage) {
		// Any request type other than Get, GetNext or GetBulk throws RuntimeException; the
		// response message is not type-checked here.
		byte type = requestMessage.getPdu().getType();
		if (type == PDU.Type.GET_REQUEST) {
			return new Get(requestMessage, responseMessage);
		} else if (type == PDU.Type.GET_NEXT_REQUEST) {
			return new GetNext(requestMessage, responseMessage);
		} else if (type == PDU.Type.GET_BULK_REQUEST) {
			return new Bulk(requestMessage, responseMessage);
		} else {
			throw new RuntimeException(
				"unsupported request type: " + type
			);
		}
	}

	public static abstract class NonBulk extends SnmpResponse {

		/**
		 * Non-bulk responses must carry exactly one var-bind per requested one, because lookups
		 * match by position: getMatchingResponseVarBind returns the response entry at the index
		 * where the OID was requested.
		 */
		protected NonBulk(SnmpMessage requestMessage, SnmpMessage responseMessage) {
			super(requestMessage, responseMessage);
			if (
				getRequestMessage().getPdu().getVarBinds().length !=
				getResponseMessage().getPdu().getVarBinds().length
			) {
				throw new IllegalStateException(
					"var-binds length mismatch"
					+ ": request=" + getRequestMessage().getPdu().getVarBinds().length
					+ ", response=" + getResponseMessage().getPdu().getVarBinds().length
				);
			}
		}

		/**
		 * Compares by value and returns the first match, so an OID requested twice always maps to
		 * its first position; an OID that was never requested throws IllegalArgumentException.
		 */
		private int findRequestIndex(OidTLV requestOid) {
			VarBind[] requestVarBinds = getRequestMessage().getPdu().getVarBinds();
			for (int i = 0; i < requestVarBinds.length; i++) {
				if (requestVarBinds[i].getOid().valueEquals(requestOid)) {
					return i;
				}
			}
			throw new IllegalArgumentException(
				"the argument oid is not in requested var-binds: oid=" + requestOid.getStringExpression()
			);
		}

		protected VarBind getMatchingResponseVarBind(OidTLV requestOid) {
			int index = findRequestIndex(requestOid);
			VarBind[] responseVarBinds = getResponseMessage().getPdu().getVarBinds();
			return responseVarBinds[index];
		}

		/**
		 * Returns the response var-bind for the requested oid.
		 * Returns null without any exception when
		 *  - the version is v1 and error-status is "no-such-name".
		 *  - the version is v2c and exception is "no-such-object" or "no-such-instance".
		 * @throws SnmpResponseException The response has an error.
		 */
		public abstract VarBind getResponseVarBind(OidTLV requestOid) throws SnmpResponseException;

		public boolean hasResponseVarBindSpecificError(OidTLV requestOid) {
			return getResponseVarBindSpecificError(requestOid) != null;
		}

		public ResponseError getResponseVarBindSpecificError(OidTLV requestOid) {
			VarBind varbind = getMatchingResponseVarBind(requestOid);
			return getVarBindSpecificError(varbind);
		}

	}

	public static class Get extends NonBulk {

		/**
		 * @param requestMessage The SnmpMessage which contains a GetRequest-PDU.
		 * @param responseMessage The SnmpMessage which contains a GetResponse-PDU.
		 */
		Get(SnmpMessage requestMessage, SnmpMessage responseMessage) {
			super(requestMessage, responseMessage);
		}

		/**
		 * A message-level error throws before any lookup. For a var-bind error, only the not-there
		 * cases return null: noSuchName under v1, and noSuchObject or noSuchInstance under v2c.
		 * Any other error throws SnmpResponseException.
		 */
		@Override
		public VarBind getResponseVarBind(OidTLV requestOid) throws SnmpResponseException {
			if (hasMessageError()) {
				throw new SnmpResponseException(this, getMessageError());
			}
			VarBind varbind = getMatchingResponseVarBind(requestOid);
			if (!hasVarBindSpecificError(varbind)) {
				return varbind;
			}
			ResponseError responseError = getVarBindSpecificError(varbind);
			int errorId = responseError.getId();
			if (varbind.getSnmpMessage().isSnmpV1()) {
				if (errorId == ResponseError.NO_SUCH_NAME.getId()) {
					return null;
				} else {
					throw new SnmpResponseException(this, responseError);
				}
			} else if (varbind.getSnmpMessage().isSnmpV2c()) {
				if (
					errorId == ResponseError.NO_SUCH_OBJECT.getId() ||
					errorId == ResponseError.NO_SUCH_INSTANCE.getId()
				) {
					return null;
				} else {
					throw new SnmpResponseException(this, responseError);
				}
			} else {
				throw new RuntimeException(
					"unsupported snmp version: " + varbind.getSnmpMessage().getVersion()
				);
			}
		}

	}

	public static class GetNext extends NonBulk {

		/**
		 * @param requestMessage The SnmpMessage which contains a GetNextRequest-PDU.
		 * @param responseMessage The SnmpMessage which contains a GetResponse-PDU.
		 */
		GetNext(SnmpMessage requestMessage, SnmpMessage responseMessage) {
			super(requestMessage, responseMessage);
		}

		/**
		 * End of MIB is tested before the other errors, so it yields null instead of an exception;
		 * a message-level error still throws first.
		 */
		@Override
		public VarBind getResponseVarBind(OidTLV requestOid) throws SnmpResponseException {
			if (hasMessageError()) {
				throw new SnmpResponseException(this, getMessageError());
			}
			VarBind varbind = getMatchingResponseVarBind(requestOid);
			if (isEndOfMib(varbind)) {
				return null;
			}
			if (!hasVarBindSpecificError(varbind)) {
				return varbind;
			}
			ResponseError responseError = getVarBindSpecificError(varbind);
			throw new SnmpResponseException(this, responseError);
		}

		/**
		 * A helper method for the getResponseVarBind() method.
		 */
		public boolean isEndOfMib(VarBind varbind) {
			ResponseError responseError = getVarBindSpecificError(varbind);
			if (responseError == null) {
				return false;
			}
			if (varbind.getSnmpMessage().isSnmpV1()) {
				return responseError.getId() == ResponseError.NO_SUCH_NAME.getId();
			} else if (varbind.getSnmpMessage().isSnmpV2c()) {
				return responseError.getId() == ResponseError.END_OF_MIB_VIEW.getId();
			} else {
				throw new RuntimeException(
					"unsupported snmp version: " + varbind.getSnmpMessage().getVersion()
				);
			}
		}

	}

	public static class Bulk extends SnmpResponse {

		/**
		 * @param requestMessage The SnmpMessage which contains a GetBulkRequest-PDU.
		 * @param responseMessage The SnmpMessage which contains a GetResponse-PDU.
		 */
		Bulk(SnmpMessage requestMessage, SnmpMessage responseMessage) {
			super(requestMessage, responseMessage);
		}

		/**
		 * Tells whether the var-bind reports end-of-mib-view.
		 */
		public boolean isEndOfMib2(VarBind varbind) {
			ResponseError responseError = getVarBindSpecificError(varbind);
			if (responseError == null) {
				return false;
			}
			return responseError.getId() == ResponseError.END_OF_MIB_VIEW.getId();
		}

	}

	private SnmpMessage requestMessage;
	private SnmpMessage responseMessage;

	/**
	 * @param requestMessage The SnmpMessage which contains a Get... request PDU.
	 * @param responseMessage The SnmpMessage which contains a GetResponse PDU which is expected to corresponds to the requestMessage.
	 */
	protected SnmpResponse(SnmpMessage requestMessage, SnmpMessage responseMessage) {
		this.requestMessage = requestMessage;
		this.responseMessage = responseMessage;
		// Both messages are required; null for either throws IllegalArgumentException.
		if (this.requestMessage == null || this.responseMessage == null) {
			throw new IllegalArgumentException();
		}
	}

	public SnmpMessage getRequestMessage() {
		return this.requestMessage;
	}

	public SnmpMessage getResponseMessage() {
		return this.responseMessage;
	}

	/**
	 * A registry of error ids: each constant registers itself in ERRORS_BY_ID when it is created,
	 * and forId returns that instance, or null for an id never registered. Ids 0 to 18 are the
	 * SNMP error-status values, and the last three take their ids from the SNMPv2c exception
	 * types, so one lookup serves both error sources.
	 */
	public static class ResponseError {

		/**
		 * Must stay declared above the constants: static fields initialize in text order, and each
		 * constant's constructor writes into this map.
		 */
		private static final Map<Integer, ResponseError> ERRORS_BY_ID = new HashMap<Integer, ResponseError>();

		public static ResponseError forId(int id) {
			return ERRORS_BY_ID.get(
				Integer.valueOf(id)
			);
		}

		public static final ResponseError NO_ERROR        = new ResponseError(0);
		public static final ResponseError TOO_BIG         = new ResponseError(1);
		public static final ResponseError NO_SUCH_NAME    = new ResponseError(2);
		public static final ResponseError BAD_VALUE       = new ResponseError(3);
		public static final ResponseError READ_ONLY       = new ResponseError(4);
		public static final ResponseError GEN_ERR         = new ResponseError(5);
		public static final ResponseError NO_ACCESS       = new ResponseError(6);
		public static final ResponseError WRONG_TYPE      = new ResponseError(7);
		public static final ResponseError WRONG_LENGTH    = new ResponseError(8);
		public static final ResponseError WRONG_ENCODING  = new ResponseError(9);
		public static final ResponseError WRONG_VALUE     = new ResponseError(10);
		public static final ResponseError NO_CREATION     = new ResponseError(11);
		public static final ResponseError INCONSISTENT_VALUE       = new ResponseError(12);
		public static final ResponseError RESOURCE_UNAVAILABLE     = new ResponseError(13);
		public static final ResponseError COMMIT_FAILED            = new ResponseError(14);
		public static final ResponseError UNDO_FAILED              = new ResponseError(15);
		public static final ResponseError AUTHORIZATION_ERROR      = new ResponseError(16);
		public static final ResponseError NOT_WRITABLE             = new ResponseError(17);
		public static final ResponseError INCONSISTENT_NAME        = new ResponseError(18);

		public static final ResponseError NO_SUCH_OBJECT   = new ResponseError(SnmpV2ResponseException.noSuchObject.getType());
		public static final ResponseError NO_SUCH_INSTANCE = new ResponseError(SnmpV2ResponseException.noSuchInstance.getType());
		public static final ResponseError END_OF_MIB_VIEW  = new ResponseError(SnmpV2ResponseException.endOfMibView.getType());

		private int id;

		/**
		 * A repeated id throws and so fails initialization of the class, which catches an
		 * exception type colliding with an error-status value.
		 */
		private ResponseError(int id) {
			this.id = id;
			if (ResponseError.ERRORS_BY_ID.get(
				Integer.valueOf(id)
			) != null) {
				throw new RuntimeException("duplicated message error id: " + this.id);
			}
			ResponseError.ERRORS_BY_ID.put(
				Integer.valueOf(id), this
			);
		}

		public int getId() {
			return this.id;
		}

	}

	public boolean hasMessageError() {
		return getMessageError() != null;
	}

	/**
	 * True when any response var-bind carries an error, counting both an indexed error status and
	 * SNMPv2c exception values.
	 */
	public boolean hasVarBindSpecificError() {
		VarBind[] varbinds = this.responseMessage.getPdu().getVarBinds();
		for (int i = 0; i < varbinds.length; i++) {
			if (hasVarBindSpecificError(varbinds[i])) {
				return true;
			}
		}
		return false;
	}

	public boolean hasVarBindSpecificError(VarBind varbind) {
		return getVarBindSpecificError(varbind) != null;
	}

	/**
	 * An error status is a message error only when the error index is 0, because a non-zero index
	 * ties it to one var-bind. With status 2 and index 0 this returns NO_SUCH_NAME; with status 2
	 * and index 3 it returns null.
	 */
	public ResponseError getMessageError() {
		PDU.Generic pdu = (PDU.Generic) this.responseMessage.getPdu();
		ResponseError error = ResponseError.forId(pdu.getErrorStatus());
		if (
			error.getId() != ResponseError.NO_ERROR.getId() &&
			pdu.getErrorIndex() == 0
		) {
			return error;
		}
		return null;
	}

	/**
	 * The var-bind must belong to this very response object, or IllegalArgumentException is
	 * thrown. An error status applies to the var-bind whose getIndex() equals the error index.
	 * Otherwise, under v2c, the var-bind's exception value is mapped by its type, and an
	 * unregistered type throws RuntimeException. Example: status 5 with index 2 gives GEN_ERR for
	 * the var-bind indexed 2 and no error for the others under v1.
	 */
	public ResponseError getVarBindSpecificError(VarBind varbind) {
		if (varbind.getSnmpMessage() != this.responseMessage) {
			throw new IllegalArgumentException();
		}

		PDU.Generic pdu = (PDU.Generic) this.responseMessage.getPdu();
		ResponseError error = ResponseError.forId(pdu.getErrorStatus());
		if (
			error.getId() != ResponseError.NO_ERROR.getId() &&
			varbind.getIndex() == pdu.getErrorIndex()
		) {
			return error;
		} else if (this.responseMessage.isSnmpV2c()) {
			SnmpV2ResponseException exception = varbind.getV2ResponseException();
			if (exception != null) {
				ResponseError errorById = ResponseError.forId(exception.getType());
				if (errorById == null) {
					throw new RuntimeException("type: " + exception.getType());
				}
				return errorById;
			}
		}
		return null;
	}

}
