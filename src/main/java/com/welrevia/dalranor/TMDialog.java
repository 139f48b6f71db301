/*
 * Shows a component as a modal dialog on the current screen, and disposes it when one of its
 * commands is pressed or when its timeout runs out. The constructors store the content and up to
 * three commands. show() binds the dialog to a screen, builds its layout through the look and
 * feel, and hands it to the screen. While the dialog is open it is the screen's command listener,
 * so every softkey passes through actionPerformed, which disposes the dialog before passing the
 * event on. Dispose restores the screen's previous listener and tells registered DialogListeners
 * the dialog closed, along with the last command pressed.
 */
package com.welrevia.dalranor;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import java.util.Enumeration;
import java.util.Vector;

public class TMDialog extends Container implements IAlarmWaiter, ActionListener {
	/**
	 * Shared by all dialogs. getDialogCommand rebuilds any of these that has become null, so
	 * callers should get them through it.
	 */
	protected static Command DIALOG_OK_COMMAND = new Command(Translator.getText(1065));
	protected static Command DIALOG_CANCEL_COMMAND = new Command(Translator.getText(609));
	protected static Command DIALOG_NO_COMMAND = new Command(Translator.getText(1238));
	protected static Command DIALOG_YES_COMMAND = new Command(Translator.getText(330));

	protected Component m_internal;
	protected Command m_posCommand;
	protected Command m_negCommand;
	protected Command m_thirdCommand;
	private AScreen m_screen;
	/**
	 * Receives each command event after the dialog has disposed itself. If none is set,
	 * createDialog uses the screen that was current at that time.
	 */
	private ActionListener m_cmdListener;
	/**
	 * The screen's own listener, saved while this dialog replaces it, and put back in
	 * disposeInternal.
	 */
	private ActionListener m_cmdListenerPrev;
	private Vector m_listeners;
	private Command lastCommandPressed;

	// Timeout
	private int m_timer;
	/**
	 * Set only by show() for a dialog without positive and negative commands, and cleared in
	 * disposeInternal.
	 */
	private IncaAlarm m_alarm;

	private boolean m_isIdle = true;
	
	public boolean m_isPopupForm = false;
	public boolean m_popupFocusPositive = true;
	public String m_popupButtonStyle = "TMDialogButtons";
	public int m_popupButtonAlignment = Component.CENTER;
	
	private String m_marginStyleName = "TMDialog";
	
	protected boolean isKeepAlwaysOnTop = false;
	
	private boolean m_showTint = false;
        private byte m_tintAlpha;
        private int m_tintColor;
        private boolean m_DisableBackKey = false;
        
	protected TMDialog() {
	}

	public TMDialog(Component internal, Command posCommand, Command negCommand) {
		setInternalVariables(internal, posCommand, negCommand, null);
	}

	public TMDialog(Component internal, Command posCommand, Command negCommand, Command thirdCommand) {
		setInternalVariables(internal, posCommand, negCommand, thirdCommand);
	}

	public TMDialog(String text, Command posCommand, Command negCommand, Command thirdCommand) {
		// A text dialog with no positive and no negative command is built as a button-less text
		// area. The third command is not counted here.
		boolean hasNoButtons = false;
		if (posCommand == null && negCommand == null) {
			hasNoButtons = true;
		}
		Component internal = TMLookAndFeel.getInstance().createTextArea(text, true, hasNoButtons);
		setInternalVariables(internal, posCommand, negCommand, thirdCommand);
	}

	public TMDialog(String text, boolean addCancel) {
		Command negCommand = null;
		if (addCancel) {
			// Key 2 is the shared Cancel command. The positive command is always the shared OK
			// command.
			negCommand = getDialogCommand(2);
		}
		Component internal = TMLookAndFeel.getInstance().createTextArea(text, true, false);
		Command posCommand = DIALOG_OK_COMMAND;
		setInternalVariables(internal, posCommand, negCommand, null);
	}
	
		
    public static TMDialog showPacked(String text, Command posCommand, Command negCommand) {
        TMDialog tmDialog = new TMDialog(text, posCommand, negCommand);
        tmDialog.showPacked();
        return tmDialog;
    }

    public static TMDialog show(String text, boolean addCancel) {
        TMDialog tmDialog = new TMDialog(text, addCancel);
        tmDialog.show();
        return tmDialog;
    }

    public TMDialog(String text, Command posCommand, Command negCommand) {
        this(text, posCommand, negCommand, null);
    }

	protected void setInternalVariables(Component internal, Command posCommand, Command negCommand, Command thirdCommand) {
		// Set day-night
		dayModeChanged(TMLookAndFeel.getInstance().isDayMode());		
		
		m_internal = internal;
		m_posCommand = posCommand;
		m_negCommand = negCommand;
		m_thirdCommand = thirdCommand;
		// Default timeout. show() uses it only when the dialog has neither a positive nor a
		// negative command.
		m_timer = 2000;
		m_popupFocusPositive = true;
	}

	/**
	 * Installs this dialog as the screen's command listener and keeps the old one for dispose. It
	 * also falls back to the current screen as the command target before the look and feel lays
	 * out the content and commands. It must run before calcPreferredSize, which reads m_screen.
	 */
	private void createDialog() {
		 m_screen = getScreen();
		m_cmdListenerPrev = m_screen.getCommandListener();
		m_screen.setCommandListener(this); // This is in order to handle the dialog's softkey before sending it to the screen - if needed.
		if (m_cmdListener == null && ScreenManager.current() != null) {
			setCommandListener(ScreenManager.current());
		}
		
		TMLookAndFeel.getInstance().createDialog(this, m_internal, m_posCommand, m_negCommand, m_thirdCommand);
	}

	public void show() {
		// Any dialog that is already open is closed first, so only one dialog is shown through
		// show() at a time.
		ScreenManager.disposeDialog();

		createDialog();

		m_screen.onDialogShow();
		m_screen.setDialog(this);

		// Timeout?
		if (m_posCommand == null && m_negCommand == null && m_timer > 0) {
			// Alarm id 1 calls doAlarm after m_timer. A dialog that has any button is never timed
			// out, and neither is one whose timeout is 0 or less.
			m_alarm = IncaTimer.setAlarm(1, this, m_timer);
		}
	}

	public void showPacked() {
		show();
	}
	
	public void setMarginStyleName(String name){
		m_marginStyleName = name;
	}
	
	protected String getMarginStyle() {
		return m_marginStyleName;
	}

	/**
	 * The width is capped by the screen width minus marginMin entries 2 and 3. Height and final
	 * limits come from the look and feel, which also gets marginMax and the menu height.
	 */
	protected Dimension calcPreferredSize() {
		int menuHeight = m_screen.getMenuHeight();
		int[] marginMax = UIManager.getInstance().getExtensionIntArr(getMarginStyle(), "marginMax");
		int[] marginMin = UIManager.getInstance().getExtensionIntArr(getMarginStyle(), "marginMin");
		// Width, unlike Height, is limited by the min margin only.
		Dimension d = super.calcPreferredSize();
		int maxW = m_screen.getWidth() - marginMin[2] - marginMin[3];
		// When the content is wider than the cap, the width is fixed at the cap and laid out again
		// before the size is measured a second time. This lets wrapping content grow taller
		// instead of wider.
		if (d.getWidth() > maxW) {
			this.setWidth(maxW);
			layoutContainer();
			d = super.calcPreferredSize();
		}
		return TMLookAndFeel.getInstance().getDialogPrefSize(m_screen.getWidth(), m_screen.getHeight(),
				m_screen.isPortraitDisplay(), d, menuHeight, marginMax, marginMin);
	}

	/**
	 * Set the command listener for the popup
	 * @param commandListener the listener for the popup commands
	 */
	public void setCommandListener(ActionListener commandListener) {
		m_cmdListener = commandListener;
	}

	/**
	 * Takes over ScreenManager.s_currentDialog, disposing whichever other dialog held it, then
	 * reports "opened" (state 0) to listeners.
	 */
	public void onShow() {
		if (ScreenManager.s_currentDialog != null) {
			ScreenManager.s_currentDialog.dispose();
		}
		ScreenManager.s_currentDialog = this;
		notifyState(0);
	}

	public void dispose() {
		disposeInternal();
	}

	/**
	 * Cancels the timeout and puts the screen's previous command listener back. s_currentDialog is
	 * cleared only if it still points to this dialog, so a newer dialog that has replaced it is
	 * left alone. Listeners get "closed" (state 1) last, after the screen has removed the dialog.
	 */
	private void disposeInternal() {

		IncaTimer.cancelAlarm(m_alarm);
		m_alarm = null;
		m_screen.setCommandListener(m_cmdListenerPrev);

		if (ScreenManager.s_currentDialog == this) {
			ScreenManager.s_currentDialog = null;
		}
		m_screen.removeDialog();

		notifyState(1);
	}

	public void addDialogListener(DialogListener cl) {
		if (m_listeners == null) {
			m_listeners = new Vector();
		}
		m_listeners.addElement(cl);
	}

	// state 0 = opened, 1 = closed
	public void notifyState(int state) {

		// States other than 0 and 1 notify no one. Listeners are called in the order they were
		// added.
		if (m_listeners != null) {
			Enumeration e = m_listeners.elements();
			while (e.hasMoreElements()) {
				DialogListener dl = (DialogListener) e.nextElement();
				if (state == 0) {
					dl.dialogOpened(this);
				} else if (state == 1) {
					dl.dialogClosed(this, lastCommandPressed);
				}
			}
		}
	}

	public void actionPerformed(ActionEvent evt) { // In order to automatically dispose anyway

		if (evt.isConsumed() == false) {
			if (evt.getCommand() != null) {				
				// The command is recorded before dispose so that dialogClosed reports it. The
				// dialog is disposed before m_cmdListener is called, so the handler already sees
				// the screen's own listener restored. Consumed events and events without a command
				// do nothing.
				lastCommandPressed = evt.getCommand();
				dispose();
				if (m_cmdListener != null) {
					m_cmdListener.actionPerformed(evt);
				}
			}
		}
	}

	public boolean isIdle() {
		return m_isIdle;
	}

	public void setTimeout(int time) {
		m_timer = time;
	}

	/**
	 * Reached only through the alarm that show() arms. lastCommandPressed is not updated here, so
	 * listeners receive whatever it last held, which is null if no command was ever pressed.
	 */
	public boolean doAlarm(int alarmID) {
		dispose();
		return false; // to finish alarm

	}

	public void setDefaultCommand(Command defCommand) {
		m_screen.addCommand(defCommand);
	}

	/**
	 * Every coordinate counts as inside this component, whatever its bounds.
	 */
	public boolean contains(int x, int y) {
		return true;
	}

	public boolean isOnCurrentScreen() {
		return (m_screen == null || m_screen != ScreenManager.current()) ? false : true;
	}

	/**
	 * Binds to the current screen on first use. If there is none, it creates a stand-alone
	 * ScreenTouch styled "PopUpScreen". The result is kept until moveToCurrentScreen clears it.
	 */
	public AScreen getScreen() {
		if (m_screen == null) {
			m_screen = ScreenManager.current();
			if (m_screen == null) {
				ScreenTouch screen = new ScreenTouch(8);
				screen.setUIID("PopUpScreen");
				m_screen = screen;
			}
		}
		return m_screen;
	}

	/**
	 * A request to recalculate also asks the screen to lay this dialog out again, so m_screen must
	 * already be set.
	 */
	protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize) {
		if (shouldCalcPreferredSize) {
			m_screen.reLayout(this);
		}
		super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
	}

   
    /**
     * The style is chosen from the look and feel's current mode: the "Night" suffix in night mode,
     * the plain name otherwise.
     */
    public void dayModeChanged(boolean isDayMode)
    {
        String tmDialogContPrefix = "TMDialogContainer";
        if (TMLookAndFeel.getInstance().isDayMode() == false)
            setUIID(tmDialogContPrefix + "Night");
        else
            setUIID(tmDialogContPrefix);
    }
	
    
    /**
     * Walks the whole component tree and sets every width, height and cached preferred size to
     * zero. The next layout then measures everything from scratch instead of reusing sizes from
     * the old screen size.
     */
    private void resetInnerControls(Container container) {
        container.setWidth(0);
        container.setHeight(0);
        container.resetPreferredSize();
        int count = container.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component cmp = container.getComponentAt(i);
            if (cmp instanceof Container) {
                resetInnerControls((Container)cmp);
            } else {
                cmp.setWidth(0);
                cmp.setHeight(0);
                cmp.resetPreferredSize();
            }
        }
    }
    
    public void sizeChanged(int w, int h) {
        resetInnerControls(this);
        // The base method is called directly to skip this class's override. That way the screen
        // re-layout happens once below, and only when a screen is bound.
        super.setShouldCalcPreferredSize(true);
        invalidate();
        resetPreferredSize();
        if (m_screen != null)
            m_screen.reLayout(this);
    }
    
    // key: 1 = OK, 2 = Cancel, 3 = No, 4 = Yes
    public static Command getDialogCommand (int key) {
        Command ret = null;
        // Keys outside 1 to 4 return null.
        switch (key) {
            case 1:
                if (DIALOG_OK_COMMAND == null) {
                    DIALOG_OK_COMMAND = new Command(Translator.getText(1065));
                }
                ret = DIALOG_OK_COMMAND;
                break;
            case 2:
                if (DIALOG_CANCEL_COMMAND == null) {
                    DIALOG_CANCEL_COMMAND = new Command(Translator.getText(609));
                }
                ret = DIALOG_CANCEL_COMMAND;
                break;
            case 3:
                if (DIALOG_NO_COMMAND == null) {
                    DIALOG_NO_COMMAND = new Command(Translator.getText(1238));
                }
                ret = DIALOG_NO_COMMAND;
                break;
            case 4:
                if (DIALOG_YES_COMMAND == null) {
                    DIALOG_YES_COMMAND = new Command(Translator.getText(330));
                }
                ret = DIALOG_YES_COMMAND;
                break;
        }
        return ret;
    }
    
    public boolean getIsKeepAlwaysOnTop() {
		return isKeepAlwaysOnTop;
	}
    
	/**
	 * Unbinds from the old screen through disposeInternal, which also tells listeners the dialog
	 * closed. It then repeats createDialog's listener steps on the screen that is current now. It
	 * does not rebuild the content, and it does not set a new timeout alarm.
	 */
	public void moveToCurrentScreen () {		
		disposeInternal();
		m_screen = null;		
		m_screen = getScreen();	
		m_cmdListenerPrev = m_screen.getCommandListener();
		m_screen.setCommandListener(this); // This is in order to handle the dialog's softkey before sending it to the screen - if needed.
		if (m_cmdListener == null && ScreenManager.current() != null) {
			setCommandListener(ScreenManager.current());
		}       
		m_screen.onDialogShow();
		m_screen.setDialog(this);
	}
        
        public void setTintAlpha(int color, byte alpha) {
            m_showTint = true;
            m_tintAlpha = alpha;
            m_tintColor = color;
        }
        
        /**
         * With a tint set, the whole screen is filled with m_tintColor at m_tintAlpha before the
         * dialog's own background is painted.
         */
        public void paintBackground (Graphics g) {
            if (m_showTint == true) {                
                g.setColor(m_tintColor);
                int xt = g.getTranslateX();
                int yt = g.getTranslateY();
                int w = getScreen().getWidth();
                int h = getScreen().getHeight();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                
                // The translation is undone so the fill starts at screen origin. For example, a
                // translate of (10, 20) becomes (0, 0). The translation is restored before the
                // clip because setClip uses the current translation.
                g.translate(-xt, -yt);
                g.setClip(0,0,w,h);
                g.fillRect(0, 0, w, h, m_tintAlpha);
                g.translate(xt, yt);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            super.paintBackground(g);
        }
        
        /**
         * There is no matching call to turn this flag off again.
         */
        public void setDisableBackKey () {
            m_DisableBackKey = true;
        }
        
        public boolean isBackKeyDisabled () {
            return m_DisableBackKey;
        }
}
