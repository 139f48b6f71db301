/*
 * Renders one traffic event as a list cell, building a fresh component tree on every call. The
 * header puts the event icon on the left, a centred title and delay text in the middle and a
 * position indicator underneath, and a read-only description sits below it. When the list holds
 * more than one event, up and down scroll arrows are added around that content. Style names follow
 * the look-and-feel's day or night mode at the time of each render.
 */
package widgets;

import bradavik.common.repository.TrafficEvent;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.List;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.ListCellRenderer;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

public class TrafficEventRenderer implements ListCellRenderer {
	
	public Component getListCellRendererComponent(List list,
			 Object value, int index, boolean isSelected) {
		TrafficEvent event = (TrafficEvent)value;
		Container c = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		TMLabel iconLabel = new TMLabel(Images.getImage(TrafficEvent.getIconName(event.m_type)));
		iconLabel.setUIID("TrafficDetailsCellIcon");
		
		TMLabel titleLabel = new TMLabel(TrafficEvent.getTrafficTypeName(event.m_type));
		String delayStr;
    	int delay = event.m_delay;
    	// Delays of 60 or more are split by 60 and the remainder is zero-padded: 125 gives 125/60
    	// = 2 and 125%60 = 5, so "2:05" plus text 849, which is then put into text 1273 at its
    	// <delay> placeholder.
    	if (delay >= 60) {
    		String zero = "";
    		if(delay % 60 < 10) {
    			zero = "0";
    		}
    		delayStr = (delay / 60)+":"+zero+(delay % 60) + " "+Translator.getText(849);
    		delayStr = Translator.getText(1273, "<delay>", delayStr);
    	}	        	
		else if (delay > 0) {
			// Values from 1 to 59 keep the raw number, e.g. 45 becomes "45 " plus text 1527,
			// inside the same template.
			delayStr = String.valueOf(delay)+" "+Translator.getText(1527);
			delayStr = Translator.getText(1273, "<delay>", delayStr);
		} else {
			// Zero or negative delays skip the template and use text 768 alone.
			delayStr = Translator.getText(768);
		}
		TMLabel subtitleLabel = new TMLabel(delayStr);
    	// The indicator is one-based: index 0 in a list of 3 reads "(1/3)".
    	TMLabel itemIndicator = new TMLabel("("+(index + 1)+"/"+list.size()+")");
    	itemIndicator.setAlignment(Component.CENTER);

    	TMTextArea desc = new TMTextArea();
    	// Each component gets a day UIID or the same name with a Night suffix, checked per call,
    	// so a mode switch shows on the next render.
    	if(TMLookAndFeel.getInstance().isDayMode()) {
			c.setUIID("TrafficDetailsCellContainer");
			titleLabel.setUIID("TrafficDetailsCellTitle");
			subtitleLabel.setUIID("TrafficDetailsCellSubTitle");
			itemIndicator.setUIID("TrafficDetailsCellIndicator");
			desc.setUIID("TrafficDetailsCellDesc");
    	} else {
			c.setUIID("TrafficDetailsCellContainerNight");
			titleLabel.setUIID("TrafficDetailsCellTitleNight");
			subtitleLabel.setUIID("TrafficDetailsCellSubTitleNight");
			itemIndicator.setUIID("TrafficDetailsCellIndicatorNight");
			desc.setUIID("TrafficDetailsCellDescNight");
    	}

    	desc.setEditable(false);
    	// Two rows is the starting height, and grow-by-content lets the area expand for longer
    	// descriptions with no scrollbar.
    	desc.setRows(2);
    	desc.setGrowByContent(true);
    	desc.setIsScrollVisible(false);
    	desc.setText(event.m_description);
    	
    	Container titles = new Container();
    	titles.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
    	titleLabel.setAlignment(Component.CENTER);
    	subtitleLabel.setAlignment(Component.CENTER);
    	titles.addComponent(titleLabel);
    	titles.addComponent(subtitleLabel);

    	Container header = new Container(new ExtBorderLayout());
	    header.setUIID("TrafficDetailsCellHeader");
	    header.addComponent(BorderLayout.WEST, iconLabel);
	    header.addComponent("CenterNoStretch", titles);
	    header.addComponent(BorderLayout.SOUTH, itemIndicator);

    	
    	// Only multi-event lists get arrow labels; the header and description are then nested in
    	// an inner container so the arrows sit above and below them.
    	if(list.size() > 1) {
	    	Container cContent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
	    	
	    	Image downImg = Images.getImage("/i/gui/scroll/scroll_down.png");
	    	Image upImg = Images.getImage("/i/gui/scroll/scroll_up.png");
	    	
			TMLabel iconDownLabel = new TMLabel(downImg);
			TMLabel iconUpLabel = new TMLabel(upImg);
			iconDownLabel.setUIID("TrafficDetailsCellDown");
			iconDownLabel.setAlignment(Component.CENTER);
			iconUpLabel.setAlignment(Component.CENTER);
	    	
	    	cContent.addComponent(header);
	    	cContent.addComponent(desc);
	    	c.addComponent(iconUpLabel);
	    	c.addComponent(cContent);
	    	c.addComponent(iconDownLabel);
    	}
    	else {
	    	c.addComponent(header);
	    	c.addComponent(desc);
    	}
		// Setting the list's width before layout lets the wrapping text area work out its row
		// count, so the cell's height fits the description.
		c.setWidth(list.getWidth());
		c.layoutContainer();
		
		return c;
		
	}

	public Component getListFocusComponent(List list) {
		return null;
	}
}
