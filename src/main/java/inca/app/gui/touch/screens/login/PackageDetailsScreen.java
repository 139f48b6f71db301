/*
 * Shows one package in detail and lets the user subscribe to it or unsubscribe from it. show()
 * stores the processor and the package, rebuilds the content through initItem, and then displays
 * the screen. initItem can split the details into a description and terms text, lays out a
 * scrolling title-and-description group, and adds action, terms and help buttons for editable
 * packages. actionPerformed routes the command ids; the confirmation dialogs send their OK ids
 * back into the same switch, and both paths end in a login request through the processor's login
 * handler. After a request is sent, m_packageRequestSent blocks both the back command and the back
 * key.
 */
package inca.app.gui.touch.screens.login;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.PackagesProcessor;
import inca.app.protocol.RegisterPackage;
import inca.app.resources.IncaResourceManager;

public class PackageDetailsScreen extends BaseScreen {

    /**
     * These dialog commands are built once, when the class loads. The OK ids 1010 and 1012 lead to
     * unSubscribe and subscribe, while the cancel ids 1011 and 1013 do nothing.
     */
    public static final Command DIALOG_CMD_UNSUBSCRIBE_OK               = new Command(Translator.getText(1065), 1010);
    public static final Command DIALOG_CMD_UNSUBSCRIBE_CANCEL           = new Command(Translator.getText(609), 1011);
    public static final Command DIALOG_CMD_SUBSCRIBE_OK                 = new Command(Translator.getText(1065), 1012);
    public static final Command DIALOG_CMD_SUBSCRIBE_CANCEL             = new Command(Translator.getText(609), 1013);    
    
    private RegisterPackage m_package;
    private PackagesProcessor m_packagesProcessor;
    private ExTouchButton m_actionBtn;
    private ExTouchButton m_tcBtn;
    private ExTouchButton m_helpBtn;
    private Container m_centerComponent;
    private ScrollableContainer m_topContainer;
    private String m_detailsText;
    private String m_tncText;
    /**
     * Set by subscribe and unSubscribe and never reset in this class, so once a request is sent
     * the screen can no longer be left with back.
     */
    private boolean m_packageRequestSent = false;

    /**
     * The containers are built once here, while their content is rebuilt on each show through
     * initItem.
     */
    public PackageDetailsScreen() {
        super(Polaris.m_app, 557);
        m_bAddBackToHomeCommand = false;
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        // The title command id 1007 is handled as back in actionPerformed.
        setTitle( Translator.getText(695), new Command(null, 1007));
        setContentPane(new Container(new BorderLayout()));
        m_centerComponent = createCenterComponent();
        m_topContainer = new ScrollableContainer();
        m_topContainer.setLayout(new BorderLayout());
    }

    private Container createCenterComponent() {
        Container centerComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        centerComponent.setUIID( isPortraitDisplay() ? "PackagesCenterContainer" : "PackagesCenterContainerLandscape");
        centerComponent.setIsScrollVisible(true);
        centerComponent.setSmoothScrolling(true);
        centerComponent.setScrollableX(false);
        return centerComponent;
    }

    /**
     * The package must not be null, and initItem calls methods on m_details directly, so a null
     * details string throws there.
     */
    public void show(PackagesProcessor packagesProcessor, RegisterPackage showPackage) {
        m_packagesProcessor = packagesProcessor;
        m_package = showPackage;
        setUIID("PackageDetailsScreen");
        initItem();
        super.show();
    }

    /**
     * Reapplies the styles that depend on orientation after a resize; landscape makes the top
     * container scroll vertically. The buttons are null until an editable package has been shown.
     */
    public void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        m_topContainer.setScrollableY( !isPortraitDisplay() );
        m_centerComponent.setUIID( isPortraitDisplay() ? "PackagesCenterContainer" : "PackagesCenterContainerLandscape");
        if ( m_actionBtn != null )
            m_actionBtn.setUIID( isPortraitDisplay() ? "PackageDetailsBtn" : "PackageDetailsBtnLandscape");
        if ( m_helpBtn != null )
            m_helpBtn.setUIID( isPortraitDisplay() ? "PackageDetailsBtn" : "PackageDetailsBtnLandscape");
        if ( m_tcBtn != null )
            m_tcBtn.setUIID( isPortraitDisplay() ? "PackageDetailsBtn" : "PackageDetailsBtnLandscape");
    }

    /**
     * When the remaining time is zero or more, an expiry line is placed above the description: for
     * example 2880 minutes / 1440 gives "2" in translated text 590.
     */
    private ScrollableContainer createPackageButton(String text, long timeTillExpired, boolean isEditable, int preferredW) {
        TMTextArea txtArea = new TMTextArea(text);
        txtArea.setUIID("PackageDescriptionBtnText");
        ScrollableContainer scrollCont;
        if (timeTillExpired >= 0) {
            long days = Math.max(1,timeTillExpired/(24*60));
            String expireText = Translator.getText(590, "<days_left>", days+"");
            TMTextArea ExpireTxtArea = new TMTextArea(expireText);
            ExpireTxtArea.setUIID("PackageDescriptionBtnExpiredTitle");
            Container cont = new Container(new BorderLayout());
            cont.addComponent(BorderLayout.NORTH, ExpireTxtArea);
            cont.addComponent(BorderLayout.SOUTH, txtArea);
            scrollCont = new ScrollableContainer(cont, true);
        }        
        else {
            scrollCont = new ScrollableContainer(txtArea, true);
        }
        scrollCont.setUIID("PackageDescriptionBtn");
        return scrollCont;
    }

    private void initItem() { 
        removeAll();
        // With the terms feature on, details "Basic#tc#Terms" give the description "Basic" and the
        // terms "Terms"; without the marker, the full text is the description and the terms are
        // empty.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("PCK_TNC_ENABLED")&& !m_package.m_details.equalsIgnoreCase("NA"))
        {
            String[] parts = customSplit(m_package.m_details, "#tc#");
            m_detailsText = parts.length>1? parts[0]:m_package.m_details;
            m_tncText = parts.length>1? parts[1]:"";
        }
        else
        {
            // Details of "NA" in any case are replaced by translated text 1278.
            m_detailsText = !m_package.m_details.equalsIgnoreCase("NA") ? m_package.m_details : Translator.getText(1278);
        }
        m_centerComponent.removeAll();
        m_topContainer.removeAll();
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMTextArea title = new TMTextArea(m_package.m_name);
        String titleStyle = m_package.m_isChecked ? "PackagesMyGroupSubTitle" : "PackagesAvailGroupSubTitle";
        title.setUIID(titleStyle);
        title.setAlignment(Component.LEFT);
        container.addComponent(title);
        container.addComponent(createPackageButton(m_detailsText, m_package.m_timeTillExpiration, m_package.m_isEditable, m_centerComponent.getPreferredW()));
        m_centerComponent.addComponent(TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "PackagesGroup"));
        m_topContainer.addComponent(BorderLayout.CENTER, m_centerComponent);
        addComponent(BorderLayout.CENTER, m_topContainer);
        // Buttons exist only for editable packages; a checked package gets command 1009
        // (unregister, labelled 1090) and an unchecked one gets 1008 (register, labelled 1199).
        if (m_package.m_isEditable) {
            Container btnComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            m_actionBtn = new ExTouchButton(new Command(null, m_package.m_isChecked ? 1009 : 1008), this, isPortraitDisplay() ? "PackageDetailsBtn" : "PackageDetailsBtnLandscape");
            m_actionBtn.setText(2, m_package.m_isChecked ? Translator.getText(1090) : Translator.getText(1199), 1, 4);
            m_actionBtn.setEnabled(m_package.m_isEditable);
            btnComponent.addComponent(m_actionBtn);
            if (!m_package.m_isChecked && IncaResourceManager.getInstance().getCustomization().isTrue("PCK_TNC_ENABLED"))
            {
                m_tcBtn = new ExTouchButton(new Command(null, 1014), this, isPortraitDisplay() ? "PackageDetailsBtn" : "PackageDetailsBtnLandscape");
                m_tcBtn.setText(2, Translator.getText(1276), 1, 4);
                m_tcBtn.setEnabled(m_package.m_isEditable);
                btnComponent.addComponent(m_tcBtn);
            }
            // The help button needs both PCK_HELP_ENABLED and HELP_BUTTON_ENABLED; its command
            // 100083 falls to the default case and is passed to the base screen.
            if (!m_package.m_isChecked && IncaResourceManager.getInstance().getCustomization().isTrue("PCK_HELP_ENABLED"))
            {
                if ( IncaResourceManager.getInstance().getCustomization().isTrue("HELP_BUTTON_ENABLED"))
                {
                    m_helpBtn = new ExTouchButton(new Command(Translator.getText(1351), 100083), this, isPortraitDisplay() ? "PackageDetailsBtn" : "PackageDetailsBtnLandscape");                    
                    m_helpBtn.setText(2, Translator.getText(579), 1, 4);
                    m_helpBtn.setEnabled(m_package.m_isEditable);
                    btnComponent.addComponent(m_helpBtn);                
                }
            }                            
            m_topContainer.addComponent(BorderLayout.SOUTH, btnComponent);
        }
        m_topContainer.setScrollableY( !isPortraitDisplay() );
    }
    /**
     * Cuts text at each occurrence of the splitter and returns the pieces in order: "a#tc#b" gives
     * {"a","b"}, adjacent splitters give an empty piece, and text without the splitter, or an
     * empty splitter, comes back as a single element.
     */
    public static String[] customSplit(final String text, final String splitter)
     {
         
         // Each piece taken in the loop is followed by at least one splitter character, so the
         // pieces never outnumber the characters and this scratch array is large enough.
         String[] strs = new String[text.length()];
         int splitterLength = splitter.length();
         
         int initialIndex = 0;
         int indexOfSplitter = customIndexOf(text, splitter, initialIndex);
         
         int count = 0;
         String[] result;
         if ( -1 == indexOfSplitter )
         {
             result = new String[1];
             result[0] = text;
         }         
         else
         {
             while( -1 != indexOfSplitter )
             {
                 char[] chars = new char[indexOfSplitter - initialIndex];
                 text.getChars(initialIndex, indexOfSplitter, chars, 0);
                 
                 // skip over the splitter
                 initialIndex = indexOfSplitter + splitterLength;
                 
                 indexOfSplitter = customIndexOf(text, splitter, initialIndex);
                 strs[count] = new String(chars);
                 
                 count++;
             }
             // Text left after the last splitter is added only when it is non-empty, so "a#tc#"
             // yields just {"a"}.
             if ( initialIndex < text.length() )
             {
                 char[] chars = new char[text.length() - initialIndex];
                 text.getChars(initialIndex, text.length(), chars, 0);
                 strs[count] = new String(chars);
                 
                 count++;
             }
             
             result = new String[count];
             for( int i = 0; i < count; i++ )
                 result[i] = strs[i];
         }
         
         return result;
     }
     
     // Returns the index of the first occurrence of str in source at or after start, or -1.
     private static int customIndexOf(final String source,
        final String str,
        final int start )
     {
         int result = -1;
         
         // An empty needle or a start at or past the end yields -1 without scanning.
         if ( start < source.length() && start >= -1 && str.length() > 0 )
         {
             char[] tofind = str.toCharArray();
             for( int i = start; i < source.length(); i++ )
             {
                 char c = source.charAt(i);
                 if ( c != tofind[0] )
                     continue;
                 
                 if ( 1 == tofind.length )
                 {   // tofind.length == 1
                     result = i;
                     break;
                 }
                 
                 // After a first-character match, the rest is compared in turn: finding "#tc#" in
                 // "ab#tc#" from 0 matches at 2. A match that would run past the end gives -1 for
                 // that position, and the scan moves on.
                 for( int j = 1; j < tofind.length; j++ )
                 {
                     char find = tofind[j];
                     if ( i + j >= source.length() )
                     {
                         result = -1;
                         break;
                     }
                     char sourceChar = source.charAt( i + j );
                     if ( find != sourceChar )
                         break;
                     else if ( j == tofind.length - 1 )
                     {
                         result = i;
                         break;
                     }
                 }
                 
                 if ( result >= 0 )
                     break;
             }
         }
         
         return result;
     }

     
    /**
     * The flag is set first so that back is blocked at once. A wait dialog with no timeout (text
     * 437) is shown, the package ID is marked as registered in the login handler, and a type-4
     * login request is sent with the processor passed along; nothing here closes the dialog.
     */
    private void subscribe() {
        m_packageRequestSent = true;
        TMDialog tmDialog =  new TMDialog(Translator.getText(437), null, null);
        tmDialog.setTimeout(-1);
        tmDialog.show();
        m_packagesProcessor.m_loginHandler.updateRegisteredPackagesIds(m_package.m_ID, true);
        m_packagesProcessor.m_loginHandler.sendLoginRequest((byte) 4, m_packagesProcessor);
    }
    /**
     * Same as subscribe, except that the package ID is marked as not registered before the type-4
     * request.
     */
    private void unSubscribe() {
        m_packageRequestSent = true;
        TMDialog tmDialog =  new TMDialog(Translator.getText(437), null, null);
        tmDialog.setTimeout(-1);
        tmDialog.show();
        m_packagesProcessor.m_loginHandler.updateRegisteredPackagesIds(m_package.m_ID, false);
        m_packagesProcessor.m_loginHandler.sendLoginRequest((byte) 4, m_packagesProcessor);
    }
    
    /**
     * The back soft key is swallowed only while a request is pending; every other key goes to the
     * base screen.
     */
    public void keyReleased(int keyCode) {
        if (keyCode != backSK || !m_packageRequestSent)
            super.keyReleased(keyCode);
    }

    public void actionPerformed(ActionEvent evt) {
        switch (evt.getCommand().getId()) {
            case 1007 : // back
                if (!m_packageRequestSent)
                    ScreenManager.pop(true);
                break;
            case 1008 : // register
                // When a billing ID is present and the disclaimer customization is on, the ID is
                // shown in a confirm dialog, and subscribing waits for its OK id 1012.
                if (m_package.m_billingID != null && m_package.m_billingID.length() > 0 && IncaResourceManager.getInstance().getCustomization().isTrue("PURCHASE_SHOW_DISCLAIMER"))
                {
                    TMDialog.showPacked(m_package.m_billingID + "", DIALOG_CMD_SUBSCRIBE_OK, DIALOG_CMD_SUBSCRIBE_CANCEL);
                    break;
                }
                subscribe();
                break;
            case 1009 : // unregister
                // With the custom unregister on, a non-null billing ID (even an empty one) asks
                // for confirmation first, and a null one unsubscribes at once. Otherwise a type-2
                // login request is sent without updating the IDs or setting the request flag.
                if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_CUSTOM_PACKAGES_UNREGISTER"))
                {
                    if (m_package.m_billingID != null)
                    {
                        TMDialog.showPacked(m_package.m_billingID + "",DIALOG_CMD_UNSUBSCRIBE_OK, DIALOG_CMD_UNSUBSCRIBE_CANCEL);
                    }
                    else
                    {
                        unSubscribe();
                    }
                }
                else
                    m_packagesProcessor.m_loginHandler.sendLoginRequest((byte) 2, m_packagesProcessor);
                break;
            case 1011:
            case 1013:
                break;
            case 1010:
                unSubscribe();
                break;
            case 1012:
                subscribe();
                break;
            case 1014: // terms and conditions
            {
               // The terms screen receives the text that initItem cut after the "#tc#" marker.
               TNCScreen tnc = new TNCScreen(m_tncText);
               tnc.show();
            }               
               break;
            default :
                super.actionPerformed(evt);
        }
        if (evt.isConsumed())
            evt.consume();
    }

    public void onPop()
    {
        super.onPop();
    }
}
