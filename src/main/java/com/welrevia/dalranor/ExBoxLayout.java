/*
 * Wraps a BoxLayout and adjusts its result in the mode held in m_type. Each layout pass first runs
 * the wrapped layout. ENLARGE_TO_MAX then gives every child the largest child's margin-inclusive
 * extent, SHARE_THE_REST splits the width left by TMLabel children among the other children, and
 * ALIGNMENT_VERTICAL shifts all children down to center them. Preferred size follows the same
 * mode.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.controls.TMLabel;

public class ExBoxLayout extends Layout {
   /**
    * Modes are compared for equality, not tested as bits, so only one applies at a time; any other
    * value uses the wrapped layout unchanged.
    */
   static public int ENLARGE_TO_MAX = 1;
   static public int SHARE_THE_REST = 2;
   static public int ALIGNMENT_VERTICAL = 4;
   
   private boolean m_calcWidth;
   private boolean m_calcHeight;
   private int m_maxW;
   private int m_maxH;

   int m_type;
   BoxLayout m_originLayout;

   public ExBoxLayout(BoxLayout originBox, int type) {
      m_type = type;
      m_originLayout = originBox;
   }

   /**
    * Overrides whatever mode the constructor set; only axes enabled here are equalized.
    */
   public void setCalcAsMax(boolean calcWidth, boolean calcHeight) {
      m_type = ENLARGE_TO_MAX;
      m_calcWidth = calcWidth;
      m_calcHeight = calcHeight;
   }
   public void setLayout(BoxLayout originBox) {
      m_originLayout = originBox;
   }

   /**
    * {@inheritDoc}
    */
   public Dimension getPreferredSize(Container parent) {
      Dimension d;
      if (m_type == ENLARGE_TO_MAX) {
         d = getPreferredSizeOfEnlargeToMaxComponent(parent);
      } else if (m_type == SHARE_THE_REST) {
         d = getPreferredSizeOfShareTheRest(parent);
      } else if (m_type == ALIGNMENT_VERTICAL) {
         d = m_originLayout.getPreferredSize(parent);
      } else {
         d = m_originLayout.getPreferredSize(parent);
      }
      return d;
   }

   /**
    * Example: widest preferred width plus margins 40, three children and padding 2 per side give
    * 40*3+4 = 124. The axis that is not selected keeps the wrapped layout's value.
    */
   private Dimension getPreferredSizeOfEnlargeToMaxComponent(Container parent){
      Dimension d = m_originLayout.getPreferredSize(parent);
      calcMax(parent, true);
      int size = parent.getComponentCount();
      Style st = parent.getStyle();
      if (m_calcWidth)
         d.setWidth(m_maxW*size + st.getPadding(false, Component.RIGHT) + st.getPadding(false, Component.LEFT));
      if (m_calcHeight)
         d.setHeight(m_maxH*size + st.getPadding(false, Component.TOP) + st.getPadding(false, Component.BOTTOM));
      return d;
   }

   /**
    * Width becomes the smaller screen dimension, e.g. 240 on a 240x320 display, whatever the
    * children need.
    */
   private Dimension getPreferredSizeOfShareTheRest(Container parent) {
      Dimension d = m_originLayout.getPreferredSize(parent);
      d.setWidth(Math.min(Display.getInstance().getFullScreenWidth(), 
              Display.getInstance().getFullScreenHeight()));
      return d;
   }
   /**
    * {@inheritDoc}
    */
   public void layoutContainer(Container parent) {
      // Runs first so each mode adjusts its output; the label widths and current sizes read below
      // come from this pass.
      m_originLayout.layoutContainer(parent);
      if (m_type == ENLARGE_TO_MAX) {
         layoutContainerOfEnlargeToMaxComponent(parent);
      } else if (m_type == SHARE_THE_REST) {
         layoutContainerOfSharTheRest(parent);
      } else if (m_type == ALIGNMENT_VERTICAL) {
         layoutContainerAlignmentVertical(parent);
      }
   }

   private void layoutContainerAlignmentVertical(Container parent) {
      // Half the spare height. Example: height 100 and preferred height 60 move every child down
      // 20; with no spare height nothing moves.
      int offset = (parent.getHeight() - parent.getPreferredH()) / 2;
      if (offset > 0){
         int numOfcomponents = parent.getComponentCount();
         for (int i = 0; i < numOfcomponents; i++){
            Component cmp = parent.getComponentAt(i);
            cmp.setY(cmp.getY() + offset);
         }
      }
   }

   private void layoutContainerOfSharTheRest(Container parent) {
      int width = parent.getWidth();
      int nCompsForSharing = 0;
      int length = parent.getComponentCount();
      int i, widthForComp, x=0;
      boolean isFirstNotLable = false;
      // Labels keep their width from the wrapped layout, and that width is subtracted from what
      // the other children share.
      for (i = 0; i < length; ++i) 
      {
         Component c = parent.getComponentAt(i);
         if (!(c instanceof TMLabel)) {
            nCompsForSharing++;
         } else {
            width -= c.getWidth(); 
         }
      }
      // no component shares the rest when all of them are labels
      widthForComp = nCompsForSharing > 0 ? width / nCompsForSharing : 0;      
      for (i = 0; i < length; ++i) 
      {
         Component c = parent.getComponentAt(i);
         c.setX(x);
         if (!(c instanceof TMLabel)) {
            // The first non-label child also takes the remainder of the division. Example: 100
            // pixels for 3 sharers gives 33 each, with 34 for the first.
            if (!isFirstNotLable) {
               c.setWidth(widthForComp + (width - (nCompsForSharing * widthForComp)));
            } else {
               c.setWidth(widthForComp);                  
            }
            isFirstNotLable = true;
         }
         // Children are packed left to right with no gaps.
         x += c.getWidth(); 
      }
   }

   private void layoutContainerOfEnlargeToMaxComponent(Container parent){
      Component c;
      Style s;
      int margin;
      calcMax(parent, false);
      int size = parent.getComponentCount();
      for (int i = 0; i < size; i++)
      {
         c = parent.getComponentAt(i);
         if (m_calcWidth) {
            margin = 0;
            s = c.getStyle();
            if (s != null){
               margin = s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
            }
            c.setX(m_maxW*i);
            c.setWidth(m_maxW - margin);
         }
         if (m_calcHeight) {
            margin = 0;
            s = c.getStyle();
            if (s != null){
               margin = s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
            }
            c.setY(m_maxH*i);
            c.setHeight(m_maxH - margin);
         }
      }
   }

   /**
    * preferred picks preferred sizes for sizing or current sizes for layout. An empty parent
    * leaves both maxima at 0.
    */
   private void calcMax(Container parent, boolean preferred) {
      Component c;
      Style st;
      int size = parent.getComponentCount();
      m_maxW = 0;
      m_maxH = 0;
      for (int i = 0; i < size; i++)
      {
         c = parent.getComponentAt(i);
         st = c.getStyle();
         int w = (preferred ? c.getPreferredW() : c.getWidth()) + st.getMargin(false, Component.LEFT) + st.getMargin(false, Component.RIGHT);                  
         int h = (preferred ? c.getPreferredH() : c.getHeight()) + st.getMargin(false, Component.TOP) + st.getMargin(false, Component.BOTTOM);
         if (m_calcWidth) {
            if (m_maxW>w) {
               w = m_maxW;
            }
            m_maxW = w;
         }
         if (m_calcHeight) {
            if (m_maxH>h) {
               h = m_maxH;
            }
            m_maxH = h;
         }
      }
   }   
}
