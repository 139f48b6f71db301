package com.welrevia.dalranor;

import bradavik.common.util.Translator;

import com.sun.lwuit.Button;
import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

/**
 * Main Menubar showing the softKeys at the bottom. It consists of a Container
 * with a button for each soft key. Each button can invoke the main Screens
 * menu, which launches a Dialog displaying the menu of the current screen.
 */
class TMMenuBar extends Container implements ActionListener {
	/**
	 * Index 0 is always the centre button. Indices 1 and 2 are the side buttons, and CMD_LEFT and
	 * CMD_RIGHT say which of them is left.
	 */
	Button[] soft; // Soft buttons list.
	Screen m_screen; // The main object.
	Command[] softCommand; // The current soft commands list.

	// Menu related objects.
	private Command menuCommand;
	private Command menuCenterCommand;

	// Soft Buttons ID's.
	int CMD_LEFT = 2;
	int CMD_RIGHT = 1;

	private String m_buttonUIID = "SoftButton";
	private Style menuStyle;

	/**
	 * Construct a new MenuBar.
	 * 
	 * @param screen
	 *            The main Screen Object that owns this MenuBar.
	 */
	public TMMenuBar(Screen screen) {
		m_screen = screen;
		if (TMLookAndFeel.getInstance().isDayMode()) {
			setUIID("TMMenuBar");
		} else {
			setUIID("TMMenuBarNight");
		}
		menuStyle = UIManager.getInstance().getComponentStyle("Menu");

		menuCommand = new Command(Translator.getText(743), TMLookAndFeel
				.getInstance().getMenuIcons()[2]);
		menuCenterCommand = new Command(Translator.getText(743));
		soft = new Button[] { createSoftButton(), createSoftButton(),
				createSoftButton() };
		// Reversing changes only which index counts as left. setMenuCommand still writes index 1
		// and setNegativeCommand index 2.
		if (m_screen.isReverseSoftButtons()) {
			CMD_LEFT = 1;
			CMD_RIGHT = 2;
		}

		setLayout(new GridLayout(1, 3));

		soft[0].setAlignment(Component.CENTER);

		// CMD_LEFT and CMD_RIGHT keep the logical roles. These copies only choose where each
		// button sits on screen, so RTL moves the buttons without changing which index a command
		// goes to.
		int CMD_REAL_LEFT = CMD_LEFT;
		int CMD_REAL_RIGHT = CMD_RIGHT;

		// In case this is an RTL operating system the locations of CMD_LEFT and CMD_RIGHT
		// should be swapped
		if (isRTL()) {
			CMD_REAL_LEFT = CMD_RIGHT;
			CMD_REAL_RIGHT = CMD_LEFT;
		}

		// The add order fixes the grid columns as left, centre, right.
		addComponent(soft[CMD_REAL_LEFT]);
		addComponent(soft[0]);
		addComponent(soft[CMD_REAL_RIGHT]);

		soft[CMD_REAL_LEFT].setAlignment(Component.LEFT);
		soft[CMD_REAL_RIGHT].setAlignment(Component.RIGHT);

		softCommand = new Command[3];
	}

	/**
	 * Called when a soft button is pressed.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.isConsumed()) {
			return;
		}
		Button source = (Button) evt.getSource();

		// softCommand runs parallel to soft, so the index of the pressed button picks its command.
		for (int iter = 0; iter < soft.length; iter++) {
			if (source == soft[iter]) {
				// The menu placeholders are matched by identity and open dialogs instead of
				// running a command.
				if (softCommand[iter] == menuCommand) {
					m_screen.showMenuDialog(null);
					return;
				}
				if (softCommand[iter] == menuCenterCommand) {
					m_screen.showOptionsMenu(null, m_screen.m_optionsCenterMenu);
					return;
				}

				if (softCommand[iter] != null) {
					ActionEvent e = new ActionEvent(softCommand[iter]);
					softCommand[iter].actionPerformed(e);
					// A command that consumes the event keeps it from reaching the screen's
					// command listener.
					if (!e.isConsumed()) {
						m_screen.getCommandListener().actionPerformed(e);
					}
				}

				return;
			}
		}
	}

	private Button createSoftButton() {
		Button button = new Button();
		button.addActionListener(this);
		button.setFocusPainted(false);
		button.setFocusable(false);
		updateSoftButtonStyle(button, TMLookAndFeel.getInstance().isDayMode());
		return button;
	}

	private void updateSoftButtonStyle(Button b, boolean dayMode) {
		if (b != null) {
			// For example, "SoftButton" by day and "SoftButtonNight" at night. A new Button has no
			// icon, so padding is zeroed here only on later calls from dayModeChanged.
			String styleId = m_buttonUIID + (dayMode ? "" : "Night");
			b.setUIID(styleId);
			if (b.getIcon() != null) {
				Style style = b.getStyle();
				// force adjust padding for buttons with icons
				style.setPadding(0, 0, 0, 0);
				style.setMargin(0, 0, 0, 0);
			}
		}
	}

	/**
	 * @see Container#calcPreferredSize()
	 */
	@Override
	protected com.sun.lwuit.geom.Dimension calcPreferredSize() {
		Dimension size = super.calcPreferredSize();

		// if all the buttons are empty set height to zero to fill the canvas
		if ((soft[0].getText() == null || soft[0].getText()
				.equals(""))
				&& (soft[CMD_LEFT].getText() == null || soft[CMD_LEFT].getText()
						.equals(""))
				&& (soft[CMD_RIGHT].getText() == null || soft[CMD_RIGHT]
						.getText().equals(""))) {
			size.setHeight(0);
		}
		return size;
	}

	/**
	 * Get the Soft buttons.
	 * 
	 * @return Soft button list.
	 */
	public Button[] getSoftButtons() {
		return soft;
	}

	/**
	 * Shows the single options command directly, the menu command when there
	 * are several, or nothing when there are none.
	 */
	public void updateCommands() {
		int cmdCount = m_screen.m_optionsMenu.commands.size();
		if (cmdCount == 1) {
			setMenuCommand((Command) m_screen.m_optionsMenu.commands
					.firstElement());
		} else if (cmdCount <= 1) {
			setMenuCommand(null);
		} else {
			setMenuCommand(menuCommand);
		}
	}

	private void setCommand(int softKeyIndex, Command cmd) {
		softCommand[softKeyIndex] = cmd;

		// A null command clears both text and icon, and the empty text lets calcPreferredSize
		// collapse the bar.
		String text = "";
		Image icon = null;

		if (cmd != null) {
			text = cmd.getCommandName();
			icon = cmd.getIcon();
		}

		soft[softKeyIndex].setText(text);
		soft[softKeyIndex].setIcon(icon);
	}

	/**
	 * Set the Right soft button command.
	 * 
	 * @param cmd
	 *            command for menu button.
	 */
	void setMenuCommand(Command cmd) {
		setCommand(1, cmd);
	}

	/**
	 * Set the Center soft button command.
	 * 
	 * @param cmd
	 *            command for center button.
	 */
	public void setCenterCommand(Command cmd) {
		setCommand(0, cmd);
		// adjust padding for buttons with icons
		if (cmd != null && cmd.getIcon() != null) {
			// Once zeroed, the padding stays zero for later commands that have no icon.
			Style style = getSoftButtons()[0].getStyle();
			style.setPadding(0, 0, 0, 0);
			style.setMargin(0, 0, 0, 0);
		}
	}

	/**
	 * Set the Left soft button command.
	 * 
	 * @param cmd
	 *            command for left button.
	 */
	public void setNegativeCommand(Command cmd) {
		setCommand(2, cmd);
	}

	/**
	 * @see Container#refreshTheme()
	 */
	public void refreshTheme() {
		super.refreshTheme();

		// A modified menu style keeps its local changes and takes only merged theme values. An
		// unmodified one is replaced.
		if (menuStyle.isModified()) {
			menuStyle.merge(UIManager.getInstance().getComponentStyle("Menu"));
		} else {
			menuStyle = UIManager.getInstance().getComponentStyle("Menu");
		}

		revalidate();
	}

	public void dayModeChanged(boolean isDayMode) {
		for (int iter = 0; iter < soft.length; iter++) {
			updateSoftButtonStyle(soft[iter], isDayMode);
		}
	}
}
