/*
 * Renders each sound item of a TMList as a row button carrying the center command, with an arrow
 * button inside it carrying the right command; both report to the listener given at construction.
 * Only two row buttons are ever built, one for the selected row and one for all others, each
 * created on the first valid render. Every render rewrites the chosen button's text and returns
 * it, so rows share components and differ only in the text set last.
 */
package inca.app.gui.touch.screens.voicethemes;

import bradavik.common.sounds.SoundItem;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.list.ListModel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.controls.TMTickerListCellRenderer;

public class SoundsTestListCellRenderer extends TMTickerListCellRenderer
{
	private ExTouchButton	m_itemButton;
	private ExTouchButton	m_itemButtonPressed;
	
	private int				m_cmdRight;
	private int				m_cmdCenter;
	private ActionListener	m_actionListener;
			
	public SoundsTestListCellRenderer(int cmdCenter, int cmdRight, ActionListener actListener, boolean useSimpleList) 
	{
		m_cmdRight = cmdRight;
		m_cmdCenter = cmdCenter;
		m_actionListener = actListener;
	}
	
	/**
	 * Returns null for an index outside the model; otherwise returns one of the two shared buttons
	 * after setting its text from value.
	 */
	public TouchButton getListCellRendererComponent(TMList list, Object value, int index, boolean isSelected)
	{
		ExTouchButton m_itemButtonPressed;
		ListModel model = list.getModel();
		if (index < 0 || index >= model.getSize())
		{	
			m_itemButtonPressed = null;
		}
		else
		{
		
			SoundItem item = (SoundItem)model.getItemAt(index);
			// if not yet created - create it
			if(m_itemButton==null){
				// Both buttons are created before setListItem runs, which needs them to exist.
				m_itemButton = createPlaySoundComponent(item, false);
			}
			if (this.m_itemButtonPressed ==null)
			{
				
				this.m_itemButtonPressed = this.createPlaySoundComponent(item, true);
			}
			setListItem(list, (SoundItem)value, isSelected);
			if(isSelected){
				
				this.m_itemButtonPressed.invalidate();
				m_itemButtonPressed = this.m_itemButtonPressed;
			}else{
				
				m_itemButton.invalidate();
				m_itemButtonPressed = m_itemButton;
			}
		}
		return m_itemButtonPressed;
	}
	
	/**
	 * Builds a button with the center command and an East child with the right command, so a tap
	 * on the arrow and a tap on the row report different ids.
	 */
	public ExTouchButton createPlaySoundComponent(SoundItem item, boolean selected)
	{
		String itemUiid = null;
		ExTouchButton rightButton = new ExTouchButton(new Command(itemUiid, m_cmdRight), m_actionListener, "ShkListItemNextArrow");
		rightButton.setContentFromStyle(2);

		// Create item button
		ExTouchButton touchBtn;
		
		touchBtn = new ExTouchButton(new Command(itemUiid, m_cmdCenter), m_actionListener, "SettingScreenBtn");
					
		
		touchBtn.addComponent("East", rightButton);
		
		// Initial text comes from the item at the first rendered index; setListItem overwrites it
		// on every render.
		touchBtn.setText(2, item.getName(), 3, 1, false);
		
		return touchBtn;
	}	
		
	public Component getTickeredFocusComponent(){
		return null;
	}
	
	// called by list renderer to set item data
	protected void setListItem(TMList list, SoundItem item, boolean isSelected) 
	{
		
		ExTouchButton button;
		if(isSelected){
			button = this.m_itemButtonPressed;
		}else{
			button = m_itemButton;
		}
		
		button.setText(2, item.getName(), 3, 1, false);
	}
}
