/*
 * Draws the rows of the country chooser. Separator rows, which are countries with a null code, are
 * disabled and show a centred translated label. Other rows show the country's flag and name, plus
 * a tick icon when the name equals the tracked current country. Components live in two-element
 * arrays: slot 0 for the selected rendering and slot 1 for the unselected one. The two
 * center-component factories create them, and setListItem fills them for each row.
 */
package inca.app.gui.touch.screens.country;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.ShkCellRenderer;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.resources.Countries;
import inca.app.resources.Country;
import inca.app.resources.IncaResourceManager;

public class CountryListCellRenderer extends ShkCellRenderer {

    TMLabel m_selectImgL;
    /**
     * Index 0 holds the selected-row component and index 1 the unselected one; the same rule
     * applies to the arrays below.
     */
    private TMLabel[] m_countryName = new TMLabel[2];
    protected TMLabel[]   m_separator   = new TMLabel[2];
    private TMLabel[] m_flag = new TMLabel[2];
    /**
     * Compared with each row's name to place the tick; starts as the app's current country and can
     * be replaced by setCurrentCountry.
     */
    private String    m_currentCountry;
    Countries         m_countries;

    public CountryListCellRenderer(ChooseCountryScreen listener) {
        // Reads listener.m_list, so the screen must create its list first; 1009 is the row command
        // id that the screen handles.
        super(listener, listener.m_list, 1009, 1010);
        m_currentCountry = listener.m_app.getCurrCountry(true).m_name;
        m_countries = IncaResourceManager.getInstance().getCountries();
    }

    @Override
    protected Container createCenterComponent(TMList list, Object currentItem) {
        return createCenterComponent(1);
    }

    @Override
    protected Container createSelectedCenterComponent(TMList list, Object currentItem) {
        return createCenterComponent(0);
    }

    /**
     * Makes fresh separator, name and flag labels for one slot, replacing earlier ones, and
     * returns a container with the flag west of the name.
     */
    private Container createCenterComponent(int isSelected) {
        createSeperator(isSelected);
        m_countryName[isSelected] = new TMLabel();
        m_flag[isSelected] = new TMLabel();
        m_countryName[isSelected].setUIID("ChangeCountryListCountryName");
        m_flag[isSelected].setUIID("ChangeCountryListCountryFlag");

        Container centerContainer = new Container(new BorderLayout());
        centerContainer.addComponent(BorderLayout.CENTER, m_countryName[isSelected]);
        centerContainer.addComponent(BorderLayout.WEST, m_flag[isSelected]);

        return centerContainer;
    }

    @Override
    protected void setListItemStyle(TouchButton listItemButton, Object item) {

        Country country = (Country) item;
        // A null code marks the separator entry built by the screen.
        if ((country != null) && (country.m_code == null)) {
            listItemButton.setUIID("ShkListSeparatorItem");
        } else {
            listItemButton.setUIID("ShkListItem");
        }
    }

    @Override
    protected void setListItem(TMList list, Container centerContainer, Object item, int index,
            boolean isSelected) {
        int selected;
        if (isSelected) {
            selected = 0;
        } else {
            selected = 1;
        }

        // Clearing first drops the previous row's components, including any tick label.
        centerContainer.removeAll();

        Country country = (Country) item;
        if (country != null) {
            // Separator rows are disabled, show only the separator label and clear the flag icon.
            if (country.m_code == null) {
                centerContainer.setEnabled(false);
                if (m_countryName[selected].getParent() != null) {
                    centerContainer.removeComponent(m_countryName[selected]);
                }
                if (m_separator[selected].getParent() == null) {
                    centerContainer.addComponent(BorderLayout.CENTER, m_separator[selected]);
                }
                m_flag[selected].setIcon(null);
            } else {
                centerContainer.setEnabled(true);
                if (m_countryName[selected].getParent() != null) {
                    centerContainer.removeComponent(m_countryName[selected]);
                }
                if (!centerContainer.contains(m_countryName[selected])) {
                    centerContainer.addComponent(BorderLayout.CENTER, m_countryName[selected]);
                }

                if (m_flag[selected].getParent() != null) {
                    centerContainer.removeComponent(m_flag[selected]);
                }
                m_flag[selected].setIcon(m_countries.getCountryImage(country));
                centerContainer.addComponent(BorderLayout.WEST, m_flag[selected]);

                if (m_separator[selected].getParent() != null) {
                    centerContainer.removeComponent(m_separator[selected]);
                }
                m_countryName[selected].setFocus(isSelected);
                m_flag[selected].setIcon(m_countries.getCountryImage(country));
                m_countryName[selected].setText(((Country)item).m_name);
                // Only a row whose name equals m_currentCountry gets a new tick label on the east
                // side.
                if (m_currentCountry.equals(((Country)item).m_name)) {
                    m_selectImgL = new TMLabel(Images.getImage("/i/settings/settings_btn_icon.png", true));
                    m_selectImgL.setUIID("CountryListListimg");
                    centerContainer.addComponent(BorderLayout.EAST, m_selectImgL);
                }
            }
        }
    }

    @Override
    protected boolean isNextVisible(TMList list, Object currentItem, int index, boolean isSelected) {
        return false;
    }

    @Override
    public Component getTickeredFocusComponent() {
        return null;
    }


    /**
     * Builds the separator label for one slot; createCenterComponent calls it so each slot gets
     * its own.
     */
    public void createSeperator(int selected) {
        m_separator[selected] = new TMLabel(Translator.getText(1757));
        m_separator[selected].setAlignment(Component.CENTER);
        m_separator[selected].setUIID("SearchSeperator");
    }

    public void setCurrentCountry(String countryName) {
        m_currentCountry = countryName;
    }
}
