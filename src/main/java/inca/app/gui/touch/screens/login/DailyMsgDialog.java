/*
 * Modal login message dialog whose text and buttons come from LoginHandler fields. The constructor
 * builds a border layout with the title in the north and a scrollable subtitle and body in the
 * centre. It also blocks the back key, keeps the dialog on top and reads the tint from the theme.
 * Every show rebuilds the buttons, displays the dialog and then applies the tint. The text is
 * filled in only on the first onShow, and an empty subtitle or body is removed. A button press
 * ends the keep-on-top state and calls either onMsgContinue or onMsgChangeFlow on the handler.
 */
package inca.app.gui.touch.screens.login;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.handlers.LoginHandler;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

public class DailyMsgDialog extends TMDialog
{
    private Container m_buttonContainer;
    private ExTouchButton m_cmdContinue;
    private ExTouchButton m_cmdReject;
    /**
     * Set by initMenuCommands to 1 or 2.
     */
    private int m_numberOfButtons = 0;
    private LoginHandler m_loginHandler;
    private TMLabel m_msgTitle;
    private TMLabel m_msgSubTitle;
    private TMTextArea m_msgTextArea;
    /**
     * Theme value cast to a byte, so only its low 8 bits are kept.
     */
    private byte m_tintAlpha;
    private int m_tintColor;
    /**
     * Makes sure the text is filled in only once, on the first onShow.
     */
    private boolean isDialogCreated;

    public DailyMsgDialog(LoginHandler loginHandler)
    {
        // No content goes to the super constructor; the container built below is assigned to the
        // inherited m_internal instead.
        super((Component)null, null, null);
        
        setDisableBackKey();
        isKeepAlwaysOnTop = true;
        setTimeout(-1);

        m_loginHandler = loginHandler;
        
        Container internal = new Container();
        m_internal = internal;
        internal.setLayout(new BorderLayout());

        m_msgTitle = new TMLabel();
        m_msgTitle.setAlignment(Component.CENTER);
        m_msgTitle.setUIID("DailyMsgSubTitle");

        m_msgSubTitle = new TMLabel();
        m_msgSubTitle.setAlignment(Component.CENTER);

        m_msgTextArea = TMLookAndFeel.getInstance().createTextArea("", true, false);
        m_msgTextArea.setConstraint(isRTL() ? TextArea.RIGHT : TextArea.LEFT);
        m_msgTextArea.setUIID("DailyMsgText");

        ScrollableContainer msgTextAreaCont = new ScrollableContainer();
        msgTextAreaCont.setLayout(new BorderLayout());
        msgTextAreaCont.addComponent(BorderLayout.NORTH, m_msgSubTitle);
        msgTextAreaCont.addComponent(BorderLayout.CENTER, m_msgTextArea);

        internal.addComponent(BorderLayout.NORTH, m_msgTitle);
        internal.addComponent(BorderLayout.CENTER, msgTextAreaCont);

        // Both tint values are read once from the DailyMsgScreen theme extensions, and show
        // applies them.
        m_tintAlpha = (byte)UIManager.getInstance().getExtensionInt("DailyMsgScreen", "tintAlpha");
        m_tintColor = UIManager.getInstance().getExtensionColor("DailyMsgScreen", "tintColor");

        isDialogCreated = false;
    }

    public void show()
    {
        initMenuCommands();

        super.show();

        // The tint is applied after super.show has displayed the dialog.
        setTintAlpha(m_tintColor, m_tintAlpha);
    }

    public void onShow()
    {
        super.onShow();

        // Later shows keep the text and the component removals made on the first one.
        if(!isDialogCreated)
        {
            isDialogCreated = true;

            String msgTitle;

            // The application name is used when the title is null, "NA" in any case, empty, or
            // exactly one space. A title of two spaces is shown as it is.
            if (m_loginHandler.m_msgTitle == null || m_loginHandler.m_msgTitle.equalsIgnoreCase("NA") || m_loginHandler.m_msgTitle.equalsIgnoreCase("") ||
                    m_loginHandler.m_msgTitle.equalsIgnoreCase(" "))
            {
                msgTitle = IncaResourceManager.getInstance().getCustomization().getCustomizationField("APPLICATION_NAME");
            }
            else
            {
                msgTitle = m_loginHandler.m_msgTitle;
            }
        
            m_msgTitle.setText(msgTitle);

            // An empty subtitle is removed from its container, so no blank label row stays above
            // the body.
            if (m_loginHandler.m_msgSubTitle != null && m_loginHandler.m_msgSubTitle.length() > 0)
            {
                m_msgSubTitle.setText(m_loginHandler.m_msgSubTitle);
            }
            else
            {
                Container parent = m_msgSubTitle.getParent(); 
                if (parent != null)
                {
                    parent.removeComponent(m_msgSubTitle);
                }
            }

            // The same rule applies to the body: a null or empty message removes the text area.
            if (m_loginHandler.m_dailyMsg != null && m_loginHandler.m_dailyMsg.length() > 0)
            {
                m_msgTextArea.setText(m_loginHandler.m_dailyMsg);
            }
            else
            {
                Container parent = m_msgTextArea.getParent(); 
                if (parent != null)
                {
                    parent.removeComponent(m_msgTextArea);
                }
            }
        }
    }
    
    private void initMenuCommands()
    {
        Vector buttons = new Vector();

        if (m_loginHandler.m_continueNextStep == 4)
        {
        }
    
        // The continue button is always added. Its id 8888889 is matched in actionPerformed.
        m_cmdContinue = new ExTouchButton(new Command(null, 8888889), this, "TMDialogButtons");
        String acceptButtonString = m_loginHandler.m_continueBtnTxt;
        m_cmdContinue.setText(2, acceptButtonString, 1);
        buttons.addElement(m_cmdContinue);

        // The reject button appears only for message types 1 and 3.
        if (m_loginHandler.m_msgType == 3 || m_loginHandler.m_msgType == 1)
        {
            if (m_loginHandler.m_changeFlowNextStep == 4)
            {
            }
        
            m_cmdReject = new ExTouchButton(new Command(null, 8888890), this, "TMDialogButtons");
            String rejectButtonString = m_loginHandler.m_changeFlowBtnTxt;
            m_cmdReject.setText(2, rejectButtonString, 1);
            buttons.addElement(m_cmdReject);
        }
        
        m_numberOfButtons = buttons.size();

        // This always holds, because the continue button is always added.
        if (m_numberOfButtons > 0)
        {
            m_buttonContainer = new Container();
            GridLayout layout ;
            
            // One button fills a single cell; two buttons share one row in two equal columns.
            if (m_numberOfButtons == 1)
            {
                layout = new GridLayout(1,1);
            }
            else
            {
                layout = new GridLayout(1,2);
            }

            m_buttonContainer.setLayout(layout);
            
            for (int i = 0; i < m_numberOfButtons; i++)
            {
                m_buttonContainer.addComponent((Component)buttons.elementAt(i));
            }

            ((Container)m_internal).addComponent(BorderLayout.SOUTH, m_buttonContainer);
        }
    }
    
    public void actionPerformed(ActionEvent actionevent)
    { 
        // Keep-on-top is turned off before any handler callback runs.
        executed();

        switch (actionevent.getCommand().getId())
        {
            case 8888889:
            {
                // The continue path clears the dead-end flag on the Polaris instance before
                // telling the handler.
                Polaris.getInstance().m_deadEndFlow = false;
                m_loginHandler.onMsgContinue(true); 
                break;
            }

            case 8888890:
            {
                m_loginHandler.onMsgChangeFlow(); 
                break;
            }
        }

        // The event is consumed even when the id matches neither button.
        actionevent.consume();
    }

    private void executed()
    {
        isKeepAlwaysOnTop = false;
    }  
}
