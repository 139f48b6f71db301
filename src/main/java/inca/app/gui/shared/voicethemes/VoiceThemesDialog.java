/*
 * Builds a dialog body as a vertical stack of a centred title, an optional animated wait sprite,
 * an optional main text and an optional tip, then stores the given command as the dialog's
 * positive command. The two shorter constructors delegate to the full one. The one without a title
 * style uses "VoiceDetailsDialogTitleNormal" and turns the sprite on. The one that takes a style
 * leaves the sprite off.
 */
package inca.app.gui.shared.voicethemes;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

public class VoiceThemesDialog extends TMDialog {
	/**
	 * Only set when the sprite is requested, so it stays null for dialogs built without it.
	 */
	private TMSprite m_waitSprite;
	
	
	public VoiceThemesDialog(String strTitle, String strTitleStyle, String strText, String strTip, Command posCommand) {
		 this(strTitle, strTitleStyle, strText, strTip, false, posCommand);
	}
	
	public VoiceThemesDialog(String strTitle, String strText, String strTip, Command posCommand) {
		 this(strTitle, "VoiceDetailsDialogTitleNormal", strText, strTip, true, posCommand);
	}
	
	public VoiceThemesDialog(String strTitle, String strTitleStyle, String strText, String strTip, boolean dispSprite, Command posCommand) {
		 // The superclass gets no content; the body is supplied afterwards through the inherited
		 // m_internal field.
		 super((Component) null, null, null);
		 
		 Container cont = new Container();
		 m_internal = cont;
		 cont.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		 
		 TMLabel title = new TMLabel(strTitle);//title
		 title.setUIID(strTitleStyle);
		 title.setAlignment(Component.CENTER);
		 
		 cont.addComponent(title);
		 
		 if(dispSprite){
			 // The frame rate is read from the "WaitSprite" theme extension, and the animation
			 // starts right after the sprite is added.
			 m_waitSprite = new TMSprite(null, "/i/loading_sprite_large/loading_sprite_large_<frame>.png", UIManager.getInstance().getExtensionInt("WaitSprite", "frameRate"));
			 m_waitSprite.setUIID("VoiceDetailsDialogWaitAnim");
			 m_waitSprite.setEnabled(true);
			 cont.addComponent(m_waitSprite);
			 m_waitSprite.startAnimation(true);
		 }
		 
		 TMTextArea text;
		 // A null text or tip adds no component, so either section can be left out.
		 if(strText != null){
			 text = TMLookAndFeel.getInstance().createTextArea(strText, true, true);
			 cont.addComponent(text);
		 }
		 
		 if(strTip != null){
			 text = TMLookAndFeel.getInstance().createTextArea(strTip, true, true);
			 text.setUIID("VoiceDetailsDialogMainTextTip");
			 cont.addComponent(text);
		 }
		 
		 m_posCommand = posCommand;
	}
	
}
