/*
 * A scrollable list component that draws each row through its cell renderer. Painted rows are kept
 * as images in m_items, and each row's top y is recorded in m_itemPos, so a later paint starts at
 * the scrolled row and redraws from those images instead of laying the row out again. Model
 * notifications arrive through dataChanged and clear the affected positions and images. The
 * preferred height is an estimate built from the painted rows until a paint reaches the last row.
 * Pointer and key events are mapped to a row index through the recorded positions and passed on to
 * a freshly rendered copy of that row's cell, and animate drives the ticker by repainting only the
 * selected row.
 */
package com.welrevia.dalranor.touch.controls;

import bradavik.common.util.ImageReference;
import bradavik.common.util.SoftRefImageFactory;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TickerListCellRenderer;
import com.welrevia.dalranor.touch.TMListCellRenderer;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import java.util.Vector;

public class TMList extends Component implements DataChangedListener {

	/**
	 * Being false, paint reads margins and the minHeight extension from the first row it lays out
	 * in a pass and reuses them for the rest of that pass.
	 */
	public final boolean SUPPORT_MARGIN_PER_ITEM = false;

	public TMTickerListCellRenderer TickerRenderer;
	
	private int m_lastPaintWidth;


	/**
	 * Marks the height as not yet measured; modifyApproximateHeight and calcPreferredSize compare
	 * against this exact value, so the same literal must be used wherever it is reset.
	 */
	private int m_preferredH = 1073741823;

	private Container m_selectedComponent;
	private Component m_messageForEmptyList;
	private boolean m_highlightSelection;
	/**
	 * True while m_preferredH is an estimate; paint keeps refining it only while this holds.
	 */
	private boolean m_isApproximateHeight = true;
 
	/**
	 * Top y of each row in list coordinates, with one extra slot for the end of the last row, so
	 * its size is model size + 1; null means not yet measured, and getComponentIndex stops
	 * scanning at the first null.
	 */
	private Vector m_itemPos = new Vector<Integer>();
	/**
	 * Cached row images (ImageReference) by row index; a null slot or a released image makes paint
	 * render that row again.
	 */
	private Vector m_items = new Vector();   

	/**
	 * When true, the next non-null paint draws only the loading text and clears the flag.
	 */
	private boolean m_firstPaint = true;
	private int m_itemGap = 0;
    private boolean m_duringScroll = false;
    private boolean m_isLayoutModifyItemHeight = false;

	/**
	 * Lowest and highest row indexes painted since the last resetViewedItemsIndexes; the extreme
	 * start values let the first paint set both.
	 */
	private int m_lowestViewedItemIndex = Integer.MAX_VALUE;
	private int m_highestViewedItemIndex = Integer.MIN_VALUE;
	
	public void addActionListener(ActionListener l) {
	}

	public TMList() {
		super();
		// The model must exist before onModelUpdated, which sizes the caches from model.getSize().
		setDefaultModel();
		onModelUpdated();
		setHighlightSelection(false);
		
		setFocusable(false);
	}

    public void setTickerRenderer(Object tickerRenderer) {
        if (tickerRenderer instanceof TMTickerListCellRenderer)
            TickerRenderer = (TMTickerListCellRenderer)tickerRenderer;
    }

    public void stopTicker() {
    	if (TickerRenderer != null)
    		TickerRenderer.stopTicker();
    }
    
    /**
     * When row heights depend on the layout, the scrollable parent is told to stop adjusting its
     * position on rotation, and laidOut also clears recorded positions on a width change.
     */
    public void setLayoutModifyItemHeight(boolean isLayoutModifyItemHeight)
    {
    	m_isLayoutModifyItemHeight = isLayoutModifyItemHeight;
    	
    	Container parent = getParent();
    	if (parent != null && parent instanceof ScrollableContainer)
    	{
    		((ScrollableContainer)parent).setEnableAjustingPosOnRotate(!isLayoutModifyItemHeight);
    	}
    }
    
    public boolean getLayoutModifyItemHeight()
    {
    	return m_isLayoutModifyItemHeight;
    }
    
    /**
     * Advances the ticker once its next shift time has passed: the text offset moves by the
     * increment, doAlarm(3) fires once the offset has moved past the shift distance, and only the
     * selected row's area is repainted.
     */
    public boolean animate() {
    	boolean ret = super.animate();
        if (TickerRenderer != null) {
        	if (TickerRenderer.m_isTickerRunning) {
        		if (TickerRenderer.m_nextShiftTime <= System.currentTimeMillis()) {
        		    TickerRenderer.m_nextShiftTime = System.currentTimeMillis() + TickerListCellRenderer.TICKER_SPEED;
        		    TickerRenderer.m_currentShiftText -= TickerRenderer.m_tickerIncrementPosition;
                    if (TickerRenderer.m_currentShiftText + TickerListCellRenderer.TICKER_INCREMENT_POSIOTION < TickerRenderer.m_shiftDistance)
                    	TickerRenderer.doAlarm(3);
                    repaintTicker();
        		}
        	}
        }
        return ret;
    }

	private void setDefaultModel() {
		model = new DefaultListModel();
		model.addDataChangedListener(this);

	}

	public void enableLoading(boolean loading){
		m_firstPaint = loading;
	}

	public void setListCellRenderer(TMTickerListCellRenderer lcr) {
		renderer = lcr;
		setHighlightSelection(false);
	}

	public TMListCellRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Moves this listener from the old model to the new one; a null argument installs an empty
	 * default model, so model is never left null.
	 */
	public void setModel(ListModel model) {
		if (this.model != null) {
			this.model.removeDataChangedListener(this);
		}

		if (model != null) {
			this.model = model;
			this.model.addDataChangedListener(this);
		} else {
			setDefaultModel();
		}
		onModelUpdated();

	}

	/**
	 * Drops all cached positions and images, resizes them to the new model, returns to an
	 * unmeasured height estimate and scrolls the parent back to the top.
	 */
	private void onModelUpdated() {
		m_itemPos.removeAllElements();
		m_items.removeAllElements();

		int size = model.getSize();
		m_itemPos.setSize(size + 1);
		m_items.setSize(size);

		m_isApproximateHeight = true;
		setHighlightSelection(false);
		m_preferredH = 1073741823;
		setShouldCalcPreferredSize(true);

		Container parent = getParent();
		if( parent != null ) {
			parent.stopScroll();
			parent.setScrollY( 0 );
		}

	}

	public ListModel getModel() {
		return model;
	}

	public void addSelectionListener(SelectionListener l) {
		model.addSelectionListener(l);
	}

    /**
     * Also called with a null Graphics by calcPreferredSize, which only measures: the visible
     * height then comes from the display, nothing is drawn, and no images or positions are stored.
     */
    public void paint(Graphics g) {
    	
    	if (m_firstPaint && g != null) {
    		m_firstPaint = false;
    		paintLoading(g);
    		
    		return;
    	}

    	boolean modelChanged = false;
    	
    	int modelSize = model.getSize();
    	int internalSize = m_items.size();
    	// Rows beyond m_items are not painted, so the cache size caps what is drawn until the
    	// cache is resized.
    	int numOfComponents = modelSize < internalSize ? modelSize : internalSize; 
    	
    	if (numOfComponents <= 0) {
    		if(m_isApproximateHeight) {
				// With i equal to a count of 0, this sets an exact height of 0.
				modifyApproximateHeight (0, 0, 0, 0);
			}

			if (g != null && m_messageForEmptyList != null) {
				m_messageForEmptyList.paint(g);
			}
			
    		return;
    	}
    	
    	int xTranslate = getX();
    	int yTranslate = getY();
		
    	int clipY,clipHeight;
    	
    	if (g != null) {
    		g.translate(xTranslate, yTranslate);
    		
    		clipY = g.getClipY();
        	clipHeight = g.getClipHeight();
    	} else {
    		clipY = 0;
    		clipHeight = Display.getInstance().getDisplayHeight(getComponentForm());
    	}    	
    	
    	int maxY = clipY + clipHeight; 
    	m_lastPaintWidth = getWidth();

		int leftMargin = 0, topMargin = 0, rightMargin = 0, bottomMargin = 0;
		Style style = null;
		
    	// Starts from the parent's scroll offset and snaps y to the recorded top of the row under
    	// it, so drawing starts on a row edge; e.g. positions 0, 50, 100 and scroll 70 start at
    	// row 1 with y = 50.
    	int y = getParent().getScrollY();
		// Images and positions are stored only during a real paint with a non-negative scroll
		// offset.
		boolean doCache = y >= 0 && g != null;

    	int startIndex = getComponentIndex(y);

    	Integer yPos = null;
    	if (startIndex >= 0) {
    		yPos = (Integer) m_itemPos.elementAt(startIndex);
    		if (yPos != null) {
				y = yPos.intValue();
			}
    	}
    	
    	if (y > 0 && yPos == null) {
			y = 0;
		}

		UIManager um = UIManager.getInstance();
		
    	int minHeight = 0, maxComponentHeight = 0, cmpHeight;
    	int selectedIndex = model.getSelectedIndex();
    	
    	if (startIndex >= 0 && startIndex < m_lowestViewedItemIndex)
    	{
    		m_lowestViewedItemIndex = startIndex;
    	}
    	
    	int i;
    	for (i = startIndex; i < numOfComponents && y <= maxY; i++) { 
			boolean selected = (i == selectedIndex);
			cmpHeight = -1;
			
			// The selected row is redrawn live so its state shows, except while scrolling, when
			// the cached image is used.
			if (g != null && (m_duringScroll || !selected)) {
				Object cachedObj = m_items.elementAt(i);
				if (cachedObj != null) {
					ImageReference ref = (ImageReference)cachedObj;
					// A cleared image means the cached bitmap is gone, so the row is rendered
					// again below.
					if (ref.m_realImage == null) {
						cmpHeight = -1;
					} else {
						g.drawImage(ref, 0, y);
						cmpHeight = ref.getHeight();
					}
				}
			}

			if (cmpHeight == -1) {
			
				Object item = model.getItemAt(i);
				// A null item means the model has shrunk under the loop; the loop ends and the end
				// position and height estimate are left alone.
				if (item == null)
				{
					// flag change
					modelChanged = true;
					break;
				}
				
				Component cmp = this.renderer.getListCellRendererComponent(this, item, i, selected);
				cmp.setCellRenderer(true);
					
				// An empty cell, or a cell whose only child is an empty container, is not cached,
				// and caching then stays off for the rest of this pass.
				if ( doCache ) {
					Container c = (Container)cmp;
					int count = c.getComponentCount();
					
					if (count == 0) {
						doCache = false;
					} else if (count == 1) {
						Component firstComp = c.getComponentAt(0); 
						if (firstComp instanceof Container) {
							if (((Container)firstComp).getComponentCount() > 0) {
								doCache = true;	
							} else {
								doCache = false;
							}
						}
					}	
				}		

				// State 2 is used for a highlighted selection; any other row that still has state
				// 2 is reset to 0, because the renderer may hand back the same component for
				// different rows.
				if( m_highlightSelection && selected) {
					((TouchButton)cmp).setState((byte)2);
				} else {
					TouchButton button = (TouchButton)cmp; 
					if (button.getState() == 2) {
						button.setState((byte)0);
					}	
				}

				Integer cachedYPos = (Integer) m_itemPos.elementAt(i);
				if (doCache) {
					if ( cachedYPos == null || cachedYPos.intValue() != y) {
						m_itemPos.setElementAt(new Integer(y), i);
					}
				}
				
				boolean updateMargin = (SUPPORT_MARGIN_PER_ITEM || style == null); 
				if (updateMargin) {
					style = cmp.getStyle();
					String uiid = cmp.getUIID();
					
					leftMargin = style.getMargin (LEFT);
					topMargin = style.getMargin (TOP);
					rightMargin = style.getMargin (RIGHT);
					bottomMargin = style.getMargin (BOTTOM);
					
					minHeight = um.getExtensionInt(uiid, "minHeight");
				}
				
				// The row is laid out at the list width less its margins. It is laid out again
				// after its height and position are set, because the first layout only serves to
				// measure the preferred height.
				cmp.setWidth(m_lastPaintWidth - leftMargin - rightMargin);
				
				Container cont = (Container)cmp;
				cont.invalidate();
				cont.layoutContainer();
						
				cmpHeight = cmp.getPreferredH();
				// A disabled row is not raised to the theme's minHeight.
				if (cmpHeight < minHeight && cmp.isEnabled()) {
					cmpHeight = minHeight;
				}

				cmp.setHeight(cmpHeight - topMargin - bottomMargin);				
				cmp.setX(leftMargin);
				cmp.setY(y + topMargin);
				
				cont.invalidate();
				cont.layoutContainer();
			
				if ( doCache && (!selected || m_duringScroll)) {
					int w = cmp.getWidth();
					int h = cmp.getHeight();
					
					// The cache may return no image, in which case the row is painted straight to
					// the screen.
					Image img = SoftRefImageFactory.getCacheImage(w,h);

					if (img != null) {
						Graphics imgG = img.getGraphics();
						// the frame is cut from a shared surface: its old pixels are covered first
						imgG.setColor(cmp.getStyle().getBgColor());
						imgG.fillRect(0, 0, w, h);
						cmp.paintNoClip(imgG);
						
						m_items.setElementAt(img, i);
						cmpHeight = h;
						
						g.drawImage(img, 0, y);
					} else {
						cmp.paintInternal(g);
					}
				} else {
					m_items.setElementAt(null, i);
	
					if (g != null) {	
						cmp.paintInternal(g);
					}
				}
			} 

			// Advances by the row height plus the gap; maxComponentHeight tracks the tallest row
			// for the height estimate.
			y +=  (m_itemGap + cmpHeight);
			if (maxComponentHeight <= cmpHeight) {
				maxComponentHeight =  cmpHeight;
			}
    	}
    	
    	int lastIndex = i - 1;
    	if (lastIndex > m_highestViewedItemIndex)
    	{
    		m_highestViewedItemIndex = i - 1;
    	}

    	// Position i, one past the last painted row, stores where painting stopped, which is the
    	// end of the list when all rows were drawn.
    	if (!modelChanged) {
			Integer cachedYPos = (Integer) m_itemPos.elementAt(i);
			if (doCache) {
				if ( cachedYPos == null || cachedYPos.intValue() != y ) {
					m_itemPos.setElementAt(new Integer(y), i);
				}
			}
			
			if(m_isApproximateHeight) {
				modifyApproximateHeight (numOfComponents, y, maxComponentHeight, i);
			}
    	}
    	
    	if (g != null) {
    		g.translate(-xTranslate, -yTranslate);
    	}
   	}	
    
	/**
	 * Repaints only the selected row's rectangle, using its recorded top; nothing happens until
	 * that row has a position. The cell is rendered just to get its height and margins.
	 */
	protected void repaintTicker () {
    	int selectedIndex = model.getSelectedIndex();
    	int internalSize = m_itemPos.size();
    	
    	if (selectedIndex >= internalSize) {
			return;
		}
    	
    	Integer yPos = (Integer) m_itemPos.elementAt(selectedIndex);
    	if (yPos == null) {
			return;
		}

		Object item = model.getItemAt(selectedIndex);
		if (item == null) {
			return;
		}
		UIManager um = UIManager.getInstance();
		
		int listWidth = getWidth();
		int minHeight = 0, y = yPos.intValue();
		int cmpHeight;
		
		Component cmp = this.renderer.getListCellRendererComponent(this, item, selectedIndex, true);
		cmp.setCellRenderer(true);
			
		cmpHeight = cmp.getPreferredH();	
		if (m_highlightSelection) {
			((TouchButton)cmp).setState((byte)2);
		}

		minHeight = um.getExtensionInt(cmp.getUIID(), "minHeight");
		Style style = cmp.getStyle();
		int leftMargin = style.getMargin (LEFT);
		int topMargin = style.getMargin (TOP);
		int rightMargin = style.getMargin (RIGHT);
		int bottomMargin = style.getMargin (BOTTOM);
		
		// Pads a row that is shorter than minHeight, split evenly between top and bottom; e.g.
		// height 40 and minHeight 50 add 5 to each. This changes the padding on the style the
		// renderer returned.
		if (cmpHeight < minHeight && cmp.isEnabled()) {
			int leftPadding = style.getPadding (LEFT);
			int topPadding = style.getPadding (TOP);
			int rightPadding = style.getPadding (RIGHT);
			int bottomPadding = style.getPadding (BOTTOM);			
			int extraBorderH = um.getExtensionInt(cmp.getUIID(), "minHeight") - cmpHeight;
			
			style.setPadding (topPadding + extraBorderH/2, bottomPadding + extraBorderH/2, leftPadding, rightPadding);
			cmpHeight += extraBorderH;
		}
		
		repaint( leftMargin + getAbsoluteX(), getAbsoluteY() + y + topMargin, listWidth - leftMargin - rightMargin, cmpHeight - topMargin - bottomMargin);
	}
				
	/**
	 * Draws a non-editable text area with translated text over the list bounds, then asks the
	 * parent to repaint so the next pass draws the rows.
	 */
	private void paintLoading(Graphics g) {
		TMTextArea loading = new TMTextArea();
		loading.setEditable(false);
		loading.setUIID("MyPlacesEmptyList");
		loading.setX(getX());
		loading.setY(getY());
		loading.setWidth(getWidth());
		loading.setHeight(getHeight());
		loading.setConstraint(2);
		loading.setText(Translator.getText(1586));
		loading.paint(g);
		getParent().repaint();
	}
	
	/**
	 * Once painting reached the last item, y is the exact height. Otherwise the estimate is y +
	 * remaining * (tallest row + gap), e.g. y 500 after 10 of 30 rows, gap 0, tallest 50 gives
	 * 1500. An estimate only ever grows.
	 */
	private void modifyApproximateHeight(int numOfComponents, int y,
			int maxComponentHeight, int i) {
		
		if(i == numOfComponents) {
			if( m_preferredH != y ) {
				m_isApproximateHeight = false;
				m_preferredH = y;
				setShouldCalcPreferredSize( true );
			}
		} else {
			int fullListApproximateHeight = y
					+ (numOfComponents - i) * (maxComponentHeight + m_itemGap);
			if (m_preferredH == 1073741823
					|| fullListApproximateHeight > m_preferredH) {
				m_preferredH = fullListApproximateHeight;
				setShouldCalcPreferredSize(true);
			}
		}
	}

    /**
     * Case 0 clears positions from index on, drops one slot and removes the image slot. Case 1
     * inserts empty slots, shifting later entries. Case 2 clears positions from index on, keeps
     * the length of m_itemPos and drops the image at index.
     */
    public void dataChanged(int type, int index) {
    	switch(type)
    	{
    		case 0: {
    			int size = m_itemPos.size();
        		m_itemPos.setSize( index ); // remove all elements from index
        		m_itemPos.setSize( size - 1 ); // restore the size, less the removed item, with empty positions
        		ImageReference ref = (ImageReference)m_items.elementAt(index);
        		if (ref != null) {
        			ref.m_realImage = null;
        		}
        		
                m_items.removeElementAt(index);
                
                m_preferredH = 1073741823;
                m_isApproximateHeight = true;
    		}
    		break;
    		case 1:
    			m_itemPos.insertElementAt( null, index ); // add a null obj in the point we want to add, forcing recalculations
                m_items.insertElementAt( null, index );
                m_isApproximateHeight = true;

    			break;
    		case 2:
    	    	int size = m_itemPos.size();
        		m_itemPos.setSize( index );
        		m_itemPos.setSize( size );

                m_items.setElementAt( null, index ); // drop cached image
                m_preferredH = 1073741823;
                m_isApproximateHeight = true;
                break;

    	}
    	
        // The parent repaint makes the next paint rebuild the cleared positions and images.
        getParent().repaint();
    }

	public void setItemGap(int itemGap)
	{
		this.m_itemGap = itemGap;
	}

	public void setMessageComponent(Component comp)
	{
		m_messageForEmptyList = comp;
	}	


	/**
	 * Unlike onModelUpdated, recorded positions below the new size are kept and only the images
	 * are dropped.
	 */
	public void resetCache(){
		m_itemPos.setSize(model.getSize() + 1);
		m_items.removeAllElements();
		m_items.setSize(model.getSize() + 1);
        m_isApproximateHeight = true;
	}

	public void setSelectedIndex( int index, boolean scrollToSelection ) {
		int selectedIndex = model.getSelectedIndex();
		// m_itemPos.size()-1 equals the row count, so only an existing row that is not already
		// selected passes.
		if( index == selectedIndex || index < 0 || index >= (m_itemPos.size()-1))
			return;

		model.setSelectedIndex(index);

		if( scrollToSelection ) {
			Integer yPos = (Integer) m_itemPos.elementAt(index);
			if (yPos != null) {
				// Given the guard above, endOfList holds for every index that reaches here, so the
				// next row's position is read; when it is not recorded, the rectangle runs to the
				// preferred height.
				boolean endOfList = index <= m_itemPos.size() - 2; 
				Integer yPosNext = endOfList ? (Integer) m_itemPos.elementAt(index+1) : null;

				if( endOfList || yPosNext != null ) {
					int endY = (yPosNext == null) ? getPreferredH() : yPosNext.intValue();
					super.scrollRectToVisible(new Rectangle(getX(), yPos.intValue(), 1, endY - yPos.intValue()), this);
				}
			}
		}
	}

	public void setSelectedIndex( int index ){
		setSelectedIndex( index, false );
	}
	public int getSelectedIndex() {
		return model.getSelectedIndex();
	}

	private ListModel model;
	public TMListCellRenderer renderer;

	/**
	 * Converts a screen y into list coordinates before looking up the row; x plays no part.
	 */
	public int pointerSelect(int x, int y){
		//	 move the click pointer from the global context to the list's local coordinate system
	    y -= getAbsoluteY();
	    return getComponentIndex (y);
	}
	
	/**
	 * returns index of the item under y coordinate 
	 * @param y y coordinate
	 * @return index of the item, or -1 if the model is empty
	 */
	private int getComponentIndex (int y)
	{
	    int numOfComponents = model.getSize(); 

	    if (numOfComponents == 0) // no components - ignore
	    {
	        return -1;
	    }
	    
	    int k = 0;
	    while (k < numOfComponents + 1)
	    {
	      Integer yPos = (Integer) m_itemPos.elementAt (k);
	    
	      if (yPos == null || yPos.intValue() > y)
	      {
	          break;
	      }
	      k++;
	    }
	    if (k > 0)
	    	k--;
	    return k;
	}
	
	
	/**
	 * Selects the row under the pointer, lays out a fresh renderer cell at that row's recorded
	 * top, and forwards the press to the child under the point, or to the cell itself. That
	 * component is kept so the release or exit reaches the same target.
	 */
	public void onPointerPressed (int mx, int my) {
		setHighlightSelection(false);
		
		int selection = pointerSelect( mx ,my );
		if(selection>=0 && selection<model.getSize()){

			my -= getAbsoluteY();
			mx -= getAbsoluteX();
			
			setSelectedIndex( selection );
			
			com.sun.lwuit.Container boxComp = (com.sun.lwuit.Container)renderer.getListCellRendererComponent(this, model.getItemAt( selection), selection, true);
			m_selectedComponent = boxComp;
			if (boxComp != null) {
				
				Integer yPos = (Integer) m_itemPos.elementAt(model.getSelectedIndex());
				if (yPos != null) {
					boxComp.setWidth(getWidth());
					boxComp.setHeight(boxComp.getPreferredH());
					boxComp.setX(0);
					boxComp.setY(yPos);
					boxComp.invalidate();
					boxComp.layoutContainer();
					
					Component c = boxComp.getComponentAt(mx,my);
					if ( c != null ) {
						boxComp = (com.sun.lwuit.Container)c;
					}
					
					boxComp.pointerPressed(mx, my);
					m_selectedComponent = boxComp;
					getParent().repaint();
				}
			}
		}
	}


	/**
	 * @inheritDoc
	 */
	public void onPointerSelect(int mx, int my){
		setHighlightSelection(false);
		
		
		// The release goes only to the component chosen on press and then clears it, so a second
		// release does nothing.
		if (m_selectedComponent != null) {		
			m_selectedComponent.pointerReleased( mx - getAbsoluteX(), my - getAbsoluteY());
			m_selectedComponent = null;
		}
	}

	/**
	 * Raw pointer events are ignored; input arrives through the on* callbacks.
	 */
	public void pointerPressed(int x, int y) {}
	public void pointerDragged(int x, int y) {}
	public void pointerReleased(int x, int y) {}

	/**
	 * @inheritDoc
	 */
	public void onPointerExit(int mx, int my) {
		setHighlightSelection(false);
		
		if (m_selectedComponent != null) {		
			m_selectedComponent.onPointerExit( mx - getAbsoluteX(), my - getAbsoluteY());
			m_selectedComponent = null;
			getParent().repaint();
		}
	}

	public void onScrollStart() {
		setHighlightSelection(false);
		
		// While scrolling, paint caches and redraws even the selected row from images.
		m_duringScroll = true;
		super.onScrollStart();
	}

	public void onScrollDone () {
		setHighlightSelection(false);
		
		m_duringScroll = false;
		super.onScrollDone();
		
		int modelSize = model.getSize();
    	int sel = getComponentIndex(getParent().getScrollY());
    	if( sel >= modelSize ) {
			sel = modelSize-1;
        }
    	setSelectedIndex( sel, false );	
	}
	
	public boolean isInScroll() {
		return m_duringScroll;
	}

	public void setWidth (int width) {
		boolean needlayout = false;
		// With layout-dependent heights, a changed width makes the preferred size stale.
		if(width!=getWidth() && m_isLayoutModifyItemHeight){
			needlayout = true;
		}
		
		if (m_messageForEmptyList != null) {
			m_messageForEmptyList.setWidth(width);
		}
		
		if (needlayout) {
			setShouldCalcPreferredSize( true );
		}
		super.setWidth(width);
	}
	
	public void setHeight (int height) {
		if (m_messageForEmptyList != null) {
			m_messageForEmptyList.setHeight (height);
		}
		super.setHeight (height);
	}


	/**
	 * The width is the form width less the form's side padding and this list's side margins, or 0
	 * outside a form. The height is m_preferredH, which is first estimated by a measuring
	 * paint(null) while the height is still unmeasured.
	 */
	protected Dimension calcPreferredSize() {

		//if we dont have a form in which this component resides the preferred width is 0.
		Dimension ret;
		Component form = getComponentForm();
		if( form != null ) {
			Style formStyle = form.getStyle();
			ret = new Dimension(form.getWidth() - formStyle.getPadding( LEFT ) - formStyle.getPadding(RIGHT), 1073741823);
			Style style = getStyle();
    		if (style != null) {
    			ret.setWidth(ret.getWidth() - style.getMargin(LEFT) - style.getMargin(RIGHT));
    		}
		} else {
			ret = new Dimension(0,1073741823);
		}

		// run for the first time on the list.
		if (m_preferredH == 1073741823 && model.getSize () > 0) {
			paint(null);
		}

		ret.setHeight(m_preferredH);
		return ret;
	}

	/**
	 * @inheritDoc
	 */
	public Component getNextFocusDown(){
		// Focus stays in the list until the selection is on the last row, and going up until it is
		// on the first.
		if( model != null && model.getSelectedIndex() == model.getSize()-1 ) {
			return super.getNextFocusDown();
		}
		return this;
	}

	/**
	 * @inheritDoc
	 */
	public Component getNextFocusUp(){
		if( model != null && model.getSelectedIndex() == 0 ) {
			return super.getNextFocusUp();
		}
		return this;
	}

	/**
	 * @inheritDoc
	 */
	public void keyPressed(int keyCode) {

		// Up and down move the selection and clamp it at the ends. Fire, left and right are passed
		// to a freshly rendered cell for the selected row, and any other key is ignored.
		// Afterwards the highlight is switched on and the selection is scrolled into view.
		int gameAction = Display.getInstance().getGameAction(keyCode);

		int selectedIndex = model.getSelectedIndex();

		switch (gameAction) {
			case Display.GAME_UP:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				break;
			case Display.GAME_DOWN:
				selectedIndex++;
				int modelSize = model.getSize();
				if (selectedIndex >= modelSize) {
					selectedIndex = modelSize-1;
				}
				break;
			case Display.GAME_FIRE:
			case Display.GAME_LEFT:
			case Display.GAME_RIGHT:
				m_selectedComponent = (Container)renderer.getListCellRendererComponent(this, model.getItemAt( selectedIndex), selectedIndex, true);
				m_selectedComponent.keyPressed(keyCode);
				break;
			default:
				return;
		}			

		setHighlightSelection(true);
		setSelectedIndex( selectedIndex, true );
		getParent().repaint();
	}

	/**
	 * @inheritDoc
	 */
	public void keyReleased(int keyCode) {
		// Mirrors keyPressed for fire, left and right, so the cell receives both the press and the
		// release.
		int gameAction = Display.getInstance().getGameAction(keyCode);
		
		if (gameAction == Display.GAME_FIRE ||
			gameAction == Display.GAME_LEFT ||
			gameAction == Display.GAME_RIGHT) {
			
			int selectedIndex = model.getSelectedIndex();
			m_selectedComponent = (Container)renderer.getListCellRendererComponent(this, model.getItemAt( selectedIndex), selectedIndex, true);
			m_selectedComponent.keyReleased(keyCode);
			getParent().repaint();
		}
	}
	
	/**
	 * The ticker runs only while the selection is highlighted, so it is switched on or off only
	 * when the highlight state changes.
	 */
	private void setHighlightSelection(boolean set) {
		if (m_highlightSelection != set) {
			if (renderer != null && renderer instanceof TMTickerListCellRenderer) { 
				((TMTickerListCellRenderer)renderer).enableTicker(set);
			}
			m_highlightSelection = set;
		}
	}
	
	/**
	 * @inheritDoc
	 */
	protected void laidOut(){
        super.laidOut();
		int width = getWidth();
        // Cached images were drawn at the old width, so they are all dropped. When heights depend
        // on the layout, positions are dropped too and scroll offsets are reset up the parent
        // chain, stopping after the first ScrollableContainer.
        if(m_lastPaintWidth != width){
            int modelSize = model.getSize();
        	m_lastPaintWidth = width;
            m_isApproximateHeight = true;

            m_items.removeAllElements();
            m_items.setSize(modelSize);

            if(m_isLayoutModifyItemHeight )
            {
	            m_itemPos.removeAllElements(); // remove all
	            m_itemPos.setSize(modelSize+1);

	            Container parent = getParent();
	            while( parent != null ){
	            	parent.setScrollY( 0 ); // reset scroll position
	            	if( parent instanceof ScrollableContainer ) {
	            		return;
	            	}
	            	parent = parent.getParent();
	            }
            }
        }
	}
	
	/**
	 * @inheritDoc
	 */
	protected String paramString(){
		//parameter list
		return super.paramString() +
			   ",\n selected index = " + getSelectedIndex() +
			   ",\n size = " + model.getSize() +
			   ", components = " + getComponentsNames();
	}

	private String getComponentsNames(){
		ListModel m = getModel();
		TMListCellRenderer r = getRenderer();
		String ret = "[";
		int size = m.getSize();
		// Lists at most the first five rows.
		if(size>5)
			size=5;
		for( int iter =0; iter<size; iter++){
			Object item = m.getItemAt( iter );
			Component c = r.getListCellRendererComponent(this, item, iter, (iter == m.getSelectedIndex()) );
			ret += c.toString() + ";";
		}
		ret += "]";
		return ret;
	}
	
	public int getLowestViewedItemIndex()
	{
		return m_lowestViewedItemIndex;
	}
	
	public int getHighestViewedItemIndex()
	{
		return m_highestViewedItemIndex;
	}
	
	
	/**
	 * Starts a new tracking window; the getters return the sentinel extremes until the next paint.
	 */
	public void resetViewedItemsIndexes()
	{
		m_lowestViewedItemIndex = Integer.MAX_VALUE;
		m_highestViewedItemIndex = Integer.MIN_VALUE; 
	}
}
