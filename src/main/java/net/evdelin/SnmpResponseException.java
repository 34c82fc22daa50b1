/*
 * Checked exception that carries the SnmpResponse in which an error was found together with that
 * ResponseError, so a caller can inspect both the messages and the error id.
 */
package net.evdelin;

public class SnmpResponseException extends Exception {

	private SnmpResponse snmpResponse;
	private SnmpResponse.ResponseError responseError;

	SnmpResponseException(SnmpResponse snmpResponse, SnmpResponse.ResponseError responseError) {
		this.snmpResponse = snmpResponse;
		this.responseError = responseError;
	}

	public SnmpResponse getSnmpResponse() {
		return this.snmpResponse;
	}

	public SnmpResponse.ResponseError getResponseError() {
		return this.responseError;
	}

}
