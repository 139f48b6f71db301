/*
 * Wraps a TMFont and adds optional effects, held as a bit mask plus values for each effect. The
 * use and set methods only change fields on this object. Each measuring or drawing call first
 * pushes the enabled effects into the wrapped font through applyEffects, then delegates, then sets
 * the wrapped font's effect back to 0, so the effects last only for that one call. Ascent,
 * baseline, draw state and the calculation font are passed through without applying effects.
 */
package com.welrevia.dalranor.fonts;

import com.sun.lwuit.Graphics;

/**
 * Class that wraps a TMFont component, and enable using extra effects on that
 * type of fonts (e.g. gradient).
 * 
 */
class EffectFont extends TMFont {

  TMFont m_font;
  /**
   * Effect bit mask read by applyEffects. It starts at 0, so a new wrapper draws like the wrapped
   * font until a use or set method turns a bit on.
   */
  int m_effects;

  int m_strokeColor;
  int m_strokePower;

  public int m_gradientFrom;
  public int m_gradientTo;

  int m_opacityDegree;
  int m_highLightColor;

  /**
   * Constructor
   */
  public EffectFont(TMFont font) {
    m_font = font;
    m_effects = 0;

    m_strokeColor = 0xFFFFFF;
    m_strokePower = 60;

    m_gradientFrom = 0x000;
    m_gradientTo = 0x0ff;
    m_opacityDegree = 100;
    m_highLightColor = 0xFF0000;

  }

  /**
   * Applies effects on the font: gradient, stroke e.t.c.
   * Bits: 1 underline, 2 stroke, 4 gradient, 8 opacity, 16 highlight.
   */
  private void applyEffects() {
    // The whole mask goes first, and the value setters below run only for bits that are set, so
    // stored values are ignored while their bit is off. For example, after useStroke(true) and
    // useGradient(true) the mask is 6, and only the stroke and gradient values are pushed.
    m_font.setEffect(m_effects);
    if ((m_effects & 2) == 2) {
      m_font.setStrokeValues(m_strokeColor, m_strokePower);
    }
    if ((m_effects & 4) == 4)
      m_font.setGradientValues(m_gradientFrom, m_gradientTo);

    if ((m_effects & 8) == 8) {
      m_font.setOpacityDegree(m_opacityDegree);
    }
    if ((m_effects & 0x10) == 0x10) {
      m_font.setHightLightColor(m_highLightColor);
    }

  }

  /** {@inheritDoc} */
  public void useGradient(boolean use) {
    if (use) {
      m_effects |= 4;
    } else {
      // Clears only bit 4 and leaves the other effects as they are.
      m_effects &= ~4;
    }
  }

  /** {@inheritDoc} */
  public void useStroke(boolean use) {

    if (use) {
      m_effects |= 2;
    } else {
      m_effects &= ~2;
    }
  }

  /** {@inheritDoc} */
  public void useUnderLine(boolean use) {
    if (use) {
      m_effects |= 1;
    } else {
      m_effects &= ~1;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void useHightLight(boolean hightLighted) {
    if (hightLighted) {
      m_effects |= 0x10;
    } else {
      m_effects &= ~0x10;
    }
  }

  /** {@inheritDoc} */
  public void setGradientValues(int m_gradientFrom, int m_gradientTo) {
    // Only stores the colors; they reach the wrapped font once bit 4 is set through
    // useGradient(true).
    this.m_gradientFrom = m_gradientFrom;
    this.m_gradientTo = m_gradientTo;
  }

  /** {@inheritDoc} */
  public void setOpacityDegree(int moOpacityDegree) {
    m_opacityDegree = moOpacityDegree;
    // Unlike the other setters, setting the degree also turns on bit 8, so opacity applies from
    // the next measure or draw call.
    m_effects |= 8;
  }

  /** {@inheritDoc} */
  public void setStrokeValues(int strokeColor, int strokePower) {
    m_strokeColor = strokeColor;
    m_strokePower = strokePower;
  }

  /** {@inheritDoc} */
  public void setHightLightColor(int highLightColor) {
    m_highLightColor = highLightColor;
  }

  /** {@inheritDoc} */
  public int getAscent() {
    return m_font.getAscent();
  }

  /** {@inheritDoc} */
  public void setDrawState(boolean state) {
    m_font.setDrawState(state);
  }

  /** {@inheritDoc} */
  public TMFont getFontForCalculations() {
    return m_font.getFontForCalculations();
  }

  /** {@inheritDoc} */
  public int charWidth(char ch) {
    applyEffects();

    int w = m_font.charWidth(ch);
    // The width is taken while the effects are applied, and then the wrapped font is reset to no
    // effects.
    m_font.setEffect(0);
    return w;
  }

  /** {@inheritDoc} */
  public int getHeight() {
    applyEffects();
    int h = m_font.getHeight();
    m_font.setEffect(0);
    return h;
  }

  /** {@inheritDoc} */
  public void drawChar(Graphics g, char character, int x, int y) {

    applyEffects();
    m_font.drawChar(g, character, x, y);
    m_font.setEffect(0);
  }

  /** {@inheritDoc} */
  public void drawChars(Graphics g, char[] data, int offset, int length, int x, int y) {
    applyEffects();
    m_font.drawChars(g, data, offset, length, x, y);
    m_font.setEffect(0);
  }

  /** {@inheritDoc} */
  public int getBaseline() {

    return m_font.getBaseline();
  }

  /** {@inheritDoc} */
  public int charsWidth(char[] ch, int offset, int length) {
    applyEffects();

    int w = m_font.charsWidth(ch, offset, length);
    m_font.setEffect(0);
    // Besides clearing the mask, this puts the wrapped font's opacity back to 100, the same value
    // the constructor uses as its default.
    m_font.setOpacityDegree(100);
    return w;
  }

  /** {@inheritDoc} */
  public String getId() {
    // For example, with only stroke enabled and the default values, the id gets
    // ",stroke_color=16777215,stroke_power=60" appended. The underline and highlight bits add
    // nothing to the id.
    String id = getDefaultId(m_eSize, m_eStyle);
    if ((m_effects & 2) == 2) {
      id += "," + "stroke_color=" + Integer.toString(m_strokeColor) + ",stroke_power="
          + Integer.toString(m_strokePower);
    }
    if ((m_effects & 4) == 4) {
      id += "," + "gradient=" + "<" + Integer.toString(m_gradientFrom) + "," + Integer.toString(m_gradientTo) + ">";
    }
    if ((m_effects & 8) == 8) {
      id += "," + "opacity=" + Integer.toString(m_opacityDegree);
    }
    return id;
  }

  /** {@inheritDoc} */
  public int getType() {
    return 4;
  }

  /** @inheritDoc */
  public String toString() {
    return m_font.toString();
  }

  /** @inheritDoc */
  public int charsWidthByPixels(char[] ch, int offset, int length, int pixelsLen) {
    applyEffects();
    int index = m_font.charsWidthByPixels(ch, offset, length, pixelsLen);
    m_font.setEffect(0);
    return index;
  }

  @Override
  public int getKerning(char currChar, char nextChar) {
    applyEffects();
    int k = m_font.getKerning(currChar, nextChar);
    m_font.setEffect(0);
    return k;
  }
}
