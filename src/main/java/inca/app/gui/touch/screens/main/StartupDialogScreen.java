/*
 * Full-screen dialog that shows a sync image above a text and an optional cancel button.
 * show(text, isNeedCancel) stores its arguments and rebuilds the whole content pane through
 * init(). sizeChanged() rebuilds it again from the stored values, so the image follows the current
 * orientation.
 */
package inca.app.gui.touch.screens.main;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;

import java.io.IOException;

public class StartupDialogScreen extends BaseScreen	{
	private TMTextArea m_text;
	private String 			m_textString;
	private boolean 	m_isNeedCancel;
	private ExTouchButton m_cancelBtn;
	private Container m_centralComponent;

	public StartupDialogScreen() {
		super(Polaris.m_app, 610);
	}
	
	private void init(){
		Container contentPane = new Container(new BorderLayout());
		setContentPane(contentPane);
		m_centralComponent = new Container(new ExtBorderLayout());
		contentPane.addComponent( BorderLayout.CENTER,m_centralComponent);
		m_centralComponent.setUIID("SyncCentralComponent"); 
		m_text = new TMTextArea(m_textString,3,2);
		m_text.setUIID("SyncText");
		if (m_isNeedCancel){
			m_cancelBtn = new ExTouchButton(new Command(null, 100024), Polaris.m_app, "SyncCancelBtn");
			m_cancelBtn.setText(2,Translator.getText(1444),1, 4);
		}else{
			m_cancelBtn = null;
		}
		
		try {
			Image image = Image.createImage(isPortraitDisplay()? 
					"/i/sync_image/sync_image_portrait/sync_image.png" :
					"/i/sync_image/sync_image_landscape/sync_image.png");
			
			// getAvailableHeight() needs m_text and m_cancelBtn to exist, which the lines above
			// ensure.
			int availableHeight = getAvailableHeight();	
			
			float scaleWidth = (float)getWidth() / (float)image.getWidth();
			float scaleHeight = (float)availableHeight / (float)image.getHeight();
			// Scaling only ever shrinks. Example: a 400x300 image with width 320 and available
			// height 240 gives 0.8 for both, so it becomes 320x240 and the text takes the smaller
			// style.
			if (scaleWidth < 1 || scaleHeight < 1){
				///scale image and update text UI-ID
				m_text.setUIID("SyncTextSmall");
				scaleHeight = (float)getAvailableHeight() / (float)image.getHeight();
				float scale = Math.min(scaleWidth, scaleHeight);
				if (scale < 1)
					image = image.scaled((int)((float)image.getWidth()*scale), (int)((float)image.getHeight()*scale));
			}
			
			TMLabel syncImage = new TMLabel(image);
			m_centralComponent.addComponent("CenterToDisplay", syncImage);		
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		Container bottomContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		bottomContainer.addComponent(m_text);
		if(m_cancelBtn != null)
			bottomContainer.addComponent(m_cancelBtn);
		m_centralComponent.addComponent(BorderLayout.SOUTH, bottomContainer);
	}
	
	private int getAvailableHeight(){
		int availableHeight = getHeight();
		// Subtracts the text's preferred height and its top and bottom margins, and the same for
		// the button when present.
		availableHeight -= m_text.getPreferredH()+m_text.getStyle().getMargin(Component.TOP)+m_text.getStyle().getMargin(Component.BOTTOM);
		if (m_cancelBtn != null)
			availableHeight -= m_cancelBtn.getPreferredH()+m_cancelBtn.getStyle().getMargin(Component.TOP)+m_cancelBtn.getStyle().getMargin(Component.BOTTOM);
		return availableHeight;
	}
	
	/**
	 * show with empty text and without cancel button
	 */
	public void show(){
		show("", false);
	}

	public void show(String text, boolean isNeedCancel) {
		m_textString = text;
		m_isNeedCancel = isNeedCancel;
		// init() runs after the fields are set, since it reads m_textString and m_isNeedCancel.
		init();
		super.show();
	}
	
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		init();
	}
}
