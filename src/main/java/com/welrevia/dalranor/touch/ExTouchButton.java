/*
 * A touch button whose content sits in a BorderLayout with five slots. STYLE_CONSTS and
 * LAYOUT_CONSTS are parallel arrays indexed 0 to 4, and each child's UIID is the button's UIID
 * plus its slot suffix, so restyling the button restyles every child. Preferred size comes from
 * the style's "size" extension or the border image, kept separately for portrait and landscape and
 * chosen by the display size last passed to sizeChanged. Press and release can be routed to an
 * IPressed listener. A state change drops the optional drawing-cache snapshot that paint reuses.
 */
package com.welrevia.dalranor.touch;

import bradavik.common.DeviceConst;
import bradavik.common.util.ImageReference;
import bradavik.common.util.SoftRefImageFactory;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;

public class ExTouchButton extends TouchButton
{
    
    protected static final String[] STYLE_CONSTS = {".north", ".south", ".center", ".west", ".east"}; 
    
    /**
     * When true, initDimensions leaves both widths as set from outside and only updates heights.
     */
    boolean m_overrideTouchWidth = false;
    
    protected int m_portraitW, m_portraitH, m_landscapeW, m_landscapeH;
    
    /**
     * Optional; when set, it decides the state after a release instead of the button itself.
     */
    private IPressed        m_listener;
    /**
     * Soft-reference snapshot of the rendered button, used only while the drawing cache is
     * enabled.
     */
    private ImageReference  m_buttonSnapshotImage;
    private boolean         m_enableDrawingCache = false;
    private boolean         m_cacheInProgress = false;
    private boolean         m_dynamicSize = false;
    
    /**
     * Display size from the last sizeChanged call, used to choose between the portrait and
     * landscape size.
     */
    private int             m_currDisplayWidth,
                            m_currDisplayHeight;
    
    public static final String[] LAYOUT_CONSTS = {BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.CENTER, BorderLayout.WEST, BorderLayout.EAST};
    
    
    public ExTouchButton(Command cmd, ActionListener al, String styleName)
    {
        super(cmd, al);
        setLayout(new BorderLayout());
        setUIID(styleName);
        Display display = Display.getInstance();        
        // Calls initDimensions a second time, after setUIID has already done so, so the size
        // fields are final when construction ends.
        sizeChanged(display.getDisplayWidth(null),display.getDisplayHeight(null));
    }
    
    /**
     * The fields are not reset first, so a value from an earlier style stays if the new style
     * supplies none. A two-value size such as {100, 40} gives 100x40 in both orientations; {100,
     * 40, 160, 40} gives 100x40 portrait and 160x40 landscape.
     */
    protected void initDimensions() {
        UIManager manager = UIManager.getInstance();
        String style = getUIID();
        
        int[] size = manager.getExtensionIntArr(style, "size");
        if (size != null) {
            if (size.length == 2) {
                if (!m_overrideTouchWidth) {
                    m_portraitW = m_landscapeW = size[0];
                }
                m_portraitH = m_landscapeH = size[1];
            }
            else if (size.length == 4) {
                if (!m_overrideTouchWidth) {
                    m_portraitW = size[0]; 
                    m_landscapeW = size[2];
                }
                m_portraitH = size[1]; 
                m_landscapeH = size[3]; 
            }
        }
        m_dynamicSize = manager.getExtensionBool(style, "dynamicSize");
        Border btnBorder = getBorder();
        // For a fixed-size style, any dimension still 0 is taken from the size of the border's
        // ninth image.
        if (!m_dynamicSize && btnBorder != null && btnBorder.images != null && btnBorder.images[8] != null){
            int h = btnBorder.images[8].getHeight();            
            if (!m_overrideTouchWidth) {
                int w = btnBorder.images[8].getWidth();            
                m_portraitW = (m_portraitW == 0) ? w : m_portraitW;
                m_landscapeW = (m_landscapeW == 0) ? w : m_landscapeW;                
            }
            m_portraitH = (m_portraitH == 0) ? h : m_portraitH;
            m_landscapeH = (m_landscapeH == 0) ? h : m_landscapeH;    
        }
        // Each orientation copies the other's value when its own is still 0; for example,
        // landscape 160x40 with portrait unset becomes 160x40 in both.
        m_portraitW = (m_portraitW == 0) ? m_landscapeW : m_portraitW;
        m_landscapeW = (m_landscapeW == 0) ?  m_portraitW : m_landscapeW;
        m_portraitH = (m_portraitH == 0) ? m_landscapeH : m_portraitH;
        m_landscapeH = (m_landscapeH == 0) ?  m_portraitH : m_landscapeH;
    }
    
    /* (non-Javadoc)
     * @see TouchButton#setUIID(java.lang.String)
     */
    public void setUIID(String uiid)
    {
        super.setUIID(uiid);
        // Restyles the existing children from their current slot, so a centre child of style "Btn"
        // becomes "Btn.center".
        int size = getComponentCount();
        for(int i = 0 ; i < size ; i++)
        {
            Component comp = getComponentAt(i);
            int constraits = layoutConstraintsToPos(getLayout().getComponentConstraint(comp));
            comp.setUIID(uiid + STYLE_CONSTS[constraits]);
        }
        // The hot zone and dimensions are reloaded here because both depend on the UIID.
        m_hotZone = UIManager.getInstance().getExtensionIntArr(uiid, "hotZone");
        initDimensions();
    }
    
    public void setStateListener(IPressed listener)
    {
        m_listener = listener;
    }
    
    public IPressed getStateListener()
    {
        return m_listener;
    }
    
    /**
     * Adds a new text child to the slot; it does not replace any text added earlier.
     */
    public Component setText(int constraints, String text, int numOfRows)
    {
        Component tarea = createTextComponent(text, numOfRows);
        addComponent(constraints, tarea);
        return tarea;
    }
    
    public Component setText(int constraints, String text, int numOfRows, int oneRowAlign)
    {
        Component tarea = createTextComponent(text, numOfRows,oneRowAlign); 
        addComponent(constraints, tarea);
        return tarea;
    }
    
    /**
     * 
     * @param constraints constraints
     * @param text text to add
     * @param maxNumOfRows max number of lines
     * @param oneRowAlign only when maxNumOfRows = 1. how the text should be aligned.
     * @param isGrowingToMaxRows is the height of the component grow till maxiumu number of lines.
     * @return the created text component
     */
    public Component setText(int constraints, String text, int maxNumOfRows, int oneRowAlign, boolean isGrowingToMaxRows)
    {
        Component tarea = createTextComponent(text, maxNumOfRows,oneRowAlign, isGrowingToMaxRows); 
        addComponent(constraints, tarea);
        return tarea;
    }
    
    /**
     * Adds an empty centred label in slot 0 to 4 that shows the style's images. It returns null
     * for any other position.
     */
    public Component setContentFromStyle(int position, String name)
    {
        Component res = null;
        if(position >= 0 && position <= 4)
        {
            Image[] images = getImagesFromStyle(name, STYLE_CONSTS[position]);
            if (images != null) {
                res = new TMLabel();
                ((TMLabel)res).setRTL(isRTL());
                ((TMLabel)res).setAlignment(Label.CENTER);
                ((TMLabel)res).setVerticalAlignment(Label.CENTER);
                addComponent(position, res);
                // The UIID is set again after addComponent, which used the button's own UIID, so
                // the label follows the given style name.
                res.setUIID(name + STYLE_CONSTS[position]);
            }
        }
        return res;
    }
    public Component setContentFromStyle(int position)
    {
        // Uses the button's own style.
        return setContentFromStyle(position, getUIID());
    }
    
    /**
     * Looks up four entries, indexes 0 to 3, of the style named style plus subType, or of style
     * alone when subType is null.
     */
    protected Image[] getImagesFromStyle(String style, String subType)
    {
        UIManager manager = UIManager.getInstance();
        
        String fullStyle;
        if (subType != null)
        {
            fullStyle = style + subType;
        }
        else 
        {
            fullStyle = style;
        }
        
        Image[] images = new Image[4];
        images[0] = (Image)manager.getTypeOfStyle(fullStyle, 0, 7);
        images[1] = (Image)manager.getTypeOfStyle(fullStyle, 1, 7);
        images[2] = (Image)manager.getTypeOfStyle(fullStyle, 2, 7);
        images[3] = (Image)manager.getTypeOfStyle(fullStyle, 3, 7);
        return images;
    }
    
    public void setImage(int constraints, Image image)
    {
        Label lbl = createImage(image);
        addComponent(constraints, lbl);
    }
    
    /**
     * Constraints outside 0 to 4 are dropped silently: nothing is added, yet the setText overloads
     * still return the new component.
     */
    public void addComponent(int constraints, Component comp)
    {
        if(constraints >= 0 && constraints <= 4)
        {
            comp.setUIID(getUIID() + STYLE_CONSTS[constraints]);
            super.addComponent(LAYOUT_CONSTS[constraints], comp);
        }
    }
    
    private Component createTextComponent(String text, int numOfRows)
    {
        return createTextComponent(text, numOfRows, Label.CENTER);
    }
    
    protected Component createTextComponent(String text, int numOfRows, int oneRowAlign)
    {
        return createTextComponent(text, numOfRows,oneRowAlign, false);
    }
    
    
    // Multi-row text uses a text area, a single row uses a label.
    protected Component createTextComponent(String text, int maxNumOfRows, int oneRowAlign, boolean isGrowingToMaxRows)
    {
        Component tarea = null;
        // Above one row a read-only TMTextArea is used. With growth on, it grows up to
        // maxNumOfRows lines; otherwise it gets a fixed row count.
        if (maxNumOfRows > 1){
            TMTextArea area = new TMTextArea(text);
            if(isGrowingToMaxRows){
                area.setMaxDisplayedLines(maxNumOfRows);
            }else{
                area.setRows(maxNumOfRows);
            }
            area.setGrowByContent(isGrowingToMaxRows);
            area.setEditable(false);
            if (oneRowAlign == Label.CENTER)
            {
                area.setConstraint(2);
            }
            tarea = area;
        }else {
          TMLabel area = new TMLabel(text);
          area.setAlignment(oneRowAlign);
          // always one line, vertically centered
          area.setVerticalAlignment(Label.CENTER);
          tarea = area;
        }
        if (tarea != null){
            tarea.setRTL(isRTL());
        }
        return tarea;
    }
    
    protected Label createImage(Image image)
    {
        Label lbl = new TMLabel(image);
        lbl.setAlignment(Label.CENTER);
        return lbl;
    }
    
    
    /**
     * The listener is told before the superclass handles the press.
     */
    public boolean pressed() {
        if (m_listener != null) m_listener.pressed(this);
        return super.pressed();
    }

    /**
     * With a listener, the listener receives cancel as its second argument and decides the state.
     * Without one, an enabled button goes back to state 0.
     */
    public void released(boolean doFireEvent, boolean cancel) {
        if (m_listener != null) {
            m_listener.released(this, cancel);
        } else if (this.isEnabled()) {
            setState((byte) 0);
        }
        // An event is fired only when both flags are true and the button is enabled.
        if (doFireEvent && cancel && this.isEnabled()) fireEvent();
    }
    
    /**
     * @see TouchButton#setState(byte)
     */
    public void setState(byte state) {
        byte oldstate = getState();

        super.setState(state);

        // The stale snapshot is dropped so the next paint renders the new state.
        if (state != oldstate) { // state changed
            m_buttonSnapshotImage = null;
            invalidate();
            repaint();
        }
    }
    
    /*
     * @see com.sun.lwuit.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled)
    {
        // Enabled and focus states are copied to the direct children so they look the same as the
        // button.
        super.setEnabled(enabled);
        int size = this.getComponentCount();
        for(int i = 0 ; i < size ; i++)
        {
            Component comp = getComponentAt(i);
            comp.setEnabled(enabled);
        }
    }
    
    public void setFocus(boolean focus) {
        super.setFocus(focus);
        int size = this.getComponentCount();
        for(int i = 0 ; i < size ; i++)
        {
            Component comp = getComponentAt(i);
            comp.setFocus(focus);
        }
    }

    /**
     * Maps a BorderLayout constraint to its index in LAYOUT_CONSTS. Any value that does not match,
     * including null, counts as the centre, index 2.
     */
    protected int layoutConstraintsToPos(Object c)
    {
        int size = LAYOUT_CONSTS.length;
        for(int i = 0 ; i < size ; i++)
        {
            if(LAYOUT_CONSTS[i].equals(c))
            {
                return i;
            }
        }
        return 2;
    }
    
    private Dimension getDimension(int width, int height) {
        Dimension res = null;
        // A square display counts as portrait.
        if (width > height) {//landscape
            res = new Dimension(m_landscapeW, m_landscapeH);                            
        }
        else {//portrait
            res = new Dimension(m_portraitW, m_portraitH);
        }
                
        return res;
    }
    
    /**
     * Recomputes the size from the style on every display change. It does not revalidate the
     * layout itself.
     */
    public void sizeChanged(int w, int h) {
        m_currDisplayWidth = w;
        m_currDisplayHeight = h;
        
        initDimensions();
    }
    
    protected Dimension calcPreferredSize() {
        // The fixed size is used only for a non-dynamic style with at least one nonzero dimension;
        // otherwise the superclass measures the content.
        if (!m_dynamicSize && (m_portraitW > 0 || m_landscapeW > 0 || m_portraitH > 0 || m_landscapeH > 0)) {
            return getDimension(m_currDisplayWidth, m_currDisplayHeight);
        }
        return super.calcPreferredSize();
    }
    
    
    public void setDrawingCache(boolean enable) {
        // Has an effect only when the device enables drawing caches. Disabling the cache also
        // frees the snapshot.
        if(DeviceConst.USE_DRAWING_CACHE)
        {
            m_enableDrawingCache = enable;
            if (!enable) {
                m_buttonSnapshotImage = null;
            }
        }
    }
    
    public void paint(Graphics g) {
        
        // The cache is skipped in state 1. A paint that runs while m_cacheInProgress is set takes
        // the direct path, which also clears the flag.
        if (m_enableDrawingCache && !m_cacheInProgress && m_state != 1) {
            // The snapshot is rebuilt when it is missing or its soft-referenced image has been
            // reclaimed.
            if (m_buttonSnapshotImage == null || m_buttonSnapshotImage.m_realImage == null) {
                m_buttonSnapshotImage = (ImageReference)SoftRefImageFactory.getCacheImage(getWidth(), getHeight());
                if (m_buttonSnapshotImage != null) {
                    m_cacheInProgress = true;
                    Graphics gTmp = m_buttonSnapshotImage.getGraphics();
                    Style style = getStyle();
                    gTmp.setColor(style.getBgColor());

                    int x = getX();
                    int y = getY();

                    g.translate(-x, -y);
                    gTmp.fillRect(0, 0, getWidth(), getHeight());
                    g.translate(x, y);
                    super.paintNoClip(gTmp);
                }
            }
            // Falls back to a normal paint if the cache image could not be obtained.
            if (m_buttonSnapshotImage != null && m_buttonSnapshotImage.m_realImage != null) {
                g.drawImage(m_buttonSnapshotImage, getX(), getY());
            }
            else {
                super.paint(g);
            }
        }
        else {
            m_cacheInProgress = false;
            super.paint(g);
        }
    }
    
}
