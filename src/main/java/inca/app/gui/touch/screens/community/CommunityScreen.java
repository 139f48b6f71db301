/*
 * Builds the touch screen where a community user sees their nickname, rank stars and a layered
 * avatar, and picks one item per avatar layer from combo boxes. Outside the post-registration
 * mode, the screen also offers a reports-on-map check box and a settings button. A private copy of
 * the avatar attributes is taken from CommunityHandler at construction and on every show. Combo
 * selections edit that copy, and the copy is written back through AppSettings when the screen is
 * hidden or popped. show(boolean, boolean) must build the components through init before the
 * screen appears, and onShowScreen then refills the combos from the copy.
 */
package inca.app.gui.touch.screens.community;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMComboBox;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.interfaces.ICommunityHandlerListener;
import inca.app.resources.AvatarLayer;
import inca.app.resources.AvatarsResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

/*
  Community sign in screen.
  There are two options: 
   1) Right after registration: the user chooses an avatar and gets a done button.
   2) Signed in: the user can choose an avatar, define if he wants to show reports on map
      and open the settings screen.
 */
public class CommunityScreen extends BaseScreen implements SelectionListener,
		ICommunityHandlerListener {

	/**
	 * Stays null in registration mode, because init creates it only when
	 * showRegistrationSuccessTitle is false; saveSettings and updateDynamicSettings check for null
	 * for that reason.
	 */
	private CheckBoxTouch m_reportsOnMapCheckBox = null;// if user can see report on the map or not
	Container m_userNameAndRank; // user name and the rank stars of the user
	/**
	 * Entry i is the selected sub-layer index for avatar layer i, so its length follows the
	 * handler's array it was copied from.
	 */
	private int[] m_avatarAttributes; // the avatar image attribuite. each number
										// is for one layer, the selected icon
										// for it
	private Container m_centralComponent; // the central container that contain
											// all the components
	private TMComboBox[] m_avatarCombo; // array of the avatar combo box
	/**
	 * Loaded from AppSettings in saveGeneralSettings and pushed into the check box by
	 * updateDynamicSettings.
	 */
	private boolean m_showReportOnMap; // copy of the user flag if he want to
										// show the rport on the map or not
	private TMLabel m_nickName;
	/**
	 * Raised by initAvatarCombo while it resets models and selections, so selectionChanged ignores
	 * those programmatic changes instead of rebuilding the combos again from inside the rebuild.
	 */
	private boolean m_updateingAvatarsCombo = false; // this will use in the
														// selectionChanged when
														// the system
														// update/initialize the
														// avatars combo
	private AvatarComp m_avatarComp;

	/**
	 * Loads the settings copy here so that m_avatarAttributes is non-null before init or any
	 * listener call reads it.
	 */
	public CommunityScreen() {
		super(Polaris.m_app, 585);

		saveGeneralSettings();
	}

	/**
	 * init save user selected settings
	 */
	private void saveGeneralSettings() {
		int[] avatarAttributes = CommunityHandler.getInstance()
				.getAvatarAttributes();
		// The array is copied element by element, so combo edits change only this screen's copy;
		// saveSettings later compares the two arrays and copies any differences back.
		m_avatarAttributes = new int[avatarAttributes.length];
		for (int i = 0; i < avatarAttributes.length; i++) {
			m_avatarAttributes[i] = avatarAttributes[i];
		}

		m_showReportOnMap = AppSettings.getCommunityShowReportsOnMap();
	}

	/**
	 * Rebuilds the whole component tree and replaces the content pane, so each call to show starts
	 * from fresh components; the two flags choose between the registration layout and the
	 * signed-in layout.
	 */
	private void init(boolean showRegistrationSuccessTitle,
			boolean fromWidgetSignInScreen) {

		// The header variant depends on whether the screen was reached from widget sign-in or
		// straight after registration.
		CommunityHandler.getInstance().setTouchHeader(this,
				fromWidgetSignInScreen || showRegistrationSuccessTitle);

		ScrollableContainer contentPane = new ScrollableContainer(
				new BorderLayout(), true);
		m_centralComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		m_centralComponent
				.setUIID(Polaris.getInstance().isUiRTL() ? "CommunitySignInBodyContRTL"
						: "CommunitySignInBodyCont");
		contentPane.addComponent(BorderLayout.CENTER, m_centralComponent);

		setContentPane(contentPane);
		contentPane.setUIID("CommunityScreen");
		setUIID("CommunityScreen");

		// Only the central container scrolls, and only vertically.
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);

		/*
		 * if this flag is true, we will show “registration succefull” title
		 */
		if (showRegistrationSuccessTitle) {
			Container resistrationSuccessCont = new Container(new BoxLayout(
					BoxLayout.Y_AXIS));
			resistrationSuccessCont.setUIID("CommunityResistrationSuccessCont");

			TMLabel resistrationSuccessTitle = new TMLabel(
					Translator.getText(491));
			resistrationSuccessTitle.setUIID("CommunitySubHeaderLabel");
			resistrationSuccessCont.addComponent(resistrationSuccessTitle);

			TMTextArea resistrationSuccessDesc = new TMTextArea(
					Translator.getText(80));
			resistrationSuccessDesc
					.setUIID("CommunityResistrationSuccessText");
			resistrationSuccessCont.addComponent(resistrationSuccessDesc);

			m_centralComponent.addComponent(resistrationSuccessCont);
		}

		// The user name and rank title
		Container userParamsCont = new Container(new BorderLayout());
		userParamsCont.setUIID("CommunityNickNameCont");
		m_userNameAndRank = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		userParamsCont.addComponent(BorderLayout.CENTER, m_userNameAndRank);

		// The user name
		m_nickName = new TMLabel(AppSettings.s_communityUserNickName);
		m_nickName.setUIID("CommunityNickName");
		m_userNameAndRank.addComponent(m_nickName);

		// The rank of the user
		Container userRatings = CommunityHandler
				.getInstance()
				.getRankAsContainer(
						AppSettings.s_communityRank,
						"/i/streetips_rating/streetips_rating_1.png",
						"/i/streetips_rating/streetips_rating_0.png",
						CommunityHandler.RATING_OVERLAP);
		// getRankAsContainer may return null, and in that case the rank row is left out and only
		// the nickname is shown.
		if (userRatings != null) {
			Container rankCont = new Container(new BorderLayout());
			rankCont.addComponent(BorderLayout.WEST, userRatings);
			m_userNameAndRank.addComponent(rankCont);
		}

		// The user Avatar
		m_avatarComp = CommunityHandler.getInstance().getSelectedAvatarImage();
		m_avatarComp.setVerticalAlignment(Component.CENTER);
		m_avatarComp.setAlignment(Component.CENTER);
		userParamsCont.addComponent(BorderLayout.WEST, m_avatarComp);

		Container userParamsContCont = new Container(new ExtBorderLayout());
		userParamsContCont.addComponent("CenterToDisplay",
				userParamsCont);
		m_centralComponent.addComponent(userParamsContCont);

		/*
		 * Rank description. this will show only if the user is in
		 * registration mode
		 */
		if (showRegistrationSuccessTitle) {
			TMTextArea rankDescription = new TMTextArea(
					Translator.getText(145),
					1, 2);
			rankDescription.setUIID("CommunityRank");
			m_centralComponent.addComponent(rankDescription);
		}

		// add avatar selection title
		TMLabel avatarSelectionTitle = new TMLabel(
				Translator.getText(1355));
		avatarSelectionTitle.setUIID("CommunitySubHeaderLabel");
		m_centralComponent.addComponent(avatarSelectionTitle);

		// add avatar selection sub titles and buttons for each layer

		createAvatarBtn(m_centralComponent);

		// The reports-on-map title and check box are added only in signed-in mode, which is why
		// m_reportsOnMapCheckBox can be null.
		if (!showRegistrationSuccessTitle) {

			TMLabel showReportsTitle = new TMLabel(
					Translator.getText(31));
			showReportsTitle.setUIID("CommunitySubHeaderLabel");
			m_centralComponent.addComponent(showReportsTitle);
			m_reportsOnMapCheckBox = createChkBox(
					Translator.getText(842),
					AppSettings.getCommunityShowReportsOnMap());
			m_centralComponent.addComponent(m_reportsOnMapCheckBox);
		}

		Container buttonsCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		buttonsCont.setUIID("CommunitySignInButtonCont");

		boolean deviceWP7 = false;

		if (deviceWP7) {
			Container centralizationContainer = new Container(new GridLayout(1,
					2));

			centralizationContainer.addComponent(buttonsCont);
			m_centralComponent.addComponent(centralizationContainer);
		}

		// In signed-in mode the screen gets a settings button with command 1008, plus a done
		// button carrying AScreen.BACK_COMMAND when it was opened from widget sign-in; in
		// registration mode it gets only a done button with command 1010.
		if (!showRegistrationSuccessTitle) {
			// add user settings button
			if (deviceWP7) {
				TMLabel settingsLable = new TMLabel(
						Translator.getText(629));
				ExTouchButton settingsInBtn = new ExTouchButton(new Command(
						"", 1008), this,
						"CommunitySignInButton"); // settings button
				settingsInBtn.setLayout(new ExtBorderLayout());
				settingsInBtn.setFocusable(true);
				settingsInBtn.addComponent(
						"CenterToDisplay", settingsLable);
				settingsLable.setUIID("CommunityButtonText");
				buttonsCont.addComponent(settingsInBtn);

				if (fromWidgetSignInScreen) {

					// add done button
					TMLabel doneLable = new TMLabel(
							Translator.getText(1475));
					ExTouchButton doneBtn = new ExTouchButton(
							AScreen.BACK_COMMAND, this,
							"CommunitySignInButtonC"); // done button
					doneBtn.setFocusable(true);
					doneBtn.setLayout(new ExtBorderLayout());
					doneBtn.addComponent(
							"CenterToDisplay", doneLable);
					doneLable.setUIID("CommunityButtonText2");
					buttonsCont.addComponent(doneBtn);
				}
			} else {
				// The settings row uses the combo style, with an empty west label, a centred
				// caption and an indicator icon on the east, so it lines up visually with the
				// avatar combos above it.
				ExTouchButton settingsInBtn = new ExTouchButton(new Command("",
						1008), this,
						"CommunityAvatarCombo"); // settings button
				settingsInBtn.setFocusable(true);

				TMLabel noText = new TMLabel();
				noText.setUIID("CommunityComboBoxItem");

				TMLabel settingsLable = new TMLabel(
						Translator.getText(629));
				settingsLable.setUIID("CommunityComboBoxItem");
				TMLabel ind = new TMLabel(Images.getImage(
						":r/i/streetips_ind_btn/streetips_ind_btn_icon.png",
						false));
				ind.setUIID("CommunityComboBoxInd");

				settingsInBtn.addComponent(BorderLayout.WEST, noText);
				settingsInBtn.addComponent(BorderLayout.CENTER, settingsLable);
				settingsInBtn.addComponent(BorderLayout.EAST, ind);
				m_centralComponent.addComponent(settingsInBtn);

				if (fromWidgetSignInScreen) {
					// add done button
					TMLabel doneLable = new TMLabel(Translator.getText(1475));
					// This done button reuses AScreen.BACK_COMMAND rather than one of the ids
					// switched on in actionPerformed.
					ExTouchButton doneBtn = new ExTouchButton(AScreen.BACK_COMMAND, this, "CommunitySignInButtonC"); // done button
					doneBtn.setFocusable(true);
					doneBtn.setLayout(new ExtBorderLayout());
					doneBtn.addComponent("CenterToDisplay",
							doneLable);
					doneLable.setUIID("CommunityButtonText2");
					m_centralComponent.addComponent(doneBtn);
				}
			}
		} else {
			// add done button
			TMLabel doneLable = new TMLabel(Translator.getText(1475));
			// Command 1010 is routed by actionPerformed to CommunityHandler.handleDoneRegFlow.
			ExTouchButton doneBtn = new ExTouchButton(new Command("",
					1010), this, "CommunitySignInButtonC"); // done
																			// button
			doneBtn.setFocusable(true);
			doneBtn.setLayout(new ExtBorderLayout());
			doneBtn.addComponent("CenterToDisplay", doneLable);
			doneLable.setUIID("CommunityButtonText2");
			if (deviceWP7) {
				buttonsCont.addComponent(doneBtn);
			} else {
				m_centralComponent.addComponent(doneBtn);
			}
		}
	}

	/**
	 * The check box starts in the given state; the text is set with an extra argument of 1.
	 */
	private static CheckBoxTouch createChkBox(String text, boolean selectBit) {

		// creating the check box
		CheckBoxTouch checkBox = new CheckBoxTouch("CommunityScreenChkBox");
		checkBox.setFocusable(true);
		checkBox.setText(text, 1);
		checkBox.setChecked(selectBit);

		return checkBox;

	}

	/**
	 * Adds one layer title and one empty combo per avatar layer; the combos get their models and
	 * renderers later in initAvatarCombo. With zero layers m_avatarCombo stays null, and
	 * initAvatarCombo and selectionChanged both skip their work on the same zero count.
	 */
	private void createAvatarBtn(Container contentPan) {
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();

		int size = res.getNumberOfLayers();
		if (size > 0) {
			m_avatarCombo = new TMComboBox[size];
			for (int i = 0; i < size; i++) {
				contentPan.addComponent(CommunityHandler.getInstance()
						.createAvatarLayerTitle(i, "CommunityTextTitel"));
				m_avatarCombo[i] = (TMComboBox) CommunityHandler.getInstance()
						.createAvatarBtn(this);
				contentPan.addComponent(m_avatarCombo[i]);
			}

		}

	}

	/**
	 * This method implants the CommunityScreen.m_avatarCombo with all of the
	 * data such as avatar layer pictures and selected indexes similar to the
	 * one in the CommunityScreen.m_avatarAttributes
	 */
	private void initAvatarCombo() {
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();

		int size = res.getNumberOfLayers(); // The number of avatar layers
		if (size > 0) {
			// Both setModel and setSelectedIndex can fire selection events, so the guard flag is
			// raised before the loop and lowered after it.
			m_updateingAvatarsCombo = true;
			for (int i = 0; i < size; i++) {
				final int currentLayer = i;
				AvatarLayer layer = res.getLayer(currentLayer);

				// A new renderer is made on every refresh, given the combo, the layer index and
				// the attribute array.
				m_avatarCombo[i]
						.setListCellRenderer(new AvatarCellRenderer(
								m_avatarCombo[i], (byte) 1, currentLayer,
								m_avatarAttributes));

				// The model is rebuilt with one item per sub-layer, so its positions match the
				// indexes stored in m_avatarAttributes.
				ListModel model = new DefaultListModel();
				int layerSize = layer.getLayerSize();
				for (int j = 0; j < layerSize; j++) {
					model.addItem(layer.getSubLayerParams(j));
				}
				// After the model is set, the selection comes from the copy; for example, with
				// m_avatarAttributes {2,0,1} the combo for layer 0 shows its third item.
				m_avatarCombo[i].setModel(model);
				// Setting the selected index to the current choice
				m_avatarCombo[i].setSelectedIndex(m_avatarAttributes[currentLayer]);
			}
			m_updateingAvatarsCombo = false;
		}
	}

	@Override
	public void onShowScreen() {
		// The refresh runs before super.onShowScreen so the combos, avatar, check box and nickname
		// already hold current values when the screen appears.
		updateDynamicSettings();
		super.onShowScreen();
	}

	private void updateDynamicSettings() {
		// Reloads from the handler and AppSettings, so whatever saveSettings wrote on the last
		// hide or pop is what appears now.
		saveGeneralSettings();
		initAvatarCombo();
		m_avatarComp.setLayers(m_avatarAttributes);
		if (m_reportsOnMapCheckBox != null) {
			m_reportsOnMapCheckBox.setChecked(m_showReportOnMap);
		}
		if (m_nickName != null) {
			m_nickName.setText(AppSettings.s_communityUserNickName);
		}
	}

	@Override
	public void onPop() {
		// A pop saves and also sends a settings update to the handler; a hide, below, only saves.
		saveSettings(true);
		super.onPop();
	}

	@Override
	public void onHideScreen() {
		saveSettings(false);
		super.onHideScreen();
	}

	private void saveSettings(boolean fromPopScreen) {
		// The reports flag is written only when the check box differs from the stored value.
		if (m_reportsOnMapCheckBox != null
				&& AppSettings.getCommunityShowReportsOnMap() != m_reportsOnMapCheckBox
						.isChecked()) {

			AppSettings.setCommunityShowReportsOnMap(m_reportsOnMapCheckBox
					.isChecked());
		}
		// The handler's array is modified in place. Any differing entry sets
		// AppSettings.m_bNeedSave; for example, handler {1,0,3} against copy {1,2,3} changes index
		// 1 to 2 and raises the flag.
		int[] avatarAttributes = CommunityHandler.getInstance()
				.getAvatarAttributes();
		for (int i = 0; i < avatarAttributes.length; i++) {
			if (m_avatarAttributes[i] != avatarAttributes[i]) {
				avatarAttributes[i] = m_avatarAttributes[i];
				AppSettings.m_bNeedSave = true;
			}
		}

		// The flag may also already be true from elsewhere, and then the attributes are stored
		// even without a difference here.
		if (AppSettings.m_bNeedSave) {
			AppSettings.setCommunityAvatarAttributes(avatarAttributes);
		}

		// Only a pop passes the update on through sendSettingsUpdate(false).
		if (fromPopScreen) {
			CommunityHandler.getInstance().sendSettingsUpdate(false);
		}
	}

	/*
	 * this method will respond to action event from command buttons
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Events already consumed elsewhere are ignored.
		if (!evt.isConsumed()) {

			switch (evt.getCommand().getId()) {
			// Saves first, without sending an update, so the settings screen starts from this
			// screen's current choices.
			case 1008: {
				// open the settings from community screen
				saveSettings(false);
				CommunityHandler.getInstance().openCommunitySettingsScreen();
				evt.consume();
				break;
			}
			// Unlike the other two cases, this one leaves the event unconsumed.
			case 1010: {
				CommunityHandler.getInstance().handleDoneRegFlow();
				break;
			}

			// Fetches screen 582 from the app, casts it to CommunityOpeningScreen and shows it.
			case 1007: {
				// open the community opening screen
				CommunityOpeningScreen signIn = (CommunityOpeningScreen) m_app
						.getScreen(582);
				signIn.show();
				evt.consume();
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	/**
	 * 
	 * @param showRegistrationSuccessTitle
	 *            : Determines whether to show "Registration Succesfull" phrase.
	 * @param fromWidgetSignInScreen
	 *            : whether the screen was opened from the widget sign in
	 *            screen
	 */
	public void show(boolean showRegistrationSuccessTitle,
			boolean fromWidgetSignInScreen) {
		// init must run before super.show so that the components exist when onShowScreen refreshes
		// them.
		init(showRegistrationSuccessTitle, fromWidgetSignInScreen);
		super.show();
	}

	@Override
	public void selectionChanged(int oldSelected, int newSelected) {
		// Copies every layer whose combo has a valid selection (index 0 or more) that differs from
		// the copy; changes made by initAvatarCombo are skipped through the guard flag.
		if (!m_updateingAvatarsCombo) {
			boolean avatarAttributesHadChanged = false;
			AvatarsResource res = IncaResourceManager.getInstance().getAvatars();

			int size = res.getNumberOfLayers();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					if (m_avatarCombo[i] != null
							&& m_avatarCombo[i].getSelectedIndex() >= 0
							&& m_avatarAttributes[i] != m_avatarCombo[i]
									.getSelectedIndex()) {
						m_avatarAttributes[i] = m_avatarCombo[i]
								.getSelectedIndex();
						avatarAttributesHadChanged = true;
					}
				}
			}

			// When anything changed, the avatar is redrawn and the combos are rebuilt so their
			// renderers reflect the new choice.
			if (avatarAttributesHadChanged) {
				m_avatarComp.setLayers(m_avatarAttributes);
				initAvatarCombo(); // Update the combo box's graphical
									// items.
			}
		}
	}

	@Override
	public void onSettingsUpdated() {

	}

	/**
	 * Rebuilds the name and rank block in place. The same nickname label is re-added, and a new
	 * rank container is made from AppSettings.s_communityRank. This relies on init having already
	 * created m_userNameAndRank.
	 */
	@Override
	public void onRankChanged() {

			m_userNameAndRank.removeAll();
			m_userNameAndRank.addComponent(m_nickName);
			Container userRatings = CommunityHandler
					.getInstance()
					.getRankAsContainer(
							AppSettings.s_communityRank,
							"/i/streetips_rating/streetips_rating_1.png",
							"/i/streetips_rating/streetips_rating_0.png",
							CommunityHandler.RATING_OVERLAP);
			if (userRatings != null) {
				Container rankCont = new Container(new BorderLayout());
				rankCont.addComponent(BorderLayout.WEST, userRatings);
				m_userNameAndRank.addComponent(rankCont);
			}

		// A repaint is needed so the replaced rank stars appear without a full relayout of the
		// screen.
		repaint();
	}

	@Override
	public void onPWDChanged() {

	}
}
