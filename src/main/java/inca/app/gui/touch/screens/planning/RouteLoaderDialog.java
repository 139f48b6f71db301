/*
 * Shows a progress dialog while a route is calculated, and turns its cancel command or a routing
 * error into a stop-navigation request to the app. The constructor stacks a message label, an
 * animated wait sprite and, for car routes without a usable small sprite, a route-type label and
 * an avoid-text tip. The app then reports progress through onRouteResponse, and closing the dialog
 * clears the app's select-on-nav flag and route-loader listener.
 */
package inca.app.gui.touch.screens.planning;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;

import inca.app.Polaris;
import inca.app.interfaces.IRouteLoaderScreen;
import inca.app.storage.AppSettings;
import inca.app.utils.AppUtils;

public class RouteLoaderDialog extends TMDialog implements IRouteLoaderScreen{
	private boolean m_showingAvoids;
	/**
	 * Audit code chosen from the app's navigation type in the constructor; unknown types get the
	 * same value as type 11.
	 */
	protected int m_mapscreenTypeAudit = -1;
	private final String TITLE_COLOR = "title";
	
	Polaris m_app;
	
	private TMLabel m_messageLabel;
	private TMSprite m_waitSprite;
	private TMTextArea m_tipTextArea;
	
	/**
	 * Copied from the app at construction, because dispose resets the app's own flag while
	 * cancelRoute still needs the value.
	 */
	private boolean m_navigationStartedFromSelectOnNav;
	
	public RouteLoaderDialog(Polaris app, boolean isInCar){
		super((Component) null, null, new Command(Translator.getText(1444)));
		
		m_app = app;

		Container internal = new Container();
		m_internal = internal;
		internal.setLayout(new BoxLayout(BoxLayout.Y_AXIS));

		m_messageLabel = new TMLabel(Translator.getText(11));
		m_messageLabel.setUIID("RouteLoaderMsgLable");
		m_messageLabel.setAlignment(Component.CENTER);
		internal.addComponent(m_messageLabel);
		
		UIManager um = UIManager.getInstance();

		boolean showUsageTip = false;
		// In a car, the smaller sprite is tried first; the tip and route-type label are added only
		// when it has no frames.
		if(isInCar){
			showUsageTip=true;
			if (showUsageTip){
				m_waitSprite = new TMSprite(null, "/i/loading_sprite_3/loading_sprite_3_<frame>.png",um.getExtensionInt("RouteLoaderAnim", "spriteFrameRate"));				
				// fall back to the large sprite when this animation has no frames
				if(m_waitSprite.m_nFrames == 0)showUsageTip = false;
				else{
					m_waitSprite.setUIID("RouteLoaderAnim");
					m_waitSprite.setEnabled(true);
					internal.addComponent(m_waitSprite);
				}
			}
		}
		
		if(!showUsageTip){
			m_waitSprite = new TMSprite(null, "/i/loading_sprite_large/loading_sprite_large_<frame>.png",um.getExtensionInt("FindMeBtn", "spriteFrameRate"));
			m_waitSprite.setUIID("RouteLoaderAnim");
			m_waitSprite.setEnabled(true);
			internal.addComponent(m_waitSprite);
			
			if(isInCar){
				// The label text depends on AppSettings.s_routeAlgoritm: 0 selects text 104, any
				// other value selects text 1567.
				TMLabel routeTypeLabel = new TMLabel(AppSettings.s_routeAlgoritm == 0 ? Translator.getText(104) : Translator.getText(1567));
				routeTypeLabel.setUIID("RouteLoaderTypeLable");
				routeTypeLabel.setAlignment(Component.CENTER);
				internal.addComponent(routeTypeLabel);
				String tipStr = AppUtils.getAvoidText();
				m_tipTextArea = new TMTextArea(tipStr);
				m_tipTextArea.setEditable(false);
				m_tipTextArea.setConstraint(2);
				m_tipTextArea.setUIID("CarRouteLoaderTip");
				m_tipTextArea.setGrowByContent(true);
				internal.addComponent(m_tipTextArea);
			}
		}
		
		switch(m_app.m_navType){
		case 11:
			m_mapscreenTypeAudit = 41;
			break;
		case 14:
			m_mapscreenTypeAudit = 34;
			break;
		case 15:
			m_mapscreenTypeAudit = 42;
			break;
		case 17:
			m_mapscreenTypeAudit = 45;
			break;
		default:
			m_mapscreenTypeAudit = 41;
			break;
		}

		// Read last, so the dialog keeps the value the app held when it was built.
		m_navigationStartedFromSelectOnNav = m_app.m_navigationStartedFromSelectOnNav;
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// m_waitSprite is never null here, since one of the two constructor branches always
		// creates it.
		m_waitSprite.startAnimation(true);
	}

	public void dispose() {
		super.dispose();
		
		m_app.m_navigationStartedFromSelectOnNav = false;
		m_app.m_routeLoaderListenner = null;
	}
	
	// when navigation was started from select-on-nav the dialog is not disposed here
	private void cancelRoute(){
		if(m_navigationStartedFromSelectOnNav)m_app.m_navInstructionMessage = "";
		// The flag is passed on so the app can stop navigation the right way for select-on-nav
		// starts.
		m_app.stopNavigateConfirmed(m_navigationStartedFromSelectOnNav);
		if(!m_navigationStartedFromSelectOnNav)dispose();
	}
	
	public void actionPerformed(ActionEvent evt) {
		// Any action on the dialog, including its only command, cancels the route once the base
		// class has handled it.
		super.actionPerformed(evt);
		cancelRoute();
	}
	
	public void onRouteError(String msg){
		// Cancels before showing the error, so the loader is gone or stopped before the message
		// appears.
		cancelRoute();
		TMDialog.show(msg, false);
	}	
	
	public void onRouteResponse(String msg){
		if(m_showingAvoids){
			m_showingAvoids = false;
			m_tipTextArea.setText(Translator.getText(876));
		}
		// revalidate lays the dialog out again, since the new text can change label and tip sizes.
		m_messageLabel.setText(msg);
		revalidate();
	}

	protected String getMarginStyle(){
		return "RouteLoaderDialog";
	}

}
