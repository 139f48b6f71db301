/*
 * A pedestrian instruction bar with a previous button on the left, a next button on the right and
 * a centre button wrapping a read-only text area. Taps reach actionPerformed, which removes the
 * owner's location bubble and then either steps the owner's instruction or toggles expansion of
 * the text. setText is the central routine: it sets the text at two rows and records whether the
 * text overflows. It then picks the centre style from the collapsed, expanded and overflow state,
 * and a style change triggers a relayout of the owner's instruction layer and a repaint. Manual
 * mode swaps in a parallel set of style names.
 */
package inca.app.gui.touch.screens.navigation;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;

public class PedInstructionComponent extends Container implements ActionListener {

    private ExTouchButton m_prevBtn;
    private ExTouchButton m_nextBtn;
    private TMTextArea m_textArea;
    private ExTouchButton m_centerBtn;
    private PedNavScreen m_owner;
    /**
     * True when the last setText found truncated text or more than two lines; only then does a tap
     * on the centre button toggle expansion.
     */
    private boolean m_canExpand;
    private boolean m_expanded;
    private boolean m_manualMode;
    
    private String m_btnExpStyle;
    private String m_btnContStyle;
    private String m_btnStyle;
    private String m_prevBtnStyle;
    private String m_nextBtnStyle;

    public PedInstructionComponent(PedNavScreen owner)
    {
    	m_owner = owner;
    	m_canExpand = false;
    	m_expanded = false;
    	m_manualMode = false;
    	
        setRTL(false);        
        setLayout(new BorderLayout());

        // Runs before the buttons exist because their constructors need the style names; with the
        // buttons still null, setStyles skips its UIID updates and setText.
        setStyles(m_manualMode);

        m_prevBtn = new ExTouchButton(new Command(null, 100092), this, m_prevBtnStyle);
        m_prevBtn.setContentFromStyle(2);
        m_nextBtn = new ExTouchButton(new Command(null, 100093), this, m_nextBtnStyle);
        m_nextBtn.setContentFromStyle(2);

        m_textArea = new TMTextArea();
        m_textArea.setEditable(false);
        m_textArea.setConstraint(2);

        m_centerBtn = new ExTouchButton(new Command(null, 100094), this, m_btnStyle);
        m_centerBtn.addComponent(2, m_textArea);

        addComponent(BorderLayout.WEST, m_prevBtn);
        addComponent(BorderLayout.EAST, m_nextBtn);
        addComponent(BorderLayout.CENTER, m_centerBtn);
        
        // Picks the initial portrait or landscape style from the owner's current size.
        sizeChanged(owner.getWidth(),owner.getHeight());
    }

    public void sizeChanged(int w, int h)
    {
        // Portrait only when strictly narrower than tall, so a square size counts as landscape.
        setUIID(w < h ? "PedInstructionP" : "PedInstructionL");
    }

	public void setManualMode(boolean manualMode)
	{
		// Acts only on a real change; setStyles also re-runs setText so the centre button takes
		// the new mode's style.
		if(m_manualMode != manualMode)
		{
			setStyles(manualMode);
			m_manualMode = manualMode;
		}
	}
	
	public void enablePrevBtn(boolean enabled)
	{
		m_prevBtn.setEnabled(enabled);
	}
	
	public void enableNextBtn(boolean enabled)
	{
		m_nextBtn.setEnabled(enabled);
	}
	
	/**
	 * @param txt
	 * @param resetExpandMode if true the component is collapsed before the text is set
	 */
	public void setText(String txt, boolean resetExpandMode)
	{
		if(resetExpandMode)
		{
			m_expanded = false;
			m_centerBtn.setUIID(m_btnStyle);
		}
		
		layoutContainer();
		
    	// Collapsed text shows two rows; growByContent lets the text area take all its lines only
    	// when expanded.
    	m_textArea.setRows(2);
    	m_textArea.setGrowByContent(m_expanded);
    	m_textArea.setText(txt);
    	int actualLines = m_textArea.getLines();
    	// For example, text wrapping to 4 lines gives m_canExpand true and shows m_btnContStyle
    	// collapsed or m_btnExpStyle expanded. Text that fits in 2 lines without truncation keeps
    	// m_btnStyle.
    	m_canExpand = m_textArea.getM_lines().m_wasTruncated || actualLines > 2;
    	String newUIID;
    	if(m_expanded)
    		newUIID = actualLines > 2 ? m_btnExpStyle : m_btnStyle;
    	else
    		newUIID = m_canExpand ? m_btnContStyle : m_btnStyle;
    	if(!newUIID.equals(getUIID()))
    	{
			m_centerBtn.setUIID(newUIID);
			setShouldCalcPreferredSize(true);
			m_owner.repaint();
    	}
	}

	/**
	 * Every preferred-size invalidation first asks the owner to relayout its instruction layer, so
	 * the bar's new height is applied there.
	 */
	protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
	{
		m_owner.reLayout(m_owner.m_instLayerContainer);
		super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
	}
	
	public void contract()
	{
		// Re-running setText with reset collapses the bar and restores the plain style while
		// keeping the same text.
		if(m_expanded)
			setText(m_textArea.getText(), true);
	}
	
	protected Dimension calcPreferredSize()
	{
        // Height is the text area's preferred height plus its vertical margins and this
        // container's vertical padding; width always follows the owner.
        int height = m_textArea.getPreferredH()
                + m_textArea.getStyle().getMargin(Component.TOP)
                + m_textArea.getStyle().getMargin(Component.BOTTOM)
                + getStyle().getPadding(Component.TOP) + getStyle().getPadding(Component.BOTTOM);

        return new Dimension(m_owner.getWidth(), height);
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		// Events already handled elsewhere are ignored, including the location bubble removal.
		if(evt.isConsumed())
			return;
		m_owner.removeLocBubble(true, true);
        switch(evt.getCommand().getId())
        {
        	case 100092:
        		m_owner.m_common.changeInstruction(false);
        		break;
        	case 100093:
        		m_owner.m_common.changeInstruction(true);
        		break;
        	case 100094:
        		if(m_canExpand)
        		{
        			// Flips between expanded and collapsed, then re-runs setText so the rows and
        			// style follow the new state.
        			m_expanded = m_expanded ? false : true;
        			setText(m_textArea.getText(), false);
        		}
        		break;
        }		
	}

	private void setStyles(boolean manualMode)
	{
		if(manualMode)
		{
			m_btnStyle = "PedInstructionBtnManual";
			m_btnContStyle = "PedInstructionBtnContManual";
			m_btnExpStyle = "PedInstructionBtnExpManual";
			m_prevBtnStyle = "PedInstructionPrevBtnManual";
			m_nextBtnStyle = "PedInstructionNextBtnManual";
		}
		else
		{
			m_btnStyle = "PedInstructionBtn";
			m_btnContStyle = "PedInstructionBtnCont";
			m_btnExpStyle = "PedInstructionBtnExp";
			m_prevBtnStyle = "PedInstructionPrevBtn";
			m_nextBtnStyle = "PedInstructionNextBtn";
		}
		if(m_prevBtn != null)
			m_prevBtn.setUIID(m_prevBtnStyle);
		if(m_nextBtn != null)
			m_nextBtn.setUIID(m_nextBtnStyle);
		// m_centerBtn is null during construction, so the text is only re-evaluated once all parts
		// exist.
		if(m_centerBtn != null)
			setText(m_textArea.getText(), false);
	}

	public void setWidth(int width)
    {
		int oldW = getWidth();
		super.setWidth(width);
		// Only a real width change re-wraps the text, since the line count, and with it
		// m_canExpand and the style, depends on the width.
		if(oldW != width)
		{
			m_textArea.setWidth(0);		//reset width of text area
			setText(m_textArea.getText(), false);
		}
    }
}
