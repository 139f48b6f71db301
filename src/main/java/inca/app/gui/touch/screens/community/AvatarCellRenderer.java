package inca.app.gui.touch.screens.community;

import bradavik.common.util.Images;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.controls.TMComboBox;
import com.welrevia.dalranor.touch.controls.TMComboBoxRenderer;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.handlers.CommunityHandler;

/**
 * A custom combo box cell renderer for an avatar layer.
 *
 */
public class AvatarCellRenderer extends TMComboBoxRenderer {
	/**
	 * Container holding the default text and image component
	 */
	private Container m_contDef;

	/**
	 * Container holding the selected text and image component
	 */
	private Container m_contSel;

	/**
	 * Default avatar layer
	 */
	private AvatarComp m_avatarDef;

	/**
	 * Selected avatar layer
	 */
	private AvatarComp m_avatarSel;

	/**
	 * Displays the default text
	 */
	private TMLabel m_labelDef;

	/**
	 * Displays the selected text
	 */
	private TMLabel m_labelSel;

	/**
	 * Displays the selected avatar icon in the combo item
	 */
	private TMLabel m_comboAvatar;

	/**
	 * Avatar layer index
	 */
	private int m_layerIndex;

	/**
	 * Static avatar layers
	 */
	private int[] m_staticLayers;

	/**
	 * Selected index
	 */
	private int m_selectedIndex;

	/**
	 * Selected text
	 */
	private TMLabel m_selectedText;

	
	/**
	 * AvatarCellRenderer constructor
	 * 
	 * @param owner
	 *            the owning combo box
	 * @param comboMode
	 *            the combo type
	 * @param layerIndex
	 *            the avatar layer shown by this renderer
	 * @param staticLayers
	 *            the layers shown for all items
	 */
	public AvatarCellRenderer(TMComboBox owner, byte comboMode, int layerIndex, int[] staticLayers) {
		// m_avatarDef and m_avatarSel must be non-null by the following lines. These fields have
		// no initialisers, so anything assigned to them during the super constructor is kept.
		super(owner, comboMode);
		m_layerIndex = layerIndex;
		m_staticLayers = staticLayers;
		m_avatarDef.setLayers(m_staticLayers);
		m_avatarSel.setLayers(m_staticLayers);
	}

	/*
	 * Create and get the container with default text and image
	 * 
	 * @see com.welrevia.dalranor.touch.controls.TMComboBoxRenderer#createCenterComponent()
	 */
	protected Component createCenterComponent() {
	
		m_contDef = new Container(new BorderLayout());
		
		m_avatarDef = new AvatarComp();
		m_labelDef = new TMLabel();
		m_labelDef.setUIID("TMComboBoxItem");
		
		m_contDef.addComponent(BorderLayout.WEST, m_avatarDef);
		m_contDef.addComponent(BorderLayout.CENTER, m_labelDef);
		
		return m_contDef;
	}

	/*
	 * Create and get the container with selected text and image
	 * 
	 * @see com.welrevia.dalranor.touch.controls.TMComboBoxRenderer#createSelectedCenterComponent()
	 */
	protected Component createSelectedCenterComponent() {
		
		m_contSel = new Container(new BorderLayout());
		
		m_avatarSel = new AvatarComp();
		m_labelSel = new TMLabel();
		m_labelSel.setUIID("TMComboBoxItem");
		
		m_contSel.addComponent(BorderLayout.WEST, m_avatarSel);
		m_contSel.addComponent(BorderLayout.CENTER, m_labelSel);
		
		return m_contSel;
	}

	/*
	 * Sets the text and image to the corresponding labels
	 * 
	 * @see com.welrevia.dalranor.touch.controls.TMComboBoxRenderer#setListItem(com.welrevia.dalranor.touch.controls.TMList, 
	 * com.sun.lwuit.Component, java.lang.Object, int, boolean)
	 */
	protected void setListItem(TMList list, Component center, Object item, int index, boolean insituEdit) {
		
		// Each item is a String array whose element 1 is the display text.
		String[] layerParams = (String[]) item;
		((insituEdit) ? m_labelSel : m_labelDef).setText(layerParams[1]);
		((insituEdit) ? m_avatarSel : m_avatarDef).setLayer(m_layerIndex, index);
	}
	
	public Component createComboItem()
	{
		Container comboCont = new Container(new BorderLayout());
		
		// AVATAR IMAGE
		m_comboAvatar = new TMLabel();
		m_comboAvatar.setUIID("CommunityComboBoxItemImg");
		// The first icon uses m_selectedIndex, which is 0 until setComboItem runs.
		m_comboAvatar.setIcon(CommunityHandler.getInstance().getAvatarLyerIcon(m_layerIndex, m_selectedIndex));
		
		// COMBO ITEM TEXT
		m_selectedText = new TMLabel();
		m_selectedText.setUIID("CommunityComboBoxItem");
		
		// ARROW 
		TMLabel comboBoxInd = new TMLabel(Images.getImage(":r/i/streetips_ind_btn/streetips_ind_btn_icon.png", false));
		
		comboCont.addComponent(BorderLayout.WEST, m_comboAvatar);
		comboCont.addComponent(BorderLayout.CENTER, m_selectedText);
		comboCont.addComponent(BorderLayout.EAST, comboBoxInd);
		
		comboBoxInd.setUIID("CommunityComboBoxInd");
		
		return comboCont;
	}
	
	
	public String setComboItem(TMList list, int selectedIndex, String emptyMessage)
	{
		// A negative index means nothing is selected. The empty message is shown if one is given;
		// otherwise the previous text stays.
		if(selectedIndex >= 0) 
		{
			String[] layerParams = (String[]) list.getModel().getItemAt(selectedIndex);
			// A null item keeps the old text, but the index and icon are still updated.
			if(layerParams != null)
			{
				m_selectedText.setText(layerParams[1]);
			}
			
			m_selectedIndex = selectedIndex;
			
			m_comboAvatar.setIcon(CommunityHandler.getInstance().getAvatarLyerIcon(m_layerIndex, m_selectedIndex));
		}
		else 
		{
			if(emptyMessage != null) 
			{
				m_selectedText.setText(emptyMessage);
			}
		}
		
		// Returns whatever the label now shows, which may be the previous text.
		return m_selectedText.getText();
	}
}
