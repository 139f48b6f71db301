/*
 * Shows the user's voice themes as a list, preceded by a tip and a store button, and opens a
 * details screen for the tapped entry. The show overloads set m_waitForPackagesUpdate before
 * calling the base show, and that flag decides what setupScreen builds: a loading animation alone,
 * or the tip, the store button and a list whose renderer fires command 1008. initPackagesLists
 * fills that list only when the flag is clear, because m_list exists only after setupScreen built
 * the list view. actionPerformed sends 1008 to the details screen and 1009, the store button's
 * command, to the account store.
 */
package inca.app.gui.touch.screens.voicethemes;

import bradavik.common.sort.Sort;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.login.BasePackagesScreen;
import inca.app.gui.touch.screens.login.PackageCellRenderer;
import inca.app.handlers.PackagesProcessor;
import inca.app.protocol.RegisterPackage;
import inca.app.storage.AppSettings;

import java.util.Vector;

public class AvailableVoicesScreen extends BasePackagesScreen
{
	//-------------------------------------------------------------------------------------------------------------------------------------------
	// members
	//-------------------------------------------------------------------------------------------------------------------------------------------
	private TMList						m_list;
	/**
	 * Built only in the list view, so it stays null while the screen waits for packages.
	 */
	private ExTouchButton				m_storeButton;
	/**
	 * When true, setupScreen shows only the loading animation and initPackagesLists does nothing.
	 */
	private boolean						m_waitForPackagesUpdate;
	
	
	//-------------------------------------------------------------------------------------------------------------------------------------------
	// construction
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public AvailableVoicesScreen()
	{
		super(589, "PackagesListScreen", Translator.getText(1460), "TopBarBackBtn");
	}

	
	//-------------------------------------------------------------------------------------------------------------------------------------------
	// public methods
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public void show(byte voiceThemesReportsActionOrigin)
	{
		m_waitForPackagesUpdate = false;
		super.show(voiceThemesReportsActionOrigin);
	}
	/**
	 * Setting the flag makes the base show render the loading state instead of the list.
	 */
	public void show(int packagesFilterMask, byte voiceThemesReportsActionOrigin)
	{
		m_waitForPackagesUpdate = true;
		super.show(voiceThemesReportsActionOrigin);
	}
	
	/**
	 * Delegates to the one-argument overload, which clears the wait flag so the list view is
	 * built.
	 */
	public void show(PackagesProcessor packagesProcessor, int packagesFilterMask, byte voiceThemesReportsActionOrigin)
	{
		show(voiceThemesReportsActionOrigin);
	}
	
	protected void setupScreen()
	{
		Container contentPane = getContentPane();
		// Emptying the pane first lets this run again without stacking old components.
		contentPane.removeAll();
		if (m_waitForPackagesUpdate)
		{
			contentPane.addComponent(getLoadingAnimation());
		}
		else
		{
			// list view
			//------------------------------------------------------------------------------------------------
			setupTopComponents();
			
			m_list = new TMList();
			m_list.setLayoutModifyItemHeight(true);
			m_list.setUIID("MyPlacesList");
		
			// The renderer is given 1008, the command id that actionPerformed treats as a list
			// item tap.
			m_list.setListCellRenderer(new PackageCellRenderer(this, (byte) 3, 1008));
			
			// The list is wrapped in a titled group sized to the content pane's preferred width.
			Container listContainer = TouchLookAndFeel.getInstanceTouch().createMultiOptionGroup(contentPane.getPreferredW(), Translator.getText(1318), "VoicesMyGroupSubTitle", m_list);
			contentPane.addComponent(listContainer);

			//------------------------------------------------------------------------------------------------
    		
			((ScrollableContainer)contentPane).setEnableAjustingPosOnRotate(false);
		}
	}
	/**
	 * Adds a tip row (icon to the west, text in the center) and then the store button to the
	 * content pane, in that order.
	 */
	private void setupTopComponents()
	{
		//------------------------------------------------------------------------------------------------
		Container cont = new Container(new BorderLayout());
		cont.setUIID("VoicesSelectVoiceTip");
		TMLabel imgLabel = new TMLabel(Images.getImage(":r/i/voice_themes/voices_icon.png", true));

		TMTextArea text = new TMTextArea(Translator.getText(1619));
		text.setUIID("VoicesSelectVoiceTipText");
		text.setIsScrollVisible(false);
		text.setGrowByContent(true);
		// The text is capped at two displayed lines, grows with its content and does not scroll or
		// tick.
		text.setConstraint(4);
		text.setMaxDisplayedLines(2);
		text.setTickerEnabled(false);
		cont.addComponent("Center", text);
		cont.addComponent("West", imgLabel);
		getContentPane().addComponent(cont);
		
		//------------------------------------------------------------------------------------------------
		
		m_storeButton = new ExTouchButton(
												new Command("", 1009),
												this,
												"StoreButton");
		m_storeButton.setLayout(new ExtBorderLayout());
		TMLabel storeImgLabel = new TMLabel();
		m_storeButton.addComponent("East",storeImgLabel);
		TMLabel	textLabel	= new TMLabel(Translator.getText(541));
		textLabel.setAlignment(Component.CENTER);
		m_storeButton.addComponent(BorderLayout.CENTER,textLabel);
		// The UIID depends on orientation; sizeChanged reapplies the same choice on rotation.
		m_storeButton.setUIID(isPortraitDisplay()?"StoreButton":"StoreButtonLandscape");
		getContentPane().addComponent(m_storeButton);
	}
	protected void initPackagesLists()
	{
		// Skipped while waiting, since m_list has not been created then.
		if (!m_waitForPackagesUpdate)
		{
			Vector packagesVector = new Vector();
			// Placeholder entry built with -1 as its id argument and translated texts, always
			// added to the list.
			RegisterPackage dummySystemDefaultVoicePackage = new RegisterPackage();
			dummySystemDefaultVoicePackage.buildVoicePackage(
															-1, 
															Translator.getText(236), 
															"", 
															"", 
															Translator.getText(457), 
															true);
			RegisterPackage [] packages = Polaris.getInstance().getPurchasedVoicePackages();
			if ((packages != null) && (packages.length > 0))
			{
				// Packages are sorted before hidden ones (m_isVisible false) are filtered out, so
				// the list keeps the sorted order.
				Sort.sort(packages);
				for (int i = 0; i < packages.length; i++)
	            {
					if (packages[i].m_isVisible)
					{
						packagesVector.addElement(packages[i]);
					}
	            }
				
				// The placeholder goes first when the current voice theme setting equals the empty
				// string, and otherwise second.
				if ("".equals(AppSettings.getCrtVoiceTheme()))
				{
					packagesVector.insertElementAt(dummySystemDefaultVoicePackage, 0);
				}
				else
				{
					// Math.min keeps the index valid: with three visible packages it inserts at 1,
					// but if every package is hidden the vector is empty and it inserts at 0.
					packagesVector.insertElementAt(dummySystemDefaultVoicePackage, Math.min(1, packagesVector.size()));
				}
			}
			else
			{
				// With no purchased packages the list holds only the placeholder.
				packagesVector.addElement(dummySystemDefaultVoicePackage);
			}
			
			// package list
			
			m_list.setModel(new DefaultListModel(packagesVector));
			
			repaint();
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	// actionPerformed
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent evt)
	{
		// The base class handles the event first; only events it leaves unconsumed reach the
		// switch.
		super.actionPerformed(evt);
		if (!evt.isConsumed())
		{
			switch (evt.getCommand().getId())
			{
				case 1008:
				{
					// Reads the item at the model's selected index, which is the entry that fired
					// 1008.
					RegisterPackage voiceThemePackage = (RegisterPackage)m_list.getModel().getItemAt(m_list.getModel().getSelectedIndex());
					showVoiceThemeDetailsScreen(voiceThemePackage);
					evt.consume();
				}
				break;
				case 1009:
				{
					// An active navigation is stopped before the store is opened.
					if (m_app.m_navEngine.isNavigating())
					{
						m_app.stopNavigateConfirmed(true);
					}
					Polaris.getInstance().openMyAccountStore(5, m_voiceThemesReportsActionOrigin);
				}
				break;
			}
		}
	}
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		// Null until setupTopComponents has run, for example while the loading animation is shown.
		if (m_storeButton != null)
		{
			m_storeButton.setUIID(isPortraitDisplay()?"StoreButton":"StoreButtonLandscape");
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------
	// private methods
	//-------------------------------------------------------------------------------------------------------------------------------------------
	private void showVoiceThemeDetailsScreen(RegisterPackage registerPackage)
	{
		// Screen 588 is fetched from the app and cast, so it must be a VoiceDetailsScreen.
		VoiceDetailsScreen detailsScreen = (VoiceDetailsScreen)m_app.getScreen(588);
		// An entry whose m_ID is -1 reaches the details screen as null rather than as a package.
		if (registerPackage.m_ID == -1)
		{
			detailsScreen.show(null, m_voiceThemesReportsActionOrigin);
		}
		else
		{
			detailsScreen.show(registerPackage, m_voiceThemesReportsActionOrigin);
		}
	}
}
