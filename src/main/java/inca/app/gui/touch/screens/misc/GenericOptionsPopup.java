/*
 * Builds the content of an options popup as a vertically scrolling box, choosing the layout from
 * the id given to the constructor. Id 1 builds an upgrade prompt: a close button, two read-only
 * text areas, and upgrade and get-directions buttons. Id 2 builds a
 * continue/cancel/continue-always question that carries an extra object. Every button sends its
 * command to the caller's ActionListener. Both builders store a fixed width in m_width, and
 * calcPreferredSize then uses it, so the popup keeps that width while its height follows the
 * wrapped content.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.gui.shared.misc.ACommonCommands;

public class GenericOptionsPopup extends ScrollableContainer{

	private int m_width;

	public GenericOptionsPopup(byte id, ActionListener actionListener, AScreen scrn, Object extra) {
		
		// Ids other than 1 and 2 build nothing, which leaves an empty container whose m_width
		// stays 0.
		switch (id) {
		case 1: 
			createUpgradeOption(actionListener, scrn);
			break;
		case 2: 
			createExtUrlOptionPop(actionListener, scrn, extra);
			break;
		default:
			break;
		}
		
		
		
	}

	private void createUpgradeOption(ActionListener actionListener, AScreen scrn) {
		//creates an options popup
		String detils = Translator.getText(87);
		String question = Translator.getText(140);
		String strCmdUpgrade = Translator.getText(1612);
		String strCmdGetDir = Translator.getText(734);
		
		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		setUIID("UpgradePopupContainer");
		// The close command is created here with id 100038 instead of being fetched from
		// ACommonCommands; its image goes into slot 3 of the button.
		ExTouchButton closeTButton = new ExTouchButton(new Command(null, 100038), actionListener, "UpgradePopupClose");
		closeTButton.setImage(3, Images.getImage("/i/dialog/upgrade_close_btn.png"));
		
		TMTextArea detailsTA = new TMTextArea(detils);
		TMTextArea questionTA = new TMTextArea(question);
		detailsTA.setEditable(false);
		questionTA.setEditable(false);
		detailsTA.setUIID("UpgradePopupText");
		questionTA.setUIID("UpgradePopupText");
		
		// Both commands are looked up by id in the shared ACommonCommands registry, so the
		// listener can tell them apart by id.
		Command cmdUpgrade = ACommonCommands.getInstance().getCommandById(100039);
		Command cmdGetDirections = ACommonCommands.getInstance().getCommandById(100037);
		
		ExTouchButton upgradeTButton = new ExTouchButton(cmdUpgrade, actionListener, "UpgradePopupBtn");
		upgradeTButton.setText(2, strCmdUpgrade, 1);
		ExTouchButton getDirTButton = new ExTouchButton(cmdGetDirections, actionListener, "UpgradePopupBtn");
		getDirTButton.setText(2, strCmdGetDir, 1);

		// Each of the four focus neighbours points back to the upgrade button itself, so key
		// navigation cannot move focus away from it.
		upgradeTButton.setNextFocusDown(upgradeTButton);
		upgradeTButton.setNextFocusUp(upgradeTButton);
		
		upgradeTButton.setNextFocusLeft(upgradeTButton);
		upgradeTButton.setNextFocusRight(upgradeTButton);
		
		addComponent( closeTButton);
		addComponent(detailsTA);
		addComponent(questionTA);
		addComponent( upgradeTButton);
		addComponent(getDirTButton);
		
		// The screen must focus the upgrade button only after it has been added, so it is the
		// button selected when the popup opens.
		scrn.setFocused(upgradeTButton);	
		
		Form f = getComponentForm();
		Display d = Display.getInstance();
		// Width is the shorter display side minus the horizontal margins; for example 480x800 with
		// 10px margins gives 480 - 10 - 10 = 460.
		int minWidth = Math.min(d.getDisplayWidth(f), d.getDisplayHeight(f));
		m_width = minWidth - getStyle().getMargin(Component.LEFT) - getStyle().getMargin(Component.RIGHT);
		
		
	}
	
	private void createExtUrlOptionPop(ActionListener actionListener,
			AScreen scrn, Object genericParamsObject) {
		
		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		setUIID("UpgradePopupContainer");
		
		String question = Translator.getText(180);
		String strCmdContinue = Translator.getText(1192);
		String strCmdCancel = Translator.getText(1444);
		String strCmdContinueAlw = Translator.getText(883);
		
		TMTextArea questionTA = new TMTextArea(question);
		questionTA.setEditable(false);
		questionTA.setUIID("UpgradePopupText");
		
		Command cmdCancel = ACommonCommands.getInstance().getCommandById(100043);
		// Only the two continue commands receive genericParamsObject as their last argument, so
		// their handler can act on it; cancel carries nothing.
		Command cmdOk = ACommonCommands.getInstance().getCommandById(100044,null,null,null,genericParamsObject);
		Command cmdOkDntAsk = ACommonCommands.getInstance().getCommandById(100045,null,null,null,genericParamsObject);
		
		ExTouchButton CancelTButton = new ExTouchButton(cmdCancel, actionListener, "UpgradePopupBtn");
		ExTouchButton OkTButton = new ExTouchButton(cmdOk, actionListener, "UpgradePopupBtn");
		ExTouchButton OkDontAskTButton = new ExTouchButton(cmdOkDntAsk, actionListener, "UpgradePopupBtn");
		OkTButton.setText(2, strCmdContinue, 1);
		CancelTButton.setText(2, strCmdCancel, 1);
		OkDontAskTButton.setText(2, strCmdContinueAlw, 1);

		// Layout is a 2x1 grid whose top cell holds a 1x2 grid, so continue and cancel sit side by
		// side and continue-always fills the whole second row.
		Container topBtnCont = new Container(new GridLayout(1,2));
		
		Container btnCont = new Container(new GridLayout(2,1));
		
		topBtnCont.addComponent(OkTButton);
		topBtnCont.addComponent(CancelTButton);
		
		btnCont.addComponent( topBtnCont);
		btnCont.addComponent(OkDontAskTButton);
		
		addComponent( questionTA);
		addComponent(btnCont);
		
		
		
		Form f = getComponentForm();
		Display d = Display.getInstance();
		int minWidth = Math.min(d.getDisplayWidth(f), d.getDisplayHeight(f));
		m_width = minWidth - getStyle().getMargin(Component.LEFT) - getStyle().getMargin(Component.RIGHT);
		
	}

	/**
	 * The width is set and the children laid out before measuring, so text areas wrap at m_width
	 * and the height returned by super reflects that wrapping; the width returned is always
	 * m_width.
	 */
	protected Dimension calcPreferredSize() {
		setWidth(m_width);
		layoutContainer();
		//calculate the height and return the new pre-defined size
		Dimension d = super.calcPreferredSize();
		return new Dimension(m_width, d.getHeight());
	}
	
	/**
	 * Every coordinate counts as inside this container, so any hit test that asks it succeeds.
	 */
	public boolean contains(int x, int y){
		return true;
	}

}
