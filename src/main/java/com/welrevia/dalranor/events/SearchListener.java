package com.welrevia.dalranor.events;

/**
 * Receives search outcomes asynchronously: onResponse for a server reply with its code,
 * onResponseError for a failed request, and dataFinished once all results arrived.
 */
public interface SearchListener {

	/*
	 * This method is used to notify the consumer of the results of a searching
	 * task. It is used internally use, in order to provide the 'async' behavior,
	 * and should not be used by consumer directly.
	 * 
	 * @param response
	 *            Response from the server.
	 * @param responseCode
	 *            Response code of from the Search server;
	 */
	void onResponse(Object response, int responseCode);

	/**
	 * This method is used to notify the consumer of the results of a searching
	 * task. It is used internally use, in order to provide the 'async' behavior,
	 * and should not be used by consumer directly.
	 * 
	  * @param errorCode
	 *            The error code of the request
	 * @param message
	 *            The error message.
	 */
	void onResponseError(byte errorCode, String message);

	
	/**
	 * This method is used to notify the consumer that all results has reached
	 */
	void dataFinished();
}
