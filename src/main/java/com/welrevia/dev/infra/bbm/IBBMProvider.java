/*
 * Provider from getBBMProvider that initializes, reports connection and sends invites, each
 * reporting a boolean result.
 */
package com.welrevia.dev.infra.bbm;

public abstract interface IBBMProvider {

	boolean sendBBMInvite(byte inviteType, String contactAddress, String inviteMessage,
	                      String contactDisplayName);

	boolean isBBMConnected();

	boolean initBBM(int uuid, String appname);

}
