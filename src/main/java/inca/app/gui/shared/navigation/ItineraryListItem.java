/*
 * Row component with an icon to the west of a text area that grows to fit its content; setData
 * fills both parts for one itinerary entry.
 */
package inca.app.gui.shared.navigation;

import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;

public class ItineraryListItem extends Container
{  
    public TMLabel m_icon;

    public TMTextArea m_textArea;
    
    public ItineraryListItem() 
    {
        setLayout(new BorderLayout());
        setUIID("ItnRenderCont");
        
        setIsScrollVisible(false);
        setScrollableY(false);
        
        m_icon = new TMLabel();
        
        m_icon.setUIID("ItnRenderIcon");
        addComponent(BorderLayout.WEST, m_icon);

        m_textArea = new TMTextArea();   
        m_textArea.setGrowByContent(true);
        m_textArea.setRowsGap(0);
        m_textArea.setIsScrollVisible(false);
        m_textArea.setConstraint(TextArea.ANY);
        m_textArea.setUIID("ItnRenderTxtArea");

        addComponent(BorderLayout.CENTER, m_textArea);
    }

    public void setData(Image icon, String text)
    {
        m_icon.setIcon(icon);
        // Resets to one row before setting the text, so with grow-by-content on, the height
        // follows the new text rather than rows left over from earlier, longer text.
        m_textArea.setRows(1);
        m_textArea.setText(text);
    }
}
