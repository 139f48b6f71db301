/*
 * Extends BorderLayout with two center constraints, CenterToDisplay and CenterNoStretch, and lays
 * out all five regions itself. addLayoutComponent stores such a child as center directly and
 * records the constraint in m_centerConstraint. getComponentConstraint reports that constraint
 * back, and layoutContainer uses it to size the center. North and south shrink the free area
 * first, then east and west, and the center takes what remains.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Style;

/**
 * This class extends BorderLayout with two new modes of center layout:
 *   CenterToDisplay - center is limited to its preferred width and centered on the container width.
 *   CenterNoStretch - center is not stretched beyond its preferred size and is centered in the free area.
 */
public class ExtBorderLayout extends BorderLayout {

   /**
    * layoutContainer positions the center only when this holds one of the three center
    * constraints.
    */
   private Object m_centerConstraint;
   
   
   /**
    * {@inheritDoc}
    */
   public void addLayoutComponent(Object name, Component cmp, Container c) {
      Component previous = null;
      boolean extented = false;
      // Extended constraints bypass the superclass and set center directly; plain "Center" only
      // records the constraint and is then handled by the superclass.
      if ("CenterToDisplay".equals(name)) {
         previous = center;
         center = cmp;
         m_centerConstraint = name;
         extented = true;
      } else {
         if ("CenterNoStretch".equals(name)) {
            previous = center;
            center = cmp;
            m_centerConstraint = name;
            extented = true;
         } else {
            if ("Center".equals(name)) {
               m_centerConstraint = name;
            }
         }
      }
      // A different child already in the center is removed from the container; re-adding the same
      // child keeps it.
      if(previous != null && previous != cmp) {
         c.removeComponent(previous);
      }
      if (!extented) {
         super.addLayoutComponent(name, cmp, c);
      }
   }

   /**
    * {@inheritDoc}
    */
   public Object getComponentConstraint(Component cmp) {
      return cmp == center ? m_centerConstraint : super.getComponentConstraint(cmp);
      
   }
   /**
    * {@inheritDoc}
    */
   public void layoutContainer(Container target) {
      Style s = target.getStyle();
      int top = s.getPadding(Component.TOP);
      // bottom and right are far edges of the free area; each placed region moves an edge inward
      // so later regions see only what remains.
      int bottom = target.getLayoutHeight() - target.getBottomGap() - s.getPadding(Component.BOTTOM);
      int left = s.getPadding(Component.LEFT);
      int right = target.getLayoutWidth() - target.getSideGap() - s.getPadding(Component.RIGHT);
      Component realEast, realWest;
      int targetWidth = target.getWidth();
      int targetHeight = target.getHeight();
      
      boolean rtl = target.isRTL();
      // In right-to-left mode the free area shifts right by the side gap.
      if(rtl) {
         left += target.getSideGap();
         right += target.getSideGap();
      }
      Component c;
      if(north != null) {
         c = north;
         s = c.getStyle();
         positionTopBottom(c, right, left, targetHeight);
         c.setY(s.getMargin(Component.TOP) + top);
         top += c.getHeight() + s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
      }
      if(south != null) {
         c = south;
         s = c.getStyle();
         positionTopBottom(c, right, left, targetHeight);
         c.setY(bottom - c.getHeight() - s.getMargin(Component.BOTTOM));
         bottom -= c.getHeight() + s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
      }
      // East and west swap sides in right-to-left containers.
      realEast = east;
      realWest = west;
      if(rtl) {
         realEast = west;
         realWest = east;
      }
      if(realEast != null) {
         c = realEast;         
         s = c.getStyle();
         positionLeftRight(realEast, targetWidth, bottom, top);
         c.setX(right - c.getWidth() - s.getMargin(Component.RIGHT));
         right -= c.getWidth() + s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
      }
      if(realWest != null) {
         c = realWest;
         s = c.getStyle();
         positionLeftRight(realWest, targetWidth, bottom, top);
         c.setX(s.getMargin(Component.LEFT) + left);
         left += c.getWidth() + s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
      }
      if(center != null) {
         c = center;
         s = c.getStyle();
         int marginLeft = s.getMargin(Component.LEFT);
         int marginRight = s.getMargin(Component.RIGHT); 
         int marginTop = s.getMargin(Component.TOP);
         int marginBottom = s.getMargin(Component.BOTTOM);
         int x, maxSize;
         // Fills the whole remaining area minus margins.
         if (m_centerConstraint == "Center")
         {
            c.setWidth(right - left - marginLeft - marginRight);
            c.setHeight(bottom - top - marginTop - marginBottom);
            c.setX(left + marginLeft);
            c.setY(top + marginTop);
         } else if (m_centerConstraint == "CenterNoStretch") {
            left += marginLeft;
            maxSize = right - marginRight - left;
            c.setWidth(Math.min(c.getPreferredW(), maxSize));
            c.setX((maxSize - c.getWidth()) / 2 + left);
            top += marginTop;
            maxSize = bottom - marginBottom - top;
            c.setHeight(Math.min(c.getPreferredH(), maxSize));
            c.setY((maxSize - c.getHeight()) / 2 + top);
         } else if (m_centerConstraint == "CenterToDisplay") {               
            int borderLayoutCenterWidth = right - left - marginLeft - marginRight;
            c.setWidth(Math.min(borderLayoutCenterWidth, c.getPreferredW()));
            c.setHeight(bottom - top - marginTop - marginBottom);               
            x = (targetWidth - c.getWidth()) / 2;
            // With a west child, an x outside the free area is reset to just after the west region
            // plus the left margin.
            if (realWest != null) {
               if ((x < left) || (x > right)){
                  x = left + marginLeft;
               }
            }
            c.setX(x);
            c.setY(top + marginTop);               
         }
      }
   }
   
   /**
    * True only for the seven constraint names handled here; null gives false.
    */
   static public boolean isConstraintValid(String constraint){
      boolean ret = false;
      if (constraint != null){
         if ("CenterToDisplay".equals(constraint)) {
            ret = true;
         } else if ("CenterNoStretch".equals(constraint)) {
            ret = true;
         } else if ("Center".equals(constraint)) {
            ret = true;
         } else if ("North".equals(constraint)) {
            ret = true;
         } else if ("South".equals(constraint)) {
            ret = true;
         } else if ("West".equals(constraint)) {
            ret = true;
         } else if ("East".equals(constraint)) {
            ret = true;
         }
      }
      return ret;
   }
   
}
