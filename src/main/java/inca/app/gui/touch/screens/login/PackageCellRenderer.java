/*
 * Renders each package row of a list as a touch button, and keeps only two buttons per renderer:
 * one for unselected rows and one for the selected row. getListCellRendererComponent casts the row
 * value to RegisterPackage and picks slot 0 or 1 from the selection flag. On first use it builds
 * the button that matches the component type fixed at construction, then refills that button
 * through the matching setup method. Because one instance is redrawn for many rows, every setup
 * step has to overwrite or clear what the previous row left behind.
 */
package inca.app.gui.touch.screens.login;

import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.controls.TMTickerListCellRenderer;

import inca.app.protocol.RegisterPackage;
import inca.app.storage.AppSettings;

public class PackageCellRenderer  extends TMTickerListCellRenderer{

    /**
     * Indexed by selection state, 0 for unselected and 1 for selected; built lazily and shared by
     * all rows drawn in that state.
     */
    private TouchButton[] m_Button = new TouchButton[2];                            //Each item may be in selected or unselected state; for each state there is a buttton
    private ActionListener m_actionListener;
    /**
     * Per the case labels below, 1 means navigation packages, 2 installed voice packages and 3
     * available voice packages; both slots are built for this one type, so the casts in the setup
     * methods hold.
     */
    private byte m_componentType;
    private int m_selectCommand;

    public PackageCellRenderer(ActionListener actionListener, byte componentType, int selectCommand) {
        m_actionListener = actionListener;
        m_componentType = componentType;
        m_selectCommand = selectCommand;
    }
    
    /**
     * Returns null for a null row value; for a type other than 1, 2 or 3 nothing is built, so the
     * slot, and thus the result, stays null.
     */
    public TouchButton getListCellRendererComponent(TMList list, Object value, int index, boolean isSelected) {
        
        RegisterPackage registerPackage = (RegisterPackage)value;
        if (registerPackage == null)    
            return null;
        
        // For example, isSelected true gives state 1, so the selected row always reuses
        // m_Button[1].
        byte state = isSelected ? (byte)1 : 0;
		switch (m_componentType) {
			case 1: // navigation packages
				if (m_Button[state] == null)
					m_Button[state] = new NavigationPackageItem(m_actionListener, m_selectCommand);
				setupNavigationPackageButton(registerPackage, state);
				break;

			case 2: // installed voice packages
			case 3: // available voice packages
				// Types 2 and 3 share one class, but its constructor lays out different children
				// for each type.
				if (m_Button[state] == null)
					m_Button[state] = new VoiceThemePackageItem(m_actionListener, m_componentType, m_selectCommand);
				setupVoiceThemeButton(registerPackage, state);
				break;

		}
        return m_Button[state];
    }



    /**
     * Places the title in text slot 0, a style-defined arrow in slot 4 and the description in slot
     * 1; slot 2 is filled per row by setupNavigationPackageButton.
     */
    private static class NavigationPackageItem extends ExTouchButton {
        
        public TMTextArea m_title;              //the name of the reigster package
        public Component m_detailsArrow;              //the arrow displayed in the right part of the button
        public TMTextArea m_details;            //the description of the package

        public NavigationPackageItem(ActionListener actionListener, int selectCommand) {
            super(new Command(null, selectCommand), actionListener, "PackageBtn");
            m_title = (TMTextArea)setText(0, "", 2, 1, true);
            m_detailsArrow = setContentFromStyle(4);
            m_details = (TMTextArea)setText(1, "", 3, 1, true);
        } 
    }

    private static class VoiceThemePackageItem extends ExTouchButton {
        
        public TMLabel m_titleLabel;                    //the name of the reigster package

        public TMLabel m_priceLabel;                    //the price for the voice package, when it is not purchaced

        public TMLabel m_imageLabel;                    //the image of the voice package

        public Component m_detailsArrow;                      //the arrow displayed in the right part of the button

        public TMTextArea m_detailsText;              //the description of the package

        public TMLabel m_selectLabel;
        
        public VoiceThemePackageItem(ActionListener actionListener, int componentType, int selectCommand) {
            // Type 3 gets the "AvailableVoiceBtn" style and the selection-mark layout, and any
            // other type gets "VoiceBtn".
            super(new Command(null, selectCommand), actionListener, componentType == 3 ? "AvailableVoiceBtn" : "VoiceBtn");
            boolean isVoiceSelectionItem = componentType == 3;
            m_titleLabel = new TMLabel();
            m_titleLabel.setUIID("VoiceBtnTitle");
            m_priceLabel = new TMLabel();
            m_priceLabel.setUIID("VoiceBtnPrice");
            m_imageLabel = new TMLabel();

            m_detailsArrow = setContentFromStyle(4);
            // Installed layout: title and price share slot 0, the image goes in slot 3 and the
            // details in text slot 2; m_selectLabel stays null here, so only type 3 may touch it.
            if (!isVoiceSelectionItem) {
                Container titleAndPriceContainer = new Container(new BorderLayout());
                titleAndPriceContainer.addComponent(BorderLayout.CENTER, m_titleLabel);
                titleAndPriceContainer.addComponent(BorderLayout.EAST, m_priceLabel);
                addComponent(0, titleAndPriceContainer);
                addComponent(3, m_imageLabel);
                m_detailsText = (TMTextArea)setText(2, "", 3, 1, true);
            } else {
                // Available layout: the title and a two-line, non-ticking description are stacked
                // in slot 2, and the selection mark sits left of the image in slot 3; the price
                // label is created but not placed.
                m_detailsText = new TMTextArea("");
                m_detailsText.setUIID("PackageBtnDetails");
                m_detailsText.setIsScrollVisible(false);
                m_detailsText.setGrowByContent(true);
                m_detailsText.setMaxDisplayedLines(2);
                m_detailsText.setTickerEnabled(false);
                m_selectLabel = new TMLabel();
                m_selectLabel.setUIID("SelectedVoiceMarkImage");

                Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
                cont.addComponent(m_titleLabel);
                cont.addComponent(m_detailsText);
                addComponent(2, cont);
                Container pictureAndSelectioncont = new Container(new BorderLayout());
                pictureAndSelectioncont.addComponent(BorderLayout.WEST, m_selectLabel);
                pictureAndSelectioncont.addComponent(BorderLayout.EAST, m_imageLabel);

                addComponent(3, pictureAndSelectioncont);
            }
        } 
        
    }

    public Component getTickeredFocusComponent() {
        return null;
    }

private void setupVoiceThemeButton(RegisterPackage voiceThemePackage, int state) {
        VoiceThemePackageItem voiceThemeTouchButton = (VoiceThemePackageItem)m_Button[state];
        
        Image img = null;
        // An ID of -1 takes the bundled generic voice icon, and -2 leaves img null so the reused
        // label loses the previous row's icon.
        if (voiceThemePackage.m_ID == -1) {
            img = Images.getImage(":r/i/voice_themes/voices_icon.png", true);
        } else if (voiceThemePackage.m_ID != -2){
            // For example, m_nameId "abc" gives the path "voice_themes/abc/icon_abc.png".
            String iconName = "voice_themes/"+voiceThemePackage.m_nameId+"/icon_"+voiceThemePackage.m_nameId+".png";
            img = ResourceFiles.getImage(iconName,true,0);
        }
        voiceThemeTouchButton.m_imageLabel.setIcon(img);
        voiceThemeTouchButton.m_titleLabel.setText(voiceThemePackage.m_name);
        if (voiceThemeTouchButton.m_priceLabel!=null)
        {
            // The price appears only for unchecked packages and is cleared otherwise, so the
            // reused button drops the previous row's price.
            if(!voiceThemePackage.m_isChecked)
                voiceThemeTouchButton.m_priceLabel.setText(voiceThemePackage.m_price);
            else
                voiceThemeTouchButton.m_priceLabel.setText("");
        }

        voiceThemeTouchButton.m_titleLabel.setText(voiceThemePackage.m_name);
        voiceThemeTouchButton.m_detailsText.setText(voiceThemePackage.m_details);
        //setup the style
        if (m_componentType == 3)
            voiceThemeTouchButton.m_selectLabel.setVisible(voiceThemePackage.m_nameId.equals(AppSettings.getCrtVoiceTheme()));

        // An ID of -2 marks the placeholder row shown when there are no voice themes; it gets no
        // arrow.
        boolean noVoiceThemesDummyButton = (voiceThemePackage.m_ID == -2);
        voiceThemeTouchButton.m_detailsArrow.setVisible(noVoiceThemesDummyButton ? false : true);

    }

    /**
     * An ID of -3 marks the placeholder row shown when there are no packages. The description
     * starts with three lines and loses one when slot 2 shows the days-left text or the
     * no-direct-purchase label.
     */
    private void setupNavigationPackageButton(RegisterPackage navigationPackage, int state) {

        boolean noPackagesDummyButton = (navigationPackage.m_ID == -3);
        NavigationPackageItem touchButton = (NavigationPackageItem)m_Button[state];
        //setup the text
        touchButton.m_title.setText(navigationPackage.m_name);
        int descriptionLineCount = 3; //available is 3 lines
        //check if package is checked
        boolean editable = navigationPackage.m_isEditable;
        boolean checked = navigationPackage.m_isChecked;
        // A placeholder row takes the unchecked branch even when its checked flag is set.
        if (checked && !noPackagesDummyButton ) {
            long timeTillExpired = navigationPackage.m_timeTillExpiration;
            // if minutes till expiration not negative
            if (timeTillExpired >= 0) {
                descriptionLineCount--;
                // The time is in minutes, and a day is 24*60 = 1440 minutes, floored at 1: for
                // example 4320 gives 3, and 500 gives 0, raised to 1.
                long days = Math.max(1,timeTillExpired/(24*60));
                touchButton.setText(2, Translator.getText(590, "<days_left>", days+""), 2, 1, true);
            } else {
                // A negative time clears slot 2 and leaves the description at three lines.
                touchButton.setText(2, "", 1, 1, true);
            }
        } else {
            if (!editable) { //not checked, not editable
                descriptionLineCount--;
                // Unchecked and not editable: slot 2 shows translated text 1393, coloured with the
                // "noDirectPrchase" extension colour of the PackageBtn style.
                TMLabel noDirectPurchase = new TMLabel(Translator.getText(1393));
                touchButton.addComponent(2, noDirectPurchase);
                noDirectPurchase.getStyle().setFgColor(UIManager.getInstance().getExtensionColor("PackageBtn", "noDirectPrchase"));
            } else { //not checked, editable
                touchButton.setText(2, "", 1, 1, true);
            }
        }
        // A null or empty value, or "NA" in any case, becomes an empty string, so no stale
        // description survives on the reused button.
        String details = navigationPackage.m_details != null && navigationPackage.m_details.length() > 0 && !navigationPackage.m_details.equalsIgnoreCase("NA") ? navigationPackage.m_details : "";
        //setup the details
        touchButton.m_details.setMaxDisplayedLines(descriptionLineCount);
        touchButton.m_details.setText(details);
        touchButton.m_detailsArrow.setVisible(noPackagesDummyButton ? false : true);
    }
}
