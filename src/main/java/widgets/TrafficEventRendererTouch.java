/*
 * Renders traffic events for a touch list by filling in one shared button that is built lazily and
 * reused for every row. Each call sets the event icon, type title, delay text and trimmed
 * description on that button and returns it. It returns null when the index falls outside the
 * model of the list given to the constructor. Day or night style names are fixed by the flag
 * passed at construction.
 */
package widgets;

import bradavik.common.repository.TrafficEvent;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.controls.TMTickerListCellRenderer;

public class TrafficEventRendererTouch extends TMTickerListCellRenderer {

    /**
     * This is the button returned for every row, and its children are the fields below, so each
     * call overwrites what the previous call showed.
     */
    private TouchButton m_listItemButton;
	private TMLabel m_iconLabel;
	private TMLabel m_titleLabel;
	private TMLabel m_subtitleLabel;
    private TMList   m_list;
    private boolean  m_isDayMode;
	private TMTextArea m_trafficDesc;

    public TrafficEventRendererTouch(TMList list, boolean isDayMode) {
        m_list = list;
        m_isDayMode = isDayMode;
    }

    public TouchButton getListCellRendererComponent(TMList list,
            Object value, int index, boolean isSelected) {
        TouchButton ret = null;
        // Bounds come from the model of the list stored at construction; an index equal to its
        // size or below zero returns null and leaves the cached button unchanged.
        if (index >= m_list.getModel().getSize() || index < 0) {
            ret = null;
        }
        else {
            // The first valid call builds the button and its children, and later calls only update
            // them.
            if(m_listItemButton == null) {
                createCellListItem();
            }
            TrafficEvent event = (TrafficEvent)value;
            m_iconLabel.setIcon(Images.getImage(TrafficEvent.getIconName(event.m_type)));
            m_titleLabel.setText(TrafficEvent.getTrafficTypeName(event.m_type));

            String delayStr;
            int delay = event.m_delay;
            // The format matches the non-touch renderer: 75 gives "1:15" plus text 849 inside
            // template 1273, 1 to 59 use text 1527, and zero or less uses text 768.
            if (delay >= 60) {
                String zero = "";
                if(delay % 60 < 10) {
                    zero = "0";
                }
                delayStr = (delay/ 60) + ":" + zero + (delay % 60) + " " + Translator.getText(849);
                delayStr = Translator.getText(1273, "<delay>", delayStr);
            }
            else if (delay > 0) {
                delayStr = String.valueOf(delay) + " " +
                           Translator.getText(1527);
                delayStr = Translator.getText(1273, "<delay>", delayStr);
            } else {
                delayStr = Translator.getText(768);
            }

            m_subtitleLabel.setText(delayStr);
            // Rows are reset to one on each call, and grow-by-content set at creation lets the
            // area expand for longer text.
            m_trafficDesc.setRows(1);
            m_trafficDesc.setText(event.m_description.trim());

            ret = m_listItemButton;
        }
        return ret;
    }
    
    private TouchButton createCellListItem() {
        m_listItemButton = new TouchButton(null, null);
        // An empty suffix in day mode and "Night" otherwise picks the style variant, and each
        // child is named the same way.
        m_listItemButton.setUIID("TrafficDetailsCellContainer" + (m_isDayMode ? "" : "Night"));

        m_listItemButton.setLayout(new BorderLayout());

        m_iconLabel = new TMLabel();
		// The icon is placed north in its own container so it stays at the top of the cell's left
		// side when the text column is taller.
		Container trafficIconCont = new Container(new BorderLayout());
        trafficIconCont.setUIID("TrafficIconCont");
		trafficIconCont.addComponent(BorderLayout.NORTH, m_iconLabel);
		m_listItemButton.addComponent(BorderLayout.WEST, trafficIconCont);

        m_titleLabel = new TMLabel();
        m_titleLabel.setUIID("TrafficNtfyTitle" + (m_isDayMode ? "" : "Night"));

        m_subtitleLabel = new TMLabel();
        m_subtitleLabel.setUIID("TrafficDelayTitle" + (m_isDayMode ? "" : "Night"));
		
		m_trafficDesc = new TMTextArea();
		m_trafficDesc.setUIID("TrafficDetailsCellDesc" + (m_isDayMode ? "" : "Night"));
		m_trafficDesc.setGrowByContent(true);
		
        Container textContainer = new Container();
        textContainer.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        textContainer.addComponent(m_titleLabel);
        textContainer.addComponent(m_subtitleLabel);
        textContainer.addComponent(m_trafficDesc);

        m_listItemButton.addComponent(BorderLayout.CENTER, textContainer);

        return m_listItemButton;
    }

    public Component getTickeredFocusComponent() {
        return null;
    }

}
