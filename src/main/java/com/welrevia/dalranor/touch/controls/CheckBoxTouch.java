/*
 * Builds a check box on an ExTouchButton: an image label in one layout slot plus a text area, both
 * styled from UIIDs derived from the button's own. The button registers itself as an action
 * listener, so each unconsumed action event flips the checked flag. The flag picks the Set or
 * UnSet style for the image label.
 */
package com.welrevia.dalranor.touch.controls;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;

/**
 * Check box with text class
 */
public class CheckBoxTouch extends ExTouchButton implements ActionListener{
	//check box image label component
	private TMLabel m_checkbox;
	//check box image constraints
	private int m_checkboxConstraints;	
	/**
	 * Picks the "Set" or "UnSet" style variant; false until the first toggle.
	 */
	private boolean m_checked;
	//text component
	private TMTextArea m_text;	
	private final String TWO_ROW_PREFIX = "2Row";

	public CheckBoxTouch(){
		super(new Command(null, 1007), null, "TMCheckBox");
		addActionListener(this);
		init(3);		
	}
	public CheckBoxTouch(String uiid){
		super(new Command(null, 1007), null, uiid);
		addActionListener(this);		
		init(3);		
	}
	
	public CheckBoxTouch(String uiid, int constraints){
		super(new Command(null, 1007), null, uiid);
		addActionListener(this);		
		init(constraints);		
	}
	
	private void init(int cc){
		//create check box
		m_checkboxConstraints = cc;
		// m_checked is still false here, so the label is first styled with the UnSet variant.
		String uiid = getUIID() + (m_checked ? "Set" : "UnSet");		
		m_checkbox = (TMLabel)setContentFromStyle(cc, uiid);	
		//create text
		m_text = (TMTextArea)setText(2, "", 2, 1);
		m_text.setConstraint(4);
		
		// A new checkbox therefore starts unchecked.
		setChecked(false);		
	}

	public Component setContentFromStyle(int constraint, String uiid){
		TMLabel label = null;	
		//only constraints 0..4 are supported in a checkbox
		if(constraint >= 0 && constraint <= 4){
			// No label is added when the style gives no images, which leaves m_checkbox null.
			Image[] img = getImagesFromStyle(uiid, STYLE_CONSTS[constraint]);
			if(img != null){
				label = new TMLabel();
				label.setRTL(isRTL());
				label.setAlignment(CENTER);
				label.setVerticalAlignment(CENTER);				
				addComponent(constraint, label);
				label.setUIID(uiid + STYLE_CONSTS[constraint]);
			}	
		}
		//unsupported constraints or missing images give null
		return label;
	}
		
	public void setChecked(boolean checked){
		m_checked = checked;
		// Example: UIID "TMCheckBox" when checked gives "TMCheckBoxSet" followed by the
		// constraint's suffix, the same name setContentFromStyle assigns.
		String uiid = getUIID() + (m_checked ? "Set" : "UnSet") + STYLE_CONSTS[m_checkboxConstraints];
		if(m_checkbox != null){
			m_checkbox.setUIID((uiid));
		}
	}

	public boolean isChecked(){	
		return m_checked;		
	}
		
	public void setText(String text, int rows){
		m_text.setText(text);
		m_text.setRows(rows);
	}
		
	/*
	 * Automatically catch toggle command
	 * set checkbox state
	 *
	 */		
	public void actionPerformed(ActionEvent evt) {
		// An event already consumed by another listener does not toggle the box.
		if(evt.isConsumed() == false){
			setChecked(!isChecked());
			evt.consume();
		}
	}	
		
	public void setUIID(String uiid){
		super.setUIID(uiid);
		// Both children are null until init runs, and m_checkbox stays null when no images were
		// found.
		if(m_checkbox != null){
			m_checkbox.setUIID((uiid + (isChecked() ?  "Set" : "UnSet") + STYLE_CONSTS[m_checkboxConstraints]));
		}
		if(m_text != null){
			// Multi-line text uses the 2Row variant, e.g. "TMCheckBox2Row" plus the suffix for
			// constraint 2.
			if(m_text.getLines() > 1){
				m_text.setUIID(uiid + TWO_ROW_PREFIX + STYLE_CONSTS[2]);
			}else{
				m_text.setUIID(uiid + STYLE_CONSTS[2]);
			}			
		}		
	}	

}
