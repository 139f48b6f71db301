package inca.app.interfaces;

import com.sun.lwuit.Command;

import java.util.Vector;

/**
 * <p>Description: Listener for the user input pop-up screen</p>
 */
public interface IUserInputPopUpListener {
	public void dismissPopUpScreen();
	public void submitUserInput(Command clickedCommand, Vector controllers);
	/**
	 * Checks the controllers' input for clickedCommand; submitUserInput delivers it.
	 */
	public boolean validatedUserInput(Command clickedCommand, Vector controllers);
}
