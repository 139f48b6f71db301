/*
 * Shows the details of one voice theme package, or a built-in default voice when none is given:
 * name, price, description, a preview image with a play/stop button, and purchase or activate,
 * terms and help buttons. show() fills the fields from the package and asks a
 * VoiceThemePackageDetailsHandler for the preview, then init() builds a portrait or landscape
 * layout from those fields. The handler calls back through the preview listener methods, which
 * rebuild the layout or restyle the sound button. Button presses come back as commands to
 * actionPerformed, which dispatches on the command id to the handler. Because each build reads the
 * fields, they must be set before init() runs.
 */
package inca.app.gui.touch.screens.voicethemes;

import bradavik.common.DeviceConst;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.login.PackageDetailsScreen;
import inca.app.gui.touch.screens.login.TNCScreen;
import inca.app.handlers.VoiceThemePackageDetailsHandler;
import inca.app.interfaces.IVoiceThemePackagePreviewListener;
import inca.app.protocol.RegisterPackage;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

public class VoiceDetailsScreen extends BaseScreen implements IVoiceThemePackagePreviewListener 
{
	/**
	 * Id 1010 has a case in actionPerformed that goes on with the purchase after the disclaimer;
	 * 1011 has no case there, so the event is only consumed.
	 */
	public static final Command DIALOG_CMD_BUY_OK = new Command(Translator.getText(1065), 1010);
	
	public static final Command DIALOG_CMD_BUY_CANCEL = new Command(Translator.getText(609), 1011);
	
	/**
	 * Last image-and-button container built; relayoutSoundButton measures its width from it.
	 */
	private Container m_centerContainer;
	
	private RegisterPackage m_package;
	
	private String m_detailsText;
	
	private VoiceThemePackageDetailsHandler m_voiceHandler;
	
	private Image m_image;
	
	/**
	 * Tells createImageAndPlayButton whether to add the play button; it is false for the default
	 * voice until a preview image arrives.
	 */
	private boolean m_createPlayButton;
	
	private ExTouchButton m_soundButton;
	
	/**
	 * Loading animation shown while m_image is null; previewImageDownloaded stops and clears it.
	 */
	private TMSprite m_waitSprite;
	
	/**
	 * Terms text split off the package details and handed to TNCScreen; it is only assigned when
	 * the terms customization is on and the details are not "NA".
	 */
	private String m_tncText;
	
	private TMLabel m_imgLabel;
	
	/**
	 * Set by soundStarted and cleared by soundEnded; it picks play or stop in actionPerformed and
	 * the button style when the layout is rebuilt.
	 */
	private boolean m_soundPlaying;
	
	/**
	 * Starts with an unchecked empty package so the default path in show() has an object to fill.
	 */
	public VoiceDetailsScreen() 
	{
		super(Polaris.getInstance(), 588);
		
		RegisterPackage voiceThemePackage = new RegisterPackage();
		voiceThemePackage.m_isChecked = false;
		
		m_package = voiceThemePackage;
		m_createPlayButton = true;
	}
	
	/**
	 * Landscape is used only when the display is not portrait and the device is not small. Each
	 * call installs a new content pane, so a repeat call from sizeChanged or
	 * previewImageDownloaded replaces the layout instead of adding to it.
	 */
	private void init() 
	{
		if (!isPortraitDisplay() && !DeviceConst.IS_SMALL_DEVICE)
		{
			initLandscape();
		}
		else
		{
			initPortrait();
		}
	}
	
	public void show(RegisterPackage voiceThemePackage, byte reportsActionOrigin)
	{
		// Null means the default voice: a local image, so no wait sprite and no play button, and
		// the package is marked checked, so no price, terms or help button is shown.
		if (voiceThemePackage == null) 
		{
			// default voice screen
			m_image = Images.getImage("/i/voice_themes/voice_default_image.png");
			m_package.m_isChecked = true;
			m_createPlayButton = false;
			m_package.m_nameId = "";
			m_package.m_name	= Translator.getText(236);
			m_detailsText = Translator.getText(457);
			// No downloadPreviewData here, because the image is already loaded.
			m_voiceHandler = new VoiceThemePackageDetailsHandler(m_package.m_nameId, m_package.m_language, m_app, reportsActionOrigin, this);
		} 
		else
		{
			m_package = voiceThemePackage;
			// If the split gives more than one part, the first is the description and the second
			// the terms, e.g. ["Nice voice", "Terms apply"]; otherwise the whole details text is
			// the description and the terms are empty.
			if (IncaResourceManager.getInstance().getCustomization().isTrue("PCK_TNC_ENABLED") && 
					!m_package.m_details.equalsIgnoreCase("NA"))
			{
				String[] parts = PackageDetailsScreen.customSplit(m_package.m_details, "#tc#");
				m_detailsText = parts.length > 1 ? parts[0] : m_package.m_details;
				m_tncText = parts.length > 1 ? parts[1] : "";
			}
			else 
			{
				// "NA", in any letter case, means no details, so a translated fallback text is
				// shown.
				m_detailsText = !m_package.m_details.equalsIgnoreCase("NA") ? m_package.m_details:
					Translator.getText(1278);
			}
			m_voiceHandler = new VoiceThemePackageDetailsHandler(m_package.m_nameId, m_package.m_language, m_app, reportsActionOrigin, this);
			// The handler later calls previewImageDownloaded; until then a null m_image makes init
			// show the wait sprite.
			m_voiceHandler.downloadPreviewData();
			m_createPlayButton = true;

		}
		
		init();
		
		super.show();
	}
	
	/**
	 * Installs a fresh content pane that scrolls only vertically; both init paths read it back
	 * through getContentPane and cast it, so this call must come first.
	 */
	private void createTitleAndCenterComp()
	{
		setTitle(Translator.getText(1191), AScreen.BACK_COMMAND);
		
		ScrollableContainer centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		setUIID("VoiceDetailsScreen");
		setContentPane(centralComponent);
		centralComponent.setUIID("VoiceDetailsContainerScreen");
		centralComponent.setScrollable(true);
		centralComponent.setIsScrollVisible(true);
		centralComponent.setSmoothScrolling(true);
		centralComponent.setScrollableX(false);
	}
	
	private Container createNameAndPriceContainer()
	{
		Container container = new Container(new BorderLayout());
		container.setUIID("VoiceDetailsTopContainer");
		
		TMLabel nameLabel = new TMLabel(m_package.m_name);
		nameLabel.setUIID("VoiceDetailsNameLabel");
		container.addComponent(BorderLayout.CENTER, nameLabel);
		
		if (!m_package.m_isChecked)
		{
			TMLabel priceLabel = new TMLabel(m_package.m_price);
			priceLabel.setUIID("VoiceDetailsPriceLabel");
			container.addComponent(BorderLayout.EAST, priceLabel);
		}
		
		return container;
	}
	
	private TMTextArea createDescription()
	{
		TMTextArea detailsText = new TMTextArea(m_detailsText);
		detailsText.setUIID("VoiceDetailsDescriptionLabel");	
		
		return detailsText;
	}
	
	/**
	 * While m_image is null, a loading label and sprite are shown instead. The image label and the
	 * button are still created, but only to measure them: the container gets at least their summed
	 * height and their widest width. For example, an image label of 120x100 and a button of 80x40
	 * give at least 140 high and 120 wide.
	 */
	private Container createImageAndPlayButton(String style)
	{	
		boolean deviceWP7 = false;
		Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		container.setUIID(style);
		
		boolean displayWaitSprite = false;
		int containerHeight = 0;
		int containerWidth = 0;
		
		if (m_image == null) 
		{
			displayWaitSprite = true;
			
			TMLabel dldLabel = new TMLabel(Translator.getText(314));	
			dldLabel.setUIID("VoiceDetailsLoading");
			dldLabel.setAlignment(Component.CENTER);
			container.addComponent(dldLabel);
			
			m_waitSprite = new TMSprite(null, 
					"/i/loading_sprite_large/loading_sprite_large_<frame>.png",
					UIManager.getInstance().getExtensionInt("WaitSprite","frameRate"));
			m_waitSprite.setUIID("VoiceDetailsDialogWaitAnim");
			container.addComponent(m_waitSprite);	
			m_waitSprite.setEnabled(true);
			m_waitSprite.startAnimation(true);
		}
		
		TMLabel imgLabel = new TMLabel(m_image);
		imgLabel.setUIID("VoiceDetailsImage");

		if (displayWaitSprite)
		{
			containerHeight += imgLabel.getPreferredH();
			containerWidth = imgLabel.getPreferredW();
		}
		else
		{
			container.addComponent(imgLabel);
			m_imgLabel = imgLabel;
		}
		
		if (!deviceWP7 || !isPortraitDisplay())
		{
			imgLabel.setAlignment(Component.CENTER);
		}
		
		if (m_createPlayButton)
		{
			String buttonStyle;
			if (m_soundPlaying)
			{
				buttonStyle = "VoiceDetailsStopButton";
			}
			else
			{
				buttonStyle = "VoiceDetailsPlayButton";
			}
				
			// Id 1009 routes presses to the play/stop case; the style follows m_soundPlaying, so a
			// rebuild during playback shows the stop style.
			ExTouchButton button = new ExTouchButton(new Command("", 1009), this, buttonStyle);
			button.setLayout(new ExtBorderLayout());
			button.addComponent("CenterNoStretch", new TMLabel());
			button.setUIID(buttonStyle);
			
			// Kept even when not added to the container, so soundStarted and soundEnded can still
			// restyle it.
			m_soundButton = button;
			if (displayWaitSprite)
			{
				containerHeight += m_soundButton.getPreferredH();
				containerWidth = Math.max(m_soundButton.getPreferredW(), containerWidth);
			}
			else
			{
				container.addComponent(m_soundButton);
			}

		}
		
		if (displayWaitSprite)
		{			
			container.setPreferredH(Math.max(container.getPreferredH(), containerHeight));
			container.setPreferredW(Math.max(container.getPreferredW(), containerWidth));
		}
		
		m_centerContainer = container;
		
		return container;
	}
	
	/**
	 * Returns null when this package is already the current voice theme. An unchecked package gets
	 * the purchase command 1007; a checked one gets the activate command 1008.
	 */
	private ExTouchButton createPurchaseButton()
	{
		String nameId = AppSettings.getCrtVoiceTheme();

		ExTouchButton button;
		String buttonText = null;
		int id = 1007;
			
		if (nameId != null && 
			  nameId.compareTo(m_package.m_nameId) == 0)
		{	
			button = null;
		}
		else 
		{
			if (!m_package.m_isChecked)
			{
				buttonText = Translator.getText(606);
			}
			else
			{	
				if(!m_package.m_nameId.equals(AppSettings.getCrtVoiceTheme()))
				{		
					buttonText = Translator.getText(1326);
					id = 1008;
				}	
			} 
	
			button = new ExTouchButton(new Command("", id), this, "PackageDetailsBtn");
			button.setText(2, buttonText, 1, 4);	
		}
		
		
		return button;
	}
	
	/**
	 * Shown only for unchecked packages with the terms customization on; its command 1012 opens
	 * TNCScreen with m_tncText.
	 */
	private void addTermsAndConditionsButton(Container container)
	{
		if (!m_package.m_isChecked && 
			IncaResourceManager.getInstance().getCustomization().isTrue("PCK_TNC_ENABLED"))
		{
			ExTouchButton tcBtn = new ExTouchButton(new Command(null, 1012), this, "PackageDetailsBtn");
			tcBtn.setText(2, Translator.getText(1276), 1, 4);
			container.addComponent(tcBtn);
		}
	}
	
	/**
	 * Needs both help flags and an unchecked package. Command 100083 has no case in this class's
	 * switch.
	 */
	private void addHelpButton(Container container)
	{
		if (!m_package.m_isChecked && 
			IncaResourceManager.getInstance().getCustomization().isTrue("PCK_HELP_ENABLED") &&
			IncaResourceManager.getInstance().getCustomization().isTrue("HELP_BUTTON_ENABLED"))
		{
			ExTouchButton helpBtn = new ExTouchButton(new Command(Translator.getText(1351), 100083), this, "PackageDetailsBtn");
			helpBtn.setText(2, Translator.getText(579), 1, 4);
			container.addComponent(helpBtn);	
		}
	}
	
	/**
	 * Two equal grid columns: the left holds the name and description at the top and the buttons
	 * at the bottom, and the right holds the image and the play button.
	 */
	private void initLandscape()
	{
		createTitleAndCenterComp();
		
		Container landscapeContainer = new Container(new GridLayout(1,2));
		Container landscapeLeft = new Container( new BorderLayout());
		landscapeContainer.addComponent(landscapeLeft);
		Container lanscapeLeftContainerTop = new Container( new BoxLayout(BoxLayout.Y_AXIS));
		ScrollableContainer centralComponent = (ScrollableContainer) getContentPane();
		centralComponent.addComponent(landscapeContainer);
		
		Container name = createNameAndPriceContainer();
		lanscapeLeftContainerTop.addComponent(name);
		lanscapeLeftContainerTop.addComponent(createDescription());
		landscapeLeft.addComponent(BorderLayout.NORTH,lanscapeLeftContainerTop);
		
		Container buttonsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		ExTouchButton button = createPurchaseButton();
		if (button != null)
		{
			buttonsContainer.addComponent(button);
		}
		addTermsAndConditionsButton(buttonsContainer);
		addHelpButton(buttonsContainer);
		landscapeLeft.addComponent(BorderLayout.SOUTH,buttonsContainer);
		
		landscapeContainer.addComponent(createImageAndPlayButton("VoiceDetailsCenterContainerLandscape"));
	}
	
	/**
	 * One column, from top to bottom: name and price, description, image and play button, then the
	 * buttons.
	 */
	private void initPortrait()
	{
		createTitleAndCenterComp();

		ScrollableContainer centralComponent = (ScrollableContainer) getContentPane();
		
		Container name = createNameAndPriceContainer();
		centralComponent.addComponent(name);
		centralComponent.addComponent(createDescription());
		
		centralComponent.addComponent(createImageAndPlayButton("VoiceDetailsCenterContainer"));
		
		ExTouchButton button = createPurchaseButton();
		if (button != null)
		{
			getContentPane().addComponent(button);
		}
		addTermsAndConditionsButton(getContentPane());
		addHelpButton(getContentPane());
	}
	
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		// Rebuilds because init picks the layout from the current orientation.
		init();
	}
	
	public void actionPerformed(ActionEvent evt) 
	{
		super.actionPerformed(evt);
		// Only events the base screen left unconsumed are dispatched here, and each one is then
		// consumed, even with a null or unknown command.
		if(evt.isConsumed() == false)
		{		
			Command command = evt.getCommand();
			if (command != null)
			{
				int id = command.getId();
				
				switch(id)
				{
					case 1007:	
					{ 
						// With a non-empty billing ID and the disclaimer flag on, a dialog showing
						// the billing ID comes first, and the purchase waits for its OK command
						// (1010); otherwise the purchase starts at once.
						if (m_package.m_billingID != null && m_package.m_billingID.length() > 0 &&
							IncaResourceManager.getInstance().getCustomization().isTrue("PURCHASE_SHOW_DISCLAIMER"))
						{
							TMDialog.showPacked(m_package.m_billingID, DIALOG_CMD_BUY_OK, DIALOG_CMD_BUY_CANCEL);
						}
						else
						{
							m_voiceHandler.purchase(m_package);
						}
						break;  
					}
					case 1010:
					{
						m_voiceHandler.purchase(m_package);  
						break; 
					}
					case 1008:	
					{ 
						// The downloading dialog is launched before activation starts.
						m_voiceHandler.launchDownloadingDialog();
						m_voiceHandler.activateVoiceTheme();	
						break;  
					}
					case 1009:
					{
						if (!m_soundPlaying)
						{
							m_voiceHandler.playSampleSound();
						}
						else
						{
							m_voiceHandler.stopSound();
						}
						break;
					}
					case 1012:
					{
						TNCScreen tnc=new TNCScreen(m_tncText);
						tnc.show();
						break;
					}			
				}
			}
			evt.consume();
		}
	}
	
	/**
	 * Expects the wait sprite from a build made while m_image was null; it stops the sprite, takes
	 * the downloaded image and rebuilds with the play button.
	 */
	public void previewImageDownloaded()
	{
		m_waitSprite.stopAnimation();
		m_waitSprite = null;
		m_image = m_voiceHandler.getPreviewImage();
		m_createPlayButton = true;
		init();
		repaint();
		
	}
	
	public void sampleSoundDownloaded()
	{
	}
	
	public void downloadError()
	{
	}
	
	/**
	 * Restyles the existing button in place instead of rebuilding the layout; the same holds for
	 * soundEnded.
	 */
	public void soundStarted()
	{
		m_soundPlaying = true;
		m_soundButton.setUIID("VoiceDetailsStopButton");
		
		boolean deviceWP7 = false;
		if (deviceWP7 && isPortraitDisplay())
		{
			relayoutSoundButton();
		}
		
		m_soundButton.repaint();
	}
	
	public void soundEnded()
	{
		m_soundPlaying = false;
		m_soundButton.setUIID("VoiceDetailsPlayButton");
		
		boolean deviceWP7 = false;
		if (deviceWP7 && isPortraitDisplay())
		{
			relayoutSoundButton();
		}
		m_soundButton.repaint();
	}
	
	public void onPop()
	{
		super.onPop();
		// Cancels any sample sound so that it does not keep playing after the screen is popped.
		m_voiceHandler.cancelSound();
	}
	
	public void onShowScreen() 
	{
		super.onShowScreen();
	}
	
	/**
	 * Adds the margins of the component and of every ancestor, recursively; margins of 5, 10 and 0
	 * up the chain give 15.
	 */
	private int getAbsoluteMargin(Component component, int orientation)
	{
		int margin = 0;
		Style style = component.getStyle();
		if (style != null)
		{
			margin = style.getMargin(orientation);
		}
		
		Component parent = component.getParent();
		if (parent != null)
		{
			margin += getAbsoluteMargin(parent, orientation);
		}
		
		return margin;
	}
	
	/**
	 * Sets the margin in all four style states, so it holds in whatever state the button is drawn.
	 */
	private void setMargin(Component component, int orientation, int gap)
	{
		Style style = component.getDisabledStyle();
		if (style != null)
		{
			style.setMargin(orientation, gap);
		}
		style = component.getPressedStyle();
		if (style != null)
		{
			style.setMargin(orientation, gap);
		}
		style = component.getSelectedStyle();
		if (style != null)
		{
			style.setMargin(orientation, gap);
		}
		style = component.getUnselectedStyle();
		if (style != null)
		{
			style.setMargin(orientation, gap);
		}
	}
	
	private void setSoundButtonMargin(int margin, int containerWidth)
	{
		if (m_soundButton != null)
		{
			// The right margin fills whatever remains of the width: a container of 300, a left
			// margin of 90 and a button of 60 give a right margin of 150.
			setMargin(m_soundButton, Component.RIGHT, containerWidth - margin - m_soundButton.getPreferredW());
			setMargin(m_soundButton, Component.LEFT, margin);
		}
	}
	
	private void relayoutSoundButton()
	{
		if (m_soundButton != null)
		{
			int contWidth = calcContainerWidth(m_centerContainer);
			// Offset that centers the image: a width of 300 and an image 120 wide give 90, which
			// becomes the button's left margin.
			int offset = (contWidth - m_image.getWidth())/2;
			setSoundButtonMargin(offset, contWidth);
		}
		
	}
	
	private int calcContainerWidth(Container container)
	{
		int displayWidth = Display.getInstance().getDisplayWidth(this);
		// Display width minus the summed left and right margins of the container and its
		// ancestors.
		return displayWidth - getAbsoluteMargin(container, Component.LEFT) - getAbsoluteMargin(container, Component.RIGHT);
	}
}
