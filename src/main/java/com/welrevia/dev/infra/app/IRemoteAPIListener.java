package com.welrevia.dev.infra.app;

/**
 * Allow external application to communicate with the application.<br>
 * The application should know how to interpret the received method, and is
 * responsible to return an answer to the corresponding call. This method is
 * called from the external application on a thread destined to be the GUI
 * thread, therefore the called method should return almost promptly for
 * preserving the application responsiveness (since the external application
 * would be blocked until an answer is returned).
 * It is recommended in most cases to synchronize on this method.
 */
public interface IRemoteAPIListener {

	/**
	 * Allow other applications running on the device to get response from the
	 * running application. Called on the GUI thread of the external process
	 * (synchronized for external blocking).
	 * @return the answer to the issued command.
	 */
	public String onAPICommand(String cmd);

}
