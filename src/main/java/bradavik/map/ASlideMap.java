/*
 * Holds the shared state of a rotating, zoomable map view and turns world coordinates into screen
 * pixels, with an optional 3D perspective. setView3D derives the perspective constants and
 * rebuilds the car marker through initCar. initMapAction(azimuth, xPivot, yPivot) fixes the
 * rotation and a starting window, and setClipLimit must follow it to fit that window to the screen
 * and set the clip box. transformPoint, meters2Pixels, v3dTransform and transformNormal then
 * project points and hand results back through the shared m_x1Ret/m_y1Ret fields. m_renderingState
 * moves between 0 (cleared), 1 (rendering), 2 (done), -1 (error) and -2 (aborted), and drawMap
 * only blits the raster in state 2.
 */
package bradavik.map;

import bradavik.common.DeviceConst;
import bradavik.common.app.IAppServices;
import bradavik.common.map.ATemplate;
import bradavik.common.map.IMapObserver;
import bradavik.common.repository.AClipData;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.util.Images;
import bradavik.common.util.MathUtil;
import bradavik.common.util.TopologyUtil;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;

public abstract class ASlideMap {
    /**
     * Extra pixel distance between the road and the destination flag, scaled by DPI_FACTOR/100;
     * for example 7 at a DPI_FACTOR of 100.
     */
    protected static final int PXDEST_FLAG_SHIFT = (7 * DeviceConst.DPI_FACTOR) / 100;
    /**
     * Or-ing with 1 keeps the value odd and at least 1, even when the DPI-scaled part rounds down
     * to 0.
     */
    protected static final int PXSPEEDCAP_SHIFT = 1 | ((3 * DeviceConst.DPI_FACTOR) / 100);
    /**
     * Pivot zoom height given as the percentage of the screen height.
     */
    public static int PIVOT_ZOOM_HEIGHT = 77;
    /**
     * Tilt used by the perspective formulas; setView3D only replaces it when given a tilt of 110
     * or more, and it divides by it, so it must be nonzero by then.
     */
    int LENS_3D;
    protected int m_carFillColor;
    protected MapPoi m_carIcon2d;
    protected MapPoi m_carIcon3d;
    protected int m_carShadeColor;
    protected AClipData m_clipData;
    SegSlicer m_endFlag;
    Throwable m_error;
    protected int m_firstRouteOnMap;
    protected Link m_followLink;
    protected MapPoi m_gpsIcon;
    protected int m_iconSize;
    protected int m_lnCount;
    protected int m_mapDestLink;
    protected int m_objClipped;
    protected Link m_oneLink;
    MapSegment m_oneSeg;
    protected MapPoi m_oneVPoi;
    IAppServices m_pAppServices;
    Blender m_pBlender;
    DLine m_pLine;
    MapLabels m_pMapLabels;
    IMapObserver m_pObserver;
    MapRender m_pRenderer;
    IRepository m_pRepository;
    ScanDraw m_pScanDraw;
    ATemplate m_pTemplate;
    TopologyUtil m_pTopoUtil;
    protected int m_pixHeight;
    protected int m_pixWidth;
    /**
     * A single saved slot for pushV3d/popV3d, so nested pushes overwrite one another; setView3D
     * also resets it.
     */
    private boolean m_pushedV3d;
    protected int m_rValue;
    /**
     * 0 after clearMap, 1 while a render runs, 2 when finished, -1 after an error, -2 after
     * abortRender.
     */
    int m_renderingState;
    protected int[] m_routeDestDistance;
    protected int[] m_routeDestLinks;
    protected int m_segCount;
    protected boolean m_showLabels;
    protected boolean m_showPois;
    protected Image m_spEndFlagIcon;
    protected Image m_spSpeedCamIcon;
    SegSlicer[] m_speedCamSlicer;
    /**
     * Millisecond durations of the latest collect and raster phases; m_timeTotal sums them since
     * initMapAction.
     */
    protected int m_timeCollect;
    protected int m_timeImage;
    protected long m_timeNow;
    protected int m_timeRaster;
    protected int m_timeTotal;
    protected boolean m_v3dActive;
    protected int m_v3dHeight;
    protected int m_v3dHorizon;
    protected int m_v3dLens;
    protected int m_v3dScale;
    public int m_v3dSky;
    protected int m_v3dXmax;
    protected int m_v3dXmin;
    protected int m_v3dYshift;
    /**
     * Rotation in degrees, normally in [0,360); m_wCos and m_wSin hold its cosine and sine scaled
     * by 1024.
     */
    protected int m_wAngle;
    protected int m_wCos;
    protected int m_wSin;
    /**
     * View window in world units; setClipLimit later rebases it to start at 0 and shifts the far
     * edges left by 10 bits.
     */
    int m_wX0;
    int m_wX1;
    protected int m_wXPivot;
    protected int m_wXTrans;
    int m_wY0;
    int m_wY1;
    protected int m_wYPivot;
    protected int m_wYTrans;
    /**
     * Output fields that the transform methods fill in place of return values; each call
     * overwrites them, so read them before the next call.
     */
    protected int m_x1Ret;
    protected int[] m_x2DTri;
    protected int m_x2Ret;
    protected int[] m_x3DTri;
    /**
     * Four corners of the visible area, rotated around the pivot in setClipLimit to get the clip
     * bounding box.
     */
    private int[] m_xCorners;
    protected int[] m_xTri;
    /**
     * Pixels per world unit in 1024 fixed point, chosen by setClipLimit.
     */
    protected int m_xyScale;
    protected int m_y1Ret;
    protected int[] m_y2DTri;
    protected int m_y2Ret;
    protected int[] m_y3DTri;
    private int[] m_yCorners;
    protected int[] m_yTri;
    
    /**
     * Does nothing without a renderer. Otherwise it loads the GPS pin once, reloads the car icon
     * sizes on every call and sizes the marker triangles. Example with DPI_FACTOR 100, no template
     * and no car image: onePix 1, m_iconSize 17, xHalf 8, arrow 8, tx3D 12, ty3D 6, which gives
     * the triangle (-12,6), (0,-9), (12,6).
     */
    final void initCar() {
        int xHalf;
        int ty2D;
        int tx2D;
        int onePix;
        int lens3d;
        int tx3D;
        int ty3D;
        int iconSize;
        if (m_pRenderer != null) {
            if (this.m_pRenderer != null) {
                if (this.m_gpsIcon == null) {
                    this.m_gpsIcon = new MapPoi();
                    Image img = Images.getImage("/i/location_pin/current_location.png", false);
                    if (img != null) {
                        this.m_gpsIcon.m_wPix = img.getWidth();
                        this.m_gpsIcon.m_hPix = img.getHeight();
                        this.m_gpsIcon.m_bitmap = img.getRGB();
                    }
                }
                // Without a template the day icon is used; otherwise the template's brightness
                // flag picks day or night.
                setCarIcons(this.m_pTemplate == null || this.m_pTemplate.m_gammaCorrectBright);
                if (this.m_spEndFlagIcon == null) {
                    this.m_spEndFlagIcon = Images.getImage("/i/nav/incar3d_destination.png", false);
                }
            }
            // lens3d is positive only in 3D with a template, when the lens exceeds the template
            // constant; only then does perspective shrink the marker.
            lens3d = 0;
            if (this.m_v3dActive && this.m_pTemplate != null) {
                lens3d = this.m_v3dLens - this.m_pTemplate.m_v3dConstant;
            }
            // One device pixel scaled by DPI; or-ing with 1 keeps it at least 1.
            onePix = (DeviceConst.DPI_FACTOR / 100) | 1;
            if (this.m_pTemplate == null) {
                this.m_iconSize = (DeviceConst.DPI_FACTOR * 17) / 100;
            } else {
                this.m_iconSize = this.m_pTemplate.m_carIconWidth;
                if (lens3d <= 0) {
                    m_iconSize += onePix << 1;
                }
            }
            iconSize = m_iconSize;
            xHalf = m_iconSize >> 1;
            if (lens3d > 0) {
                // Rows between the horizon and the pivot row, which sits PIVOT_ZOOM_HEIGHT percent
                // down the screen; the half-width is scaled by lens3d over this distance, minus
                // two pixels.
                int dist = ((this.m_pixHeight * PIVOT_ZOOM_HEIGHT) / 100) - this.m_v3dHorizon;
                xHalf = ((xHalf * lens3d) / dist) - (onePix << 1);
                iconSize = xHalf << 1;
            }
            if (iconSize > (m_pixHeight >> 2)) {
                iconSize = m_pixHeight >> 2;
            }
            // With no usable 3D bitmap size, the triangle comes from the computed half-width;
            // otherwise it comes from fractions of the bitmap.
            if (this.m_carIcon3d.m_wPix <= 0 || this.m_carIcon3d.m_hPix <= 0) {
                int arrowHeight3D = (((xHalf * 100) / DeviceConst.DPI_FACTOR) + xHalf) >> 1;
                int arrowWidth3D = arrowHeight3D;
                tx3D = arrowWidth3D + (onePix << 2);
                ty3D = (arrowHeight3D >> 1) + (arrowHeight3D >> 2);
            } else {
                int arrowHeight3D = this.m_carIcon3d.m_hPix;
                int arrowWidth3D = this.m_carIcon3d.m_wPix;
                tx3D = (arrowWidth3D >> 2) - 1;
                ty3D = (arrowHeight3D >> 3) + (arrowHeight3D >> 4);
            }
            this.m_x3DTri[0] = -tx3D;
            this.m_y3DTri[0] = ty3D;
            this.m_x3DTri[2] = tx3D;
            this.m_y3DTri[2] = ty3D;
            this.m_x3DTri[1] = 0;
            // The tip sits 1.5 times ty3D above the centre, so the marker points up the screen.
            this.m_y3DTri[1] = -((ty3D >> 1) + ty3D);
            if (this.m_carIcon2d.m_wPix <= 0 || this.m_carIcon2d.m_hPix <= 0) {
                tx2D = tx3D;
                ty2D = ty3D;
            } else {
                int arrowHeight2D = this.m_carIcon2d.m_hPix;
                int arrowWidth2D = this.m_carIcon2d.m_wPix;
                tx2D = arrowWidth2D / 5;
                ty2D = arrowHeight2D / 6;
            }
            this.m_x2DTri[0] = -tx2D;
            this.m_y2DTri[0] = ty2D;
            this.m_x2DTri[2] = tx2D;
            this.m_y2DTri[2] = ty2D;
            this.m_x2DTri[1] = 0;
            // Shift binds looser than minus, so this is (ty2D - onePix) << 1.
            this.m_y2DTri[1] = -(ty2D - onePix << 1);
            // The 3D triangle is the active one by default.
            this.m_xTri = this.m_x3DTri;
            this.m_yTri = this.m_y3DTri;
        }
    }
    
    /**
     * Replaces both icon holders with new MapPoi objects and records only the width and height of
     * the day or night 3D car image; if the image can't be loaded, the sizes are left as the new
     * object has them.
     */
    public void setCarIcons(boolean isDayMode) {
        Image img3d;
        Image img2d;
        m_carIcon3d = null;
        m_carIcon2d = null;
        m_carIcon2d = new MapPoi();
        m_carIcon3d = new MapPoi();
        img2d = null;
        if (isDayMode) {
            img3d = Images.getImage("/i/nav/car/90.png", false);
        } else {
            img3d = Images.getImage("/i/nav/car/90n.png", false);
        }
        if (0 != 0) {
            m_carIcon2d.m_wPix = img2d.getWidth();
            m_carIcon2d.m_hPix = img2d.getHeight();
        }
        if (img3d != null) {
            m_carIcon3d.m_wPix = img3d.getWidth();
            m_carIcon3d.m_hPix = img3d.getHeight();
        }
    }
    /**
     * Saves the current 3D flag in the single slot and applies onOff to both this view and the
     * scan drawer; popV3d puts the saved flag back.
     */
    final void pushV3d(boolean onOff) {
        this.m_pushedV3d = this.m_v3dActive;
        this.m_v3dActive = onOff;
        this.m_pScanDraw.setV3d(onOff);
    }
    final void popV3d() {
        this.m_v3dActive = this.m_pushedV3d;
        this.m_pScanDraw.setV3d(this.m_v3dActive);
    }
    /**
     * Derives the perspective constants from the screen height and LENS_3D, passes them to the
     * scan drawer and line drawer, sets the 3D flag and rebuilds the car marker. Example: height
     * 320, LENS_3D 120, no template: horizon 80, height 133, lens 360, yshift -79, sky 18.
     */
    int setView3D(boolean set, int tilt) {
        int maxRoadWidth = 20;
        int v3dConstant = 0;
        // Tilts below 110 are ignored and the previous LENS_3D is kept.
        if (tilt >= 110) {
            LENS_3D = tilt;
        }
        if (this.m_pTemplate != null) {
            maxRoadWidth = this.m_pTemplate.m_maxRdWidth;
            v3dConstant = this.m_pTemplate.m_v3dConstant;
        }
        this.m_v3dScale = MathUtil.sqrt(LENS_3D) + 105;
        this.m_v3dHorizon = this.m_pixHeight / 4;
        this.m_v3dHeight = (this.m_pixHeight * 100) / (LENS_3D * 2);
        this.m_v3dLens = this.m_pixHeight + (this.m_v3dHorizon >> 1);
        // Keeps the lens at least one maximum road width beyond the screen height.
        if (this.m_v3dLens < this.m_pixHeight + maxRoadWidth) {
            this.m_v3dLens = this.m_pixHeight + maxRoadWidth;
        }
        this.m_v3dLens += v3dConstant;
        this.m_v3dHeight += v3dConstant;
        // Vertical offset that makes the bottom screen row project back onto itself in
        // v3dTransform; in the example, 320 - 47880/120 = -79.
        this.m_v3dYshift = this.m_pixHeight - ((this.m_v3dLens * this.m_v3dHeight) / (this.m_v3dLens - ((this.m_pixHeight * 3) / 4)));
        // Sky row: the screen row where the far end of the map lands; larger tilts push it further
        // down.
        this.m_v3dSky = (this.m_pixHeight * (LENS_3D - 90)) / 180;
        this.m_v3dSky += this.m_v3dLens + this.m_v3dHorizon;
        this.m_v3dSky = this.m_v3dYshift + ((this.m_v3dLens * this.m_v3dHeight) / this.m_v3dSky);
        this.m_pScanDraw.setV3d(this.m_v3dHorizon, this.m_v3dHeight, this.m_v3dLens, this.m_v3dYshift, set);
        // dist0 and distH are the perspective distances at the top and bottom of the ground area;
        // they give the projected half-widths that the line drawer uses for clipping.
        int dist0 = this.m_v3dLens - this.m_v3dHorizon;
        int distH = (this.m_v3dLens + this.m_pixHeight) + this.m_v3dYshift;
        this.m_v3dXmax = (this.m_pixWidth * distH) / (this.m_v3dLens << 1);
        this.m_v3dXmin = (this.m_pixWidth * dist0) / (this.m_v3dLens << 1);
        this.m_pLine.setV3d(this.m_v3dXmax, this.m_v3dXmin);
        // Also resets the push slot, so an earlier pushV3d is dropped.
        this.m_v3dActive = set;
        this.m_pushedV3d = set;
        initCar();
        return LENS_3D;
    }
    /**
     * Clears the per-frame placements (destination link, end flag, speed cameras, labels),
     * repaints the raster background from the template when a blender exists, and returns to state
     * 0.
     */
    void clearMap(String x0Fmt) {
        this.m_mapDestLink = 0;
        this.m_endFlag.reset();
        for (int i = 0; i < this.m_speedCamSlicer.length; i++) {
            this.m_speedCamSlicer[i].reset();
        }
        this.m_pMapLabels.resetLabels(null);
        if (this.m_pBlender != null) {
            this.m_pBlender.clearRaster(this.m_pTemplate.m_bgColor, this.m_pTemplate.m_ditherColor, this.m_pTemplate.m_gammaCorrectBright);
        }
        this.m_renderingState = 0;
    }
    final void setCarColor(int fillColor, int shadeColor) {
        this.m_carFillColor = fillColor;
        this.m_carShadeColor = shadeColor;
    }
    /**
     * Starts a render without changing the rotation or window: sets state 1, zeroes timers and
     * counters and clears the clip results.
     */
    final void initMapAction() {
        this.m_renderingState = 1;
        this.m_timeTotal = 0;
        this.m_timeImage = 0;
        this.m_timeRaster = 0;
        this.m_timeCollect = 0;
        this.m_lnCount = 0;
        this.m_segCount = 0;
        this.m_objClipped = 0;
        this.m_clipData.clearResults();
        this.m_mapDestLink = 0;
    }
    /**
     * Starts a render with a new rotation and pivot, and resets the window to a square of the
     * template's minimum size centred on 0; setClipLimit must follow before points are
     * transformed.
     */
    final void initMapAction(int azimuth, int xPivot, int yPivot) {
        this.m_renderingState = 1;
        this.m_wAngle = azimuth;
        // fold the azimuth into a single turn
        if (this.m_wAngle < 0) {
            azimuth = -azimuth;
        }
        while (azimuth >= 360) {
            azimuth -= 360;
        }
        if (this.m_wAngle < 0) {
            this.m_wAngle = 360 - azimuth;
        } else {
            this.m_wAngle = azimuth;
        }
        // The angle is scaled by a million for MathUtil; the result is then shifted left by 10 and
        // divided by 10^8, so a value of 10^8 becomes 1024.
        azimuth = this.m_wAngle * 1000000;
        long val64 = MathUtil.cos(azimuth);
        this.m_wCos = (int) (((val64 << 10) + 1024) / 100000000);
        this.m_wSin = (int) ((((long) MathUtil.sin(azimuth) << 10) + 1024) / 100000000);
        this.m_wXPivot = xPivot;
        this.m_wYPivot = yPivot;
        // Needs m_pTemplate to be set.
        int half = this.m_pTemplate.m_minSize >> 1;
        this.m_wX0 = -half;
        this.m_wX1 = half;
        this.m_wY0 = -half;
        this.m_wY1 = half;
    }
    /**
     * Checks whether a segment is a dead end within the clipped data for rdType. It counts each
     * direction's successors, leaving out the reverse of the segment itself and links not found in
     * the clip data. It returns -segId0 when the forward direction has no exits, segId0 when the
     * reverse direction has none, and 0 otherwise or when both lookups fail. m_followLink is
     * overwritten as scratch.
     */
    final int checkDeadSegment(int segId0, int rdType) {
        int linkId;
        int nSucces;
        int segId = 0;
        if (this.m_pRepository.fillLink(segId0, this.m_followLink) == 1) {
            nSucces = this.m_followLink.m_numSuccessors;
            int succIdx = 0;
            while (succIdx < this.m_followLink.m_numSuccessors) {
                linkId = this.m_followLink.m_successors[succIdx];
                if (linkId == (-segId0)) {
                    nSucces--;
                } else if (this.m_clipData.findSeg(linkId, rdType) < 0) {
                    nSucces--;
                }
                succIdx++;
            }
            if (nSucces == 0) {
                segId = -segId0;
            }
        }
        // The reverse direction is checked only when the forward check found exits or failed.
        if (segId == 0 && this.m_pRepository.fillLink(-segId0, this.m_followLink) == 1) {
            nSucces = this.m_followLink.m_numSuccessors;
            int succIdx = 0;
            while (succIdx < this.m_followLink.m_numSuccessors) {
                linkId = this.m_followLink.m_successors[succIdx];
                if (linkId == segId0) {
                    nSucces--;
                } else if (this.m_clipData.findSeg(linkId, rdType) < 0) {
                    nSucces--;
                }
                succIdx++;
            }
            if (nSucces == 0) {
                segId = segId0;
            }
        }
        return segId;
    }
    /**
     * Picks the successor of the link already loaded into m_followLink that best continues the
     * direction (dx1,dy1), skipping links back to linkId0, unclipped links, clip entries flagged
     * 64 and segments with fewer than 2 points. It returns the chosen link id, or 0, with its clip
     * index in m_rValue and its shape in m_oneSeg. dx1 and dy1 must not both be zero.
     */
    final int findGoodSegment(int drStyle, int linkId0, int dx1, int dy1) {
        int minCross = 4000;
        int ixFound = -1;
        int linkFound = 0;
        this.m_rValue = -1;
        int sqrLen1 = (dx1 * dx1) + (dy1 * dy1);
        // Squared direction components normalised to a total of 32; example dx1=3, dy1=4 gives 11
        // and 20.
        int ndx1 = ((dx1 * dx1) << 5) / sqrLen1;
        int ndy1 = ((dy1 * dy1) << 5) / sqrLen1;
        // Successors the loop doesn't reach because of the early exit still count here as
        // candidates.
        int nSuccs = this.m_followLink.m_numSuccessors;
        int succIdx = 0;
        while (succIdx < this.m_followLink.m_numSuccessors && minCross > 0) {
            int linkId = this.m_followLink.m_successors[succIdx];
            if (linkId == linkId0 || linkId == (-linkId0)) {
                nSuccs--;
            } else {
                int ix = this.m_clipData.findSeg(linkId, drStyle);
                if (ix < 0) {
                    nSuccs--;
                } else {
                    if ((this.m_clipData.m_flags[ix] & 64) != 0) {
                        nSuccs--;
                    } else if (this.m_pRepository.fillSegment(linkId, this.m_oneSeg) != 1) {
                        nSuccs--;
                    } else if (this.m_oneSeg.m_nPoints < 2) {
                        nSuccs--;
                    } else {
                        this.m_oneSeg.m_linkID = linkId;
                        int dx2;
                        int dy2;
                        // A negative id means the segment is traversed backwards, so its direction
                        // comes from its last two points.
                        if (linkId < 0) {
                            int ip = this.m_oneSeg.m_nPoints - 1;
                            dx2 = this.m_oneSeg.m_xPoints[ip - 1] - this.m_oneSeg.m_xPoints[ip];
                            dy2 = this.m_oneSeg.m_yPoints[ip - 1] - this.m_oneSeg.m_yPoints[ip];
                        } else {
                            dx2 = this.m_oneSeg.m_xPoints[1] - this.m_oneSeg.m_xPoints[0];
                            dy2 = this.m_oneSeg.m_yPoints[1] - this.m_oneSeg.m_yPoints[0];
                        }
                        int sqrLen2 = (dx2 * dx2) + (dy2 * dy2);
                        int ndx2 = ((dx2 * dx2) << 5) / sqrLen2;
                        int ndy2 = ((dy2 * dy2) << 5) / sqrLen2;
                        // Squared components lose the sign, so this only measures turn size, from
                        // 0 to about 1024; example (3,4) against (4,3) gives 20*20 - 11*11 = 279.
                        int cross = (ndx2 * ndy1) - (ndx1 * ndy2);
                        if (cross < 0) {
                            cross = -cross;
                        }
                        // penalize successors pointing backwards
                        if (((dx1 * dx2) + (dy1 * dy2)) < 0) {
                            cross += 2000;
                        }
                        if (cross < minCross) {
                            minCross = cross;
                            ixFound = ix;
                            linkFound = linkId;
                        }
                    }
                }
            }
            succIdx++;
        }
        // A sharp best turn above 700 is rejected as ambiguous when more than one candidate
        // remains; a lone candidate is taken even when it points backwards.
        if (minCross > 700 && nSuccs > 1) {
            linkFound = 0;
        }
        if (linkFound != 0) {
            this.m_rValue = ixFound;
            // m_oneSeg holds the last segment examined, so it is reloaded only if that wasn't the
            // winner.
            if (linkFound != this.m_oneSeg.m_linkID && this.m_pRepository.fillSegment(linkFound, this.m_oneSeg) != 1) {
                linkFound = 0;
            }
        }
        return linkFound;
    }
    /**
     * Fits the window to the screen with one uniform scale, widens the short side to the screen's
     * aspect, and sends the rotated bounding box of the visible area to the clip data. The window
     * is then rebased to 0 and shifted into 1024 fixed point, so running it twice without
     * initMapAction starts from the rebased window.
     */
    final void setClipLimit() {
        int diff = this.m_wX1 - this.m_wX0;
        int dy = this.m_wY1 - this.m_wY0;
        // The smaller of the two ratios keeps the whole window on screen. Example: window 200x200
        // on 240x320 gives scale 1228, a height of 266 world units, and 33 added above and below.
        int scale = (this.m_pixHeight << 10) / dy;
        int tmp = (this.m_pixWidth << 10) / diff;
        if (tmp < scale) {
            scale = tmp;
        }
        diff = ((this.m_pixWidth << 10) / scale) - diff;
        if (diff > 0) {
            this.m_wX0 -= diff >> 1;
            // Any odd unit of the padding goes to the far edge.
            this.m_wX1 = (this.m_wX1 + diff) - (diff >> 1);
        }
        diff = ((this.m_pixHeight << 10) / scale) - dy;
        if (diff > 0) {
            this.m_wY0 -= diff >> 1;
            this.m_wY1 = (this.m_wY1 + diff) - (diff >> 1);
        }
        this.m_xyScale = scale;
        this.m_wXTrans = this.m_wX0;
        this.m_wYTrans = this.m_wY0;
        if (this.m_v3dActive) {
            // in 3d the visible area is a trapezoid, wider at the far end
            int xc = (this.m_wX1 + this.m_wX0) >> 1;
            int w3Half = (((this.m_wX1 - this.m_wX0) + 200) >> 1) * this.m_v3dXmax;
            w3Half /= this.m_pixWidth;
            this.m_xCorners[1] = xc - w3Half;
            this.m_xCorners[2] = xc + w3Half;
            this.m_yCorners[1] = this.m_wY0 + (((this.m_wY1 - this.m_wY0) * 120) / 100);
            this.m_yCorners[2] = this.m_yCorners[1];
            int w4Half = (((this.m_wX1 - this.m_wX0) + 50) >> 1) * this.m_v3dXmin;
            w4Half /= this.m_pixWidth;
            this.m_xCorners[0] = xc - w4Half;
            this.m_xCorners[3] = xc + w4Half;
            this.m_yCorners[0] = this.m_wY0 - 1;
            this.m_yCorners[3] = this.m_wY0 - 1;
        } else {
            // In 2D the window itself, grown by one unit on each side, is the visible area.
            this.m_xCorners[0] = this.m_wX0 - 1;
            this.m_yCorners[0] = this.m_wY0 - 1;
            this.m_xCorners[1] = this.m_wX0 - 1;
            this.m_yCorners[1] = this.m_wY1 + 1;
            this.m_xCorners[2] = this.m_wX1 + 1;
            this.m_yCorners[2] = this.m_wY1 + 1;
            this.m_xCorners[3] = this.m_wX1 + 1;
            this.m_yCorners[3] = this.m_wY0 - 1;
        }
        // rotate the corners around the pivot
        for (int corner = 0; corner < 4; corner++) {
            int xOff = this.m_xCorners[corner] - this.m_wXPivot;
            int yOff = this.m_yCorners[corner] - this.m_wYPivot;
            // The +512 rounds the 1024 fixed point product to the nearest unit.
            this.m_xCorners[corner] = this.m_wXPivot + ((((this.m_wCos * xOff) + 512) + (this.m_wSin * yOff)) >> 10);
            this.m_yCorners[corner] = this.m_wYPivot - ((((this.m_wSin * xOff) + 512) - (this.m_wCos * yOff)) >> 10);
        }
        int x2 = this.m_xCorners[0];
        int x1 = x2;
        int y2 = this.m_yCorners[0];
        int y1 = y2;
        // A corner can't be both the new minimum and maximum, since the first corner already seeds
        // both.
        for (int corner = 1; corner < 4; corner++) {
            int xy = this.m_xCorners[corner];
            if (xy < x1) {
                x1 = xy;
            } else if (xy > x2) {
                x2 = xy;
            }
            xy = this.m_yCorners[corner];
            if (xy < y1) {
                y1 = xy;
            } else if (xy > y2) {
                y2 = xy;
            }
        }
        this.m_clipData.setClipLimits(x1, y1, x2, y2);
        this.m_wX1 -= this.m_wX0;
        this.m_wX0 = 0;
        this.m_wY1 -= this.m_wY0;
        this.m_wY0 = 0;
        this.m_wX1 <<= 10;
        this.m_wY1 <<= 10;
    }
    /**
     * Rotates a world point around the pivot into window coordinates. With doScale it also turns
     * them into pixels, with y flipped so world north is up the screen. Work is done in doubled
     * units (>>9, then a final >>1) to keep half-pixel precision, and the results go to
     * m_x1Ret/m_y1Ret.
     */
    final void transformPoint(int xPoint, int yPoint, boolean doScale) {
        long yReturn;
        long cos = this.m_wCos;
        long sin = this.m_wSin;
        long xp = ((this.m_wXPivot - this.m_wXTrans) << 10) + 512;
        long yp = ((this.m_wYPivot - this.m_wYTrans) << 10) + 512;
        int dx = xPoint - this.m_wXPivot;
        int dy = yPoint - this.m_wYPivot;
        long xReturn = ((((((long) dx) * cos) + xp) - (((long) dy) * sin)) >> 9) + 0;
        long yReturn2 = ((((((long) dx) * sin) + yp) + (((long) dy) * cos)) >> 9) + 0;
        if (doScale) {
            xReturn = ((((((long) this.m_xyScale) * xReturn) + 512) + 0) >> 10) + 0;
            yReturn = ((long) (this.m_pixHeight << 1)) - ((((((long) this.m_xyScale) * yReturn2) + 512) + 0) >> 10);
        } else {
            yReturn = yReturn2;
        }
        this.m_x1Ret = (int) (xReturn >> 1);
        this.m_y1Ret = (int) (yReturn >> 1);
    }
    /**
     * Rotates and scales a direction vector to screen pixels, resizes it so that 100 world units
     * become pixLength pixels, and then orients it. Direction 1 reverses it, 2 and 3 turn it a
     * quarter turn either way, and any other value leaves it unchanged. The result goes to
     * m_x1Ret/m_y1Ret.
     */
    final int transformNormal(int dx, int dy, int pixLength, int direction) {
        int qtr = 1;
        int dlx = ((((this.m_wCos * dx) - (this.m_wSin * dy)) + 512) + 0) >> 9;
        int dly = ((((this.m_wSin * dx) + (this.m_wCos * dy)) + 512) + 0) >> 9;
        dlx = ((((this.m_xyScale * dlx) + 512) + 0) >> 10);
        dly = -((((this.m_xyScale * dly) + 512) + 0) >> 10);
        // Pixel length of 100 world units; it is used when pixLength is 0 or negative.
        int pixNormalLen = ((((this.m_xyScale * 100) + 512) + 0) >> 10);
        if (pixLength <= 0) {
            pixLength = pixNormalLen;
        }
        dlx = ((dlx * pixLength) / pixNormalLen) >> 1;
        dly = ((dly * pixLength) / pixNormalLen) >> 1;
        switch (direction) {
            case 1:
                this.m_x1Ret = -dlx;
                this.m_y1Ret = -dly;
                break;
            case 2:
                this.m_x1Ret = dly;
                this.m_y1Ret = -dlx;
                break;
            case 3:
                this.m_x1Ret = -dly;
                this.m_y1Ret = dlx;
                break;
            default:
                this.m_x1Ret = dlx;
                this.m_y1Ret = dly;
                break;
        }
        // The return value classifies the result: 3 when it is mostly rightward (ties included), 2
        // when mostly leftward, and otherwise 0 when it points up the screen or 1 when it points
        // down.
        if (dlx < 0) {
            dlx = -dlx;
        }
        if (dly < 0) {
            dly = -dly;
        }
        if (dly > dlx) {
            if (direction >= 4) {
                if (direction != 5) {
                    if (dly <= dlx >> 1) {
                        if (this.m_x1Ret >= 0) {
                            qtr = 3;
                        } else {
                            qtr = 2;
                        }
                    } else if (this.m_y1Ret <= 0) {
                        qtr = 0;
                    }
                } else if (this.m_y1Ret <= 0) {
                    dlx <<= 1;
                    if (dly <= dlx >> 1) {
                        if (this.m_x1Ret >= 0) {
                            qtr = 3;
                        } else {
                            qtr = 2;
                        }
                    } else if (this.m_y1Ret <= 0) {
                        qtr = 0;
                    }
                } else if (dly <= dlx >> 1) {
                    if (this.m_x1Ret >= 0) {
                        qtr = 3;
                    } else {
                        qtr = 2;
                    }
                } else if (this.m_y1Ret <= 0) {
                    qtr = 0;
                }
            } else if (this.m_y1Ret <= 0) {
                qtr = 0;
            }
        } else if (this.m_x1Ret >= 0) {
            qtr = 3;
        } else {
            qtr = 2;
        }
        return qtr;
    }
    /**
     * Projects a flat screen point into perspective around the horizontal centre. With the
     * setView3D example, row 320 stays 320 and row 80 goes to 54. Returns true when the projected
     * point falls outside the width, below the bottom, or above sky+10, which callers treat as not
     * drawable.
     */
    final boolean v3dTransform(int xPoint, int yPoint) {
        int xc = (this.m_pixWidth + 1) >> 1;
        int yRel = yPoint - this.m_v3dHorizon;
        int dist = this.m_v3dLens - yRel;
        this.m_x1Ret = ((this.m_v3dLens * (xPoint - xc)) / dist) + xc;
        this.m_y1Ret = this.m_v3dYshift + ((this.m_v3dLens * this.m_v3dHeight) / dist);
        boolean onMap = false;
        if (this.m_x1Ret >= 0 && this.m_x1Ret <= this.m_pixWidth) {
            if (this.m_y1Ret > this.m_pixHeight) {
                onMap = true;
            } else if (this.m_y1Ret < this.m_v3dSky + 10) {
                onMap = true;
            }
        } else {
            onMap = true;
        }
        return onMap;
    }
    /**
     * Projects the GPS fix with the same rotation as transformPoint but in single precision,
     * leaves the marker's bounding box in the four return fields, and draws either the pin bitmap
     * or a filled diamond. m_gpsIcon must already exist, as initCar creates it.
     */
    final void gpsFixDraw(int xLoc, int yLoc, int size) {
        int dx = xLoc - this.m_wXPivot;
        int dy = yLoc - this.m_wYPivot;
        int xx = (this.m_wCos * dx) - (this.m_wSin * dy);
        int yy = (this.m_wSin * dx) + (this.m_wCos * dy);
        xx = ((xx + 512) >> 10) - this.m_wXTrans + this.m_wXPivot + 1;
        yy = ((yy + 512) >> 10) - this.m_wYTrans + this.m_wYPivot;
        int xPix = ((this.m_xyScale * xx) + 512) >> 10;
        int yPix = (this.m_pixHeight - (((this.m_xyScale * yy) + 512) >> 10)) + 1;
        if (this.m_v3dActive) {
            v3dTransform(xPix, yPix);
            xPix = this.m_x1Ret;
            yPix = this.m_y1Ret;
        }
        // With a bitmap, its width replaces the requested size.
        if (this.m_gpsIcon.m_bitmap != null) {
            size = this.m_gpsIcon.m_wPix;
        }
        size >>= 1;
        this.m_x1Ret = xPix - size;
        this.m_x2Ret = xPix + size;
        this.m_y1Ret = yPix - size;
        this.m_y2Ret = yPix + size;
        if (this.m_gpsIcon.m_bitmap == null) {
            // no icon: draw a diamond around the position
            this.m_pScanDraw.setPolyMode(this.m_carFillColor, 16711935, 0);
            this.m_pScanDraw.startPoly(4, false);
            yy = yPix - size;
            xx = xPix;
            this.m_pScanDraw.movePoly(xx, yy);
            xx += size;
            yy += size;
            this.m_pScanDraw.movePoly(xx, yy);
            xx = xPix;
            yy = yPix + size;
            this.m_pScanDraw.movePoly(xx, yy);
            xx -= size;
            yy -= size;
            this.m_pScanDraw.movePoly(xx, yy);
            this.m_pScanDraw.endPoly();
        } else {
            this.m_gpsIcon.m_xPix = xPix;
            this.m_gpsIcon.m_yPix = yPix;
            this.m_pBlender.drawPoi(this.m_gpsIcon);
        }
    }
    /**
     * Places the destination flag at the route's stored distance along the destination link. In 3D
     * it is dropped when it falls in the top eighth of the area between sky and bottom. It is
     * pushed sideways toward the driver's side, and then kept only if it stays strictly inside the
     * screen.
     */
    final void setEndFlag(int flagOffset) {
        this.m_endFlag.reset();
        if (this.m_spEndFlagIcon != null && this.m_mapDestLink != 0) {
            this.m_endFlag.m_iconWidth = this.m_spEndFlagIcon.getWidth();
            this.m_endFlag.m_iconHeight = this.m_spEndFlagIcon.getHeight();
            if (this.m_pRepository.fillSegment(this.m_mapDestLink, this.m_oneSeg) == 1) {
                // The distance belongs to the first route destination when the links match, and to
                // the second otherwise.
                int distance = this.m_mapDestLink == this.m_routeDestLinks[0] ? this.m_routeDestDistance[0] : this.m_routeDestDistance[1];
                this.m_endFlag.setSlice(distance, distance, this.m_mapDestLink, this.m_oneSeg);
                transformPoint(this.m_endFlag.m_wX0, this.m_endFlag.m_wY0, true);
                int xp = this.m_x1Ret;
                int yp = this.m_y1Ret;
                if (yp <= 0 || yp >= this.m_pixHeight) {
                    this.m_endFlag.reset();
                } else {
                    int dlx, dly;

                    if (this.m_v3dActive) {
                        v3dTransform(xp, yp);
                        xp = this.m_x1Ret;
                        yp = this.m_y1Ret;
                        if (yp <= this.m_v3dSky + ((this.m_pixHeight - this.m_v3dSky) >> 3)) {
                            this.m_endFlag.reset();
                            return;
                        }
                    }
                    dlx = 0;
                    dly = 0;
                    int endFlagSide = this.m_pRepository.getDriverDestinationSide(this.m_mapDestLink);
                    // Side 1 gives no sideways shift; 2 stays 2 and any other side becomes 3, the
                    // two quarter-turn directions of transformNormal.
                    if (endFlagSide != 1 && flagOffset > 0) {
                        if (endFlagSide == 2) {
                            endFlagSide = 2;
                        } else {
                            endFlagSide = 3;
                        }
                        dlx = flagOffset + PXDEST_FLAG_SHIFT;
                        transformNormal(this.m_endFlag.m_dxNormal, this.m_endFlag.m_dyNormal, dlx, endFlagSide);
                        if (this.m_x1Ret > 0) {
                            dlx = this.m_x1Ret;
                        } else {
                            dlx = -this.m_x1Ret;
                        }
                        if (this.m_y1Ret > 0) {
                            dly = this.m_y1Ret;
                        } else {
                            dly = -this.m_y1Ret;
                        }
                        // The shift is dropped when it would be more vertical than horizontal on
                        // screen.
                        if (dlx < dly) {
                            dly = 0;
                            dlx = 0;
                        } else {
                            dlx = this.m_x1Ret;
                            dly = this.m_y1Ret;
                        }
                    }
                    xp += dlx;
                    yp += dly;
                    if (yp <= 0 || yp >= this.m_pixHeight) {
                        this.m_endFlag.reset();
                    } else if (xp <= 0 || xp >= this.m_pixWidth) {
                        this.m_endFlag.reset();
                    } else {
                        this.m_endFlag.setRasterPoint(xp, yp);
                    }
                }
            }
        }
    }
    /**
     * Copies the raster only when it exists and rendering has finished, then draws labels and the
     * overlay icons at the origin x,y.
     */
    final void drawMap(Graphics gr, int x, int y) {
        int[] pRas = this.m_pBlender.getRaster();
        if (pRas != null && this.m_renderingState == 2) {
            gr.drawRGB(pRas, 0, x, y, this.m_pixWidth, this.m_pixHeight, false);
            if (this.m_showLabels) {
                this.m_pMapLabels.drawLabels(gr, x, y);
            }
            // Speed cameras are packed at the front of the array; the first one with link 0 ends
            // the list.
            for (int i = 0; i < this.m_speedCamSlicer.length && this.m_speedCamSlicer[i].m_linkID != 0; i++) {
                int xLoc = this.m_speedCamSlicer[i].m_rX0;
                int yLoc = this.m_speedCamSlicer[i].m_rY0 - (this.m_speedCamSlicer[i].m_iconHeight >> 1);
                // Flag 128 puts the camera icon to the left of its anchor point.
                if ((this.m_speedCamSlicer[i].m_flags & 128) != 0) {
                    xLoc -= this.m_speedCamSlicer[i].m_iconWidth;
                }
                if (this.m_speedCamSlicer[i].m_speedCamImage != null) {
                    gr.drawImage(this.m_speedCamSlicer[i].m_speedCamImage, x + xLoc, y + yLoc);
                }
            }
            if (this.m_endFlag.m_linkID != 0) {
                int xLoc = this.m_endFlag.m_rX0 - (this.m_endFlag.m_iconWidth >> 1);
                int yLoc = this.m_endFlag.m_rY0 - (this.m_endFlag.m_iconHeight >> 1);
                gr.drawImage(this.m_spEndFlagIcon, x + xLoc, y + yLoc);
            }
        }
    }
    /**
     * Drops references to icons and collaborators; after this, methods that use them can't be
     * called.
     */
    void dispose() {
        this.m_spEndFlagIcon = null;
        this.m_spSpeedCamIcon = null;
        this.m_gpsIcon = null;
        this.m_carIcon2d = null;
        this.m_carIcon3d = null;
        this.m_pBlender = null;
        this.m_pObserver = null;
        this.m_pRepository = null;
        this.m_pRenderer = null;
        this.m_pTopoUtil = null;
    }
    /**
     * skipDraw forces state 2 with no notification. Otherwise a clean finish moves 1 to 2, an
     * error gives -1, and any other state, such as an abort (-2), is reported unchanged.
     */
    void notifyObserver(Throwable err, boolean skipDraw) {
        if (skipDraw || (this.m_renderingState == 1 && err == null)) {
            this.m_renderingState = 2;
        } else if (err != null) {
            this.m_renderingState = -1;
        }
        if (this.m_pObserver != null && !skipDraw) {
            this.m_pObserver.mapUpdate(this.m_renderingState);
        }
    }
    void timeCollect(long start) {
        this.m_timeNow = System.currentTimeMillis();
        this.m_timeCollect = (int) (this.m_timeNow - start);
        this.m_timeTotal += this.m_timeCollect;
    }
    void timeRaster(long start) {
        this.m_timeNow = System.currentTimeMillis();
        this.m_timeRaster = (int) (this.m_timeNow - start);
        this.m_timeTotal += this.m_timeRaster;
    }
    /**
     * Only a running render can be aborted; other states stay as they are.
     */
    void abortRender() {
        if (this.m_renderingState == 1) {
            this.m_renderingState = -2;
        }
    }
    /**
     * Returns true when a world point lands on the visible map. In 3D, rows up to a quarter screen
     * above the top are let through, because perspective pulls them down toward the horizon before
     * the final check.
     */
    boolean meters2Pixels(int xPos, int yPos) {
        boolean result = false;
        transformPoint(xPos, yPos, true);
        int xp = this.m_x1Ret;
        int yp = this.m_y1Ret;
        int y1Clip;
        if (this.m_v3dActive) {
            y1Clip = -(this.m_pixHeight >> 2);
        } else {
            y1Clip = 0;
        }
        if (yp <= y1Clip || yp >= this.m_pixHeight) {
            return result;
        }
        if (!this.m_v3dActive || !v3dTransform(xp, yp)) {
            result = true;
        }
        return result;
    }
}
