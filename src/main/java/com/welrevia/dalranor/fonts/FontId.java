/*
 * Builds font id strings once, at class load, by calling TMFont.getDefaultId with a size index
 * from 0 to 4 and a style code of 0, 1 or 10. EffectFont.getId begins with the same call, so a
 * wrapper with no stroke, gradient or opacity bit set, and with a matching size and style, reports
 * one of these ids.
 */
package com.welrevia.dalranor.fonts;

/**
 * String that represent different fonts-types.
 *
 */
public class FontId {
  
  //multi size fonts:
  public static String PLAIN_EXSMALL = TMFont.getDefaultId(0, 0);
  public static String PLAIN_SMALL = TMFont.getDefaultId(1, 0);
  public static String PLAIN_MEDIUM = TMFont.getDefaultId(2, 0);
  public static String PLAIN_LARGE = TMFont.getDefaultId(3, 0);
  public static String PLAIN_EXLARGE = TMFont.getDefaultId(4, 0);
  
  public static String BOLD_EXSMALL = TMFont.getDefaultId(0, 1);
  public static String BOLD_SMALL = TMFont.getDefaultId(1, 1);
  public static String BOLD_MEDIUM = TMFont.getDefaultId(2, 1);
  public static String BOLD_LARGE = TMFont.getDefaultId(3, 1);
  public static String BOLD_EXLARGE = TMFont.getDefaultId(4, 1);

  /**
   * Style code 10, with the same five size indices as the groups above.
   */
  public static String RF_EXSMALL = TMFont.getDefaultId(0, 10);
  public static String RF_SMALL = TMFont.getDefaultId(1, 10);
  public static String RF_MEDIUM = TMFont.getDefaultId(2, 10);
  public static String RF_LARGE = TMFont.getDefaultId(3, 10);
  public static String RF_EXLARGE = TMFont.getDefaultId(4, 10);

}
