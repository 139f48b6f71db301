/*
 * Shows a waiting dialog during login: a translated message above a looping loading sprite, with
 * one command carrying id 1. Choosing that command closes the dialog and reports cancellation to
 * the LoginHandler given at construction. The sprite is built in the constructor but only starts
 * animating when the dialog is shown.
 */
package inca.app.gui.shared.login;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.handlers.LoginHandler;

public class LoginDialog extends TMDialog
{
  private LoginHandler m_loginHandler;
  private TMSprite m_waitSprite;

  public LoginDialog(LoginHandler loginHandler)
  {
    // The command built here carries id 1, the id actionPerformed checks; its label is looked up
    // through the translator.
    super((Component) null, null, new Command(Translator.getText(1444), 1));

    m_loginHandler = loginHandler;

    Container internal = new Container();
    // m_internal is not declared in this class, so it comes from TMDialog; assigning it makes this
    // container the one the base dialog keeps.
    m_internal = internal;
    internal.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
    TMTextArea messageLabel = TMLookAndFeel.getInstance().createTextArea(Translator.getText(437), true, false);
    messageLabel.setUIID("LoginDialogMsgLable");
    internal.addComponent(messageLabel);

    UIManager um = UIManager.getInstance();
    // The frame rate is read from the theme's FindMeBtn extension rather than from a
    // login-specific key.
    m_waitSprite = new TMSprite(null, "/i/loading_sprite_large/loading_sprite_large_<frame>.png", um.getExtensionInt("FindMeBtn","spriteFrameRate"));
    m_waitSprite.setUIID("RouteLoaderAnim");
    m_waitSprite.setEnabled(true);
    internal.addComponent(m_waitSprite);
  } 

  public void onShow()
  {
    super.onShow();
    // The sprite starts only after the base onShow, so it does not run while the dialog is built
    // but not yet visible.
    m_waitSprite.startAnimation(true);
  }

  public void actionPerformed(ActionEvent evt)
  {
    int cmdId = evt.getCommand().getId();    
    // 1 is the id of the cancel command created in the constructor
    if (cmdId == 1)
    {
      // The dialog is disposed before the handler is told, so the handler sees it already closed;
      // other command ids are ignored.
      dispose();      
      m_loginHandler.onCancel(true);
    }
  }
}
