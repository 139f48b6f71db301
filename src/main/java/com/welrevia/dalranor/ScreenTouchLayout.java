/*
 * Positions the fixed layers of a touch screen (header, widget, notification, tooltip, banner,
 * content pane, carousel and its opener, custom layer, popup and dialog) by setting each
 * component's bounds directly. layoutContainer reads the content pane's bitmask of layers needing
 * layout, keyed by each component's index in the parent. It walks the layers in a fixed order so a
 * layer is placed only after the layers its position is computed from, and clears each bit as it
 * goes. Leftover bits go to the screen's doLayoutLayers. onAnimate re-runs just the layers that
 * depend on an animating banner, notification or widget. Every move is reported to the screen
 * through addDirty.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.touch.ToggleButton;

/*
 * This is the Layout for ScreenTouch that will layout only the specific layers according to the
 * ContentPane's m_bmLayerShouldLayout, in a fixed order so that layers are laid out after the
 * layers their position depends on.
 */
public class ScreenTouchLayout extends XYLayout {
    /**
     * Horizontal amount subtracted from the widget's preferred width when testing whether the
     * widget overlaps the header. Static, so the value read in any constructor applies to every
     * instance.
     */
    private static int OVERLAP_W_H = 22;

    /**
     * Layered container whose child index i matches entry i of getLayersPriorities;
     * getComponentConstraint relies on this.
     */
    private LayersContainer m_contentPane;
    private ScreenTouch m_screen;
    /**
     * Set only while laying out a widget with the 0x2 anchor branch, and read later when placing a
     * widget with the 0x8 anchor, so it keeps the result of the last such test between calls.
     */
    private boolean m_widgetHeaderIntersects;
    /**
     * Screen margins indexed by Component.TOP/BOTTOM/LEFT/RIGHT, taken from the screen once at
     * construction.
     */
    private int[] m_paneMarginScreen;

    public ScreenTouchLayout(ScreenTouch parent, LayersContainer contentPane) {
        m_contentPane = contentPane;
        m_screen = parent;
        // The array reference is shared with the screen, so later changes to its entries are seen
        // here.
        m_paneMarginScreen = m_screen.m_paneMarginScreen;

        // Replaces the default 22 with the theme's "overlap_widget_header" extension value for all
        // instances.
        OVERLAP_W_H =
                UIManager.getInstance().getExtensionInt("ScreenTouchLayout", "overlap_widget_header");
    }

    protected String[] getLayersPriorities() {
        // Priority names come from the screen, in the same order as the content pane's layers.
        return m_screen.getLayersPriorities();
    }

    /**
     * @see com.sun.lwuit.layouts.Layout#layoutContainer(com.sun.lwuit.Container)
     */
    @Override
    public void layoutContainer(Container parent) {
        // A zero mask means no layer is marked, so the pass does nothing.
        if (m_contentPane.m_bmLayerShouldLayout != 0) {
            //Zero the dirty to avoid on-layout changes while layouting
            m_screen.zeroDirty();

            // Each index is the bit position of that layer in m_bmLayerShouldLayout, so 1 << idx
            // tests or clears that layer.
            int idxNtfy = parent.getComponentIndex(m_screen.m_guiNtfy);
            int idxWgt = parent.getComponentIndex(m_screen.m_widget);
            int idxHd = parent.getComponentIndex(m_screen.m_header);
            int idxPane = parent.getComponentIndex(m_screen.m_contentPane);
            int idxTp = parent.getComponentIndex(m_screen.m_tooltip);
            int idxCarouse = parent.getComponentIndex(m_screen.m_carousel);
            int idxCarouseOpener = parent.getComponentIndex(m_screen.m_carouselOpener);
            int idxBanner = parent.getComponentIndex(m_screen.m_banner);
            int idxDlg = parent.getComponentIndex( m_screen.m_dialog);
            int idxPopup = parent.getComponentIndex(m_screen.m_popup);
            // The custom layer is found by name rather than by a screen field.
            int idxCust = m_screen.getContentPaneLayers().getLayerNum("CustLayer");

            Notification ntfy = m_screen.m_notification;
            Widget wgt = m_screen.m_widget;
            Header hd = m_screen.m_header;
            Container pane = m_screen.m_contentPane;
            Tooltip tp = m_screen.m_tooltip;
            Carousel carousel = m_screen.m_carousel;
            ToggleButton carouselOpener = m_screen.m_carouselOpener;
            Banner banner = m_screen.m_banner;
            TMDialog dlg = m_screen.m_dialog;
            final Component popup = m_screen.m_popup;
            final Component custComponent =parent.getComponentAt(m_contentPane.getLayerNum("CustLayer"));

            // store the original layers that should layout
            ContentPane contPane = (ContentPane)parent;
            // Only layers that both need layout and exist are handled; bits for absent layers are
            // dropped here.
            int origBm = contPane.m_bmLayerShouldLayout & contPane.m_bmLayersExist;
            // If nothing to be laid out anymore, exit immediately
            if (origBm != 0) {
                // bm is the working copy. Each block below clears its layer's bit before laying it
                // out, so a layer is placed at most once unless its bit is set again.
                int bm = origBm;
                // Read once here, so every widget check below uses the anchor as it was when the
                // pass started.
                int anchorWgt = wgt == null ? 0 : wgt.getValidAnchor();

                // [L-anchor:0x42]: Layout the widget above the header first
                if (wgt != null && (1 << idxWgt & bm) != 0
                        && (anchorWgt & 0x42) == 0x42) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-Header]
                if (hd != null && (1 << idxHd & bm) != 0) {
                    bm &= ~ (1 << idxHd);
                    this.layoutHeader(hd);
                }
                // [L-anchor:0x40]
                if (wgt != null && (1 << idxWgt & bm) != 0 &&
                    (anchorWgt & 0x40) != 0) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-x-ntfy-x]
                if (ntfy != null && (1 << idxNtfy & bm) != 0) {
                    bm &= ~ (1 << idxNtfy);
                    this.layoutNotification(ntfy);
                }
                // [L-anchor:0x2]
                if (wgt != null && (1 << idxWgt & bm) != 0
                        && (anchorWgt & 0x2) != 0) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-x-tp-x]
                if (tp != null && (1 << idxTp & bm) != 0 &&
                    (tp.m_anchor & 0x1) != 0) {
                    bm &= ~ (1 << idxTp);
                    this.layoutTooltip(tp);
                    // Due to tooltip top, need to re-layout Wgt
                    if ((tp.getAnchor() & 0x1) != 0 && m_screen.m_widget != null &&
                        (m_screen.m_widget.getValidAnchor() & 0x2) != 0) {
                        bm |= 1 << idxWgt;
                    }
                }

                // [L-anchor:0x2]
                if (wgt != null && (1 << idxWgt & bm) != 0
                    && (anchorWgt & 0x2) != 0) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-x-banner-x]
                if (banner != null && (1 << idxBanner & bm) != 0) {
                    bm &= ~ (1 << idxBanner);
                    this.layoutBanner(banner);
                }
                // [L-y-anchor:0x2/0x100]
                if (wgt != null && (1 << idxWgt & bm) != 0
                    && ( (anchorWgt & 0x100) != 0
                         || (anchorWgt & 0x2) != 0)) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-Pane]
                if (pane != null && (1 << idxPane & bm) != 0) {
                    bm &= ~ (1 << idxPane);
                    this.layoutContentPane(pane);
                }
                // [L-y-anchor:0x4]
                if (wgt != null && (1 << idxWgt & bm) != 0
                    && (anchorWgt & 0x4) != 0) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-y-anchor:0x8/0x10]
                if (wgt != null && (1 << idxWgt & bm) != 0
                    && ( (anchorWgt & 0x8) != 0
                         || (anchorWgt & 0x10) != 0)) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // [L-Tp]
                if (tp != null && (1 << idxTp & bm) != 0) {
                    bm &= ~ (1 << idxTp);
                    this.layoutTooltip(tp);
                }
                // The opener goes before the carousel, because the carousel takes its height or
                // width from the opener.
                if (carouselOpener != null && (1 << idxCarouseOpener & bm) != 0) {
                    bm &= ~ (1 << idxCarouseOpener);
                    this.layoutCarouselOpener(carouselOpener);
                }

                if (carousel != null && (1 << idxCarouse & bm) != 0) {
                    bm &= ~ (1 << idxCarouse);
                    this.layoutCarousel(carousel, carouselOpener);
                }
                // [L-Custom]
                if (custComponent != null && (1 << idxCust & bm) != 0) {
                    bm &= ~ (1 << idxCust);
                    custComponent.setSize(custComponent.getPreferredSize());
                }
                // Centered in the area above the menu bar. Example: screen 240x320, menu 40, popup
                // 200x100 gives x = (240-200)/2 = 20 and y = (320-40-100)/2 = 90.
                if (popup != null && (1 << idxPopup & bm) != 0) {
                    bm &= ~ (1 << idxPopup);
                    popup.setSize(popup.getPreferredSize());
                    popup.setX( (m_screen.getWidth() - popup.getWidth()) / 2);
                    popup.setY( (m_screen.getHeight() - m_screen.getMenuHeight() - popup.getHeight()) /
                               2);
                }
                // [L-Dialog]
                if (dlg != null && (1 << idxDlg & bm) != 0) {
                    bm &= ~ (1 << idxDlg);
                    dlg.setSize(dlg.getPreferredSize());
                    dlg.setX( (m_screen.getWidth() - dlg.getWidth()) / 2);
                    dlg.setY( (m_screen.getHeight() - m_screen.getMenuHeight() - dlg.getHeight()) / 2);
                }
                // [L-Top-Wgt]
                if (wgt != null && (1 << idxWgt & bm) != 0) {
                    bm &= ~ (1 << idxWgt);
                    this.layoutWidget(wgt);
                }
                // doLayoutLayers receives the layers not handled here plus the original mask. Its
                // result is masked again so only existing layers stay marked.
                if (origBm != 0) {
                    bm = m_screen.doLayoutLayers(parent, bm, origBm) & contPane.m_bmLayersExist;
                }

                // Recover layout facts
                contPane.m_bmLayerShouldLayout = bm;

                // layout again while some layers are still left
                if (bm != 0 && bm != origBm) {
                    this.layoutContainer(parent);
                }
            }
        }
    }

    /**
     * Puts the opener in the bottom-right corner, raised by the banner's height and by the visible
     * part of a bottom-anchored (0x100) widget.
     */
    private void layoutCarouselOpener(ToggleButton carouselOpener) {
        int pushHBottom = 0;
        Banner banner = m_screen.m_banner;
        Widget widget = m_screen.m_widget;
        if (null != banner) {
            pushHBottom += banner.getHeight();
        }
        if (widget != null && ( (widget.getValidAnchor() & 0x100) != 0)) {
            // Height minus m_animValue is the part of the widget shown while it slides, so the
            // opener follows the animation.
            pushHBottom += widget.getHeight() - widget.m_animValue;
        }
        carouselOpener.setSize(carouselOpener.getPreferredSize());
        carouselOpener.setX(m_screen.getWidth() - carouselOpener.getWidth());
        carouselOpener.setY(m_screen.getHeight() - carouselOpener.getHeight() - pushHBottom);
    }

    /**
     * In portrait the carousel is a full-width strip with the opener's height, just above the
     * banner/bottom widget. In landscape it is a right-edge column with the opener's width,
     * running from the top down to that same bottom offset.
     */
    private void layoutCarousel(Carousel carousel, ToggleButton carouselOpener) {
        int pushHBottom = 0;
        Banner banner = m_screen.m_banner;
        Widget widget = m_screen.m_widget;
        if (null != banner) {
            pushHBottom += banner.getHeight();
        }
        if (widget != null && ( (widget.getValidAnchor() & 0x100) != 0)) {
            pushHBottom += widget.getHeight() - widget.m_animValue;
        }
        if (m_screen.isPortraitDisplay()) {
            carousel.setWidth(m_screen.getWidth());
            carousel.setHeight(carouselOpener.getHeight());
            // m_origX/m_origY keep the resting position computed here, separate from the x/y set
            // below.
            carousel.m_origX = 0;
            carousel.m_origY = m_screen.getHeight() - carouselOpener.getHeight() - pushHBottom;
        } else {
            carousel.setWidth(carouselOpener.getWidth());
            carousel.m_origX = m_screen.getWidth() - carousel.getWidth();
            carousel.m_origY = 0;
            carousel.setHeight(m_screen.getHeight() - pushHBottom);
        }
        carousel.setX(carousel.m_origX);
        carousel.setY(carousel.m_origY);
    }

    /**
     * Layout the Tooltip at the bottom of the content pane or at the top (under header).
     */
    public  void layoutTooltip(Tooltip tp) {
        // The old y is kept so the dirty region is added only when the tooltip actually moves.
        int yPrev = tp.getY();
        // Width & Height apply for anchors of top & bottom
        tp.setWidth(Math.min(m_screen.getWidth() * 90 / 100, tp.getPreferredW()));
        tp.setHeight(Math.min(m_screen.getHeight() * 50 / 100, tp.getPreferredH()));
        // Children are laid out at the new size before its height is used to compute y.
        tp.layoutContainer();

        // With anchor 0 the tooltip keeps its y; only its size changes.
        if (tp.m_anchor != 0) {
            Container pane = m_screen.m_contentPane;
            if ( (tp.m_anchor & 0x2) != 0) {
                int y = pane.getY() + pane.getHeight();
                // Without 0x4 the tooltip also stays clear of the banner margin; with 0x4 it may
                // cover it.
                if ( (tp.m_anchor & 0x4) == 0) {
                    y -= m_screen.m_paneMarginBanner[Component.BOTTOM];
                }
                // Bottom-anchored: the tooltip's bottom edge, plus its bottom margin, lines up
                // with the content pane's bottom.
                tp.setY(y - tp.getHeight() - tp.getStyle().getMargin(Component.BOTTOM));
            }
            else if ( (tp.m_anchor & 0x1) != 0) {
                // Top-anchored: starts below the header and the notification, but not below
                // itself.
                int y = this.getBaseTopLocation(true, true, false);
                y += m_screen.m_tooltip.getStyle().getMargin(Component.TOP);
                if ( (tp.m_anchor & 0x4) == 0) {
                    y += m_screen.m_paneMarginBanner[Component.TOP];
                }
                // A widget above the header pushes the tip down as well
                if (m_screen.m_widget != null &&
                    (m_screen.m_widget.getValidAnchor() & 0x42) == 0x42) {
                    y += m_screen.m_widget.getHeight();
                }
                // m_offsetY is added last, so it shifts the tooltip from the computed base without
                // changing that base.
                tp.setY(tp.m_offsetY + y);
            }
            if (yPrev != tp.getY()) {
                m_screen.addDirty(tp);
            }
        }
    }
    /**
     * Layout the Notification under the header or the top widget.
     */
    public  void layoutNotification(Notification ntfy) {
        // Only a displayed notification is placed; otherwise its GUI component keeps its bounds.
        if (ntfy.m_isNtfyDisplayed) {
            if (m_screen.m_guiNtfy != null) {
                Style stNtfy = m_screen.m_guiNtfy.getStyle();
                // m_x is stored on the notification model so the left edge is known without
                // reading the GUI component.
                ntfy.m_x = m_paneMarginScreen[Component.LEFT] + stNtfy.getMargin(Component.LEFT);
                m_screen.m_guiNtfy.setX(ntfy.m_x);
                // Full screen width less the left/right screen margins and the component's own
                // side margins.
                m_screen.m_guiNtfy.setWidth(m_screen.getWidth() - m_paneMarginScreen[Component.LEFT] -
                                            m_paneMarginScreen[Component.RIGHT]
                                            - stNtfy.getMargin(Component.LEFT) - stNtfy.getMargin(Component.RIGHT));
                m_screen.m_guiNtfy.setHeight(m_screen.m_guiNtfy.getPreferredH());
                // Defaults to the top screen margin when there is no header.
                int y = m_screen.m_paneMarginScreen[Component.TOP];
                if (m_screen.m_header != null) {
                    y = m_screen.m_header.getY() + m_screen.m_header.getHeight();
                }
                // Widget has the higher priority
                if (m_screen.m_widget != null && ((m_screen.m_widget.getValidAnchor() & 0x44) == 0x44) ) {
                    y = m_screen.m_widget.getY() + m_screen.m_widget.getHeight();
                }
                // m_y holds the resting y. The GUI component is offset by m_animValue, so the
                // notification slides from there.
                ntfy.m_y = y;
                y += ntfy.m_animValue;
                // The old bounds are marked dirty before the move and the new bounds after it, so
                // both the vacated area and the new area are repainted.
                if (m_screen.m_guiNtfy.getY() != y) {
                    m_screen.m_dirtyX = 0;
                    m_screen.addDirty(m_screen.m_guiNtfy);
                    m_screen.m_guiNtfy.setY(y);
                    m_screen.addDirty(m_screen.m_guiNtfy);
                }
            }
        }
    }
    /**
     * Layout Header
     */
    public  void layoutHeader(Header hd) {
        // Header
        Component lblHeader = hd.getInternalComponent();
        // Stays null when the header has no internal component; it is only read in the 0x8 branch,
        // which checks lblHeader again.
        Style st = null;
        if (lblHeader != null) {
            // Reset the side paddings before sizing
            st = lblHeader.getStyle();
            // Side paddings are reset each time, so centering padding from an earlier 0x8 layout
            // does not carry over into other anchor modes.
            st.setPadding(Component.LEFT, 0);
            st.setPadding(Component.RIGHT, 0);
        }
        // Full-screen size is used, not the screen component's size. In the 0x4/0x8 modes the
        // header's width is compared with the shorter or longer side.
        int scrFullW = Display.getInstance().getFullScreenWidth();
        int scrFullH = Display.getInstance().getFullScreenHeight();
        boolean isPortrait = m_screen.isPortraitDisplay();

        // Left-anchored headers, and every header in portrait, span the screen width between the
        // side margins.
        if ( (hd.m_anchor & 0x2) != 0 ||
             isPortrait) {
            hd.setX(m_paneMarginScreen[Component.LEFT]);
            hd.setWidth(scrFullW - m_paneMarginScreen[Component.LEFT] -
                        m_paneMarginScreen[Component.RIGHT]);
        }
        else if ( (hd.m_anchor & 0x4) != 0) {
            // Laid out first so the edge components have a parent and width before hasEdges reads
            // them.
            hd.layoutContainer();
            boolean hasEdges = hd.m_leftEdge != null && hd.m_leftEdge.getParent() != null;
            // The header is as wide as the display's height in landscape, plus both edges, and
            // centered, so x may be negative when it is wider than the screen.
            hd.setWidth( (isPortrait ? scrFullW : scrFullH)
                         + (hasEdges ? 2 * hd.m_leftEdge.getWidth() : 0));
            hd.setX( (scrFullW - hd.getWidth()) / 2);
        }
        else if ( (hd.m_anchor & 0x8) != 0) {
            // Stretched across the screen. The label is padded so its text sits as if in a header
            // of display-height width.
            hd.layoutContainer();
            hd.setWidth(scrFullW - m_paneMarginScreen[Component.LEFT] -
                        m_paneMarginScreen[Component.RIGHT]);
            hd.setX(0);
            // Need to adjust the label padding to promise it looks like in the center of screen
            if (lblHeader != null) {
                // Example: landscape 320x240 with zero margins gives width 320 and pad (320-240)/2
                // = 40 on each side.
                int pad = (hd.getWidth() - (isPortrait ? scrFullW : scrFullH))/2;
                // Padding is changed and the header invalidated only when the value differs, which
                // avoids relayouts when nothing changed.
                if (pad != st.getPadding(Component.LEFT)) {
                    st.setPadding(Component.LEFT, pad);
                    st.setPadding(Component.RIGHT, pad);
                    hd.invalidate();
                }
            }
        }
        // Children are laid out, the height is set from the preferred height, then the header is
        // laid out again so children fit the new height.
        hd.layoutContainer();
        hd.setHeight(hd.getPreferredH());
        hd.invalidate();
        hd.layoutContainer();
        // The shadow, when attached, is stretched to its parent's width after the header has been
        // sized.
        if (hd.m_shadow != null && hd.m_shadow.getParent() != null) {
            hd.m_shadow.setWidth(hd.m_shadow.getParent().getWidth());
        }
        // The header sits at the top margin, or directly under a widget anchored above it (0x42).
        int y = m_paneMarginScreen[Component.TOP];
        if (m_screen.m_widget != null && ((m_screen.m_widget.getValidAnchor() & 0x42) == 0x42) ) {
            y = m_screen.m_widget.getY() + m_screen.m_widget.getHeight();
        }
        // Only an actual move is marked dirty.
        if (hd.getY() != y) {
            hd.setY(y);
            m_screen.addDirty(hd);
        }

    }

    /**
     * Layout the ContentPane
     */
    public  void layoutContentPane(Container pane) {
        // ContentPane
        Widget wgt = m_screen.m_widget;
        Banner banner = m_screen.m_banner;
        // yHeader becomes the pane's top: top margin plus the header height less the part the pane
        // may overlap.
        int yHeader = m_paneMarginScreen[Component.TOP];
        if (m_screen.m_header != null) {
            yHeader += m_screen.m_header.getHeight() - m_screen.m_header.getOverlapArea();
        }
        // A 0x80 widget pushes the pane down by its current height. Only when there is no such
        // widget can an opaque notification push it down instead.
        if (m_screen.m_widget != null && ((m_screen.m_widget.getValidAnchor() & 0x80) == 0x80)) {
            // It is wgt's height rather than wgt.preferredH
            yHeader += m_screen.m_widget.getHeight();
        }
        // An opaque notification also pushes the ContentPane down
        else if (m_screen.m_notification != null && m_screen.m_guiNtfy != null
                 && m_screen.m_guiNtfy.getStyle().getBgTransparency() == (byte) 0xff) {
            yHeader += m_screen.m_guiNtfy.getHeight();
        }
        // yBottom collects everything below the pane: bottom margin, a widget whose anchor is
        // exactly 0x100, and the banner.
        int yBottom = m_paneMarginScreen[Component.BOTTOM];
        // Decide the Menu + Bottom Widget to push up the ContentPane's h
        if (wgt != null && wgt.getValidAnchor() == 0x100) {
            yBottom += wgt.getPreferredH();
        }
        if (banner != null) {
            yBottom += banner.getHeight();
        }

        int w, h;
        w = m_screen.getWidth() - m_paneMarginScreen[Component.LEFT] - m_paneMarginScreen[Component.RIGHT];
        // Example: screen height 320, header 40 with no overlap, menu 40, banner 50, zero margins
        // gives yHeader 40 and h = 320-40-40-50 = 190.
        h = m_screen.getHeight() - yHeader - m_screen.getMenuHeight() - yBottom;
        pane.setX(m_paneMarginScreen[Component.LEFT]);
        pane.setWidth(w);
        // x and width are set every time; y and height only when they changed, and only then is
        // the pane invalidated and marked dirty.
        if (pane.getHeight() != h || pane.getY() != yHeader) {
            pane.invalidate();
            pane.setY(yHeader);
            pane.setHeight(h);
            m_screen.addDirty(pane);
        }
    }

    /**
     * Layout the Banner
     */
    public  void layoutBanner(Banner banner) {
        // The banner spans the full screen width, with no side margins.
        banner.setWidth(m_screen.getWidth());
        banner.setHeight(banner.getPreferredH());
        banner.setX(0);
        // Rests just above the menu and bottom margin. A positive m_animValue moves it lower, so
        // animation slides it off the bottom.
        int y = m_screen.getHeight() - m_screen.getMenuHeight() - banner.getPreferredH()
                + banner.m_animValue - m_paneMarginScreen[Component.BOTTOM];
        // Only a change in y is marked dirty.
        if (banner.getY() != y) {
            banner.setY(y);
            m_screen.addDirty(banner);
        }
    }
    /**
     * Layout the Widget
     */
    public  void layoutWidget(Widget wgt) {
        if (wgt != null) {
            //Zero the dirty to avoid the on-layout dirty when layouting
            m_screen.zeroDirty();

            // Without an anchor the widget takes its preferred size; otherwise the available size.
            int anchor = wgt.getValidAnchor();
            if (anchor == 0 ) {
                wgt.setSize(wgt.getPreferredSize());
            }
            else {
                // The size is set before y and x, because the bottom, right and centered positions
                // subtract the widget's height or width.
                this.setWidgetSize(wgt);
                Container pane = m_screen.m_contentPane;
                int x, y;

                // y=
                Style st = wgt.getStyle();
                int marginT = st.getMargin(Component.TOP);
                int marginB = st.getMargin(Component.BOTTOM);
                int marginL = st.getMargin(Component.LEFT);
                int marginR = st.getMargin(Component.RIGHT);

                // 0x40 is stacked at the top. The header is counted only when the widget is not
                // above it (no 0x2), and the notification only when the widget is not exactly
                // 0x42-anchored above the header.
                if ( (anchor & 0x40) != 0) {
                    y = this.getBaseTopLocation( (anchor & 0x2) == 0,
                                                 (anchor & 0x42) == 0, false) + marginT;
                }
                else if ( (anchor & 0x100) != 0) {
                    y = m_screen.getHeight() - m_screen.getMenuHeight() - wgt.getHeight() - marginB;
                    Banner banner = m_screen.m_banner;
                    if (banner != null) {
                        y -= banner.getHeight();
                    }
                }
                else if ( (anchor & 0x4) != 0) {
                    // 0x4 sits on the content pane's bottom, less the widget bottom margin.
                    y = this.getBaseBottomLocation() - wgt.getHeight() - marginB;
                }
                else if ( (anchor & 0x2) != 0) {
                    // Tests whether the widget's would-be box at the widget margins overlaps the
                    // header. The box is narrowed by OVERLAP_W_H so a slight touch does not count.
                    Header header = m_screen.getHeader(true);
                    boolean bHdOnLeft = (header.m_anchor & 0x2) != 0
                                        || m_screen.isPortraitDisplay();
                    m_widgetHeaderIntersects =
                            Rectangle.intersects(header.getX(),
                                                 header.getY(),
                                                 header.getWidth(),
                                                 header.getHeight(),
                                                 m_screen.m_paneMarginWidget[Component.LEFT] + marginL,
                                                 m_screen.m_paneMarginWidget[Component.TOP],
                                                 wgt.getPreferredW() -
                                                 OVERLAP_W_H,
                                                 wgt.getPreferredH());

                    // An overlap counts like a left/portrait header: the widget is placed below
                    // the header, the notification (only on overlap) and the tooltip.
                    bHdOnLeft = bHdOnLeft | m_widgetHeaderIntersects;
                    y = this.getBaseTopLocation(bHdOnLeft, bHdOnLeft & m_widgetHeaderIntersects,
                                                bHdOnLeft) + m_screen.m_paneMarginWidget[Component.TOP] +
                                                wgt.getStyle().getMargin(Component.TOP);
                }
                else if (wgt.getHeight() < wgt.getPreferredH()) {
                    // Under the header no matter if it is left or top
                    y = this.getBaseTopLocation( (m_screen.getHeader(true).m_anchor &
                        0x2) != 0 || m_screen.isPortraitDisplay(), true, false) +
                        m_screen.m_paneMarginWidget[Component.TOP];
                }
                else {
                    // The widget is centred within the content pane.
                    y = m_screen.m_contentPane.getY() + (m_screen.m_contentPane.getHeight() -
                         wgt.getHeight()) / 2;
                }

                // x=
                if ( (anchor & 0x40) != 0) {
                    x = m_paneMarginScreen[Component.LEFT] + marginL;
                }
                else if ( (anchor & 0x100) != 0) {
                    x = pane.getX() + marginL;
                }
                else if ( (anchor & 0x8) != 0) {
                    x = m_screen.m_paneMarginWidget[Component.LEFT] + marginL;
                    Tooltip tp = m_screen.m_tooltip;

                    // Move outside screen temporarily to hide in landscape
                    if (m_widgetHeaderIntersects && !m_screen.isPortraitDisplay()) {
                        if (tp != null && tp.isVisible() && (tp.m_anchor & 0x1) != 0) {
                            x = -wgt.getWidth();
                        }
                    }
                }
                else if ( (anchor & 0x10) != 0) {
                    x = m_screen.getWidth() - wgt.getWidth() - marginR;
                }
                else { // centered
                    int w = pane.getWidth() - m_screen.m_paneMarginWidget[Component.LEFT] -
                            m_screen.m_paneMarginWidget[Component.RIGHT] - marginL - marginR;
                    x = m_screen.m_paneMarginWidget[Component.LEFT] + pane.getX() + marginL +
                        (w - wgt.getWidth()) / 2;
                }
                // Show it only while it stays at its original y
                if (wgt.m_disappearOnMarginChange && wgt.m_yAnchored) {
                    wgt.setVisible(wgt.getY() == wgt.m_origY);
                }
                // The resting position goes into m_x/m_y; layoutWidgetOnAnimate adds m_animValue
                // to it later without repeating this computation.
                wgt.m_x = x;
                wgt.m_y = y;
                // While animating, only one axis is offset, chosen by m_isAnimHoriz.
                if (wgt.shouldAnimating()) {
                    if ( (wgt).m_isAnimHoriz) { // horizontal animation
                        x = x + (wgt).m_animValue;
                    }
                    else { // vertical animation
                        y = y + (wgt).m_animValue;
                    }
                }

                wgt.setX(x);
                wgt.setY(y);

                m_screen.addDirty(wgt);
                // A widget whose anchor is exactly 0x100 changes the space left for the content
                // pane, so the pane is invalidated.
                if (wgt.getValidAnchor() == 0x100) {
                    m_screen.m_contentPane.invalidate();
                }
            }
        }
    }

    /**
     * Computes the widget's size from the space inside the content pane less the widget's style
     * margins and the screen's widget margins.
     */
    private void setWidgetSize(Widget wgt) {
        if (wgt != null) {
            Style st = wgt.getStyle();
            int marginT = st.getMargin(Component.TOP);
            int marginB = st.getMargin(Component.BOTTOM);
            int marginL = st.getMargin(Component.LEFT);
            int marginR = st.getMargin(Component.RIGHT);
            int anchor = wgt.getValidAnchor();
            // Width & Height
            int m_maxH;
            int m_maxW;
            // Height is bounded by the pane height; width by the layered container's width. Both
            // use the same widget-margin array.
            m_maxH = m_screen.m_contentPane.getHeight() - marginT - marginB
                     - m_screen.m_paneMarginWidget[Component.TOP] - m_screen.m_paneMarginWidget[Component.BOTTOM];
            m_maxW = m_screen.getContentPaneLayers().getWidth() - marginL - marginR
                     - m_screen.m_paneMarginWidget[Component.LEFT] - m_screen.m_paneMarginWidget[Component.RIGHT];

            // Top (0x40) and bottom (0x100) bars take the full available width; other widgets take
            // their preferred width, capped at that maximum.
            if ( (anchor & 0x40) != 0 ||
                (anchor & 0x100) != 0) {
                wgt.setWidth(m_maxW);
            }
            else {
                wgt.setWidth(Math.min(m_maxW, wgt.getPreferredW()));
            }
            int newH;
            // For an anchor exactly 0x42, or any 0x100 widget, the height is the preferred height
            // less the screen's top and bottom margins, not capped by the pane.
            if ( anchor == 0x42 || (anchor & 0x100) != 0) {
                wgt.setHeight(wgt.getPreferredH() - m_paneMarginScreen[Component.TOP] - m_paneMarginScreen[Component.BOTTOM]);
            }
            else {
                newH = Math.min(m_maxH, wgt.getPreferredH());
                // Children are laid out again only when the clamped height actually changes.
                if (newH != wgt.getHeight()) {
                    wgt.setHeight(newH);
                    wgt.setShouldLayout(true);
                    wgt.layoutContainer();
                }
            }
        }
    }

    //=====================================================================
    // Util methods
    //=====================================================================
    protected  int getBaseBottomLocation() {
        // Returns the y a bottom-anchored widget rests on: the pane's bottom, less the widget
        // bottom margin when the widget has an anchor.
        Container pane = m_screen.m_contentPane;
        int baseH;
        baseH = pane.getY() + pane.getHeight();
        int bottomMargin = m_screen.m_paneMarginWidget[Component.BOTTOM];
        if (m_screen.m_widget.getValidAnchor() == 0) {
        	bottomMargin = 0;
        }
        baseH -= bottomMargin;
        return baseH;
    }

    /**
     * Used by widget & tooltip layout methods.
     * @param bIncludingHeader boolean
     * @param bIncludingNtfy boolean
     * @param bIncludingTip boolean
     * @return int
     */
    protected  int getBaseTopLocation(boolean bIncludingHeader, boolean bIncludingNtfy,
                                               boolean bIncludingTip) {
        // Adds up, from the top margin down, the height of each layer asked for and present:
        // header less its overlap area, visible notification, visible tooltip plus its offset.
        int topY = 0;

        topY += m_paneMarginScreen[Component.TOP];
        if (bIncludingHeader) {
            Header header = m_screen.getHeader(false);
            topY += (header == null) ? 0 : header.getHeight() - header.getOverlapArea();
        }
        if (bIncludingNtfy && m_screen.m_guiNtfy != null &&
            m_screen.m_guiNtfy.isVisible()) {
            topY += m_screen.m_guiNtfy.getHeight();
        }
        else {
            // The flags are cleared when the layer is absent or hidden, so the margin step below
            // adds margins only for layers that were counted.
            bIncludingNtfy = false;
        }
        if (bIncludingTip && m_screen.m_tooltip != null && m_screen.m_tooltip.isVisible()) {
            topY += m_screen.m_tooltip.getHeight() + m_screen.m_tooltip.m_offsetY;
        }
        else {
            bIncludingTip = false;
        }

        if (bIncludingNtfy) {
            topY += m_screen.m_guiNtfy.getStyle().getMargin(Component.TOP);
        }
        // Touching margins collapse: between the notification and tooltip only the larger margin
        // is added. For example a bottom margin of 4 and a top margin of 6 add 6, not 10.
        if (bIncludingNtfy && bIncludingTip) {
            topY += Math.max(m_screen.m_guiNtfy.getStyle().getMargin(Component.BOTTOM),
                             m_screen.m_tooltip.getStyle().getMargin(Component.TOP));
        }
        else if (bIncludingTip) {
            topY += m_screen.m_tooltip.getStyle().getMargin(Component.TOP) +
                    m_screen.m_tooltip.getStyle().getMargin(Component.BOTTOM);
        }
        else if (bIncludingNtfy) {
            topY += m_screen.m_guiNtfy.getStyle().getMargin(Component.BOTTOM);
        }

        return topY;
    }

    /**
     * Re-layout the layers affected by the banner, notification or widget animation.
     * @param anim Animation
     * @return boolean True if something became dirty
     */
    public boolean onAnimate(Animation anim) {
        // The dirty state is reset first, then each re-layout below adds its changes, and
        // m_hasDirty is returned at the end.
        m_screen.zeroDirty();

        // 1. Banner animation: re-layout the banner and the layers placed relative to it.
        if (anim == m_screen.m_banner) {
            this.layoutBanner( m_screen.m_banner);
            // Only a widget whose anchor is exactly 0x100 rides on the banner. The pane is laid
            // out after it because the pane height subtracts both.
            if (m_screen.m_widget != null && m_screen.m_widget.getValidAnchor() == 0x100) {
                this.layoutWidget(m_screen.m_widget);
            }
            this.layoutContentPane(m_screen.m_contentPane);

            // bottom tp should layout again because of banner's height
            Tooltip tp = m_screen.m_tooltip;
            if (tp != null && (tp.m_anchor & 0x2) != 0) {
                this.layoutTooltip(tp);
            }
            if (m_screen.m_carousel != null) {
                this.layoutCarousel(m_screen.m_carousel, m_screen.m_carouselOpener);
            }
        }
        // 2. Notification animation: re-layout it, the top widget and the Header.
        else if (anim == m_screen.m_notification) {
            this.layoutNotification(m_screen.m_notification);

            if (m_screen.m_widget != null) {
                // Top (0x40) widgets may be stacked below the notification, so they are placed
                // again. The header is placed last.
                if ( (m_screen.m_widget.getValidAnchor() & 0x40) != 0) {
                    this.layoutWidget(m_screen.m_widget);
                }
            }

            if (m_screen.m_header != null) {
                this.layoutHeader(m_screen.m_header);
            }
        }
        // 3. Widget animation: move the widget and re-layout a visible Header placed under a
        // top widget.
        else if (anim == m_screen.m_widget) {
            // Only the widget's offset is updated here; its size and base position from the last
            // layoutWidget stay as they are.
            this.layoutWidgetOnAnimate(m_screen.m_widget);
            if ( (m_screen.m_widget.getValidAnchor() & 0x40) != 0 &&
                 m_screen.m_header != null && m_screen.m_header.isVisible()) {
                this.layoutHeader(m_screen.m_header);
            }
        }

        return m_screen.m_hasDirty;
    }

    /**
    * Move the widget by its current animation value.
    */
    protected  void layoutWidgetOnAnimate(Widget widget) {
        // Adds the animation value to the resting position stored by layoutWidget, on the axis
        // chosen by m_isAnimHoriz.
        if (widget.m_isAnimHoriz) {
            widget.setX(widget.m_x + widget.m_animValue);
        }
        else {
            widget.setY(widget.m_y + widget.m_animValue);

        }
        m_screen.addDirty(widget);
    }

    @Override
    public  Object getComponentConstraint(Component c) {
        // Finds the component's child index in the layered container and returns the priority name
        // at that index. Returns null when it is not among the first constraints.length children.
        String[] constraints = this.getLayersPriorities();
        for (int i = 0; i < constraints.length; i++) {
            if (m_contentPane.getComponentAt(i) == c) {
                return constraints[i];
            }
        }
        return null;
    }

}
