/*
 * Lists sound items so each can be played, either whole or one chosen variant at a time. The
 * constructor builds a filter checkbox and the list, whose renderer sends 1028 for a row tap and
 * 1029 for its arrow, and sets up the back command 1030. actionPerformed either rebuilds the list
 * model from the filter state or dispatches those commands. A variant choice goes through a
 * MultiOptionPopup, which calls popupConsumed, which plays the variant for the item still selected
 * in the list.
 */
package inca.app.gui.touch.screens.voicethemes;

import bradavik.common.sounds.SoundItem;
import bradavik.common.util.SoundTranslator;

import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.IPopupListener;
import inca.app.gui.touch.screens.misc.MultiOptionPopup;

import java.util.Vector;

public class SoundsTestScreen extends BaseScreen implements ActionListener, IPopupListener 
{
	private CheckBoxTouch m_filter;
	private TMList	m_soundsList;
	/**
	 * The full item array stays kept, so unchecking the filter restores the unfiltered list.
	 */
	private SoundItem [] m_soundsItems;	
	
	public SoundsTestScreen(SoundItem[] soundsItems, String title)
	{
		super(Polaris.m_app, 607);
		m_soundsItems = soundsItems;
		ScrollableContainer pane = new ScrollableContainer(new BorderLayout(), true);
		Container cont = createSoundsGroup(1028, 1029);
		pane.addComponent(BorderLayout.CENTER, cont);
		pane.setRTL(false);
		TMCommand cmdBack = new TMCommand(null, 1030);
		cmdBack.setActionListener(this);
		setUIID("SettingScreen");
				
		setContentPane(pane);
		setTitle(title, cmdBack);
	}	
	
	private Container createSoundsGroup(int cmdCenter, int cmdRight)
	{
		Container cont = new Container(new BorderLayout());
		m_filter = new CheckBoxTouch("SettingScreenChkBox");
		m_filter.setRTL(false);
		m_filter.setText(2, "Show Only Multiple Variants Sounds", 2, 1);
		m_filter.setChecked(false);
		m_filter.addActionListener(this);
		cont.addComponent(BorderLayout.NORTH, m_filter);
		
		m_soundsList = new TMList();
		m_soundsList.setUIID("MyPlacesList");

		m_soundsList.setModel(new DefaultListModel(m_soundsItems));

		SoundsTestListCellRenderer renderer = new SoundsTestListCellRenderer(cmdCenter, cmdRight, this, false);		
		m_soundsList.setListCellRenderer(renderer);
		
		m_soundsList.setSelectedIndex(0);
		
		cont.addComponent(BorderLayout.CENTER, m_soundsList);

		return cont;		
	}	

	public void actionPerformed(ActionEvent evt)
	{
		// The checkbox is matched by its command object before the id switch, because it carries
		// none of the ids below.
		if (evt.getCommand().equals(m_filter.getCommand()))
		{
			if (m_filter.isChecked())
			{
				// list is checked
				Vector vect = new Vector();
				// Items of type 1 are counted as sounds and type 2 as instructions; any other type
				// keeps a count of 0 and is dropped. An item with 2 variants stays, one with 1
				// does not.
				for (int i = 0; i < m_soundsItems.length; i++)
				{
					SoundItem item = m_soundsItems[i];
					int variantsCount = 0;
					if (item.getType() == 1)
					{
						variantsCount = SoundTranslator.getSoundsVariantsCount(item.getKey());
					}
					else if (item.getType() == 2)
					{
						variantsCount = SoundTranslator.getInstructionsVariantsCount(item.getKey());
					}
					if (variantsCount > 1)
					{
						vect.addElement(item);
					}
				}
				m_soundsList.setModel(new DefaultListModel(vect));
			}
			else
			{
				m_soundsList.setModel(new DefaultListModel(m_soundsItems));
			}
			
			m_soundsList.repaint();
		}
		else if (!evt.isConsumed())
		{
			switch(evt.getCommand().getId())
			{
				case 1028:
					playSoundsRandom();
					break;
				case 1029:
					showSoundsVariants();
					break;
				case 1030:
					ScreenManager.pop(true);
					break;
				default:
					// Returning here leaves unknown commands unconsumed; the three handled ones
					// fall through to consume.
					return;
			}
			evt.consume();
		}
	}
	
	/**
	 * Looks up the selected item's full sound id array by key and type and plays all of it.
	 */
	private void playSoundsRandom()
	{
		int index = m_soundsList.getSelectedIndex();
		ListModel model = m_soundsList.getModel();
		SoundItem item = (SoundItem)model.getItemAt(index);
		int [] sounds = null;
		int type = item.getType();
		if (type == 1)
		{
			sounds = SoundTranslator.getSounds(item.getKey());
		}
		else if (type == 2)
		{
			sounds = SoundTranslator.getInstructions(item.getKey());
		}
		if (sounds != null)
		{
			Polaris.getInstance().playSound(sounds, sounds.length, 0);	
		}
	}
	private void showSoundsVariants()
	{
		int index = m_soundsList.getSelectedIndex();
		ListModel model = m_soundsList.getModel();
		SoundItem item = (SoundItem)model.getItemAt(index);
		
		Vector vector = new Vector();
		
		int variantsCount = 0;
		if (item.getType() == 2)
		{
			variantsCount = SoundTranslator.getInstructionsVariantsCount(item.getKey());
		}
		else if (item.getType() == 1)
		{
			variantsCount = SoundTranslator.getSoundsVariantsCount(item.getKey());
		}
		
		// Labels are numbered from 1: a count of 3 gives "Variant 1" to "Variant 3".
		for (int i = 1; i <= variantsCount; i++)
		{
			vector.addElement("Variant " + i);
		}		
		// No popup is shown when the count is 0, as for types other than 1 and 2.
		if (variantsCount > 0)
		{
			MultiOptionPopup popup = new MultiOptionPopup(vector, -1, this);
			popup.showPopup(this);
		}
	}

	public void popupConsumed(MultiOptionPopup popup, boolean back)
	{
		if(!back){
			// The popup's selected index is passed on as-is, so the first entry, labelled "Variant
			// 1", requests variant index 0.
			int index = popup.getSelectedIndex();
			playSoundVariant(index);
		}
		
		// The popup is removed and the dialog state reset whether or not a variant was chosen.
		removePopup();
		onHideDialogScreen();
	}
	/**
	 * Fetches the sounds for one variant of the currently selected item by key and type, then
	 * plays them only if a lookup returned an array.
	 */
	private void playSoundVariant(int variantIndex)
	{
		int index = m_soundsList.getSelectedIndex();
		ListModel model = m_soundsList.getModel();
		SoundItem item = (SoundItem)model.getItemAt(index);

		int [] sounds = null;
		int type = item.getType();
		if (type == 1)
		{
			sounds = SoundTranslator.getSounds(item.getKey(), variantIndex);
		}
		else if (type == 2)
		{
			sounds = SoundTranslator.getInstructions(item.getKey(), variantIndex);
		}

		if (sounds != null)
		{
			Polaris.getInstance().playSound(sounds, sounds.length, 0);	
		}		
	}
}
