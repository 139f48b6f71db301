/*
 * Lists the theme names available to the look and feel.
 */
package com.welrevia.dalranor;

public class ConstLookAndFeel {
   static public final String[] THEMES = { "main_theme" };
}
