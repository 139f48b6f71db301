/*
 * Shows a touch settings screen for the community account with these controls: a nickname button
 * and a password button that open input pop-ups, a combo choosing between the nickname and an
 * alternative text, checkboxes for map reports and receiving email, and one combo per avatar
 * layer. The constructor copies the avatar attributes and alias visibility into fields, and user
 * edits change only those copies and the checkbox states. The copies are written back to
 * AppSettings and the handler by updateSettingsIfNedded, which runs on pop or before a nickname
 * request. Command ids 1007, 1008 and 1009 route back, nickname and password actions through
 * actionPerformed, validatedUserInput and submitUserInput.
 */
package inca.app.gui.touch.screens.community;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMComboBox;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.search.UserInputPopUpComponent;
import inca.app.handlers.CommunityHandler;
import inca.app.interfaces.ICommunityHandlerListener;
import inca.app.interfaces.IUserInputPopUpListener;
import inca.app.protocol.search.TextEditFilterOption;
import inca.app.resources.AvatarLayer;
import inca.app.resources.AvatarsResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;

import java.util.Vector;

public class CommunitySettingsScreen extends BaseScreen implements SelectionListener, ICommunityHandlerListener, IUserInputPopUpListener  {

	
	/**
	 * Vertical container stacking the header and every group, in the order init and its create
	 * methods add them.
	 */
	private Container	m_centralComponent;
	private ExTouchButton m_NickNmaeBtn;
	private ExTouchButton m_PWDBtn;
	/**
	 * Label inside the nickname button that shows the current nickname; onSettingsUpdated rewrites
	 * its text.
	 */
	private TMLabel		  m_NickNmaeBtnLable;
	
	/**
	 * One combo per avatar layer, so index i belongs to layer i; it stays null when the resource
	 * has no layers, and every loop over it is guarded by size > 0.
	 */
	private TMComboBox[] m_avatarCombo;
	private TMComboBox m_ShowMeComboBox;
	/**
	 * Pop-up currently open for nickname or password input; the back branch in actionPerformed and
	 * dismissPopUpScreen clear it.
	 */
	protected UserInputPopUpComponent m_popUpScreen = null;
	
	
	private AvatarComp m_avatarComp;
	/**
	 * Working copy of the selected sub-layer index for each avatar layer; the same array is handed
	 * to every AvatarCellRenderer and to the avatar preview.
	 */
	private int[]	   m_avatarAttributes; 
	
	
	/**
	 * True while combo item 0 (the nickname) is selected, false for item 1.
	 */
	private boolean m_showMeWithReports = true;
	/**
	 * Set when onPop sends an update; while true, onSettingsUpdated leaves the controls untouched.
	 */
	private boolean m_requestSentFromPop = false;
	private CheckBoxTouch m_showReportsOnMapCB;
	private CheckBoxTouch m_allowSendEmailCheckBox;
	
	/**
	 * saveGeneralSettings must run before init, because createShowMyNameBtn reads
	 * m_showMeWithReports and initAvatarCombo reads m_avatarAttributes.
	 */
	public CommunitySettingsScreen() {
		super(Polaris.m_app,	587);		
		setUIID("SettingScreen");

		// Back command id 1007 is handled in actionPerformed: it closes an open pop-up first and
		// pops the screen only when none is shown.
		setBackCommand(new Command(null, 1007));
		
		saveGeneralSettings();
		
		init();
		
		DynamicReport r = new DynamicReport(11, 0);
		r.addReportParam(600, "12");
		CommunityHandler.getInstance().sendAuditReport(r);
	}	

	
	/**
	 * Copies element by element, so changes made on this screen do not reach the handler's array
	 * until updateSettingsIfNedded compares and writes them.
	 */
	private void saveGeneralSettings()
	{
		int[] attributes = CommunityHandler.getInstance().getAvatarAttributes();
		
		m_avatarAttributes = new int[attributes.length];
		
		for(int i = 0 ; i<attributes.length ; i++)
			m_avatarAttributes[i] = attributes[i];
		
		m_showMeWithReports = AppSettings.s_communityAliasVisible;
	}
	
	
	private void init()
	{
		CommunityHandler.getInstance().setTouchHeader(this);
		

		ScrollableContainer scrollCont = new ScrollableContainer(new BorderLayout(), true);
		
		m_centralComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		m_centralComponent.setUIID(Polaris.getInstance().isUiRTL() ? "CommunitySignInBodyContRTL" : "CommunitySignInBodyCont");
		scrollCont.addComponent(BorderLayout.CENTER, m_centralComponent);

		
		setContentPane(scrollCont);
		scrollCont.setUIID("CommunityScreen");
		setUIID("CommunityScreen");
		
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);
	
		TMLabel communitySubHeader = new TMLabel(Translator.getText(139));
		communitySubHeader.setUIID("CommunitySubHeaderLabel");
		
		Container headerContainer = new Container(new BorderLayout());		
		headerContainer.addComponent(BorderLayout.WEST, communitySubHeader);			
 		
  		m_centralComponent.addComponent(headerContainer);
		
		// The call order sets the on-screen order; the avatar group comes last and fills its
		// combos through initAvatarCombo right after creating them.
		createUserAttributesGroup();
		createPrivacyGroup();
		createCommunityReportsGroup();
		createUserAvatarGroup();
	}


	/**
	 * Refreshes the controls from AppSettings after a settings update. Example: with alias
	 * visibility false, index is 1; the two items are replaced by the new nickname and the
	 * alternative text, and item 1 is selected again.
	 */
	@Override
	public void onSettingsUpdated() {
		if(!m_requestSentFromPop)
		{
			m_NickNmaeBtnLable.setText(AppSettings.s_communityUserNickName);
			
			m_showMeWithReports = AppSettings.s_communityAliasVisible;
			
			int index = m_showMeWithReports ? 0 : 1;
			
			m_ShowMeComboBox.setSelectedIndex(index);
			// Removing index 0 twice clears the two entries added in createShowMyNameBtn before
			// they are re-added in the same order.
			m_ShowMeComboBox.getModel().removeItem(0);
			m_ShowMeComboBox.getModel().removeItem(0);
			m_ShowMeComboBox.getModel().addItem(AppSettings.s_communityUserNickName);
			m_ShowMeComboBox.getModel().addItem(Translator.getText(641));
			
			m_ShowMeComboBox.setSelectedIndex(index);
			
			m_showReportsOnMapCB.setChecked(AppSettings.getCommunityShowReportsOnMap());
			
			m_allowSendEmailCheckBox.setChecked(AppSettings.s_communityAllowReceivingEmail);
						
			repaint();
		}
	}



	private void createUserAttributesGroup()
	{
		TMLabel userNameTitel = createTitle(Translator.getText(373)) ;
		
		m_centralComponent.addComponent(userNameTitel);
		
		
		Container userAttributesContainer = new Container( new BoxLayout(BoxLayout.Y_AXIS));
		
		
		userAttributesContainer.addComponent(createNickNameBtn());
				
		userAttributesContainer.addComponent(createPWDBtn());
	
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(userAttributesContainer, "CommunityButtonGroupBox");
		
		m_centralComponent.addComponent(groupContainer);
	}
	
	/**
	 * deviceWP7 is fixed at false here, so the preview always uses the "CenterToDisplay"
	 * constraint and the "CommunityAvatarCont" style.
	 */
	private void createUserAvatarGroup()
	{
		Container userAttributesContainer = new Container( new BoxLayout(BoxLayout.Y_AXIS));
		boolean deviceWP7 = false;
		
		m_avatarComp = CommunityHandler.getInstance().getSelectedAvatarImage();
		m_avatarComp.setFocusable(false);
		m_avatarComp.setVerticalAlignment(CENTER);
		m_avatarComp.setAlignment(CENTER);
		Container avatarContCont = new Container(new ExtBorderLayout());
		Container avatarCont = new Container(new BoxLayout(BoxLayout.X_AXIS));
		TMTextArea avatarSelectionTitle = new TMTextArea(Translator.getText(1355));                                             
		avatarSelectionTitle.setConstraint(4);
		avatarSelectionTitle.setMinDisplayedLines(2);
		avatarSelectionTitle.setUIID("CommunityAvatarSelectionTitleInCont");
		avatarCont.addComponent(m_avatarComp);
		avatarCont.addComponent(avatarSelectionTitle);
		avatarContCont.addComponent(deviceWP7 ? BorderLayout.WEST : "CenterToDisplay", avatarCont);
		avatarContCont.setUIID(deviceWP7 ? "CommunityAvatarContSettingScreen" : "CommunityAvatarCont");
		userAttributesContainer.addComponent(avatarContCont);
		
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();		
		int size = res.getNumberOfLayers();
		
		// With zero layers no combos are built and m_avatarCombo stays null.
		if(size > 0)
		{
		
			m_avatarCombo = new TMComboBox[size];
			
			for(int i = 0 ; i<size ; i++)
			{	
				
				userAttributesContainer.addComponent(CommunityHandler.getInstance().createAvatarLayerTitle(i, "CommunityTextTitel"));
				// The screen is passed as listener, so choosing a layer item reaches
				// selectionChanged.
				m_avatarCombo[i] = (TMComboBox)CommunityHandler.getInstance().createAvatarBtn(this);
			
				userAttributesContainer.addComponent(m_avatarCombo[i]);
			}	
		}
		
		m_centralComponent.addComponent(userAttributesContainer);
		
		// Must follow the loop above, since initAvatarCombo dereferences every m_avatarCombo
		// entry.
		initAvatarCombo();
	}
	
	/**
	 * The email checkbox is added straight to the central container, outside the decorated group
	 * that holds the show-me combo.
	 */
	private void createPrivacyGroup()
	{
		boolean deviceWP7 = false;
	
		TMLabel userNameTitel = createTitle(Translator.getText(1536)); 
		
		m_centralComponent.addComponent(userNameTitel);
		Container userAttributesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		
		userAttributesContainer.addComponent(createShowMyNameBtn());
				
		
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(userAttributesContainer, "CommunityButtonGroupBox");
		
		m_centralComponent.addComponent(groupContainer);
		
		m_allowSendEmailCheckBox = new CheckBoxTouch(deviceWP7 ? "CommunityScreenChkBoxInSettings" : "CommunityScreenChkBox");
		m_allowSendEmailCheckBox.setText(Translator.getText(787), 2);			
		m_allowSendEmailCheckBox.setChecked(AppSettings.s_communityAllowReceivingEmail);
		// Checkbox state is read only in updateSettingsIfNedded; nothing is stored on tap.
		m_allowSendEmailCheckBox.addActionListener(this);
		
		m_centralComponent.addComponent(m_allowSendEmailCheckBox);
	}
	
	
	
	private ExTouchButton createPWDBtn() {
		boolean deviceWP7 = false;

		String text = Translator.getText(125);

		// Command id 1009 makes actionPerformed open the password pop-up.
		m_PWDBtn = new ExTouchButton(new Command(null, 1009), this, deviceWP7 ? "CommunitySettingBtnWP7" : "CommunitySettingBtn");
		m_PWDBtn.setText(2, text, 1, 1);
		m_PWDBtn.setContentFromStyle(CENTER);
		
		return m_PWDBtn;
	}
	
	
	
	/**
	 * Builds a button with command id 1008 holding a caption above the current nickname.
	 */
	private Component createNickNameBtn() {
		
		
		m_NickNmaeBtn = new ExTouchButton(new Command(null, 1008), this, "CommunitySettingBtn");
		
		Container labelsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		{
			TMLabel buttonHeader = new TMLabel(Translator.getText(358));
			buttonHeader.setUIID("CommunitySettingBtnTitle");
			labelsContainer.addComponent(buttonHeader);
		}
		
		m_NickNmaeBtnLable = new TMLabel(AppSettings.s_communityUserNickName);	
		m_NickNmaeBtnLable.setUIID("CommunitySettingBtnText");		
		labelsContainer.addComponent(m_NickNmaeBtnLable);	
		m_NickNmaeBtn.addComponent(BorderLayout.CENTER, labelsContainer);
		m_NickNmaeBtn.setContentFromStyle(Component.CENTER);
		return m_NickNmaeBtn;
	}

	/**
	 * Item 0 is the nickname and item 1 the alternative text; the index chosen from
	 * m_showMeWithReports follows that order. The selection listener is on the model and calls
	 * selectionChanged.
	 */
	private Component createShowMyNameBtn() {
		
		boolean deviceWP7 = false;
		m_ShowMeComboBox = new TMComboBox();		
		
		m_ShowMeComboBox.setUIID(deviceWP7 ? "CommunityComboBoxWP7" : "CommunityComboBox");
		
		
		int index = m_showMeWithReports ? 0 : 1;
			
		m_ShowMeComboBox.setTitle(Translator.getText(981));
		m_ShowMeComboBox.getModel().addItem(AppSettings.s_communityUserNickName);
		m_ShowMeComboBox.getModel().addItem(Translator.getText(641));
		m_ShowMeComboBox.setSelectedIndex(index);
		m_ShowMeComboBox.getModel().addSelectionListener(this);
			
		return m_ShowMeComboBox;

	}

	private void createCommunityReportsGroup()
	{
		boolean deviceWP7 = false;

		TMLabel titel = createTitle(Translator.getText(1450)); 

		m_centralComponent.addComponent(titel);

		Container userAttributesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		

		m_showReportsOnMapCB = new CheckBoxTouch(deviceWP7 ? "CommunityScreenChkBoxInSettings" : "CommunityScreenChkBox");
		m_showReportsOnMapCB.setText(Translator.getText(842), 2);
		m_showReportsOnMapCB.setChecked(AppSettings.getCommunityShowReportsOnMap());
		m_showReportsOnMapCB.addActionListener(this);
		
		userAttributesContainer.addComponent(m_showReportsOnMapCB);
		
		m_centralComponent.addComponent(userAttributesContainer);
	}


	private TMLabel createTitle(String text)
	{
		TMLabel ret = new TMLabel(text);
		ret.setUIID("CommunitySettingsSubTitel"); 
	
		return ret;
	}

	
	
	
	@Override
	public void actionPerformed(ActionEvent evt) {

		// The command id is read before the consumed check, so a consumed event still needs a
		// command.
		int cmdId = evt.getCommand().getId();
		
		if(evt.isConsumed())
			return;
		
		switch(cmdId)
		{
			case 1007 :
			{
				// A pop-up takes priority, so back closes it and keeps the screen open.
				if (hasPopup())
				{
					removePopup();
					revalidate();
					m_popUpScreen = null;
				}
				else
				{
					setIsBack(true);
					ScreenManager.pop(true);
				}
				break;
			}
			case 1008 :
				{
					m_popUpScreen = createNickNamePopUp();
					setPopup(m_popUpScreen);
				    break;
				}
			case 1009 :
			{
				m_popUpScreen = createPWDamePopUp();
				setPopup(m_popUpScreen);
			    break;
			}
			default :
				break;
		}
		
		
	}


	/**
	 * Commits and sends pending changes before the base class finishes popping.
	 */
	@Override
	public void onPop() {
		
		updateSettingsIfNedded(true);
			super.onPop();
	
	}

	/**
	 * Compares each working value with the stored one. Alias visibility, email permission and
	 * avatar entries are written back with m_bNeedSave set. The show-on-map flag is always written
	 * through its setter, and a difference in it only marks needUpdate. With sendUpdateRequest
	 * false, values are stored but no request is sent.
	 */
	private void updateSettingsIfNedded(boolean sendUpdateRequest)
	{
		boolean needUpdate = false;
		if(m_showMeWithReports != AppSettings.s_communityAliasVisible)
		{
			 AppSettings.s_communityAliasVisible = m_showMeWithReports;
			 AppSettings.m_bNeedSave = true;
			 needUpdate = true;
		}
		
		if(m_showReportsOnMapCB.isChecked() != AppSettings.getCommunityShowReportsOnMap())
		{
			 needUpdate = true;
		}
		
		// Written even when unchanged; only the comparison above decides whether it triggers an
		// update.
		AppSettings.setCommunityShowReportsOnMap(m_showReportsOnMapCB.isChecked());
		
		if(m_allowSendEmailCheckBox.isChecked() != AppSettings.s_communityAllowReceivingEmail)
		{
			 AppSettings.s_communityAllowReceivingEmail = m_allowSendEmailCheckBox.isChecked();
			 AppSettings.m_bNeedSave = true;
			 needUpdate = true;
		}
		
		int[] avatarAttributes = CommunityHandler.getInstance().getAvatarAttributes();
		
		// Iterates over the handler's array length and indexes m_avatarAttributes with it.
		// Example: handler {2,0}, working copy {2,1}: entry 1 becomes 1 and needUpdate is set.
		for(int i =0 ; i<avatarAttributes.length ; i++)
			if(m_avatarAttributes[i] != avatarAttributes[i])
			{
				avatarAttributes[i] = m_avatarAttributes[i];
				AppSettings.m_bNeedSave = true;
				needUpdate = true;
			}
			
		if(needUpdate && sendUpdateRequest)
		{
			// Marks the update as coming from this screen, so the resulting onSettingsUpdated
			// callback skips refreshing the controls.
			m_requestSentFromPop = true;
			CommunityHandler.getInstance().sendSettingsUpdate(false);
		}

	}
	
	/**
	 * Rebuilds each layer's combo with a fresh renderer and a model of that layer's sub-layer
	 * parameters, then selects the working index for that layer.
	 */
	private void initAvatarCombo()
	{
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();		
		int size = res.getNumberOfLayers();
		
		if(size > 0)
		{
									
			for(int i = 0 ; i<size ; i++)
			{	
				final int currentLayer = i;
				
				
				AvatarLayer layer = res.getLayer(currentLayer);
				// The renderer receives the shared attribute array, so it sees later changes made
				// in selectionChanged.
				m_avatarCombo[i].setListCellRenderer(new AvatarCellRenderer(m_avatarCombo[i], (byte) 1, currentLayer, m_avatarAttributes));
				ListModel model = new DefaultListModel();
			
				
				int layerSize = layer.getLayerSize();
				
				
			
				for(int j = 0  ; j < layerSize ; j++)
					model.addItem(layer.getSubLayerParams(j));
				
					
				m_avatarCombo[i].setModel(model);
				// The stored attribute value is used directly as a list index into the sub-layers
				// just added.
				m_avatarCombo[i].setSelectedIndex(m_avatarAttributes[currentLayer]);
			}
		}

	}

	@Override
	protected String[] getLayersPriorities() {
		// A new array is returned on each call; the entries are layer names in the order this
		// screen gives them.
		final String[] layers =
		    {
			"Center",
			"Notification", 
			"Tooltip",
			"Widget",
			"Header",
			"Carousel",
			"CarouselOpener", 
			"Banner",
			"CustLayer",
			"PopUp",
			"Dialog",	
			
		};
		return layers;
	}
	
	
	/**
	 * Single text field; id 1008 routes validation and submission to the nickname branches.
	 */
	private UserInputPopUpComponent createNickNamePopUp()
	{
		
		
			
		Vector filterOptions = new Vector();
		
		TextEditFilterOption textFilter = new TextEditFilterOption(1, "" , Translator.getText(358), "", false);
			
		filterOptions.addElement(textFilter);
				
		return new UserInputPopUpComponent(this, filterOptions, Translator.getText(287), 1008, "CommunitySelectionButton", "CommunityUserInputPopUpScreen", "CommunityUserInputPopUpTextInputTip", "CommunityPopUpScreenTextInput", "CommunityTextInputCont", "CommunityButtonGroupBox", "MultiSelectionButton", "ButtonGroupBox", "MultiOptionBtnFilterSelection", "SearchPopUpScreenCheckBox", "CommunityBackBtn" );
		
	}
	
	
	/**
	 * Three fields in fixed order: old, new and confirmation. submitUserInput reads indices 0 and
	 * 1, and validatedUserInput reads 1 and 2.
	 */
	private UserInputPopUpComponent createPWDamePopUp()
	{
		
		
		
		Vector filterOptions = new Vector();
		
		TextEditFilterOption oldPWD = new TextEditFilterOption(1, "" , Translator.getText(872), "",true);
		filterOptions.addElement(oldPWD);
		
	
		
		TextEditFilterOption PWD = new TextEditFilterOption(1, "" , Translator.getText(1491), "", false);
		filterOptions.addElement(PWD);
		
		TextEditFilterOption PWDconfirm = new TextEditFilterOption(1, "" , Translator.getText(1768), "", false);
		filterOptions.addElement(PWDconfirm);
		
				
		return new UserInputPopUpComponent(this, filterOptions, Translator.getText(287), 1009, "CommunitySelectionButton", "CommunityUserInputPopUpScreen", "CommunityUserInputPopUpTextInputTip", "CommunityPopUpScreenTextInput", "CommunityTextInputCont", "CommunityButtonGroupBox", "MultiSelectionButton", "ButtonGroupBox", "MultiOptionBtnFilterSelection", "SearchPopUpScreenCheckBox", "CommunityBackBtn" );
	}
	
	
	@Override
	public void dismissPopUpScreen() {
		
		// The pop-up is removed only while visible, but the reference is cleared in every case.
		if (m_popUpScreen != null && m_popUpScreen.isVisible())
		{
			removePopup();
			revalidate();
		}
		m_popUpScreen = null;		
	}

	@Override
	public void submitUserInput(Command cmd, Vector options) {
		
		CommunityHandler h = CommunityHandler.getInstance();
		
		switch(cmd.getId())
		{
			case 1008 :
			{
				// Stores pending local changes without sending a separate update, before the
				// nickname request is sent.
				updateSettingsIfNedded(false);
				String newNickName = ((TextEditFilterOption)options.elementAt(0)).m_Value;

				h.sendNickNameUpdateRequest(newNickName ,this);
			    break;
			}
			case 1009 :
			{
				// The confirmation at index 2 is not sent; it is used only during validation.
				String oldPwd = ((TextEditFilterOption)options.elementAt(0)).m_Value;
	
				String pwd = ((TextEditFilterOption)options.elementAt(1)).m_Value;
				h.sendPWDUpdateRequest(oldPwd, pwd, this);
			    break;
			}
			default:
				break;
		}
		
	}

	@Override
	public boolean validatedUserInput(Command cmd, Vector options) {
		
		CommunityHandler h = CommunityHandler.getInstance();
		// Command ids other than 1008 and 1009 fall through and are accepted.
		boolean ret = true;
		
		switch(cmd.getId())
		{
			case 1008 :
			{
				
				String newNickName = ((TextEditFilterOption)options.elementAt(0)).m_Value;
			
				ret = h.validateUserNickName(newNickName, true);
				
				break;
			}
			case 1009 :
			{
				String pwd = ((TextEditFilterOption)options.elementAt(1)).m_Value;
				String pwdConfirm = ((TextEditFilterOption)options.elementAt(2)).m_Value;
				
				// a null result means the password and its confirmation are valid
				ret = h.validatePWDAndConfirem(pwd, pwdConfirm, true) == null;
		
				break;
			}
		}
		
		return ret;
	}
	
	
	
	/**
	 * Shared by the show-me model and all avatar combos, so every call re-reads each of them.
	 * Example: layer 2 moves from item 0 to 3, so m_avatarAttributes[2] becomes 3, the preview is
	 * redrawn and the combos are rebuilt with 3 selected.
	 */
	@Override
	public void selectionChanged(int oldSelected, int newSelected) {
		
		if(m_ShowMeComboBox != null && m_ShowMeComboBox.getSelectedIndex() >= 0)
		{
			
			int showMeIndex = m_ShowMeComboBox.getModel().getSelectedIndex();
			
			if(showMeIndex == 0)
				m_showMeWithReports = true;
			else
				m_showMeWithReports = false;
			
		}
		
		boolean avatarAttributesHadChanged = false;
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();		
		int size = res.getNumberOfLayers();
		
		if(size > 0)
		{						
			for(int i = 0 ; i<size ; i++)
			{					
				// Skips combos with no selection (index below 0) and entries that already match,
				// so unchanged layers do not trigger a rebuild.
				if(m_avatarCombo[i] != null && m_avatarCombo[i].getSelectedIndex() >= 0 && m_avatarAttributes[i] != m_avatarCombo[i].getSelectedIndex())
				{
					m_avatarAttributes[i] = m_avatarCombo[i].getSelectedIndex();
					
					avatarAttributesHadChanged = true;
				}
			}				
		}	
		
		if(avatarAttributesHadChanged)
		{
			// The preview is updated before the rebuild, so both reflect the same attribute array.
			m_avatarComp.setLayers(m_avatarAttributes);
			
			initAvatarCombo();
		}
		
	}

	@Override
	public void onPWDChanged() {
		// Closes the pop-up once a password change is reported; m_popUpScreen itself is left as
		// is.
		if(m_popUpScreen != null)			
			removePopup();

		
	}

	/**
	 * Rank changes need no action on this screen.
	 */
	@Override
	public void onRankChanged() {
		
	}


	
}
