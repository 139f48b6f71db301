/*
 * Opens an address, then sends text messages or receives one as a Message carrying payload and
 * address.
 */
package com.welrevia.dev.infra.app;

import java.io.IOException;

public interface IMessageConnection {
	public void open(String address) throws IOException;

	public Message receive() throws Exception;

	public void sendTextMessage(String address, String message) throws Exception;

	public void close() throws IOException;
}
