package com.welrevia.dev.infra.app;

/**
 * This class represents a single message with its payload text and address.
 */
public class Message {
	private String m_payload;
	private String m_address;

	/**
	 * Fixed once built: the fields are private and have no setters.
	 */
	public Message(String payload, String address) {
		m_payload = payload;
		m_address = address;
	}

	public String getAddress() {
		return m_address;
	}

	public String getPayloadText() {
		return m_payload;
	}
}
