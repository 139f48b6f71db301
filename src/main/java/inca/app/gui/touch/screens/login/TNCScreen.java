/*
 * Shows a given terms text as screen 603, inside a vertically scrolling container that serves as
 * the content pane. The constructor stores the text before calling init, because init builds the
 * content through createScreen, which reads that text.
 */
package inca.app.gui.touch.screens.login;

import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;

public class TNCScreen extends BaseScreen {
	private Container  	m_centralComponent				;
	private String		tncText							;
	
	public TNCScreen(String text) {
		
        super(Polaris.m_app, 603); 
        
        m_bAddBackToHomeCommand = false;
        tncText = text;
        
        setTitle(Translator.getText(1276), true);
        init();
    }
	private void init(){
		// Scrolls only vertically, with a visible scrollbar and smooth scrolling; the text area
		// sits in an inner box.
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS),true);
		setContentPane(m_centralComponent);
		setUIID("TNCBG");
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);
		addElements();
	}
	
	private Component createScreen(){
		Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		TMTextArea instruction = new TMTextArea();
		instruction.setUIID("TNCTextArea");
		instruction.setText(tncText);
		center.addComponent(instruction);
		return  center;
	}
	

	private void addElements(){		
		m_centralComponent.addComponent(createScreen());
	}
}
