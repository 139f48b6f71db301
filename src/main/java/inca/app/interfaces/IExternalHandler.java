package inca.app.interfaces;

import bradavik.common.location.Location;

import com.welrevia.dalranor.AScreen;

/**
 * 
 * <p>Description: Interface used to let application handle external command.</p> 
 *
 */
public interface IExternalHandler {
	
	/**
	 * Called when command is received from external application
	 * 
	 * @param command - received command
	 * @param currentLocation - current location
	 * @param currentScreen - current screen
	 */
	public void handleExternalCommand(String command, Location currentLocation, AScreen currentScreen);
	
	/**
	 * Returns the audit parameter for the given external command
	 * 
	 * @param command - received command
	 * @param currentLocation - current location
	 * @return audit parameter
	 */
	public String getExternalCommandAuditParam(String command, Location currentLocation);
}
