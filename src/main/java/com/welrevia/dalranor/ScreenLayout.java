/*
 * Positions the layered children of a screen's content pane. Each layer has a bit in the pane's
 * should-layout mask, and layoutContainer clears each bit as it lays that layer out, in an order
 * where later layers read positions that earlier ones have just set. Layers it does not handle go
 * to the screen's doLayoutLayers, and the method repeats while flagged layers remain. onAnimate
 * reruns only the dependent layout steps when the banner, notification, curtain or widget
 * animates. The layout helpers report components they move to the screen's dirty list, which both
 * entry points clear first.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.curtain.Curtain;

/**
 * The ScreenLayout used as LayoutManager of the contentPane.
 * The ScreenLayout uses the underline 'm_screen' to layout all of its sub-components.
 */
public class ScreenLayout extends XYLayout
{
    /** The current Screen this layout executes on. */
    private Screen m_screen;
    /** The ContentPane that uses this ScreenLayout as its LayoutManager. */
    private LayersContainer m_contentPane;
    /** The preset margin between border and the visible area. */
    private int[] m_paneMarginScreen;


    /** Constructor of a ScreenLayout with a Screen and the ContentPane that uses this layout. */
    public ScreenLayout(Screen parent, LayersContainer contentPane)
    {
        m_screen = parent;
        m_contentPane = contentPane;
        // The array reference is shared with the screen, so later changes to its entries show up
        // here without reassigning this field.
        m_paneMarginScreen = m_screen.m_paneMarginScreen;
    }


    //<editor-fold defaultstate="collapsed" desc=" Method getLayersPriorities ">
    /**
     * Returns layers priorities of ScreenLayout, as provided by the screen.
     * @return layers priorities
     */
    protected String[] getLayersPriorities(){return m_screen.getLayersPriorities();}
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Method layoutContainer ">
    /**
     * layoutContainer - called when any changes in ContentPane occurred.
     * Lays out every layer of the ContentPane that is marked for layout,
     * then lets the screen lay out the remaining layers.
     */
    @Override
    public void layoutContainer(Container parent)
    {
        ContentPane cp;
        if(m_contentPane.m_bmLayerShouldLayout==0)return;//no layer has changed, no need to layout again

        // Cleared first so that after this pass the dirty set holds only the components moved by
        // it.
        m_screen.zeroDirty();

        // A layer's bit in the masks is its child index in the parent container, so 1<<index
        // selects that layer.
        int notificationLayer = parent.getComponentIndex(m_screen.m_guiNtfy);
        int widgetLayer = parent.getComponentIndex(m_screen.m_widget);
        int headerLayer = parent.getComponentIndex(m_screen.m_header);
        int contentPaneLayer = parent.getComponentIndex(m_screen.m_contentPane);
        int tooltipLayer = parent.getComponentIndex(m_screen.m_tooltip);
        int carouselLayer = parent.getComponentIndex(m_screen.m_carousel);
        int bannerLayer = parent.getComponentIndex(m_screen.m_banner);
        int curtainLayer = parent.getComponentIndex(m_screen.m_curtain);
        int dialogLayer = parent.getComponentIndex(m_screen.m_dialog);
        int popupLayer = parent.getComponentIndex(m_screen.m_popup);
        // The menu and custom layers are found by name through the pane, not by component
        // reference.
        int optionsMenuLayer = m_contentPane.getLayerNum("OptonsMenu");
        int optionsSubMenuLayer = m_contentPane.getLayerNum("OptionsSubMenu");
        int custLayer = m_contentPane.getLayerNum("CustLayer");

        Notification notification = m_screen.m_notification;
        Widget widget = m_screen.m_widget;
        Header header = m_screen.m_header;
        Container contentPane = m_screen.m_contentPane;
        Tooltip tooltip=m_screen.m_tooltip;
        Carousel carousel=m_screen.m_carousel;
        Banner banner=m_screen.m_banner;
        Curtain curtain=m_screen.m_curtain;
        TMDialog dialog=m_screen.m_dialog;
        Component popup=m_screen.m_popup;

       // A name-derived index can lie past the end of the child list; such a layer has no
       // component yet and is skipped below.
       Component optionsMenu = parent.getComponentCount()<=optionsMenuLayer ? null : parent.getComponentAt(optionsMenuLayer);
       Component optionsSubMenu = parent.getComponentCount()<=optionsSubMenuLayer ? null : parent.getComponentAt(optionsSubMenuLayer);
       Component custComponent = parent.getComponentCount()<=custLayer ? null : parent.getComponentAt(custLayer);
       
        cp = (ContentPane)parent;
        // Only layers that are both flagged and present are handled, e.g. should-layout 0b1011
        // with exists 0b0011 gives bm 0b0011.
        int bm=cp.m_bmLayerShouldLayout&cp.m_bmLayersExist;
        // Kept unchanged so the screen callback can see which layers were requested in this pass.
        int origBm=bm;

        // The notification goes first because the header and widget positions read its pushed
        // height.
        if(notification != null && (bm&1<<notificationLayer) != 0 ){
            bm&=~(1<<notificationLayer);
            layoutNotification(notification);
        }
        // The widget is laid out at most once per pass, at a point chosen by its anchor bits: 0x40
        // before the header, 2 after the header, 0x100 after the banner, 4, 8 or 0x10 after the
        // content pane, and any other anchor at the very end.
        int widgetAnchor= widget==null ? 0 : widget.getValidAnchor(); 
       
        if(widget != null && (bm&1<<widgetLayer) != 0 && (widgetAnchor&0x40) != 0){
            bm&=~(1<<widgetLayer);
            layoutWidget(widget);
        }
        if(header != null && (bm&1<<headerLayer) != 0){
            bm&=~(1<<headerLayer);
            layoutHeader(header);
            // A tooltip with anchor bit 1 depends on the header, so it is flagged again even if it
            // was not requested.
            if(tooltip!=null&&(tooltip.m_anchor&1)!=0) bm|=(1<<tooltipLayer);
        }
        if(widget != null && (bm&1<<widgetLayer) != 0 && (widgetAnchor&2) != 0){
            bm&=~(1<<widgetLayer);
            layoutWidget(widget);
        }
        if(tooltip!=null&&(bm&1<<tooltipLayer)!=0 && (tooltip.m_anchor&1)!=0){
            bm&=~(1<<tooltipLayer);
            layoutTooltip(tooltip);
        }
        if(banner!=null && (bm&1<<bannerLayer)!=0){
            bm&=~(1<<bannerLayer);
            layoutBanner(banner);
        }
        if(widget != null && (bm&1<<widgetLayer) != 0 && (widgetAnchor&0x100) != 0){
            bm&=~(1<<widgetLayer);
            layoutWidget(widget);
        }
        // The content pane comes after the header, the top widgets and the banner because its y
        // and height are derived from their heights.
        if(contentPane != null && (bm&1<<contentPaneLayer) != 0){
            bm&=~(1<<contentPaneLayer);
            layoutContentPane(contentPane);
         }
        if(widget != null && (bm&1<<widgetLayer) != 0 && (widgetAnchor&4) != 0){
            bm&=~(1<<widgetLayer);
            layoutWidget(widget);
        }
        if(widget != null && (bm&1<<widgetLayer) != 0 && ((widgetAnchor&8) != 0 || (widgetAnchor&0x10) != 0)){
            bm&=~(1<<widgetLayer);
            layoutWidget(widget);
        }
        // Tooltips without anchor bit 1 come after the content pane, since layoutTooltip reads the
        // pane's y and height.
        if(tooltip!=null&&(bm&1<<tooltipLayer)!=0){
            bm&=~(1<<tooltipLayer);
            layoutTooltip(tooltip);
        }
        // The carousel is pinned to the origin at its preferred size, and its stored origin is
        // reset to match.
        if(carousel!=null&&(bm&1<<carouselLayer)!=0){
            bm&=~(1<<carouselLayer);
            carousel.setSize(carousel.getPreferredSize());
            carousel.m_origX = 0;
            carousel.m_origY = 0;
            carousel.setY(0);
            carousel.setX(0);
        }
        // The curtain follows the content pane because it is aligned to the pane's bottom edge.
        if(curtain!=null&&(bm&1<<curtainLayer)!=0){
            bm&=~(1<<curtainLayer);
            layoutCurtain(curtain);
        }
        if(optionsMenu!=null&& (bm&1<<optionsMenuLayer)!=0 ){
            bm&=~(1<<optionsMenuLayer);
            optionsMenu.setSize(optionsMenu.getPreferredSize());
        }
        if(optionsSubMenu!=null&&(bm&1<<optionsSubMenuLayer )!=0){
            bm&=~(1<<optionsSubMenuLayer);
            optionsSubMenu.setSize(optionsSubMenu.getPreferredSize());
        }
        if(custComponent!=null&&(bm&1<<custLayer)!=0){
            bm&=~(1<<custLayer);
            custComponent.setSize(custComponent.getPreferredSize());
        }
        // Centered in the area above the menu, e.g. screen 240x320, menu 40 and popup 200x100 give
        // x 20 and y (320-40-100)/2 = 90.
        if(popup!=null&&(bm&1<<popupLayer)!=0){
            bm&=~(1<<popupLayer);
            popup.setSize(popup.getPreferredSize());
            popup.setX((m_screen.getWidth()-popup.getWidth())/2);
            popup.setY((m_screen.getHeight()-m_screen.getMenuHeight()-popup.getHeight())/2);
        }
        // The dialog is centered the same way as the popup.
        if(dialog!=null&&(bm&1<<dialogLayer)!=0){
            bm&=~(1<<dialogLayer);
            dialog.setSize(dialog.getPreferredSize());
            dialog.setX((m_screen.getWidth()-dialog.getWidth())/2);
            dialog.setY((m_screen.getHeight()-m_screen.getMenuHeight()-dialog.getHeight())/2);
        }
        // Catches a widget whose anchor matched none of the earlier cases, such as 0 or 0x20.
        if(widget != null && (bm&1<<widgetLayer) != 0){
            bm&=~(1<<widgetLayer);
                        layoutWidget(widget);
         }


        if(origBm!=0){
            // callback to the screen for the remaining layers
            int bmUser=m_screen.doLayoutLayers(parent, bm, origBm);
            // layers still to be laid out must stay flagged in the returned mask
            origBm=bm&bmUser&cp.m_bmLayersExist;
        }
        // Layers handled above were cleared from bm, so only those the screen left flagged
        // survive, e.g. bm 0b100 and bmUser 0b110 keep 0b100 and trigger another pass; when
        // nothing was requested the mask is simply cleared.
        cp.m_bmLayerShouldLayout=origBm;
        if(origBm!=0)
            layoutContainer(parent);

    }


    /**
    * Sets the layout axis aligning synchronously with its width and height.
    */
    public void layoutTooltip(Tooltip tooltip)
    {
        // The old y decides below whether the tooltip has to be marked dirty.
        int yPrev = tooltip.getY();

        //synchronize with size
        tooltip.setWidth(Math.min(m_screen.getWidth()*90/100, tooltip.getPreferredW()));
        // The height is capped at half the screen and the width above at 90 percent, e.g. a
        // preferred width of 300 on a 240-pixel screen gives 216.
        tooltip.setHeight(Math.min(m_screen.getHeight()*50/100, tooltip.getPreferredH()));

        //synchronize with content pane's size and position
        if(tooltip.m_anchor!=0){
            // With anchor 0 the tooltip keeps only its size; any nonzero anchor places it against
            // the content pane.
            Container contentPane=m_screen.m_contentPane;
            // Anchor bit 2 puts the tooltip at the bottom of the pane; bit 4 drops the banner
            // margin in either direction.
            if((tooltip.m_anchor & 2)!=0){
                int y=contentPane.getY()+contentPane.getHeight();
                int margin=0;
                if((tooltip.m_anchor&4)==0) margin+=m_screen.m_paneMarginBanner[Component.BOTTOM];
                // A visible curtain that overlaps the pane's bottom by more than the banner margin
                // lifts the tooltip above it.
                if(m_screen.isCurtainVisible())
                    margin=Math.max(margin,contentPane.getY()+contentPane.getHeight()-m_screen.m_curtain.getY());
                Style st=tooltip.getStyle();
                // For example, pane bottom 280, margin 20, preferred height 40 and style margin 4
                // give y 216; the width is then stretched to the pane width, overriding the cap.
                tooltip.setY(y-margin-tooltip.getPreferredH()- st.getMargin(Component.BOTTOM));
                tooltip.setWidth(contentPane.getWidth()-st.getMargin(false,Component.LEFT)-st.getMargin(false,Component.RIGHT));
            }else{
                int y=contentPane.getY();
                if((tooltip.m_anchor&4)==0) y+=m_screen.m_paneMarginBanner[Component.TOP];
                // A top tooltip never sits above the header's pushed bottom while the header and
                // its inner component are visible.
                if(m_screen.m_header!=null && m_screen.m_header.isVisible() && m_screen.m_header.getInternalComponent()!=null && m_screen.m_header.getInternalComponent().isVisible())
                    y=Math.max(y, m_screen.m_header.getY()+m_screen.getPushHeaderH(true));
                tooltip.setY(tooltip.m_offsetY+y);
            }
            // Centered horizontally on the screen for every anchor.
            tooltip.setX((m_screen.getWidth()-tooltip.getWidth())/2);
            // Only a change of y marks the tooltip dirty; size changes alone do not.
            if(yPrev!=tooltip.getY())
                m_screen.addDirty(tooltip);
        }
    }


    /**
    * Sets the layout axis aligning synchronously with its width and height.
    */
    public void layoutNotification(Notification notification)
    {
        // Nothing is placed while no notification is shown or no notification component exists.
        if(!notification.m_isNtfyDisplayed || m_screen.m_guiNtfy==null)return;
        Style stNtfy=m_screen.m_guiNtfy.getStyle();
        // The animation value slides the notification vertically.
        int y=notification.m_animValue+stNtfy.getMargin(Component.TOP);
        // A non-floating screen insets the notification by the screen margins on the left, right
        // and top; a floating one uses only the style margins.
        if(!m_screen.isFloatingScreen()){
            m_screen.m_guiNtfy.setX(m_paneMarginScreen[Component.LEFT]+ stNtfy.getMargin(Component.LEFT));
            m_screen.m_guiNtfy.setWidth(m_screen.getWidth()-m_paneMarginScreen[Component.LEFT]-m_paneMarginScreen[Component.RIGHT]-stNtfy.getMargin(Component.LEFT)-
                stNtfy.getMargin(Component.RIGHT));
            y+=m_paneMarginScreen[Component.TOP];
        }else{
            m_screen.m_guiNtfy.setX(stNtfy.getMargin(Component.LEFT));
            m_screen.m_guiNtfy.setWidth(m_screen.getWidth()-stNtfy.getMargin(Component.LEFT)-
                stNtfy.getMargin(Component.RIGHT));
        }
        m_screen.m_guiNtfy.setHeight(m_screen.m_guiNtfy.getPreferredH());
        // x, width and height are set on every call, but y is set and the component marked dirty
        // only when y changes.
        if(m_screen.m_guiNtfy.getY()!=y){
            m_screen.m_guiNtfy.setY(y);
            m_screen.addDirty(m_screen.m_guiNtfy);
        }
    }


    /**
    * Sets the layout axis aligning synchronously with its width and height.
    */
    public void layoutHeader(Header header)
    {
        header.setX(m_paneMarginScreen[Component.LEFT]);
        header.setWidth(m_screen.getWidth()-m_paneMarginScreen[Component.LEFT]-m_paneMarginScreen[Component.RIGHT]);

        // First laid out at the new width so getPreferredH reflects that width.
        header.layoutContainer();
        header.setHeight(header.getPreferredH());
        header.invalidate();//Header preferred height can change depends on width.
        header.layoutContainer();
        
        // On a non-floating screen the header sits below the pushed notification and the
        // non-header widgets; on a floating one it sits just below the top margin.
        int y=m_paneMarginScreen[Component.TOP]+(m_screen.isFloatingScreen() ? 0 : m_screen.getPushNtfyH(true)+m_screen.getPushWidgetH(false));

        if(header.getY()!=y){
            header.setY(y);
            m_screen.addDirty(header);
        }
    }


    /**
    * Sets component axis aligning synchronously with its width and height.
    */
    public void layoutContentPane(Container contentPane)
    {
        Widget widget = m_screen.m_widget;
        Banner banner = m_screen.m_banner;
        
                
        int yHeader = m_paneMarginScreen[Component.TOP];
        yHeader+= m_screen.getPushWidgetH(true) //ALL active widgets
        + m_screen.getPushHeaderH(false);       //active header but not floating header.
        // The footer is the bottom margin plus a widget anchored exactly 0x100, plus the visible
        // part of the banner, whose height shrinks by its animation value.
        int footerHeight = m_paneMarginScreen[Component.BOTTOM];
        if (widget != null && widget.getValidAnchor() == 0x100 ) {
            footerHeight += widget.getPreferredH();
        }
        if(banner!=null) footerHeight+=banner.getHeight() -banner.m_animValue;
        
        int w = m_screen.getWidth()-m_paneMarginScreen[Component.LEFT]-m_paneMarginScreen[Component.RIGHT];
        // For example, screen height 320, yHeader 60, menu 40 and footer 30 give a pane height of
        // 190.
        int h = m_screen.getHeight() - yHeader - m_screen.getMenuHeight()-footerHeight;

        contentPane.setX(m_paneMarginScreen[Component.LEFT]);
        contentPane.setWidth(w);
        // x and width are set on every call; y and height change only on a difference, with
        // invalidate so the pane's children lay out again.
        if(contentPane.getHeight()!=h||contentPane.getY()!=yHeader){
            contentPane.invalidate();
            contentPane.setY(yHeader);
            contentPane.setHeight(h);
            m_screen.addDirty(contentPane);
        }
    }

    /**
    * Sets component axis aligning synchronously with its width and height.
    */
    public void layoutBanner(Banner banner)
    {
        // The banner spans the full screen width and ignores the side margins.
        banner.setWidth(m_screen.getWidth());
        banner.setHeight(banner.getPreferredH());
        banner.setX(0);

        // Sits above the menu and the bottom margin and is pushed down by its animation value,
        // e.g. 320-40-30+10-0 = 260.
        int y=m_screen.getHeight() - m_screen.getMenuHeight() - banner.getPreferredH()+banner.m_animValue-m_paneMarginScreen[Component.BOTTOM];
        if(banner.getY() != y){
            banner.setY(y);
            m_screen.addDirty(banner);
        }
    }


     /**
     * Sets component axis aligning synchronously with its width and height.
     */
     public void layoutCurtain(Curtain curtain)
     {
         curtain.setSize(curtain.getPreferredSize());
         curtain.setX(0);
         
         // Bottom-aligned to the content pane, e.g. pane y 60, height 190 and curtain 50 give y
         // 200, so the pane must be laid out first.
         int y=m_screen.m_contentPane.getY()+ m_screen.m_contentPane.getHeight()-curtain.getPreferredSize().getHeight();
         if(curtain.getY()!=y){
            curtain.setY(y);
             m_screen.addDirty(curtain);
         }
     }



    /**
    * Sets component axis aligning synchronously with its width and height.
    */
    public void layoutWidget(Widget widget)
    {
        if(widget==null)return;

        // Children are laid out first so the preferred size read below is current.
        widget.layoutContainer();
        int x,y;
        int widgetAnchor=widget.getValidAnchor();
        // With anchor 0 the widget only takes its preferred size; its position is kept and it is
        // not marked dirty.
        if(widgetAnchor==0){
            widget.setSize(widget.getPreferredSize());
        }else{
            setWidgetSize(widget);

            Container contentPane = m_screen.m_contentPane;
            int margin_top= widget.getStyle().getMargin(Component.TOP);
            int margin_bottom= widget.getStyle().getMargin(Component.BOTTOM);
            int margin_left= widget.getStyle().getMargin(Component.LEFT);
            int margin_right= widget.getStyle().getMargin(Component.RIGHT);
            // Position just below the notification and header plus the widget pane's top margin,
            // used by anchor 2 and as a fallback.
            int oppositeY = getBaseTopLocation(true)+m_screen.m_paneMarginWidget[Component.TOP];

            // Vertical cases are tried in the order 0x40, 0x100, 4, 2; otherwise the widget is
            // centered in the pane if it got its full preferred height, e.g. pane y 60, height 190
            // and widget 50 give 130.
            if((widgetAnchor&0x40) !=0 ) y= getBaseTopLocation(false);
            else if((widgetAnchor&0x100) !=0 ) y= m_screen.getHeight()-m_screen.getMenuHeight()-widget.getHeight()-margin_bottom;
            else if((widgetAnchor&4) !=0 ) y=getBaseBottomLocation()-widget.getHeight()-margin_bottom;
            else if((widgetAnchor&2) !=0 ) y=oppositeY;
            else y=widget.getHeight() >= widget.getPreferredH() ? m_screen.m_contentPane.getY()
                        + (m_screen.m_contentPane.getHeight()-widget.getHeight())/2 : oppositeY;


            // Horizontal cases are tried in the order 0x40, 0x100, 8, 0x10, 0x20; otherwise the
            // widget is centered within the pane between the widget pane margins.
            if((widgetAnchor&0x40) !=0 ) x=m_paneMarginScreen[Component.LEFT];
            else if((widgetAnchor&0x100)!=0) x=contentPane.getX()+margin_left; 
            else if((widgetAnchor&8)!=0 ) x=m_screen.m_paneMarginWidget[Component.LEFT]+margin_left;
            else if((widgetAnchor&0x10) !=0 ) x=m_screen.getWidth()-widget.getWidth()-margin_right;
            else if((widgetAnchor&0x20) !=0 ) x=(m_screen.getWidth()-widget.getWidth()-margin_right-margin_left)/2;
            else x=(contentPane.getWidth()-m_screen.m_paneMarginWidget[Component.LEFT]-m_screen.m_paneMarginWidget[Component.RIGHT]- margin_left-margin_right-widget.getWidth())/2                        + m_screen.m_paneMarginWidget[Component.LEFT]+contentPane.getX()+margin_left;
            
            // Visibility is judged from the y before this call moves the widget.
            if(widget.m_disappearOnMarginChange &&widget.m_yAnchored)
                widget.setVisible(widget.getY()==widget.m_origY);
            
            // The rest position, without the animation offset, is stored so layoutWidgetOnAnimate
            // can add a new offset to it later.
            widget.m_x=x;
            widget.m_y=y;
            if(widget.shouldAnimating()){
                if(widget.m_isAnimHoriz)
                    x+=widget.m_animValue;
                else
                    y+=widget.m_animValue;
            }

            widget.setX(x);
            widget.setY(y);
            m_screen.addDirty(widget);
            // A bottom-anchored widget changes the pane's footer height, so the pane is
            // invalidated.
            if(widget.getValidAnchor()==0x100) m_screen.m_contentPane.invalidate();//recalculate height.
        }
    }
    /**
     * Gives top (0x40) and bottom (0x100) widgets the screen width inside the screen margins, and
     * caps any other widget to the content pane.
     */
    private void setWidgetSize(Widget widget)
    {
        int margin_top= widget.getStyle().getMargin(Component.TOP);
        int margin_bottom= widget.getStyle().getMargin(Component.BOTTOM);
        int margin_left= widget.getStyle().getMargin(Component.LEFT);
        int margin_right= widget.getStyle().getMargin(Component.RIGHT);
        Container contentPane = m_screen.m_contentPane;

        // Whichever vertical margin is larger wins, e.g. a style margin of 4+4 against a pane
        // margin of 10+10 gives 20.
        int maxMargin=Math.max(margin_top+margin_bottom , m_screen.m_paneMarginWidget[Component.TOP] + m_screen.m_paneMarginWidget[Component.BOTTOM]);
        // For example, a pane height of 190 with maxMargin 20 caps the widget height at 170.
        int maxH=contentPane.getHeight()- maxMargin;
        int maxW=contentPane.getWidth()-margin_left- margin_right-m_screen.m_paneMarginWidget[Component.LEFT]-m_screen.m_paneMarginWidget[Component.RIGHT];

        int widgetAnchor=widget.getValidAnchor();
        if((widgetAnchor&0x40) !=0 || (widgetAnchor&0x100)!=0)
            widget.setWidth(m_screen.getWidth()-m_paneMarginScreen[Component.LEFT]-m_paneMarginScreen[Component.RIGHT]);
        else
            widget.setWidth(Math.min(maxW, widget.getPreferredW()));

        if((widgetAnchor&0x40) !=0 || (widgetAnchor&0x100)!=0)
            widget.setHeight(widget.getPreferredH()-m_paneMarginScreen[Component.TOP]-m_paneMarginScreen[Component.BOTTOM]);
        else
                widget.setHeight(Math.min(maxH, widget.getPreferredH()));

    }

    /**
     * Pane bottom minus the widget bottom margin, or the curtain height when the curtain is
     * visible and larger; e.g. bottom 250, margin 10 and curtain 40 give 210. With anchor 0 the
     * margin is dropped.
     */
    protected int getBaseBottomLocation()
    {
        Container contentPane = m_screen.m_contentPane;
        int baseH=contentPane.getY() + contentPane.getHeight();
        int margin = m_screen.m_paneMarginWidget[Component.BOTTOM];
        if(m_screen.m_widget.getValidAnchor()==0)margin=0;
        if(m_screen.isCurtainVisible())
            margin = Math.max(margin, m_screen.m_curtain.getHeight());
        return baseH- margin;
    }

    /**
     * Screen top margin plus the pushed notification height, plus the header height when
     * isHeadPane is true; false gives the slot above the header used by anchor 0x40.
     */
    protected int getBaseTopLocation(boolean isHeadPane)
    {
        int y=m_paneMarginScreen[Component.TOP] + m_screen.getPushNtfyH(true);
        if(isHeadPane){
            Header header=m_screen.getHeader(false);
            y+=(header != null) ? header.getHeight() : 0;
        }
        return y;
    }



    //<editor-fold defaultstate="collapsed" desc=" method: onAnimate ">
    /**
    * Re-lays out the components affected by the given animation.
    * @return whether any component became dirty
    */
    public boolean onAnimate(Animation anim)
    {
        // Cleared so the returned m_hasDirty tells only whether this animation step moved
        // something.
        m_screen.zeroDirty();

        int widgetAnchor=m_screen.m_widget != null ? m_screen.m_widget.getValidAnchor() : 0;
        // A moving banner changes the footer, so the bottom widget, the pane, the curtain and a
        // bottom tooltip follow, with the pane placed before the curtain that aligns to it.
        if(anim == m_screen.m_banner){
            layoutBanner(m_screen.m_banner);
            if(m_screen.m_widget != null && widgetAnchor==0x100)
                layoutWidget(m_screen.m_widget);
            layoutContentPane(m_screen.m_contentPane);
            if(m_screen.isCurtainVisible())
                layoutCurtain(m_screen.m_curtain);
            if(m_screen.m_tooltip!=null&&(m_screen.m_tooltip.m_anchor&2)!=0){
                layoutTooltip(m_screen.m_tooltip);
            }
        }else if(anim == m_screen.m_notification){
            // The notification's pushed height moves the widget and the header below it.
            layoutNotification(m_screen.m_notification);
            if(m_screen.m_widget != null) layoutWidget(m_screen.m_widget);
            if(m_screen.m_header != null) layoutHeader(m_screen.m_header);
        }else if (anim==m_screen.m_curtain){
            // Only a widget with anchor 4 rests on the curtain, so only that one follows it.
            if(m_screen.m_widget != null && ((widgetAnchor&4)!=0))
                layoutWidget(m_screen.m_widget);
        }else if(anim == m_screen.m_widget){

            // A widget animation only shifts it; a top-anchored widget also pushes the header, so
            // the header is laid out again.
            layoutWidgetOnAnimate(m_screen.m_widget);

            if((widgetAnchor&0x40) != 0 &&  m_screen.m_header != null && m_screen.m_header.isVisible())
                layoutHeader(m_screen.m_header);
        }

        return m_screen.m_hasDirty;
    }

    /** Moves the widget by its current animation offset along its animation axis.*/
    protected void layoutWidgetOnAnimate(Widget widget)
    {
        // The offset is added to the rest position saved by layoutWidget, and the widget is marked
        // dirty on every step.
        if(widget.m_isAnimHoriz)
            widget.setX(widget.m_x + widget.m_animValue);
        else
            widget.setY(widget.m_y + widget.m_animValue);

        m_screen.addDirty(widget);
    }

    //</editor-fold>
    
    @Override
    public Object getComponentConstraint(Component comp)
    {
        //check layers
        String[] constraints = getLayersPriorities();
        // A child's constraint is the priority name at its index, so children must be ordered like
        // the priorities; null is returned when the component is not among the first
        // constraints.length children.
        for(int i=0;i<constraints.length;i++){
            Component c = m_contentPane.getComponentAt(i);
            if(c==comp) return constraints[i];
        }
        return null;
    }
}
