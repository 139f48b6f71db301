package com.welrevia.dalranor.controls;

import bradavik.common.AppConstants;
import bradavik.common.DeviceConst;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Lines;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.LookAndFeel;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import java.util.Vector;

/**
 * <p>
 * A non editable text area whose text is split into lines by
 * {@link GuiUtil#splitText} and painted by {@link TMLookAndFeel}.
 * <br/>
 * every line <b><u>inside</u></b> the text will be shifted for the given shift distance.
 * <br/><br/>
 * About the <b>growByContent</b> flag:
 * <br/>
 * if <u><b>true</b></u> the text will dynamically grow to take the amount of 
 * lines the text actly needs to display upto the given constraints:
 * rows, maxDisplayedLines.
 * <br/>
 * if <u><b>false</b></u> the text will be splitted upto the given amount of rows.
 * <br/><br/>
 * To get actual rows on the screen use {@link #getActualRows()}
 */
public class TMTextArea extends TextArea
{
    public static int NUMBER_OF_W_ATTACHED = 0;
    private static char CHAR_W = 'W';
    private static String STR_W = null;

    private Vector m_cacheLines;
    private boolean m_cacheEnabled = false;
    private int m_widthForRowCalculations = -1;
    private boolean m_growByContent = true;
    private boolean m_tickerEnabled = true;
    private int m_maxDisplayedLines = 500;
    private int m_minDisplayedLines = 0;
    private boolean m_needSplit;
    private boolean m_allowTextToScroll = false;
    private Lines m_lines;
    private CommitChangeListener m_commitChangeListener;
    private int m_shiftText;    
    private boolean m_inLayout = false;

    /**
     * @param text the text for the field
     * @param rows the number of rows that needs to be displayed
     * @param width the width used for row calculations
     * @param constraint the GUI constraint
     */
    public TMTextArea(String text, int rows, int width, int constraint)
    {
        super();
        setUIID("TMTextArea");
        setFocusable(false);
        super.setEditable(false);
        // Registered so that styleChanged marks the text for a new split when fonts or padding
        // change.
        getStyle().addStyleListener(this);
        
        m_lines = new Lines();
        m_lines.setBuff(text);
        setText(text);
        setConstraint(constraint);
        // setText has already run when this rejects zero or negative rows.
        if (rows <= 0) throw new IllegalArgumentException(
                "rows must be positive");
        m_widthForRowCalculations = width;
        super.setRows(rows);
        LookAndFeel laf = UIManager.getInstance().getLookAndFeel();
        setSmoothScrolling(laf.isDefaultSmoothScrolling());
        // Single-line mode is set only when exactly one row is requested.
        super.setSingleLineTextArea(rows == 1);
    }

    /**
     * We use it to disable the auto edit on focus, if the
     * AppConstants.AUTO_EDIT_ON_FOCUS() flag is not set
     */
    public void setAutoEditOnFocus(boolean autoEdit)
    {
        // The request is ignored unless AUTO_EDIT_ON_FOCUS is set.
        if (AppConstants.AUTO_EDIT_ON_FOCUS())
        {
            super.setAutoEditOnFocus(autoEdit);
        }
    }

    /**
     * Constructor for multi line text area
     * @param rows the number of rows that needs to be displayed
     * @param Width the width used for row calculations
     */
    public TMTextArea(int rows, int Width)
    {
        this("", rows, Width, 0);
    }

    /**
     * Constructor for multi line text area
     * @param text the text for the field
     * @param rows the number of rows
     * @param constraint the constraint
     */
    public TMTextArea(String text, int rows, int constraint)
    {
        this(text, rows, 0, constraint);
    }

    /**
     * Constructor for multi line text area
     * @param text the text for the field
     * @param rows the number of rows that needs to be displayed
     */
    public TMTextArea(String text, int rows)
    {
        this(text, rows, 0, 0);
    }

    /**
     * Constructor for single line text area
     * @param text the text for the field
     */
    public TMTextArea(String text)
    {
        this(text, 1, 0);
    }

    /**
     * Constructor for an empty field with the given number of rows
     * @param rows the number of rows that needs to be displayed
     */
    public TMTextArea(int rows)
    {
        this("", rows, 0);
    }

    /**
     * Constructor for an empty single line text field
     */
    public TMTextArea()
    {
        this("");
    }

    public void setColumns(int columns)
    {
        try
        {
            // Columns are ignored; a stack trace is printed and nothing changes.
            throw new Exception("Colums are not used in TMTextArea");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public void setGrowByContent(boolean growByContent)
    {
        m_growByContent = growByContent;
    }

    public boolean isGrowByContent()
    {
        return m_growByContent;
    }

    public void setText(String t)
    {
        // Null or unchanged text is ignored, so it causes no new split.
        if (t != null && !t.equals(super.getText()))
        {
            m_needSplit = true;
            super.setText(t);
        }
    }

    /**
     * Splits the text to multiple lines according to the row breaks and the
     * width available
     *
     * @param w the width used during calculations
     */
    public void splitText(int w)
    {
        if (m_needSplit)
        {
            doSplitText(w);
        }
    }

    private void doSplitText(int w)
    {
        // if needed, split text.
        m_needSplit = false;
        // Any cached drawing lines become stale after a split.
        if (m_cacheEnabled) m_cacheLines = new Vector();

        m_lines.setBuff(getText());

        // Growing or scrolling areas may split up to m_maxDisplayedLines. Fixed areas split up to
        // max(m_minDisplayedLines, rows).
        int maxLinesForTextItem = (isGrowByContent() || m_allowTextToScroll)
                ? m_maxDisplayedLines : Math.max(m_minDisplayedLines, getRows()); 
        // now, split the text with the max lines and the available width
        int rows = GuiUtil.splitText(m_lines, getStyle().getFont(), maxLinesForTextItem, w, (!m_tickerEnabled || !(hasFocus() || isSelected())));        
        // update the row number to the split result
        if (isGrowByContent() && rows != getRows())
        {
            // Rows are clamped into [min, max]. For example, 7 split lines with max 5 and min 0
            // give 5 rows.
            int cappedRows = (rows < m_maxDisplayedLines) ? rows : m_maxDisplayedLines;
            super.setRows(Math.max(m_minDisplayedLines, cappedRows));
        }
        m_widthForRowCalculations = w;
    }

    public int getWidthForRowCalculations()
    {
        // A positive cached width is used as is.
        if (m_widthForRowCalculations > 0) return m_widthForRowCalculations;
        // check if text is null (mean too big) or empty (mean not setted) &
        // then no grand in occupying width available
        boolean hasEmptyText = true;
        String txt = getText();
        if (txt != null)
        {
            hasEmptyText = txt.length() == 0;
        }
        // Zero width with empty or null text stays zero; nothing needs to be measured.
        if (m_widthForRowCalculations == 0 && hasEmptyText) return m_widthForRowCalculations;

        // okay, Lines width was not set but we have text in it,
        // so we need to pre-action ASAP taking as much width as the 
        // container allows. curr we take and force revalidate for parent
        Style st = getStyle();
        int width = 0;
        int totalPadding = st.getPadding(Component.RIGHT)
                + st.getPadding(Component.LEFT);
        // if not done width, we might actually havn't width calculated
        // or layout yet because we're on Form Transition for exmpl
        Container parent = getParent();
        // m_inLayout stops re-entry, since laying out the parent can ask this area for its width
        // again.
        if (parent != null && !m_inLayout && !parent.isInLayout()
                && parent.getWidth() > 0)
        {
            m_inLayout = true;
            parent.layoutContainer();
            m_inLayout = false;
            width = getWidth();
        }
        // if not done width we use the Form width
        if (width <= 0 || width < totalPadding)
        {
            // Falls back to the display width when layout gave no usable width.
            width = Display.getInstance().getDisplayWidth(getComponentForm());
        }
        // Padding is removed. For example, display width 240 with padding 5+5 gives 230.
        m_widthForRowCalculations = width - totalPadding;
        return m_widthForRowCalculations;
    }

    public void setWidth(int width)
    {
        super.setWidth(width);
        Style st = getStyle();
        int widthForSplit = width - st.getPadding(Component.LEFT)
                - st.getPadding(Component.RIGHT);
        // Clamped so a narrow component never splits at a negative width.
        if (widthForSplit < 0) widthForSplit = 0;
        // A changed width forces both a new preferred size and a new split.
        if (widthForSplit != m_widthForRowCalculations)
        {
            setShouldCalcPreferredSize(true);
            m_widthForRowCalculations = widthForSplit;
            m_needSplit = true;
        }
    }

    public void setDrawingCache(boolean enable)
    {
        // Has no effect unless the device enables drawing caches.
        if (DeviceConst.USE_DRAWING_CACHE)
        {
            m_cacheLines = enable ? new Vector() : null;
            m_cacheEnabled = enable;
        }
    }

    /**
     * paint the TextArea through TMLookAndFeel unless it is being edited.
     */
    public void paint(Graphics g)
    {

        // Nothing is drawn while the native editor owns this area.
        if (!Display.getInstance().isEditing(this))
        {
            if (m_cacheEnabled)
            {
                TMLookAndFeel.getInstance().drawTMTextArea(g, m_cacheLines,
                        getStyle().getBgColor(), this);
            }
            else
            {
                TMLookAndFeel.getInstance().drawTMTextArea(g, null, 0, this);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getLines()
    {
        int width = getWidthForRowCalculations();
        // Splitting is lazy and happens here at the latest.
        splitText(width);        
        return m_lines.m_lnCount;
    }

    /**
     * {@inheritDoc}
     */
    protected Dimension calcPreferredSize()
    {
        return TMLookAndFeel.getInstance().getTMTextAreaSize(this, true);
    }

    /**
     * {@inheritDoc}
     */
    protected Dimension calcScrollSize()
    {
        return TMLookAndFeel.getInstance().getTMTextAreaSize(this,false);
    }

    /**
     * {@inheritDoc}
     */
    protected void laidOut()
    {
        splitText(getWidthForRowCalculations());
    }

    public int getShiftText()
    {
        // The stored shift is kept and reported as 0 while the ticker is off.
        return (!m_tickerEnabled) ? 0 : m_shiftText;
    }

    public void setShiftText(int shiftText)
    {
        this.m_shiftText = shiftText;
    }

    public void setTickerEnabled(boolean tickerEnabled)
    {
        m_tickerEnabled = tickerEnabled;
    }

    public boolean shouldTickerStart()
    {
        boolean result = true;
        // Only fixed-size areas tick. Ticking also needs a positive text space narrower than the
        // measured line.
        if (m_lines != null && !isGrowByContent())
        {
            Style style = getStyle();
            int txtW = m_lines.getLineWidth(m_lines.m_len.length - 1,
                    style.getFont());
            int textSpaceW = getWidth() - style.getPadding(Component.LEFT)
                    - style.getPadding(Component.RIGHT);

            result = (((txtW > textSpaceW) && (textSpaceW > 0))) ? true : false;
        }
        else
        {
            result = false;
        }
        return result;
    }

    public int getShiftDistance()
    {
        Style style = getStyle();
        int txtW = m_lines.getLineWidth(m_lines.m_len.length - 1,
                style.getFont());
        // Negative when the line is wider than the space inside the padding.
        return getWidth() - txtW - style.getPadding(Component.LEFT)
                - style.getPadding(Component.RIGHT);
    }

    /*
     *  (non-Javadoc)
     * @see com.sun.lwuit.TextArea#getActualRows()
     */
    public int getActualRows()
    {
        int r = getRows();
        if (isGrowByContent())
        {
            // val = Math.min(maxVal, Math.max(minVal, expectedVal))
            r = Math.min(Math.max(r, getLines()), m_maxDisplayedLines);
        }
        return r;
    }

    /*
     *  (non-Javadoc)
     * @see com.sun.lwuit.TextArea#getRows()
     */
    public int getRows()
    {
        // Never below the minimum. min 3 with 1 row reports 3.
        return Math.max(m_minDisplayedLines, super.getRows());
    }

    public void setMaxDisplayedLines(int maxDisplayedLines)
    {
        // Values of zero or below are ignored.
        if (maxDisplayedLines > 0)
        {
            this.m_maxDisplayedLines = maxDisplayedLines;
        }
    }

    public void setMinDisplayedLines(int minDisplayedLines)
    {
        // Negative values are ignored; 0 is accepted.
        if (minDisplayedLines >= 0)
        {
            this.m_minDisplayedLines = minDisplayedLines;
        }
    }

    public void styleChanged(String propertyName, Style source)
    {
        super.styleChanged(propertyName, source);
        m_needSplit = true;
    }

    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
    {
        if (shouldCalcPreferredSize) m_needSplit = true;
        super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }

    public final void commitChange()
    {
        super.commitChange();
        // The listener runs after the base commit has finished.
        if (m_commitChangeListener != null)
        {
            m_commitChangeListener.onCommitChange(this);
        }
    }

    public void onPointerSelect(int x, int y)
    {
        // Clicks fire only when editable. setEditable always passes false.
        if (isEditable())
        {
            fireClicked();
        }
    }

    public void pointerReleased(int x, int y)
    {
        // Releases outside the bounds are dropped.
        if (contains(x, y))
        {
            super.pointerReleased(x, y);
        }
    }

    public void setEditable(boolean b)
    {
        // The argument is ignored, so the area stays non-editable.
        super.setEditable(false);
    }
    
    public Lines getM_lines()
    {
        return m_lines;
    }
    public int getMaxLineWidth()
    {
        return m_lines.m_maxWidth;
    }

    protected void initRowString(){}
    
    protected String paramString()
    {
        String txtParam = getText(); 
        return super.paramString() + ", text = <" 
                                    + txtParam  
                                    + ">, text length = " 
                                    + (txtParam != null ? txtParam.length() : 0);
    }
    
    public void onEditComplete(String text)
    { 
        super.onEditComplete(text);
    }   
    
}
