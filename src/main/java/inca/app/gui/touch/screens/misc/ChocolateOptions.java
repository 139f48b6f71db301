/*
 * Overlay container that centres a vertical stack made of an options grid and a close button.
 * Buttons created by the look and feel go into a TMGridLayout container, whose rows and columns
 * switch with orientation when the size changes. Because contains returns true for every point,
 * the overlay takes all pointer positions, and its Painter paint draws nothing.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.util.Images;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.TMGridLayout;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;

public class ChocolateOptions extends Container implements Painter {
	
	Container m_chocolateOptionsContainer;
	Container m_optionsMenu;
	TMGridLayout m_gridLayout;
	Container m_chocolate;
	
	public ChocolateOptions(String styleName, int rowsP, int colsP, int rowsL, int colsL, boolean isPortrait, 
										TouchButton closeBtn){
		super(new XYLayout());
		
		setUIID("ChocolateBG");
		
		m_chocolateOptionsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		m_optionsMenu = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		m_optionsMenu.setUIID(styleName);
		
		m_gridLayout = new TMGridLayout(rowsP, colsP, rowsL, colsL, isPortrait, true);
		// The grid takes separate row and column counts for portrait and landscape and starts in
		// the orientation given.
		m_gridLayout.setLayoutAlign(1);
		
		m_chocolate = new Container(m_gridLayout);
		m_optionsMenu.addComponent(m_chocolate);
		
		m_chocolateOptionsContainer.addComponent(m_optionsMenu);
		m_chocolateOptionsContainer.addComponent(closeBtn);
		
		addComponent(m_chocolateOptionsContainer);
	}
	
	public void insertButton(Container button) {
		m_chocolate.addComponent(button);	
	}
	
	public boolean contains(int x, int y) {
		return true;
	}
	
	public void paint(Graphics g, Rectangle rect) {}
	
	public void setX(int x) {
		super.setX(x);
		// Each position change recentres the inner stack. For example, width 480 and preferred
		// width 300 put it at x 90, and a stack wider than the overlay gets a negative offset.
		m_chocolateOptionsContainer.setX((getWidth() - m_chocolateOptionsContainer.getPreferredW()) /2 );
	}
	
	public void setY(int y) {
		super.setY(y);
		// Vertical centring works the same way, using height and preferred height.
		m_chocolateOptionsContainer.setY((getHeight() - m_chocolateOptionsContainer.getPreferredH()) /2 );
	}
	
	public void sizeChanged(int w, int h) {
		// Passes h > w, so a square size passes false.
		m_gridLayout.setOrientation(h > w);
	}
	
	public void addChocolateButton(ActionListener actionListener, TouchLookAndFeel laf, Command command, String image){
		// Resolves the image name through Images.getImage and then delegates to the Image
		// overload.
		addChocolateButton(actionListener, laf, command, Images.getImage(image));
	}
	
	public void addChocolateButton(ActionListener actionListener, TouchLookAndFeel laf, Command command, Image image){
		ExTouchButton button = laf.createOptionMenuButton(command, actionListener, image);
		insertButton(button);
	}
	
}
