package com.torvodor;

/**
 * Callback interface for TorvoDor with start and stop notifications.
 */
public interface TorvoDorAsyncClient extends TorvoDorClient {
	/**
	 * @param status result of starting
	 */
	void onStarted(TorvoDor.Error status);

	/**
	 * Camera stopped after calling Stop()
	 */
	void onStopped();
}
