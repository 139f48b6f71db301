package com.welrevia.dev.infra.app;

import java.io.IOException;

/**
 * This exception is thrown whenever the device network state is not configured properly.
 */
public class IllegalNetworkConfiguration extends IOException {
	/**
	 * Subclass of IOException, so existing IOException handlers also catch it.
	 */
	public IllegalNetworkConfiguration() {
		super();
	}

	public IllegalNetworkConfiguration(String message) {
		super(message);
	}
}
