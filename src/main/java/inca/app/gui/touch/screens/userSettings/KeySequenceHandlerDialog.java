/*
 * A screen that shows itself and then opens a TMDialog over it with the given text and commands,
 * passing m_timeout to the dialog. Closing the dialog pops the screen. Commands not consumed by
 * the base handling go on to the listener from setListener. Taps on the screen also advance a
 * hidden four-tap sequence that opens screen 578 as a DeveloperScreen.
 */
package inca.app.gui.touch.screens.userSettings;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.DialogListener;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;

public class KeySequenceHandlerDialog extends BaseScreen implements ActionListener, DialogListener
{
	/**
	 * Not read or written anywhere in this class.
	 */
	static boolean	s_isInKeySequence = false;
	
	private ActionListener 		m_cmdListener;
	private byte			    m_developerScreenIndexSequence = 0;

	private int				m_timeout = 2000;
	
	public KeySequenceHandlerDialog()
	{
		super(Polaris.m_app,580);
		setBackCommand(new Command(Translator.getText(1164), 100077));
		setUIID("SettingScreen");
	}
	
	/**
	 * Overridden with an empty body, so key presses do nothing on this screen.
	 */
	public void keyPressed(int keyCode)
	{
	}
	
	public void show(String text,Command posCmd, Command negCmd)
	{
		super.show();
		
		TMDialog		dlg = new TMDialog(text,posCmd,negCmd);
		dlg.setTimeout(m_timeout);
		dlg.addDialogListener(this);
		dlg.showPacked();
		dlg.setCommandListener(this);
	}
	
	public void onPointerPressed(int x, int y)
	{
		super.onPointerPressed(x,y);
		pointerPressedForDeveloperScreen(x,y);
	}
	
	public void setListener(ActionListener al)
	{
		m_cmdListener = al;
	}

	// four taps in a row alternating between the top center and the top right corner open the developer screen
	private void pointerPressedForDeveloperScreen(int x, int y)
	{
		// A miss in state 0 stays at 0 and a miss in states 1 or 2 resets to 0. State 3 always
		// resets, and opens the developer screen only on a hit.
		switch (m_developerScreenIndexSequence)
		{
			case 0:
				if (inDeveloperRange(x,y))
				{
					m_developerScreenIndexSequence = 1;
				}
				break;
				
			case 1:
				if (inDeveloperRange(x, y))
				{
					m_developerScreenIndexSequence = 2;
				}
				else 
				{
					m_developerScreenIndexSequence = 0;
				}
				break;
			case 2:
				if (inDeveloperRange(x, y))
				{
					m_developerScreenIndexSequence = 3;
				}
				else
				{
					m_developerScreenIndexSequence = 0;
				}
				break;
				
			case 3:
				if (inDeveloperRange(x, y))
				{
					// The open dialog is disposed first so the developer screen is not shown
					// beneath it.
					ScreenManager.disposeDialog();
					DeveloperScreen dev = (DeveloperScreen)m_app.getScreen(578);
					dev.show(true);
				}
				m_developerScreenIndexSequence = 0;
				break;
			default:
				m_developerScreenIndexSequence = 0;
				break;
		}
	}

	private boolean inDeveloperRange(int x, int y)
	{
		boolean ret = true;
		// Even states (0 and 2) need a tap strictly within 75 px of the horizontal center, and odd
		// states need x beyond width minus 75; every state also needs y below 75. Example at width
		// 480: center band 166 < x < 314, right corner x > 405.
		if(m_developerScreenIndexSequence %2 == 0) 
		{
			if  ((x>(Display.getInstance().getDisplayWidth(this)/2)-75)&& 
				 (x<(Display.getInstance().getDisplayWidth(this)/2)+75)) 
			{
				if (y>=75) 
				{
					ret = false;
				}
			}
			else
			{
				ret = false;
			}
		}
		else 
		{
			if (x>(Display.getInstance().getDisplayWidth(this)-75))
			{
				if (y>=75) 
				{
					ret = false;
				}
			}
			else 
			{
				ret = false;
			}
		}
		return ret;
	}	
	
	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);

		// Forwarded only when the event is still unconsumed, carries a command and a listener has
		// been set.
		if (!evt.isConsumed() && evt.getCommand() != null && m_cmdListener != null)
		{
			m_cmdListener.actionPerformed(evt);
		}
	}

	public void dialogClosed(TMDialog dialog, Command command)
	{
		// Any close of the dialog, whichever command ended it, pops this screen.
		ScreenManager.pop(true);
	}

	public void dialogOpened(TMDialog dialog)
	{
		
	}	
}
