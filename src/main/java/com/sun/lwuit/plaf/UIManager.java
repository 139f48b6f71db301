package com.sun.lwuit.plaf;

import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Image;

import java.util.Hashtable;

/**
 * The theme: the styles of the components by UIID and state, extension values by UIID and key,
 * and the installed look and feel. One instance exists; a subclass (TMUIManager) may create it
 * and store it in instance before anyone asks.
 *
 * This base reads a flat theme table whose keys are "UIID.property" for the plain state and
 * "sel#UIID.property", "press#UIID.property" and "dis#UIID.property" for the selected, pressed and
 * disabled ones. The UIID "" is the master style whose values every plain style starts from; the
 * other states start from the plain style of their UIID.
 * Properties: fgColor, bgColor, bgSelectionColor, fgSelectionColor (Integer or hex String),
 * transparency (Integer or String), font (Font), bgImage, fgImage (Image), border (Border), bgType
 * (Number), margin and padding (int[] or "top,bottom,left,right"). Any other key is an extension
 * read by getExtension and its typed forms.
 *
 * Each getComponent...Style call returns a new Style, so every component can change its own.
 */
public class UIManager {
    public static UIManager instance;

    private static final String[] STATE_PREFIX = {"", "sel#", "press#", "dis#"};

    private Hashtable m_themeProps = new Hashtable();
    /**
     * Theme styles built so far, by state prefix and UIID; dropped by freeRAM and rebuilt on use.
     */
    private Hashtable m_styleCache = new Hashtable();
    private LookAndFeel m_lookAndFeel;
    private boolean m_bidiAlgorithm;
    private boolean m_arabicUi;

    protected UIManager() {
    }

    public static UIManager getInstance() {
        if (instance == null) {
            instance = new UIManager();
        }
        return instance;
    }

    /**
     * The installed look and feel; a DefaultLookAndFeel until one is set.
     */
    public LookAndFeel getLookAndFeel() {
        if (m_lookAndFeel == null) {
            m_lookAndFeel = new DefaultLookAndFeel();
        }
        return m_lookAndFeel;
    }

    public void setLookAndFeel(LookAndFeel lookAndFeel) {
        m_lookAndFeel = lookAndFeel;
    }

    /**
     * Replaces the theme. Styles already handed out keep their values.
     */
    public void setThemeProps(Hashtable themeProps) {
        m_themeProps = themeProps != null ? themeProps : new Hashtable();
        m_styleCache.clear();
    }

    /**
     * Drops the styles built from the theme; they are built again when asked for.
     */
    public void freeRAM() {
        m_styleCache.clear();
    }

    /**
     * Switches the right-to-left reordering of text; arabicUi tells that the interface language
     * is Arabic (letters joined as well as reordered).
     */
    public void toggleBidiAlgorithm(boolean bidiAlgorithm, boolean arabicUi) {
        m_bidiAlgorithm = bidiAlgorithm;
        m_arabicUi = arabicUi;
    }

    public boolean isBidiAlgorithm() {
        return m_bidiAlgorithm;
    }

    public boolean isArabicUi() {
        return m_arabicUi;
    }

    // ---- styles

    public boolean hasStyle(String id) {
        return themeStyle(id, 0) != null;
    }

    public Style getComponentStyle(String id) {
        Style s = themeStyle(id, 0);
        return s != null ? new Style(s) : newStyle();
    }

    /**
     * The selected style; without one in the theme, the plain style, whose colours become the
     * selection colours in style compatibility mode.
     */
    public Style getComponentSelectedStyle(String id) {
        Style s = themeStyle(id, 1);
        if (s != null) {
            return new Style(s);
        }
        s = getComponentStyle(id);
        if (Style.isStyleCompatibilityMode()) {
            s.setBgColor(s.getBgSelectionColor(), true);
            s.setFgColor(s.getFgSelectionColor(), true);
        }
        return s;
    }

    /**
     * The pressed style; without one in the theme, the selected style.
     */
    public Style getComponentPressedStyle(String id) {
        Style s = themeStyle(id, 2);
        return s != null ? new Style(s) : getComponentSelectedStyle(id);
    }

    /**
     * The disabled style; without one in the theme, the plain style drawn in the look and
     * feel's disable colour.
     */
    public Style getComponentDisabledStyle(String id) {
        Style s = themeStyle(id, 3);
        if (s != null) {
            return new Style(s);
        }
        s = getComponentStyle(id);
        s.setFgColor(getLookAndFeel().getDisableColor(), true);
        return s;
    }

    /**
     * One value of a style, numbered like the theme's style fields: 0 fg colour, 1 bg colour
     * (Integer), 2 transparency (Byte), 3 padding, 4 margin (int[] top, bottom, left, right),
     * 5 font, 6 border, 7 fg image, 8 bg image, 9 background type (Integer). State -1 reads the
     * master style. Null when the theme has no such style.
     */
    public Object getTypeOfStyle(String id, int state, int exType) {
        Style s = state == -1 ? themeStyle("", 0) : themeStyle(id, state);
        if (s == null) {
            return null;
        }
        switch (exType) {
            case 0:
                return new Integer(s.getFgColor());
            case 1:
                return new Integer(s.getBgColor());
            case 2:
                return new Byte(s.getBgTransparency());
            case 3:
                return new int[] {s.getPadding(Component.TOP), s.getPadding(Component.BOTTOM),
                        s.getPadding(Component.LEFT), s.getPadding(Component.RIGHT)};
            case 4:
                return new int[] {s.getMargin(Component.TOP), s.getMargin(Component.BOTTOM),
                        s.getMargin(Component.LEFT), s.getMargin(Component.RIGHT)};
            case 5:
                return s.getFont();
            case 6:
                return s.getBorder();
            case 7:
                return s.getFgImage();
            case 8:
                return s.getBgImage();
            case 9:
                return new Integer(s.getBackgroundType());
            default:
                return null;
        }
    }

    private Style newStyle() {
        Style master = themeStyle("", 0);
        return master != null ? new Style(master) : new Style();
    }

    /**
     * The theme's style of a UIID in a state: the master values overlaid with the UIID's own.
     * Null when the theme names no property of that UIID and state.
     */
    private Style themeStyle(String id, int state) {
        if (id == null) {
            id = "";
        }
        String prefix = STATE_PREFIX[state] + id + ".";
        Style s = (Style) m_styleCache.get(prefix);
        if (s != null) {
            return s;
        }
        // a state starts from the UIID's plain style, the plain style from the master
        Style base = state != 0 ? themeStyle(id, 0) : null;
        if (base == null && (id.length() > 0 || state != 0)) {
            base = themeStyle("", 0);
        }
        s = base != null ? new Style(base) : new Style();
        boolean found = false;
        String[] props = {"fgColor", "bgColor", "bgSelectionColor", "fgSelectionColor", "transparency", "font",
                "bgImage", "fgImage", "border", "bgType", "margin", "padding"};
        for (int i = 0; i < props.length; i++) {
            Object v = m_themeProps.get(prefix + props[i]);
            if (v != null) {
                found = true;
                applyProperty(s, i, v);
            }
        }
        if (!found) {
            return null;
        }
        s.modifiedFlag = 0;
        m_styleCache.put(prefix, s);
        return s;
    }

    private static void applyProperty(Style s, int prop, Object v) {
        switch (prop) {
            case 0:
                s.setFgColor(toInt(v, 16), true);
                break;
            case 1:
                s.setBgColor(toInt(v, 16), true);
                break;
            case 2:
                s.setBgSelectionColor(toInt(v, 16));
                break;
            case 3:
                s.setFgSelectionColor(toInt(v, 16));
                break;
            case 4:
                s.setBgTransparency(toInt(v, 10), true);
                break;
            case 5:
                s.setFont((Font) v, true);
                break;
            case 6:
                s.setBgImage((Image) v, true);
                break;
            case 7:
                s.setFgImage((Image) v, true);
                break;
            case 8:
                s.setBorder((Border) v, true);
                break;
            case 9:
                s.setBackgroundType((byte) toInt(v, 10), true);
                break;
            default: {
                int[] sides = toSides(v);
                boolean margin = prop == 10;
                int[] order = {Component.TOP, Component.BOTTOM, Component.LEFT, Component.RIGHT};
                for (int i = 0; i < 4; i++) {
                    if (margin) {
                        s.setMargin(order[i], sides[i], true);
                    } else {
                        s.setPadding(order[i], sides[i], true);
                    }
                }
            }
        }
    }

    private static int toInt(Object v, int radix) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return (int) Long.parseLong(v.toString().trim(), radix);
    }

    private static int[] toSides(Object v) {
        if (v instanceof int[]) {
            return (int[]) v;
        }
        int[] sides = new int[4];
        String str = v.toString();
        int start = 0;
        for (int i = 0; i < 4; i++) {
            int comma = str.indexOf(',', start);
            String part = comma < 0 ? str.substring(start) : str.substring(start, comma);
            sides[i] = Integer.parseInt(part.trim());
            if (comma < 0) {
                break;
            }
            start = comma + 1;
        }
        return sides;
    }

    // ---- extensions

    /**
     * The theme value of a key that is not a style property, under "UIID.key".
     */
    public Object getExtension(String id, String key) {
        if (id == null || key == null) {
            return null;
        }
        return m_themeProps.get(id + "." + key);
    }

    public boolean getExtensionBool(String id, String key) {
        Object v = getExtension(id, key);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    public int getExtensionInt(String id, String key) {
        Object v = getExtension(id, key);
        return v != null ? toInt(v, 10) : 0;
    }

    /**
     * A colour extension, an Integer or a hex String; 0 when missing.
     */
    public int getExtensionColor(String id, String key) {
        Object v = getExtension(id, key);
        return v != null ? toInt(v, 16) : 0;
    }

    public int[] getExtensionIntArr(String id, String key) {
        return (int[]) getExtension(id, key);
    }

    public String getExtensionTxt(String id, String key) {
        Object v = getExtension(id, key);
        return v != null ? v.toString() : null;
    }

    public Font getExtensionFont(String id, String key) {
        return (Font) getExtension(id, key);
    }
}
