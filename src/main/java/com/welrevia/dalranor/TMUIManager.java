/*
 * Builds LWUIT styles from a theme table whose SuperStyle entries are keyed by style id, with ""
 * as the master style. The values themselves are read from the DataInputStream that the table
 * holds under "dataInputStream". setThemeProps has to be called first; until then isAccessible is
 * false and createStyle returns a bare Style. A bitmask of attributes already loaded is passed
 * down the lookup chain so that SuperStyle can tell what is filled. Extension getters climb the
 * parent chain that each style names through ExtensionList[6].
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Font;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.util.Resources;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * UI manager that builds component styles from the theme's style table,
 * reading style values from the theme data stream and inheriting missing
 * values from parent styles and the master style.
 */
public class TMUIManager extends UIManager {

	/**
	 * Shared by every lookup; SuperStyle reads its blobs from it on demand.
	 */
	protected DataInputStream m_data;
	/**
	 * This is the same table passed to setThemeProps, so it also holds the stream entry next to
	 * the styles.
	 */
	public Hashtable m_styles;

	public static UIManager getInstance() {
		if (instance == null) {
			instance = new TMUIManager();
		}
		return instance;
	}

	protected TMUIManager() {
	}

	public boolean isAccessible() {
		return m_styles != null;
	}

	public void setThemeProps(Hashtable themeProps) {
		// Resetting first means a table without a stream leaves m_data null rather than keeping
		// the old one.
		resetThemeProps();
		m_data = ((DataInputStream) themeProps.get("dataInputStream"));

		m_styles = themeProps;
	}

	protected void resetThemeProps() {
		m_data = null;
		m_styles = null;
	}

	public Style getComponentStyle(String styleId) {
		return createStyle(styleId, 0);
	}

	public Style getComponentSelectedStyle(String styleId) {
		return createStyle(styleId, 1);
	}

	public Style getComponentPressedStyle(String styleId) {
		return createStyle(styleId, 2);
	}

	public Style getComponentDisabledStyle(String styleId) {
		return createStyle(styleId, 3);
	}

	/**
	 * States are 0 normal, 1 selected, 2 pressed and 3 disabled, going by the public getters. For
	 * createStyle("Button", 1) the sources are, in order: Button selected with its parents, Button
	 * normal with its parents, master selected, then master normal.
	 */
	protected Style createStyle(String styleId, int state) {
		Style style = createNewStyle();
		if (isAccessible()) {
			int bm = 0;

			// A null id is treated as the master style.
			if (styleId == null)
				styleId = "";

			// first get style from styleId and state
			bm |= fillStyleValuesForState(style, styleId, state, bm, true);

			// if state!=0, get the style from styleId and state 0
			if (state != 0) {
				bm |= fillStyleValuesForState(style, styleId, 0, bm, true);
			}

			// The master was already read above, so it is not read a second time.
			if (!styleId.equals("")) // not master style
			{
				// second, get style from master and state
				bm |= fillStyleValuesForState(style, "", state, bm, true);
				// if state!=0, get the style from master and state 0
				if (state != 0) {
					bm |= fillStyleValuesForState(style, "", 0, bm, true);
				}
			}
		}
		return style;
	}

	protected Style createNewStyle() {
		return new Style();
	}

	/**
	 * Returns the union of the incoming mask and every bit applied by this style and its
	 * ancestors; an unknown id returns loadedBm unchanged.
	 */
	protected int fillStyleValuesForState(Style style, String styleId,
			int state, int loadedBm, boolean readFromParent) {
		SuperStyle superStyle = null;

		if (styleId != null) {
			superStyle = (SuperStyle) m_styles.get(styleId);
		}

		if (superStyle != null) {
			int bmApplied = superStyle.initValuesFromBlob(style, m_data, state,
					loadedBm);

			int bm = loadedBm | bmApplied;
			String extStId;

			if (readFromParent && (extStId = getParentOfStyleId(styleId)) != null) {
				int newBm = fillStyleValuesForState(style, extStId, state, bm,
						readFromParent);
				bm = newBm;
			}
			return bm;
		} else
			return loadedBm;
	}

	public String getParentOfStyleId(String styleId) {
		return (String) getExtension(styleId, SuperStyle.ExtensionList[6]);
	}

	public boolean hasStyle(String styleId) {
		return isAccessible() ? (hasStyle(styleId, 0)) : false;
	}

	public boolean hasSelectedStyle(String styleId) {
		return (!isAccessible()) ? false : hasStyle(styleId, 1);
	}

	public boolean hasPressedStyle(String styleId) {
		return (!isAccessible()) ? false : hasStyle(styleId, 2);
	}

	public boolean hasDisabledStyle(String styleId) {
		return (!isAccessible()) ? false : hasStyle(styleId, 3);
	}

	/**
	 * True when the style or any of its ancestors has bits for the state; the master style is not
	 * consulted.
	 */
	private boolean hasStyle(String styleId, int state) {
		boolean rc = true;

		if (styleId == null)
			styleId = "";

		SuperStyle superStyle = (SuperStyle) m_styles.get(styleId);

		if (superStyle == null || superStyle.m_bmStylesTypes[state] == 0) {
			String extStId = getParentOfStyleId(styleId);
			if (extStId == null || !hasStyle(extStId, state)) {
				rc = false;
			}
		}

		return rc;
	}

	/**
	 * With state -1 the style's own values are skipped and the master is read directly; otherwise
	 * the master is used only when the style gives null.
	 */
	public Object getTypeOfStyle(String id, int state, int exType) {
		SuperStyle superStyle;
		Object ret = null;

		superStyle = id != null ? (SuperStyle) m_styles.get(id) : null;
		if (superStyle != null) {
			if (state != -1) {
				ret = superStyle.getStyleValueFromStream(this.m_data, state,
						exType);
			}
			if (ret == null) {
				superStyle = (SuperStyle) m_styles.get("");
				ret = superStyle.getStyleValueFromStream(this.m_data, state,
						exType);
			}
		}

		return ret;

	}

	/**
	 * The parent key is never inherited, so each style names its own parent and the chain cannot
	 * skip a link.
	 */
	public Object getExtension(String id, String exType) {
		SuperStyle style;
		Object ret;

		style = id != null ? (SuperStyle) m_styles.get(id) : null;
		ret = null;

		if (style != null) {
			ret = style.getExtensionValue(exType);
			if (ret == null
					&& !exType.equals(SuperStyle.ExtensionList[6] /* Parent */)) {
				String extStId = getParentOfStyleId(id);
				if (extStId != null) {
					// inherit the extension from the parent style
					ret = getExtension(extStId, exType);
				}
			}
		}
		return ret;
	}

	/**
	 * Falls back to ExtensionList[2] as the key; if no style in the chain has the value, the
	 * result is 0.
	 */
	public int getExtensionInt(String id, String ext) {
		SuperStyle superStyle = id != null ? (SuperStyle) m_styles.get(id)
				: null;
		ext = ext != null ? ext : SuperStyle.ExtensionList[2];
		Integer ret = null;
		if (superStyle != null) {
			ret = (Integer) superStyle.getExtensionValue(ext);
		}
		if (ret != null) {
			return ret.intValue();
		} else {
			id = getParentOfStyleId(id);
			return id != null ? getExtensionInt(id, ext) : 0;
		}
	}

	/**
	 * Unlike getExtensionInt, an unknown id gives false at once instead of trying its parent.
	 */
	public boolean getExtensionBool(String id, String ext) {
		SuperStyle superStyle = id != null ? (SuperStyle) m_styles.get(id)
				: null;
		if (superStyle == null) {
			return false;
		} else {
			ext = ext != null ? ext : SuperStyle.ExtensionList[1];
			Boolean ret = (Boolean) superStyle.getExtensionValue(ext);
			if (ret != null) {
				return ret.booleanValue();
			} else {
				id = getParentOfStyleId(id);
				return id != null ? getExtensionBool(id, ext) : false;
			}
		}
	}

	public int[] getExtensionIntArr(String id, String ext) {
		SuperStyle superStyle = id != null ? (SuperStyle) m_styles.get(id)
				: null;
		if (superStyle == null) {
			return null;
		} else {
			ext = ext != null ? ext : SuperStyle.ExtensionList[3];
			int ret[] = null;
			if (superStyle != null) {
				ret = (int[]) superStyle.getExtensionValue(ext);
			}
			if (ret == null) {
				id = getParentOfStyleId(id);
				ret = id != null ? getExtensionIntArr(id, ext) : null;
			}
			return ret;
		}
	}

	/**
	 * The result is 0 when neither the style nor any ancestor has the colour.
	 */
	public int getExtensionColor(String id, String ext) {
		int retColor = 0;
		SuperStyle superStyle = (SuperStyle) m_styles.get(id);
		if (superStyle != null) {
			ext = ext != null ? ext : SuperStyle.ExtensionList[4];
			Integer ret = (Integer) superStyle.getExtensionValue(ext);
			if (ret != null) {
				retColor = ret.intValue();
			} else {
				id = getParentOfStyleId(id);
				if (id != null) {
					retColor = getExtensionColor(id, ext);
				}
			}
		}

		return retColor;
	}

	/**
	 * No parent walk happens here: a missing value falls back to the style's own state-0 font
	 * through getTypeOfStyle. A String value is resolved as a font name through Resources.
	 */
	public Font getExtensionFont(String id, String ext) {
		SuperStyle superStyle = (SuperStyle) m_styles.get(id);
		if (superStyle == null) {
			return null;
		} else {
			ext = ext != null ? ext : SuperStyle.ExtensionList[5];
			Object ret = superStyle.getExtensionValue(ext);

			// fall back to the font of the style itself
			if (ret == null)
				ret = getTypeOfStyle(id, 0, 5);

			if (ret instanceof String) {
				return Resources.getInstance().getFont((String) ret);
			}

			return (Font) ret;

		}
	}

	/**
	 * Gives null when no style in the chain has the text.
	 */
	public String getExtensionTxt(String id, String ext) {
		SuperStyle superStyle = (SuperStyle) m_styles.get(id);
		if (superStyle == null) {
			return null;
		} else {
			ext = ext != null ? ext : SuperStyle.ExtensionList[0];
			String ret = (String) superStyle.getExtensionValue(ext);
			if (ret == null) {
				id = getParentOfStyleId(id);
				ret = id != null ? getExtensionTxt(id, ext) : null;
			}
			return ret;
		}
	}
}
