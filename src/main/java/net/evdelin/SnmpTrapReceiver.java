/*
 * Listens for SNMP notifications on a UDP socket in a background thread. SNMPv1 traps and SNMPv2
 * trap PDUs go to the TrapHandler, and inform-requests go to the InformHandler, whose returned
 * message is sent back to the sender. A failure to decode or handle one datagram is printed and
 * receiving goes on. A null handler for an arriving notification ends the loop, and the socket is
 * closed when the thread exits. main runs it on port 162 with handlers that print each message and
 * acknowledge informs.
 */
package net.evdelin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class SnmpTrapReceiver {

	public static final int PORT = 162;

	public static void main(String[] args) throws Exception {
		new SnmpTrapReceiver(
			new DatagramSocket(PORT),
			new TrapHandler() {
				@Override
				public void onTrap(SnmpMessage trap) {
					System.out.println();
					System.out.println("* trap received.");
					SnmpClient.printResponse(trap);
				}
			},
			new InformHandler() {
				@Override
				public SnmpMessage onInform(SnmpMessage inform) {
					System.out.println();
					System.out.println("* inform-request received.");
					SnmpClient.printResponse(inform);
					byte[] requestId = inform.getPdu().getRequestId().getValue();
					VarBind[] varBinds = inform.getPdu().getVarBinds();
					// The acknowledgement reuses the inform's request id and var-binds with error
					// status and index 0, and is sent with the inform's version and community.
					PDU responsePdu = MessageFactory.createGenericPdu(
						PDU.Type.RESPONSE, requestId, 0, 0, varBinds
					);
					return MessageFactory.createMessage(inform.getVersionTlv(), inform.getCommunity(), responsePdu);
				}
			}
		).startReceiving();
	}

	private DatagramSocket socket;
	private TrapHandler trapHandler;
	private InformHandler informHandler;

	/**
	 * @param socket 				the socket to receive on.
	 * @param trapHandler 		if null, receiving stops when a trap arrives.
	 * @param informHandler 	if null, receiving stops when an inform-request arrives.
	 */
	public SnmpTrapReceiver(DatagramSocket socket, TrapHandler trapHandler, InformHandler informHandler) throws IOException {
		this.socket = socket;
		this.trapHandler = trapHandler;
		this.informHandler = informHandler;
	}

	public void startReceiving() {
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[4096];
					for (;;) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							// Blocks until a datagram arrives unless the caller set a timeout on
							// the socket; a timeout only loops back to receive again.
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							continue;
						}

						// The buffer is reused across packets, so each datagram is copied out at
						// its received length.
						byte[] data = new byte[packet.getLength()];
						System.arraycopy(buffer, 0, data, 0, data.length);

						try {
							SnmpMessage message = MessageDecoder.decode(data);
							if (message.hasTrapPdu()) {
								if (trapHandler == null) {
									// break leaves the loop and the finally block closes the
									// socket, so no further datagrams are read.
									break;
								}
								trapHandler.onTrap(message);
							} else if (message.hasPdu()) {
								PDU pdu = message.getPdu();
								if (pdu.getType() == PDU.Type.SNMPV2_TRAP) {
									if (trapHandler == null) {
										break;
									}
									trapHandler.onTrap(message);
								} else if (pdu.getType() == PDU.Type.INFORM_REQUEST) {
									if (informHandler == null) {
										break;
									}
									SnmpMessage response = informHandler.onInform(message);

									// send the inform response.
									if (response != null) {
										byte[] responseBytes = response.encode();
										DatagramPacket responsePacket = new DatagramPacket(
											responseBytes, responseBytes.length, packet.getSocketAddress()
										);
										socket.send(responsePacket);
									}

								} else {
									System.out.println("unknown trap-type: " + pdu.getType());
								}
							} else {
								System.out.println("unknown snmp-message.");
							}
						} catch (Exception e) {
							// A datagram that can't be decoded or handled is reported, and receiving goes on.
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					// Reached for failures outside the per-datagram block, such as an IOException
					// from receive.
					e.printStackTrace();
				} finally {
					socket.close();
				}
			}
		}.start();
	}

	public interface TrapHandler {
		void onTrap(SnmpMessage requestMessage);
	}

	/**
	 * @return A SnmpMessage for the response message.
	 */
	public interface InformHandler {
		SnmpMessage onInform(SnmpMessage requestMessage);
	}

}
