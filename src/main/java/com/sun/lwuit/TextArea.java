package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.text.IAutoCompleteDictionary;
import com.sun.lwuit.util.EventDispatcher;

import java.util.Vector;

/**
 * Multi-line text. The text is wrapped into rows at the component's inner width: at line breaks,
 * at spaces, and inside words that are wider than a row. An editable text area is edited
 * natively through Display.editString when clicked.
 */
public class TextArea extends Component {
    /**
     * Input constraints, as the native editor reads them
     */
    public static final int ANY = 0;
    public static final int PHONENUMBER = 3;
    public static final int PASSWORD = 0x10000;

    private String m_text = "";
    private int m_rows = 1;
    int m_columns = 1;
    private int m_rowsGap = 2;
    private int m_constraint = ANY;
    private int m_alignment = LEFT;
    private boolean m_editable = true;
    boolean m_singleLine;
    private boolean m_autoEditOnFocus;
    private boolean m_growByContent = true;
    int m_maxSize;
    int m_imeAction;
    IAutoCompleteDictionary m_autoComplete;
    private EventDispatcher m_actionListeners;

    private Vector m_rowStrings;
    private int m_rowsWidth;

    public TextArea() {
        initUIID("TextArea");
        setFocusable(true);
    }

    // ---- text and rows ----

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text == null ? "" : text;
        m_rowStrings = null;
        setShouldCalcPreferredSize(true);
        repaint();
    }

    /**
     * The number of rows the text wraps into
     */
    public int getLines() {
        return getRowStrings().size();
    }

    /**
     * The text of a wrapped row
     */
    public String getTextAt(int line) {
        return (String) getRowStrings().elementAt(line);
    }

    /**
     * Rows shown: the rows set, or more when growing with the content
     */
    public int getActualRows() {
        return m_growByContent ? Math.max(m_rows, getLines()) : m_rows;
    }

    private Vector getRowStrings() {
        Style s = getStyle();
        int width = getWidth();
        if (width <= 0) {
            // not laid out yet: the screen's width, or the width of the columns without a screen
            width = Display.getInstance().getDisplayWidth(getComponentForm());
            if (width <= 0) {
                width = s.getFont().charWidth(getWidestChar()) * m_columns + s.getPadding(LEFT) + s.getPadding(RIGHT);
            }
        }
        width -= s.getPadding(LEFT) + s.getPadding(RIGHT);
        if (m_rowStrings == null || width != m_rowsWidth) {
            m_rowsWidth = width;
            m_rowStrings = wrap(m_text, s.getFont(), width, m_singleLine);
        }
        return m_rowStrings;
    }

    /**
     * Splits the text into rows no wider than width. A single line area only splits at line
     * breaks.
     */
    static Vector wrap(String text, Font font, int width, boolean singleLine) {
        Vector rows = new Vector();
        int len = text.length();
        int start = 0;
        while (start < len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            if (start == end) {
                rows.addElement("");
            }
            int lineStart = start;
            while (lineStart < end) {
                if (singleLine || width <= 0) {
                    rows.addElement(text.substring(lineStart, end));
                    break;
                }
                int fit = lineStart;
                int lastSpace = -1;
                int w = 0;
                while (fit < end) {
                    char c = text.charAt(fit);
                    w += font.charWidth(c);
                    if (w > width) {
                        break;
                    }
                    if (c == ' ') {
                        lastSpace = fit;
                    }
                    fit++;
                }
                if (fit >= end) {
                    rows.addElement(text.substring(lineStart, end));
                    break;
                }
                // break after the last space that fits, else inside the word (at least a char)
                int breakAt = lastSpace > lineStart ? lastSpace : Math.max(fit, lineStart + 1);
                rows.addElement(text.substring(lineStart, breakAt));
                lineStart = breakAt;
                while (lineStart < end && text.charAt(lineStart) == ' ') {
                    lineStart++;
                }
            }
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        return rows;
    }

    public int getRows() {
        return m_rows;
    }

    public void setRows(int rows) {
        m_rows = rows;
        setShouldCalcPreferredSize(true);
    }

    public int getColumns() {
        return m_columns;
    }

    public void setColumns(int columns) {
        m_columns = columns;
        setShouldCalcPreferredSize(true);
    }

    /**
     * Pixels between rows
     */
    public int getRowsGap() {
        return m_rowsGap;
    }

    public void setRowsGap(int rowsGap) {
        m_rowsGap = rowsGap;
        setShouldCalcPreferredSize(true);
    }

    /**
     * The widest character, used to size the columns
     */
    public static char getWidestChar() {
        return 'W';
    }

    public boolean isSingleLineTextArea() {
        return m_singleLine;
    }

    public void setSingleLineTextArea(boolean singleLine) {
        m_singleLine = singleLine;
        m_rowStrings = null;
        setShouldCalcPreferredSize(true);
    }

    public boolean isGrowByContent() {
        return m_growByContent;
    }

    public void setGrowByContent(boolean growByContent) {
        m_growByContent = growByContent;
        setShouldCalcPreferredSize(true);
    }

    public void setAlignment(int align) {
        m_alignment = align;
        repaint();
    }

    /**
     * The alignment with LEFT and RIGHT exchanged for a right-to-left area
     */
    public int getAbsoluteAlignment() {
        if (isRTL()) {
            if (m_alignment == LEFT) {
                return RIGHT;
            }
            if (m_alignment == RIGHT) {
                return LEFT;
            }
        }
        return m_alignment;
    }

    /**
     * Input constraint (ANY, PHONENUMBER, PASSWORD ...) used by the native editor
     */
    public int getConstraint() {
        return m_constraint;
    }

    public void setConstraint(int constraint) {
        m_constraint = constraint;
        repaint();
    }

    public int getMaxSize() {
        return m_maxSize;
    }

    public int getImeAction() {
        return m_imeAction;
    }

    public IAutoCompleteDictionary getAutoComplete() {
        return m_autoComplete;
    }

    public boolean isSelected() {
        return hasFocus();
    }

    /**
     * True when the whole text is selected, so an edit replaces it
     */
    public boolean isTextSelected() {
        return false;
    }

    // ---- editing ----

    public boolean isEditable() {
        return m_editable;
    }

    public void setEditable(boolean editable) {
        m_editable = editable;
    }

    /**
     * When true the native editor opens as soon as the area gets the focus
     */
    public void setAutoEditOnFocus(boolean autoEditOnFocus) {
        m_autoEditOnFocus = autoEditOnFocus;
    }

    /**
     * Commits a pending change of the text; subclasses add their own work after it.
     */
    public void commitChange() {
    }

    /**
     * The native edit ended with the text: it is set and the action listeners are told.
     */
    public void onEditComplete(String text) {
        setText(text);
        commitChange();
        if (m_actionListeners != null) {
            m_actionListeners.fireActionEvent(new ActionEvent(this));
        }
    }

    /**
     * The listener is told when an edit completes
     */
    public void addActionListener(ActionListener l) {
        if (m_actionListeners == null) {
            m_actionListeners = new EventDispatcher();
        }
        m_actionListeners.addListener(l);
    }

    /**
     * A click on an editable area opens the native editor
     */
    protected void fireClicked() {
        if (m_editable) {
            Display.getInstance().editString(this);
        }
    }

    protected boolean isSelectableInteraction() {
        return m_editable;
    }

    public void pointerReleased(int x, int y) {
        if (m_editable) {
            fireClicked();
        }
    }

    public void keyReleased(int keyCode) {
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE) {
            fireClicked();
        }
    }

    protected void focusGainedInternal() {
        super.focusGainedInternal();
        if (m_autoEditOnFocus) {
            fireClicked();
        }
    }

    // ---- look ----

    public void styleChanged(String propertyName, Style source) {
        m_rowStrings = null;
        super.styleChanged(propertyName, source);
    }

    public void paint(Graphics g) {
        if (!Display.getInstance().isEditing(this)) {
            UIManager.getInstance().getLookAndFeel().drawTextArea(g, this);
        }
    }

    protected Dimension calcPreferredSize() {
        return UIManager.getInstance().getLookAndFeel().getTextAreaSize(this, true);
    }

    protected Dimension calcScrollSize() {
        return UIManager.getInstance().getLookAndFeel().getTextAreaSize(this, false);
    }
}
