/*
 * Pop-up menu that lists Commands and nested OptionsMenu submenus as MenuLabel rows in a
 * vertically scrolling pane. showMenu builds the rows, sizes the pane, places the menu on a screen
 * layer and takes over the screen's command listener. Arrow keys move a selection index that skips
 * disabled rows such as separators. Choosing a row either closes the whole parent chain and runs
 * its command, or opens a submenu linked through m_parentMenu and m_childMenu. Closing a menu
 * returns focus and the command listener to its parent, or to the screen's saved listener for the
 * root.
 */
package com.welrevia.dalranor;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import java.util.Enumeration;
import java.util.Vector;

public class OptionsMenu extends Container implements ActionListener {
	public boolean m_isDayMode = true;
	/**
	 * Swapped for right-to-left text so the forward key, which opens submenus, follows the reading
	 * direction.
	 */
	private int keyFwd = AScreen.TM_RIGHT_ARROW;
	private int keyBack = AScreen.TM_LEFT_ARROW;
	
	public boolean m_isCenterMenu; 
	public Screen m_screen;
	String m_title;
	public OptionsMenu m_parentMenu;
	private OptionsMenu m_childMenu;
	/**
	 * Read from the theme's OptionsMenu "cyclic" extension; decides whether selection wraps past
	 * either end.
	 */
	private boolean m_isCyclic;
	int m_layer;
	/**
	 * Static, so it is shared by every menu; closing the root menu sets it to false.
	 */
	public static boolean isOpen;
	/**
	 * Holds both Command and OptionsMenu entries; showMenu tells them apart with instanceof.
	 */
	Vector commands;
	int m_cmdCount;
	public int m_width;
	public int m_height;
	public int m_hPane;
	public int m_wPane;
	Component m_lastFocused;
	private ActionListener m_origCommandListener;
	public PaneContainer m_pane;
	public OptionsMenu(Screen screen, String title, boolean leftRightArrowIsMenuNavigator){
		if(isRTL()){
			keyFwd = AScreen.TM_LEFT_ARROW;
			keyBack = AScreen.TM_RIGHT_ARROW;
		}
		m_isCenterMenu = false;
		if(m_isCenterMenu){
			setUIID("OptionsCenterMenu");
		}else{
			setUIID("OptionsMenu");
		}
		m_screen = screen;
		m_title = title;
		m_layer = 0;
		commands = new Vector();
		m_pane = new PaneContainer(this);
		// Only the pane scrolls, and only vertically; the outer container stays fixed.
		m_pane.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		m_pane.setScrollable(true);
		m_pane.setHandlesInput(true);
		m_pane.setScrollableX(false);
		setHandlesInput(true);
		setScrollable(false);
		setLayout(new BorderLayout());
		addComponent("Center", m_pane);
		m_isCyclic = UIManager.getInstance().getExtensionBool("OptionsMenu", "cyclic");
	}
	public OptionsMenu(Screen mainScreen, String title){
		this(mainScreen, title, false);
	}
	
	public Component createOptionsMenuItem(Command cmd){
		MenuLabel menuLabel = null;
		// id 1001 marks a separator entry
		if(cmd.getId() == 1001){
			menuLabel = new MenuLabel(Images.getImage("/i/gui/general/seperator_bright.png"), m_layer);
			menuLabel.setFocusable(false);
			menuLabel.setEnabled(false);
		}else if(cmd.getCommandName() != null) {
			menuLabel = new MenuLabel(cmd, m_layer);
		}
		if(menuLabel != null && m_isDayMode == false){
			menuLabel.setUIID("OptionsMenuItemNight");
		}
		return menuLabel;
	}
	/**
	 * Yields a row only if at least one command in the submenu has a name, so an empty submenu
	 * gives null and is skipped.
	 */
	private Component createOptionsMenuItem(OptionsMenu subMenu){
		Enumeration e = subMenu.commands.elements();
		boolean res = true;
		while(e.hasMoreElements()){
			res = (((Command)e.nextElement()).getCommandName() == null);
			if(res==false){
				break;
			}
		}
		MenuLabel menuLabel = null;
		if(!res){
			menuLabel = new MenuLabel(subMenu, Images.getImage("/i/gui/general/submenu_ind.png"), Images.getImage("/i/gui/general/submenu_ind_sel.png"), m_layer, isScrollableY());
			if(m_isDayMode == false){
				menuLabel.setUIID("OptionsMenuItemNight");
			}
		}
		return menuLabel;
	}
	void showMenu(){
		Enumeration e;
		Object cmd;
		m_cmdCount = 0;
		Component cmp;
		int nActiveCommands = 0;
		e = commands.elements();
		m_hPane = 0;
		m_wPane = 0;
		while(e.hasMoreElements()){
			cmd = e.nextElement();
			if(cmd instanceof Command){
				cmp = createOptionsMenuItem((Command)cmd);
			}else{
				cmp = createOptionsMenuItem((OptionsMenu)cmd);
			}
			if(cmp != null){
				// Pane height sums the rows added before six non-separator commands are counted;
				// with eight commands only the first six rows count, while submenu rows never
				// raise the count.
				if(nActiveCommands<6){
					m_hPane += cmp.getPreferredH();
				}
				if(cmd instanceof Command){
					if(((Command)cmd).getId() != 1001){
						nActiveCommands++;
						// Width is measured with focus on, so it covers the focused look of the
						// row.
						cmp.setFocus(true);
						m_wPane = Math.max(m_wPane, cmp.getPreferredW());
						cmp.setFocus(false);
					}
				}
				m_pane.addComponent(cmp);
				m_cmdCount++;
			}
		}
		if(m_cmdCount == 0){
			if(m_parentMenu == null){
				m_screen.restoreMenuBarCommands();
				m_screen.onMenuClose(2);
				isOpen = false;
			}else{
				// An empty submenu shows a dialog with translated text 155 rather than opening.
				TMDialog.show(Translator.getText(155), false);
			}
		}else{
			// Starting at the last index makes the nextComp(false) below wrap to row 0, moving
			// further if row 0 is disabled.
			m_selected = m_cmdCount-1;
			if(m_parentMenu == null){
				TMLookAndFeel.getInstance().layoutOptionsMenu(this);
				m_origCommandListener = m_screen.getCommandListener();
			}else{
				TMLookAndFeel.getInstance().layoutOptionsSubMenu(this);
				m_origCommandListener = m_parentMenu.m_origCommandListener;
			}
			// The root menu sits in a full-screen container together with its backdrop, so
			// closeThisMenu removes getParent() for layer 0.
			if(m_layer == 0){
				Component backDrop = TMLookAndFeel.getInstance().optionsMenuCreateBackdropLayer(this, m_isDayMode);
				Container cont = new Container(new XYLayout());
				cont.setPreferredSize(new Dimension(m_screen.getWidth(), m_screen.getHeight()));
				cont.addComponent(backDrop);
				cont.addComponent(this);
				m_screen.setLayer("OptonsMenu", cont);
				m_screen.reLayout(this);
			}else{
				m_screen.setLayer("OptionsSubMenu", this);
				m_screen.reLayout(this);
			}			
			nextComp(false);
			m_pane.scrollComponentToVisible(m_pane.getComponentAt(m_selected));
			m_pane.getComponentAt(m_selected).setFocus(true);
			// Key commands now reach this menu; the saved listener is the screen's for the root
			// and is inherited by submenus, so every level restores the same one.
			m_screen.setCommandListener(this);
			m_screen.repaint();
		}
	}
	
	/**
	 * Non-cyclic moving down from the last of five rows: 4 becomes 5, is clamped back to 4 and
	 * stays. A disabled last row sends prevComp backwards; any other disabled row steps on with
	 * nextComp(true).
	 */
	protected void nextComp(boolean moveToDown){
		boolean endList = false;
		m_selected ++;
		if(m_isCyclic == false){
			if(m_selected >= m_cmdCount){
				if(moveToDown == true){
					m_selected = m_cmdCount-1;
				}
			}
		}
		if(m_selected == m_cmdCount){
			m_selected = 0;
		}
		if(m_selected == m_cmdCount-1 && m_isCyclic == false){
			endList = true;
		}
		
		Component cmp = m_pane.getComponentAt(m_selected);
		if(cmp.isEnabled() == false){
			if(endList == true){
				prevComp();
			}else{
				nextComp(true);
			}
		}
	}
	
	/**
	 * Mirrors nextComp: non-cyclic stops at row 0, cyclic wraps from -1 to the last row, and a
	 * disabled first row hands over to nextComp(false).
	 */
	protected void prevComp(){
		m_selected --;
		if(m_isCyclic == false){
			if(m_selected < 0){
				m_selected = 0;
			}
		}
		if(m_selected == -1){
			m_selected = m_cmdCount-1;
		}
		boolean endList;
		if(m_selected == 0 && m_isCyclic == false){
			endList = true;
		}else{
			endList = false;
		}
		
		Component cmp = m_pane.getComponentAt(m_selected);
		if(cmp.isEnabled() == false){
			if(endList == true){
				nextComp(false);
			}else{
				prevComp();
			}
		}
	}
	
	public void addCommand(Command cmd) {
		// Duplicates are ignored except separators (id 1001), which may repeat; the indexed
		// overload below does no such check.
		if(commands.contains(cmd) == false || cmd.getId() == 1001){
			commands.addElement(cmd);
		}
	}

	public void addCommand(Command cmd, int index) {
		commands.insertElementAt(cmd, index);
	}

	public void removeCommand(Command cmd) {
		commands.removeElement(cmd);
	}
	public void removeAllCommands() {
		commands.removeAllElements();
	}
	
	@Override
	public void keyPressed(int keyCode) {
		if(keyCode == AScreen.TM_DOWN_ARROW){
			// Focus is taken off the old row before the index moves and put on the new row after,
			// so exactly one row looks selected.
			m_pane.getComponentAt(m_selected).setFocus(false);
			nextComp(true);
			m_pane.getComponentAt(m_selected).setFocus(true);
			m_pane.scrollComponentToVisible(m_pane.getComponentAt(m_selected));
		}else if(keyCode == AScreen.TM_UP_ARROW){
			m_pane.getComponentAt(m_selected).setFocus(false);
			prevComp();
			m_pane.getComponentAt(m_selected).setFocus(true);
			m_pane.scrollComponentToVisible(m_pane.getComponentAt(m_selected));
		}else if(keyCode == keyBack){
			// The back key closes only submenus; on the root menu it does nothing.
			if(m_parentMenu != null) {
				closeThisMenu(false);
			}
		}else if(keyCode == keyFwd){
			MenuLabel menuLabel = (MenuLabel)m_pane.getComponentAt(m_selected);
			if(menuLabel.m_subMenu != null) {
				openSubMenu(menuLabel.m_subMenu);
			}
		}
		m_pane.repaint();
	}
	
	protected void selectCommand(){
		Component cmp = m_pane.getComponentAt(m_selected);
		MenuLabel menuLabel = (MenuLabel)cmp;
		if(menuLabel.m_command != null){
			// The whole menu chain is closed and the original listener restored before the command
			// runs; a consumed event is audited by the screen, otherwise it goes to the original
			// listener.
			closeMenu();
			m_screen.repaint();
			Command cmd = menuLabel.m_command;
			m_screen.onMenuClose(0);
			ActionEvent e = new ActionEvent(cmd);
			cmd.actionPerformed(e);
			if(e.isConsumed() == false){
				m_origCommandListener.actionPerformed(e);
			}else{
				m_screen.doAudit(e);
			}
		}else{
			OptionsMenu subMenu = menuLabel.m_subMenu;
			openSubMenu(subMenu);
		}	
	}
	private int m_selected;

	public void keyReleased(int keyCode) {
		if(keyCode == AScreen.TM_FIRE_KEY){
			// Fire acts on release and only when the device has no third soft button.
			if(Display.getInstance().isThirdSoftButton() == false){
				selectCommand();
			}
		}else if(keyCode == AScreen.backSK || keyCode == AScreen.backspaceSK || keyCode == AScreen.clearSK){
			ScreenManager.current().closeAllMenus();
			m_screen.onMenuClose(1);
		}
	}
	
	protected void closeThisMenu(boolean closingAll){
		if(m_layer > 0){
			m_screen.removeLayer(this);
		}else{
			Container c = getParent();
			m_screen.removeLayer(c);
			if (null != c) {
				c.removeAll();
			}
		}
		// When the whole chain is closing, partial repaints are skipped in favour of the root's
		// full repaint.
		if(closingAll == false){
			m_screen.repaint(getX(), getY(), getWidth(), getHeight());
		}
		if(m_parentMenu != null) {
			m_screen.setFocused(m_parentMenu);
			m_parentMenu.m_childMenu = null;
			m_screen.setCommandListener(m_parentMenu);
		}
		// Emptying the pane lets the next showMenu rebuild rows without duplicates.
		m_pane.removeAll();
	}
	public void closeAll(){
		// Starts from the deepest open child, since closeMenu walks up through the parents.
		OptionsMenu m = getTopMenu();
		m.closeMenu();
	}
	
	public OptionsMenu getTopMenu(){
		OptionsMenu m = this;
		while(m.m_childMenu != null){
			m = m.m_childMenu;
		}
		return m;
	}
	
	/**
	 * Recurses up to the root, which alone restores the menu bar, earlier focus and original
	 * listener.
	 */
	protected void closeMenu(){
		closeThisMenu(true);
		if(m_parentMenu != null){
			m_parentMenu.closeMenu();
		}else{
			m_screen.restoreMenuBarCommands();
			m_screen.setFocused(m_lastFocused);
			m_screen.setCommandListener(m_origCommandListener);
			m_screen.repaint();
			isOpen = false;
		}
	}
	protected void openSubMenu(OptionsMenu subMenu){
		m_childMenu = subMenu;
		subMenu.showMenu();
	}
	protected Dimension calcPreferredSize() {
		// Size comes from m_width and m_height, not from the children.
		return new Dimension(m_width, m_height);
	}
	
	/**
	 * Fixes its preferred width to the outer menu's m_width and makes scrollComponentToVisible
	 * public.
	 */
	static public class PaneContainer extends Container {

		OptionsMenu m_outer;

		PaneContainer(OptionsMenu outer) {
			m_outer = outer;
		}

		public int getPreferredW() {
			return m_outer.m_width;
		}
		public void scrollComponentToVisible(Component c){
			super.scrollComponentToVisible(c);
		}
	}
	public void actionPerformed(ActionEvent evt) {
		// Handles the screen's select and cancel commands while this menu is the command listener.
		if (evt.getSource() == m_screen.MENU_SELECT_COMMAND) {
			selectCommand();
		} else if (evt.getSource() == m_screen.MENU_CANCEL_COMMAND) {
			ScreenManager.current().closeAllMenus();
			m_screen.onMenuClose(1);
		}
	}
	
	public void setCenterMenu(boolean isCenterMenu){
		m_isCenterMenu = isCenterMenu;
		if(m_isCenterMenu){
			setUIID("OptionsCenterMenu");
		}else{
			setUIID("OptionsMenu");
		}
	}
	
	public int getSelectedIndex(){
		return m_selected;
	}
	
	boolean m_shouldLayout;
	protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize) {
		if(shouldCalcPreferredSize == true){
			m_shouldLayout = true;
		}
		super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
	}
}
