/*
 * Lays out components in a uniform grid of equal cells. Separate row and column counts can be set
 * for portrait and landscape, and setOrientation switches between them. When self-adjusting is on,
 * getPreferredSize picks a grid close to square for fewer components than cells. It stores that
 * choice in calcRows/calcColumns, which layoutContainer then uses, so the preferred size must be
 * asked for before layout for the choice to apply. An alignment bit can center the items of a
 * partly filled last row, and right-to-left containers get mirrored columns.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.Style;

public class TMGridLayout extends GridLayout {
	
	/**
	 * if TRUE, then it is allowed for the layout to change the supplied number of columns / rows
	 * in order to adjust for a tight grid, i.e. verify that each of the dimensions should not be larger then the other
	 */
	private boolean m_selfAdjusted = false;  
	/**
	 * Alignment flags; when the LEFT bit is set, the items of an incomplete last row are centered
	 */
	private int m_align = 0;
	
	private boolean m_isPortrait;
	private int m_rowsP;
	private int m_rowsL;
	private int m_columnsP;
	private int m_columnsL;
	private int m_calcRowsP;
	private int m_calcRowsL;
	private int m_calcColumnsP;
	private int m_calcColumnsL;
	/**
	 * calcRows and calcColumns are the counts actually used to place components. rows and columns
	 * are the configured counts from GridLayout.
	 */
	private int calcRows;
	private int calcColumns;

	public TMGridLayout(int rowsP, int columnsP, int rowsL, int columnsL, boolean isPortrait, boolean selfAdjusted) {
		super(isPortrait ? rowsP : rowsL, isPortrait ? columnsP : columnsL);
		m_isPortrait = isPortrait;
		m_selfAdjusted = selfAdjusted;
		m_rowsP = rowsP;
		m_rowsL = rowsL;
		m_columnsP = columnsP;
		m_columnsL = columnsL;
		m_calcRowsP = m_rowsP;
		m_calcRowsL = m_rowsL;
		m_calcColumnsP = m_columnsP;
		m_calcColumnsL = m_columnsL;
		calcRows = isPortrait ? m_calcRowsP : m_calcRowsL;
		calcColumns = isPortrait ? m_calcColumnsP : m_calcColumnsL;
	}
	
	/**
	 * The per-orientation counts take the given values here, so both orientations use the same
	 * rows and columns.
	 */
	public TMGridLayout(int rows, int columns, boolean selfAdjusted) {
		super(rows, columns);
		m_selfAdjusted = selfAdjusted;
		calcRows = rows;
		calcColumns = columns;
		m_rowsP = m_rowsL = m_calcRowsP = m_calcRowsL = rows;
		m_columnsP = m_columnsL = m_calcColumnsP = m_calcColumnsL = columns;
	}
	
	public TMGridLayout(int rows, int columns) {
		this(rows, columns, false);
	}

	public void setOrientation(boolean isPortrait) {
		// Returns the configured counts for the new orientation. The calc counts go back to those
		// values as well, dropping any earlier self-adjustment until getPreferredSize runs again.
		if (isPortrait != m_isPortrait) {
			m_isPortrait = isPortrait; 
			calcRows = isPortrait ? m_calcRowsP : m_calcRowsL;
			calcColumns = isPortrait ? m_calcColumnsP : m_calcColumnsL;
			rows = isPortrait ? m_rowsP : m_rowsL;
			columns = isPortrait ? m_columnsP : m_columnsL;			
		}		
	}
	
	/**
	 * @inheritDoc
	 */
	public void layoutContainer(Container parent) {
		int width = parent.getLayoutWidth() - parent.getSideGap() - parent.getStyle().getPadding(Component.LEFT) - parent.getStyle().getPadding(Component.RIGHT);
		int height = parent.getLayoutHeight() - parent.getBottomGap() - parent.getStyle().getPadding(Component.TOP) - parent.getStyle().getPadding(Component.BOTTOM);
		int x = parent.getStyle().getPadding(Component.LEFT);
		int y = parent.getStyle().getPadding(Component.TOP);
		int numOfcomponents = parent.getComponentCount();
		boolean rtl = parent.isRTL();
		if(rtl){
			x += parent.getSideGap();
		}
		//sets the components to the layout cells uniformly
		int cmpWidth =  width / calcColumns;
		int cmpHeight = 0;
		int paddingW = 0;		
		// With more components than cells, extra rows are added. For example, 7 components in a
		// 2x3 grid use 7/3 + 1 = 3 rows, so each row gets height/3.
		if(numOfcomponents > calcRows*calcColumns){ 
			cmpHeight = height / (numOfcomponents / calcColumns + (numOfcomponents % calcColumns == 0 ? 0 : 1));
		}else{
			cmpHeight = height / calcRows;
		}
		int row = 0;
		// For example, with 7 components, 3 columns and a cell width of 100, the last row holds 1
		// item. paddingW is then (3 - 1) * 100 / 2 = 100, which puts that item in the middle
		// column.
		if ((m_align & Component.LEFT) != 0 && numOfcomponents > 0){
			int numberOfItemsInLastRow = numOfcomponents % calcColumns;
			paddingW = numberOfItemsInLastRow > 0 ? (calcColumns - numberOfItemsInLastRow) * cmpWidth : 0;
			paddingW/=2;
		} 
		int lastRow = numOfcomponents / calcColumns;
		// The index where the partly filled last row starts, 6 in the example above. When the
		// count divides evenly, it equals the count, so no item is shifted.
		int lastRowIndexStart = lastRow * calcColumns;
		for(int i = 0 ; i < numOfcomponents  ; i++){
			Component cmp = parent.getComponentAt(i);
			Style cmpStyle = cmp.getStyle();
			int marginLeft = cmpStyle.getMargin(Component.LEFT);
			int marginTop = cmpStyle.getMargin(Component.TOP);
			cmp.setWidth(cmpWidth - marginLeft - cmpStyle.getMargin(Component.RIGHT));
			cmp.setHeight(cmpHeight - marginTop - cmpStyle.getMargin(Component.BOTTOM));
			if(rtl){
				// Right-to-left places column 0 at the far right and moves the centered last row
				// left by the same padding.
				cmp.setX(((calcColumns - 1) - (i % calcColumns)) * cmpWidth + x + marginLeft - (i >= lastRowIndexStart ? paddingW : 0));
			}else{
				cmp.setX(((i >= lastRowIndexStart ? paddingW : 0)+ ((i % calcColumns) * cmpWidth + x + marginLeft)));				
			}
			
			cmp.setY(row * cmpHeight + y + marginTop);			
			// A new row starts after every calcColumns components.
			if((i + 1) % calcColumns == 0){
				row ++;
			}			
		}				
	}	
	
	/**
	 * @inheritDoc
	 */
	public Dimension getPreferredSize(Container parent) {
		int width = 0;
		int height = 0;
		int numOfcomponents = parent.getComponentCount();
		for(int i = 0 ; i < numOfcomponents ; i++){
			Component cmp = parent.getComponentAt(i);			
			width = Math.max(width, cmp.getPreferredW() + cmp.getStyle().getMargin(Component.LEFT) + cmp.getStyle().getMargin(Component.RIGHT));
			height = Math.max(height, cmp.getPreferredH() + cmp.getStyle().getMargin(Component.TOP) + cmp.getStyle().getMargin(Component.BOTTOM));
		}		
		// Here the self-adjusted counts are chosen for later layout, or reset to the configured
		// counts once the grid is full.
		if(m_selfAdjusted && numOfcomponents < rows * columns){
			adjustRowsAndColumns(numOfcomponents);
		}else if(m_selfAdjusted){
			calcRows = rows;
			calcColumns = columns;
		}
		// The size is the largest component (margins included) times the number of columns and
		// rows, with overflow rows counted as in layoutContainer, plus the container's padding.
		if(calcColumns > 1){
			width *= calcColumns;
		}
		if(calcRows > 1){
			if(numOfcomponents > calcRows * calcColumns){
				height *= (numOfcomponents / calcColumns  + (numOfcomponents % calcColumns == 0 ? 0 : 1));
			}else{
				height *= calcRows;
			}
		}		
		return new Dimension(parent.getStyle().getPadding(Component.LEFT) + width + parent.getStyle().getPadding(Component.RIGHT), parent.getStyle().getPadding(Component.TOP) + height + parent.getStyle().getPadding(Component.BOTTOM));
	}
	
	/**
	 * Tries each row count from rows downward while columns * rows still holds every component.
	 * Each try uses ceil(n / rows) columns, so the configured column count is never exceeded, and
	 * the grid closest to square wins. Ties go to the grid with more columns than rows. For
	 * example, 6 items in a 4x4 grid give 4x2, then 3x2, then 2x3, and 2x3 is chosen.
	 */
	private void adjustRowsAndColumns (int numOfcomponents){
		calcColumns = columns;
		calcRows = rows;
		int bestIterationVal = Integer.MAX_VALUE;
		int possibleRows = 0;
		int possibleColumns = 0;
		for (int iterationRow = rows ; iterationRow > 0 && columns * iterationRow >= numOfcomponents ; iterationRow --) {
			int possibleColumnsNumber = numOfcomponents / iterationRow + (numOfcomponents % iterationRow == 0 ? 0 : 1);
			int currentIterationval = Math.abs(possibleColumnsNumber - iterationRow);
			//if there is a more optimized grid 
			if(currentIterationval < bestIterationVal || currentIterationval == bestIterationVal && (possibleColumnsNumber > iterationRow)){
				bestIterationVal = currentIterationval;
				possibleRows = iterationRow;
				possibleColumns = possibleColumnsNumber;
			}
		}		
		// With 0 components the best pair found has 0 columns, so the configured counts are kept.
		if(possibleColumns > 0 && possibleRows > 0){
			calcColumns = possibleColumns;
			calcRows = possibleRows;
		}
	}
	
	/**
	 * Only the Component.LEFT bit is read, and it centers the last row.
	 */
	public void setLayoutAlign (int align) {
		m_align = align;
	} 

}
