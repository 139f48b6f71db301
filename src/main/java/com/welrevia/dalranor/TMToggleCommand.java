/*
 * Wraps two commands and alternates between them, with mToggled choosing which one is current. The
 * name, icon and additional data come from the next-state command, so the button shows what
 * pressing it will do, while getId reports the current command. Each toggle flips the flag, runs
 * the command that has just become current and tells the listener. With manualToggle set,
 * actionPerformed does nothing and the caller has to call toggle itself.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;

public class TMToggleCommand extends TMCommand {

	private boolean mToggled = false;
	
	private boolean mManualToggle = false; 

	private TMCommand mState1Command = null;
	private TMCommand mState2Command = null;
	
	private IToggleCommandStateChangeListener mStateChangeListener = null;
	
	public TMToggleCommand(int id, TMCommand state1Command,
			TMCommand state2Command, boolean manualToggle) {
				
		super(state1Command.getCommandName(), id);

		if (state1Command == null || state2Command == null) {
			throw new IllegalArgumentException("command is null");
		}

		mState1Command = state1Command;
		mState2Command = state2Command;
		mManualToggle = manualToggle;
	}

	public TMToggleCommand(int id, TMCommand state1Command,
			TMCommand state2Command) {
		
		this(id, state1Command, state2Command, false);
	}

	/**
	 * TMToggleCommand name is the name of the command which represent next
	 * state not the current state
	 */
	public String getCommandName() {
		return getNextStateCommand().getCommandName();
	}

	public void actionPerformed(ActionEvent event) {
		if (!mManualToggle) {
			// Auto Toggle
			toggle(event);
		}
	}

	/**
	 * The flag flips before the command runs, so starting untoggled the first call runs
	 * state2Command, and the second call runs state1Command.
	 */
	public void toggle(ActionEvent event) {
		mToggled = !mToggled;
		getCurrentStateCommand().actionPerformed(event);
		notifyStateChanged();
	}

	private void notifyStateChanged() {
		if (mStateChangeListener != null) {
			mStateChangeListener.onToggleStateChanged(mToggled ? 1/*true*/ : 0/*false*/, this, getCurrentStateCommand());
		}
	}

	public Image getIcon() {
		return getNextStateCommand().getIcon();
	}

	/**
	 * Only the flag changes and the listener is told; no command runs. Trace: with mToggled false,
	 * setCurrentState(false) sets it to true and returns true, while setCurrentState(true) changes
	 * nothing and returns false.
	 */
	public boolean setCurrentState(boolean initialState) {
		boolean changed = false;
		if (mToggled == initialState) {
			mToggled = !initialState;
			notifyStateChanged();
			changed = true;				
		}
		return changed;
	}

	private TMCommand getCurrentStateCommand() {
		return mToggled ? mState2Command : mState1Command;
	}

	private TMCommand getNextStateCommand() {
		return mToggled ? mState1Command : mState2Command;
	}

	public int getId() {
		return getCurrentStateCommand().getId();
	}

	public Object getAdditionlData() {
		return getNextStateCommand().getAdditionlData();
	}
}
