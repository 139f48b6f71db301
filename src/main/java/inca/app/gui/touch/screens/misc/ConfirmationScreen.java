/*
 * Shows a read-only, scrollable text with a row of two command buttons under it, both built anew
 * on each call to show. The row's width is split evenly between the buttons when it is built and
 * again on every size change. Commands that the base screen does not consume are forwarded to the
 * screen's command listener.
 */
package inca.app.gui.touch.screens.misc;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;

/**
 * Screen showing a scrollable text with two command buttons below it.
 */
public class ConfirmationScreen extends BaseScreen
{

	
	/**
	 * Button row created in initMenuCommands; setButtonsLayout reads it, including on resize.
	 */
	private Container m_buttonsPane = null;
	
	
	
	public ConfirmationScreen()
	{
		super(Polaris.m_app, 571);
		setUIID("DisclaimerScreen");
		
	}

	
	/**
	 * rskCommand becomes the left button and lskCommand the right one; when addBack is true,
	 * lskCommand also serves as the back command.
	 */
	public void show(String titleText, String contentText, Command rskCommand, Command lskCommand, boolean addBack)
	{				
		setTitle(titleText, addBack, "TopBarBackBtn");
		setBackCommand(addBack ? lskCommand : null);
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		TMTextArea m_textArea = new TMTextArea(contentText);
		m_textArea.setUIID("DisclaimerTextArea");
		m_textArea.setEditable(false);
		// Pointing focus up and left back to the text area keeps key navigation from leaving it in
		// those directions.
		m_textArea.setNextFocusUp(m_textArea);
		m_textArea.setNextFocusLeft(m_textArea);
		ScrollableContainer c = new ScrollableContainer(m_textArea, true);
		contentPane.addComponent(BorderLayout.CENTER, c);		
				
		initMenuCommands(rskCommand,lskCommand);
		
		m_textArea.setDrawingCache(true);
		contentPane.revalidate();
		this.setFocused(c);
		super.show();
		
	}
	
	
	/**
	 * The base screen handles the event first; only an unconsumed event reaches the listener.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);
		
		if (!evt.isConsumed())
		{
			final ActionListener l = getCommandListener();
			if (l != null)
				l.actionPerformed(evt);
		}
	}
	
	
	/**
	 * Up and down keys scroll the text, so the whole form is repainted before normal key handling.
	 */
	public boolean onKeyPressed(int keyCode)
	{
		if (keyCode == AScreen.TM_DOWN_ARROW || keyCode == AScreen.TM_UP_ARROW)
		{
			getComponentForm().repaint();
		}
		return super.onKeyPressed(keyCode);
	}
	
	
	private void initMenuCommands(Command rskCommand, Command lskCommand)
	{
		m_buttonsPane = new Container(new BoxLayout(BoxLayout.X_AXIS));
		m_buttonsPane.setUIID("DisclaimerButtonsPane");
		setUIID("DisclaimerScreenBG");
		
		
		ExTouchButton tmpButton = new ExTouchButton(rskCommand, this, "DisclaimerScreenBtn");
		tmpButton.setText(2, rskCommand.getCommandName(), 1);
		m_buttonsPane.addComponent(tmpButton);
		
		tmpButton = new ExTouchButton(lskCommand, this, "DisclaimerScreenBtn");
		tmpButton.setText(2, lskCommand.getCommandName(), 1);
		m_buttonsPane.addComponent(tmpButton);
		
		// Sizes the buttons from the screen's preferred width; sizeChanged recomputes this with
		// the real width.
		setButtonsLayout(getPreferredW());
		
		
		getContentPane().addComponent(BorderLayout.SOUTH, m_buttonsPane);
	}
	
	public void sizeChanged(int w, int h)
	{	
		super.sizeChanged(w, h);
		setButtonsLayout(w);
		this.getContentPane().invalidate();
	
	}
	
	// Splits the available width evenly between the buttons
	private void setButtonsLayout (int preferredWidth)
	{
		// Example: width 480, pane padding 10+10, two buttons with margins 5+5 each gives
		// 480-20-20=440, so each button gets 220; integer division drops any remainder.
		int count = m_buttonsPane.getComponentCount();
		int i = preferredWidth - (m_buttonsPane.getStyle().getPadding(Component.LEFT) + 
				m_buttonsPane.getStyle().getPadding(Component.RIGHT));
		for (int j = 0; j < count; j++)
		{
			i -= (m_buttonsPane.getComponentAt(j).getStyle().getMargin(Component.LEFT) + 
				m_buttonsPane.getComponentAt(j).getStyle().getMargin(Component.RIGHT));
		}
		for (int j = 0; j < count; j++)
		{
			m_buttonsPane.getComponentAt(j).setPreferredW(i/count);
		}
	}
	
		
}
