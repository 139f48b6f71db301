/*
 * Lists buttons for the community profile and for the Facebook and Twitter networks that are
 * available. The constructor asks each available network that has no state yet to log in,
 * registers this screen as its listener and counts it as pending. onShowScreen builds the UI once.
 * If networks are still pending it shows a loading dialog first. Each netsWereUpdated or
 * showErrorDialog callback lowers the count, and once it reaches zero updateGui builds the buttons
 * and takes the dialog down. Until then it only relabels buttons that already exist. The loading
 * dialog stays up for at least one second through alarm 1, and onPop unregisters the listeners.
 */
package inca.app.gui.touch.screens.myprofile;

import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.myprofile.IMyProfileListener;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.FacebookHandler;
import inca.app.handlers.TwitterHandler;

/**
 * Screen listing buttons for the community and social network profiles.
 */
public class MyProfilesScreen extends BaseScreen implements IMyProfileListener
{
	private ScrollableContainer m_centralComponent;
	private Container m_btnsContainr;

	private ExTouchButton m_faceBookBtn;

	private ExTouchButton m_twitterBtn;
	private TMLabel m_title;
	/**
	 * Time in milliseconds when the loading dialog was shown; removeLoadingDialog measures its
	 * minimum display time from here.
	 */
	protected long m_loadingDialogStartTime = 0;
	/**
	 * Alarm id 1, the id doAlarm treats as the loading-dialog timer.
	 */
	protected IncaAlarm m_loadingDialogAlarm = null;

	private FacebookHandler m_facebookH;
	private TwitterHandler m_twitterH;
	/**
	 * Number of networks whose login callback is still awaited, from 0 to 2 after the constructor.
	 */
	private int m_numberOfSocialNetworksThatNeedToInitialize;
	public MyProfilesScreen()
	{
		super(Polaris.m_app, 570);
		m_loadingDialogAlarm = new IncaAlarm(1);
		this.m_facebookH = FacebookHandler.getInstance();
		this.m_twitterH = TwitterHandler.getInstance();
		initializeSocialNetworks();
	}
	
	/**
	 * Let all Social Networks to initialize their state.
	 * @return - true if found any Social Network that need to be initialized.
	 */
	private boolean initializeSocialNetworks(){
		// The count restarts at zero. With Facebook uninitialised and Twitter already initialised
		// it ends at 1 and the method returns true.
		this.m_numberOfSocialNetworksThatNeedToInitialize = 0;
		boolean ret = false;
		if(this.m_facebookH.isSocialNetworkAvilable() && !this.m_facebookH.isSocialNetsStateWasInitialized()){
					// The listener is registered before the login starts so the result callback
					// can reach this screen.
					this.m_facebookH.addMeyProfilesScreenListener(this);
					this.m_facebookH.logInToSocialNetwork(false);
					ret = true;
					this.m_numberOfSocialNetworksThatNeedToInitialize++;
		}
		if(this.m_twitterH.isSocialNetworkAvilable() && !this.m_twitterH.isSocialNetsStateWasInitialized()){
					this.m_twitterH.addMeyProfilesScreenListener(this);
					this.m_twitterH.logInToSocialNetwork(false);
					ret = true;
					this.m_numberOfSocialNetworksThatNeedToInitialize++;
		}
		return ret;
	}

	/**
	 * With showLoadingDialog set, the buttons are not built here but later by updateGui once all
	 * networks have answered.
	 */
	private void init(boolean showLoadingDialog)
	{
		// title
		setTitle(Translator.getText(750), new Command(null, 1007));
		// body
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		setContentPane(m_centralComponent);
		setUIID("MyProfilesScreen");
		m_centralComponent.setUIID("TwitterBodyContainer");
		
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);
		
		if(showLoadingDialog){
			showLoadingDialogImpl();
		}else{
			buildCenterComponent();
		}
	}
	
	/**
	 * After this runs m_btnsContainr is non-null, which stops updateGui from building the buttons
	 * a second time.
	 */
	private void buildCenterComponent(){
		m_title = new TMLabel(Translator.getText(555));
		if (isPortraitDisplay()){
			m_title.setUIID("MyProfilesGroupLabel");
		}else{
			m_title.setUIID("MyProfilesGroupLabelLandscape");
		}
		addComponent(m_title);
		
		m_btnsContainr = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		addCommunityBtn(m_btnsContainr);
		addFBBtn(m_btnsContainr);
		addTwitterBtn(m_btnsContainr);
		String compStyle;
		if (isPortraitDisplay()){
			compStyle = "MyProfilesButtonGroupBox";
		}else{
			compStyle = "MyProfilesButtonGroupBoxLandscape";
		}
		m_centralComponent.addComponent(TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(m_btnsContainr, compStyle));
	}

	@Override
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		// The title exists only after buildCenterComponent, so a resize before then changes
		// nothing.
		if(this.m_title != null){
			if (isPortraitDisplay()){
				m_title.setUIID("MyProfilesGroupLabel");
			}else{
				m_title.setUIID("MyProfilesGroupLabelLandscape");
			}
	    }
	}
	

	
	private void addFBBtn(Container mBtnsContainr){
		// The button is added only for an available network, labelled from its current state.
		if(this.m_facebookH.isSocialNetworkAvilable()){
			String BTNText2 = this.getNetDisplayText(this.m_facebookH.getSocialNetworkState(), Translator.getText(1196));
			this.m_faceBookBtn = createBTN(1010, BTNText2);
			mBtnsContainr.addComponent(this.m_faceBookBtn);
		}
	}
	
	private void addTwitterBtn(Container mBtnsContainr){
		if(this.m_twitterH.isSocialNetworkAvilable()){
			String BTNText2 = this.getNetDisplayText(this.m_twitterH.getSocialNetworkState(), Translator.getText(1604));
			this.m_twitterBtn = createBTN(1011, BTNText2);
			mBtnsContainr.addComponent(this.m_twitterBtn);
		}
	}
	
	private String getNetDisplayText(int netState, String NetName){
		String NetDisplayText = NetName;
		// States 0 and 2 pick one text, any other state the other; either way "<social>" is
		// replaced by the network name.
		if(netState == 0 || netState == 2){
			NetDisplayText = Translator.getText(1219,"<social>",NetDisplayText);
		}else{
				NetDisplayText = Translator.getText(251,"<social>",NetDisplayText);
		}
		return NetDisplayText;
	}

	private ExTouchButton createBTN(int commandId, String text){
		// The command has an empty label and the given id, with this screen as listener, so
		// presses reach actionPerformed.
		final ExTouchButton button = new ExTouchButton(new Command("", commandId), this, "MyProfilesBtn");
		button.setText(2, text, 1, 1);
		button.setContentFromStyle(4);
		return button;
	}

	private void addCommunityBtn(Container mBtnsContainr) {
		CommunityHandler communityH = CommunityHandler.getInstance();
	    // Command 1009 is added only when the community is available.
	    if(communityH.isCommunityAvilable()){
	    	mBtnsContainr.addComponent(createBTN(1009, Translator.getText(1827)));
	    }
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (!evt.isConsumed())
		{
			final int cmdId = evt.getCommand().getId();
			switch (cmdId)
			{
				case 1007:
	                // 1007 is the title bar's back command.
	                ScreenManager.pop(true);
	                break;
	                
				case 1009:
					CommunityHandler.getInstance().openCommunityMyProfilesScreen();
					break;
					
				case 1010:
					this.m_facebookH.myProfilesScreenCommandWasPressed(this);
					evt.consume();
					break;
					
				case 1011:
					this.m_twitterH.myProfilesScreenCommandWasPressed(this);
					break;
					
				case 1012:
					// 1012 is the command of the error dialog opened in showErrorDialog.
					ScreenManager.pop(true);
					evt.consume();
					break;
					
				case 1013:
					// 1013 is the cancel command of the loading dialog, so cancelling unregisters
					// from Facebook and leaves the screen.
					this.m_facebookH.removeMeyProfilesScreenListener(this);
					ScreenManager.pop(true);
					evt.consume();
					break;
					
				default:
					break;
			}
		}
	}

	@Override
	public void netsWereUpdated() {
		// One network has answered; updateGui relabels buttons and builds them once nothing is
		// pending.
		this.m_numberOfSocialNetworksThatNeedToInitialize--;
		updateGui(true);
	}

	/**
	 * Update the GUI with the current Social Networks State. and remove Loading Dialog.
	 */
	private void updateGui(boolean removeDialog) {
		//If the Buttons containers was already built then set their text.
		if(this.m_faceBookBtn != null){
			String FBText = getNetDisplayText(this.m_facebookH.getSocialNetworkState(), Translator.getText(1196));
			this.m_faceBookBtn.setText(2, FBText, 1, 1);
		}
		if(this.m_twitterBtn!= null ){
			String twitterText = getNetDisplayText(this.m_twitterH.getSocialNetworkState(), Translator.getText(1604));
			this.m_twitterBtn.setText(2, twitterText, 1, 1);
		}
		// Builds only when the body exists, the buttons aren't built yet and no network is
		// pending.
		if(this.m_centralComponent != null && this.m_btnsContainr == null && this.m_numberOfSocialNetworksThatNeedToInitialize <= 0){
			//Update of the status is done hence, close searching dialog and show buttons (layout only the center container).
			if(removeDialog){
				removeLoadingDialog();
			}
			buildCenterComponent();
			layoutContainer();
			repaint();
		}
	}

	
	private void removeLoadingDialog(){
		// keep the loading dialog visible for at least one second
		int dialogDisplyTime = (int)(System.currentTimeMillis() - this.m_loadingDialogStartTime);
		int dialogDisplyTimeLeft = 1000 - dialogDisplyTime;
		if(dialogDisplyTimeLeft <= 0){
			removeDialog();
		}else{
			IncaTimer.setAlarm(this.m_loadingDialogAlarm,this,dialogDisplyTimeLeft);
		}
	}
	
	/**
	 * Show progress dialog.
	 */
	private void showLoadingDialogImpl()
	{
		// Any dialog already showing is cleared before the new one appears.
		removeDialog();
		this.m_loadingDialogStartTime = System.currentTimeMillis();
		final String loadingStr = Translator.getText(131);
		TMDialog loadingDialog = TMLookAndFeel.getInstance().createSearchingDialog(true, 1013, loadingStr);
		loadingDialog.show();
	}

	@Override
	public void showErrorDialog(int errorCode) {
		// Error text comes from the Facebook handler for either network; an empty string means no
		// dialog is needed.
		String errorStr = this.m_facebookH.translateError(errorCode);
		boolean removeDialog = true;
		//If the error need to be shown in a dialog.
		if(errorStr.length() > 0){
			TMCommand cmd = new TMCommand(Translator.getText(1065), 1012);
			TMDialog erroDialog = new TMDialog(errorStr, cmd, null);
			erroDialog.show();
			// While an error dialog is up, the loading dialog is not removed here, and updateGui
			// gets false.
			removeDialog = false;
		}
		// The failed network counts as answered, so the screen can finish once the others have
		// reported.
		this.m_numberOfSocialNetworksThatNeedToInitialize--;
		//Check if there is no need to wait for more Network status
		if(this.m_numberOfSocialNetworksThatNeedToInitialize <= 0){
			//Update of the status is done hence, close searching dialog and show buttons (layout only the center container).
			if(removeDialog){
				removeLoadingDialog();
			}
			updateGui(removeDialog);
		}
	}
	
	@Override
	public void onPop()
	{
		// Both listeners are removed so callbacks stop reaching a screen that has been popped.
		this.m_facebookH.removeMeyProfilesScreenListener(this);
		this.m_twitterH.removeMeyProfilesScreenListener(this);
		super.onPop();
	}

	@Override
	public void onShowScreen()
	{
		// The UI is built only on the first show, while m_centralComponent is still null. Networks
		// were asked to log in by the constructor; the count tells which are still pending.
		if(this.m_centralComponent == null){
			if(this.m_numberOfSocialNetworksThatNeedToInitialize <= 0){
				this.init(false);
			}else{ //Open progress dialog till status of all Social network will be received.
				this.init(true);
			}
		}
		super.onShowScreen();
	}

	@Override
	public boolean doAlarm(int alarmID) {
		boolean ret = false;
		// Alarm 1 is the loading-dialog timer and is handled here, returning false; any other id
		// goes to the default handling.
		if(alarmID == 1){
			removeDialog();
		}else{
			ret = super.doAlarm(alarmID);
		}
		return ret;
	}
	
}
