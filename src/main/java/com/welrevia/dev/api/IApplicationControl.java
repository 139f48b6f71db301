package com.welrevia.dev.api;

/**
 * This interface represents the application control module.
 * Other application should use this interface, in order to 
 * perform application controls such as exit, switch and minimize.
 *
 */
public interface IApplicationControl {
	/**
	 * This method forces the application to exit.
	 */
	public void exitApplication();

	/**
	 * This method minimizes the application.
	 * 
	 * @return true if the application is minimized
	 */
	public boolean minimizeApplication();

	/**
	 * This method switches the application.
	 * 
	 * @return true if the application is switched
	 */
	public boolean switchApplication();
}
