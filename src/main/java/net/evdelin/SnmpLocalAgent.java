/*
 * Runs a UDP request/response loop on a background thread: each datagram is decoded into an
 * SnmpMessage and passed to the subclass's handleRequest, and the encoded answer is sent back to
 * the sender's address. start launches the thread, and stop only clears the volatile running flag,
 * which the loop checks before each receive.
 */
package net.evdelin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public abstract class SnmpLocalAgent {

	/**
	 * Bounds how long stop takes to be noticed: a blocked receive wakes after at most 5 seconds
	 * and rechecks running.
	 */
	private static final int SOCKET_TIMEOUT_MS = 5 * 1000;

	private DatagramSocket socket;
	private volatile boolean running;

	protected SnmpLocalAgent(DatagramSocket socket) throws IOException {
		this.socket = socket;
		this.socket.setSoTimeout(SOCKET_TIMEOUT_MS);
	}

	/**
	 * The started thread uses the socket from here on and closes it when its loop ends, whether
	 * through stop or an exception.
	 */
	public synchronized void start() {
		if (this.running) {
			throw new IllegalStateException();
		}
		running = true;
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[4096];
					for (;;) {
						if (!running) {
							break;
						}
						DatagramPacket packet = new DatagramPacket(buffer,
								buffer.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							continue;
						}

						// The 4096-byte buffer is reused for every packet, so each datagram is
						// copied out at its received length before decoding.
						byte[] data = new byte[packet.getLength()];
						System.arraycopy(buffer, 0, data, 0, data.length);

						SnmpMessage response;
						try {
							SnmpMessage message = MessageDecoder.decode(data);

							response = handleRequest(message);
						} catch (RuntimeException e) {
							// A datagram that can't be decoded or answered is reported and skipped.
							e.printStackTrace();
							continue;
						}

						// A null from handleRequest means no reply is sent.
						if (response == null) {
							continue;
						}

						byte[] responseBytes = response.encode();
						if (responseBytes.length == 0) {
							// This exception, like an IOException from receive or send, is not
							// caught inside the loop, so it ends the agent and the socket is
							// closed below.
							throw new IllegalStateException();
						}

						DatagramPacket responsePacket = new DatagramPacket(
							responseBytes, responseBytes.length, packet.getSocketAddress()
						);
						socket.send(responsePacket);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	protected abstract SnmpMessage handleRequest(SnmpMessage requestMessage);

	public void stop() throws Exception {
		running = false;
	}

}
