package com.welrevia.dalranor;

/**
 * This class responsible for the screen content pane display.
 * For design reason is has its own container.
 */
public class ContentPane extends LayersContainer {

	private AScreen m_screen;
	
	/**
	 * Constructor
	 * 
	 * @param arg_screen The screen to be displayed. 
	 */
	public ContentPane(AScreen arg_screen) {
		m_screen = arg_screen;
		setScrollable(false);
	}

	/**
	 * Returns the layers priorities of the screen.
	 * @return the layers priorities
	 */
	protected String[] getLayersPriorities() {
		return m_screen.getLayersPriorities();
	}	
   /**
    * {@inheritDoc}
    */
   public void layoutContainer() {
      // m_bmLayerShouldLayout is non-zero when some layer needs layout. Setting shouldLayout
      // forces the pass even when this pane itself was not marked.
      if (m_bmLayerShouldLayout != 0)  // Propagate to ContentPane, if a layer needs re-layout.
         shouldLayout = true;
      super.layoutContainer();
   }
}
