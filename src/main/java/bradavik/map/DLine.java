/*
 * Turns map coordinates into raster pixels, keeps the last two points as a segment, and clips that
 * segment against the raster bounds; when m_pMap.m_v3dActive is set, those bounds become a band
 * whose half-width depends on the row. setScale, and setV3d if the v3d mode is used, must run
 * before points are fed in. Call setPoint with isEndPoint false for a first vertex and then with
 * true for each next one. That fills both the raw m_ segment and the d_ working copy, which doClip
 * and doSlice then change. didGoOut reports which bounds the raw m_ segment crosses, using the
 * same bit values as doClip's outcodes.
 */
package bradavik.map;

import bradavik.common.util.MathUtil;

final class DLine {
    /**
     * Working segment read by callers; setPoint orders it top to bottom, and doClip and doSlice
     * overwrite it.
     */
    int d_x1;
    int d_x2;
    int d_y1;
    int d_y2;
    /**
     * Raw segment in raster pixels, never changed by clipping; m_x2/m_y2 is always the most recent
     * point.
     */
    private int m_x1;
    private int m_x2;
    private int m_y1;
    private int m_y2;
    /**
     * Clip rectangle edges; doClip widens them by the line-thickness margin, while doSlice and
     * didGoOut use them unwidened.
     */
    private int m_tClip;
    private int m_bClip;
    private int m_lClip;
    private int m_rClip;
    private int m_rasHeight;
    private int m_xyScale;
    private int m_lnThick;
    /**
     * Fixed-point slope (1/1024 units per row) of the v3d half-width, set by setV3d.
     */
    private int m_v3dXSlope;
    private int m_v3dXMax;
    private int m_v3dXMin;
    /**
     * True when setPoint swapped the d_ endpoints to make d_y1 <= d_y2; doClip uses it to swap
     * them back.
     */
    private boolean d_reversed;
    private boolean d_p1Clipped;
    private boolean d_p2Clipped;
    private ASlideMap m_pMap;

    /**
     * Converts one point; only when isEndPoint is true does the previous point shift into slot 1
     * and the d_ copy get refreshed.
     */
    final void setPoint(int xx, int yy, boolean isEndPoint) {
        if(isEndPoint) {
            this.m_x1 = this.m_x2;
            this.m_y1 = this.m_y2;
        }

        // Scale is 1/1024 fixed point rounded to nearest, e.g. xyScale 1536 and xx 3 give
        // (4608+512)>>10 = 5; y is then flipped so that map up becomes raster up.
        this.m_x2 = (this.m_xyScale * xx + 512) >> 10;
        this.m_y2 = this.m_rasHeight - ((this.m_xyScale * yy + 512) >> 10);
        this.d_reversed = false;
        if(isEndPoint) {
            this.d_x1 = this.m_x1;
            this.d_x2 = this.m_x2;
            this.d_y1 = this.m_y1;
            this.d_y2 = this.m_y2;
            // Keep the drawing segment ordered top to bottom
            if(this.d_y1 > this.d_y2) {
                int tmp = this.d_y1;
                this.d_y1 = this.d_y2;
                this.d_y2 = tmp;
                tmp = this.d_x1;
                this.d_x1 = this.d_x2;
                this.d_x2 = tmp;
                this.d_reversed = true;
            }
        }

    }

    /**
     * Clips d_ in place and returns true when nothing worth drawing remains; it assumes setPoint
     * left d_y1 <= d_y2.
     */
    final boolean doClip() {
        this.d_p2Clipped = false;
        this.d_p1Clipped = false;
        boolean clipped = false;
        int dx = this.d_x2 - this.d_x1;
        int dy = this.d_y2 - this.d_y1;
        // m_lnThick holds twice the requested thickness, so this margin is thickness + 2 pixels;
        // it keeps lines from ending visibly at the edge.
        int tmp = (this.m_lnThick >> 1) + 2;
        int y1Clip = this.m_tClip - tmp;
        int y2Clip = this.m_bClip + tmp;
        int x1Clip;
        int x2Clip;
        // In v3d mode the top edge moves up by a third of the raster height, and the x bounds
        // centre on the middle column with a half-width taken at row d_y1 (e.g. slope 409, d_y1
        // 150 below rasHeight, min 40 gives 40+59 = 99); no thickness margin is added to x here.
        if(this.m_pMap.m_v3dActive) {
            int xc = this.m_lClip + this.m_rClip >> 1;
            y1Clip -= this.m_rasHeight / 3;
            if(this.d_y1 >= this.m_rasHeight) {
                tmp = this.m_v3dXMin;
            } else {
                int hh = this.m_rasHeight - this.d_y1;
                tmp = this.m_v3dXMin + (this.m_v3dXSlope * hh >> 10);
            }

            x1Clip = xc - tmp;
            x2Clip = xc + tmp;
        } else {
            x1Clip = this.m_lClip - tmp;
            x2Clip = this.m_rClip + tmp;
        }

        // Intersections are always computed from the unclipped first endpoint and the original
        // dx/dy, so that repeated clipping does not pile up rounding.
        int x1Orig = this.d_x1;
        int y1Orig = this.d_y1;
        // A vertical segment is either rejected outright or trimmed at the top and bottom; dy
        // forced to 0 marks it as rejected.
        if(dx == 0) {
            if(this.d_x1 >= x1Clip && this.d_x1 <= x2Clip) {
                if(this.d_y1 < y1Clip) {
                    this.d_y1 = y1Clip;
                    this.d_p1Clipped = true;
                }

                if(this.d_y2 > y2Clip) {
                    this.d_y2 = y2Clip;
                    this.d_p2Clipped = true;
                }

                dy = this.d_y2 - this.d_y1;
                if(dy < 0) {
                    dy = 0;
                }
            } else {
                dy = 0;
            }
        } else if(dy != 0) {
            // Outcodes: 1 right, 2 left, 4 below, 8 above
            while(true) {
                int code1 = 0;
                int code2 = 0;
                if(this.d_x1 < x1Clip) {
                    code1 |= 2;
                } else if(this.d_x1 > x2Clip) {
                    code1 |= 1;
                }

                if(this.d_y1 < y1Clip) {
                    code1 |= 8;
                } else if(this.d_y1 > y2Clip) {
                    code1 |= 4;
                }

                if(this.d_x2 < x1Clip) {
                    code2 |= 2;
                } else if(this.d_x2 > x2Clip) {
                    code2 |= 1;
                }

                if(this.d_y2 < y1Clip) {
                    code2 |= 8;
                } else if(this.d_y2 > y2Clip) {
                    code2 |= 4;
                }

                if((code1 | code2) == 0) {
                    dx = this.d_x2 - this.d_x1;
                    dy = this.d_y2 - this.d_y1;
                    break;
                }

                if((code1 & code2) != 0) {
                    dy = 0;
                    dx = dy;
                    break;
                }

                int code;
                int cx;
                int cy;
                if(code1 != 0) {
                    code = code1;
                    cx = this.d_x1;
                    cy = this.d_y1;
                    this.d_p1Clipped = true;
                } else {
                    code = code2;
                    cx = this.d_x2;
                    cy = this.d_y2;
                    this.d_p2Clipped = true;
                }

                // Rounded division: with dy 20, dx 5, y1Orig -10, y1Clip 0, x1Orig 0, tmp is 50
                // and v = (100+20)/40 = 3, rounding 2.5 up. cx is then set to min(v, cx) when dx <
                // 0 and max(v, cx) otherwise; dy is positive here because of the top-to-bottom
                // order.
                if((code & 8) != 0) {
                    tmp = dx * (y1Clip - y1Orig);
                    int adj;
                    if(dy >= dx && dy >= -dx) {
                        adj = 0;
                    } else {
                        adj = -dx;
                    }

                    if(dx < 0) {
                        int v = x1Orig + (tmp * 2 + adj) / (dy * 2);
                        if(v < cx) {
                            cx = v;
                        }
                    } else {
                        int v = x1Orig + (tmp * 2 + adj + dy) / (dy * 2);
                        if(v > cx) {
                            cx = v;
                        }
                    }

                    cy = y1Clip;
                } else if((code & 4) != 0) {
                    tmp = dx * (y2Clip - y1Orig);
                    int adj;
                    if(dy >= dx && dy >= -dx) {
                        adj = 0;
                    } else {
                        adj = dx;
                    }

                    if(dx > 0) {
                        int v = x1Orig + (tmp * 2 + adj) / (dy * 2);
                        if(v < cx) {
                            cx = v;
                        }
                    } else {
                        int v = x1Orig + (tmp * 2 + adj + dy) / (dy * 2);
                        if(v > cx) {
                            cx = v;
                        }
                    }

                    cy = y2Clip;
                } else if((code & 2) != 0) {
                    tmp = dy * (x1Clip - x1Orig);
                    int adj;
                    if(dy > dx && dy > -dx) {
                        adj = -dy;
                    } else {
                        adj = 0;
                    }

                    if(dx < 0) {
                        int v = y1Orig + (tmp * 2 + adj) / (dx * 2);
                        if(v < cy) {
                            cy = v;
                        }
                    } else {
                        int v = y1Orig + (tmp * 2 + adj + dx) / (dx * 2);
                        if(v > cy) {
                            cy = v;
                        }
                    }

                    cx = x1Clip;
                } else if((code & 1) != 0) {
                    tmp = dy * (x2Clip - x1Orig);
                    int adj;
                    if(dy > dx && dy > -dx) {
                        adj = dy;
                    } else {
                        adj = 0;
                    }

                    if(dx > 0) {
                        int v = y1Orig + (tmp * 2 + adj) / (dx * 2);
                        if(v < cy) {
                            cy = v;
                        }
                    } else {
                        int v = y1Orig + (tmp * 2 + adj + dx) / (dx * 2);
                        if(v > cy) {
                            cy = v;
                        }
                    }

                    cx = x2Clip;
                }

                // After the first endpoint moves, both outcodes are recomputed; moving the second
                // endpoint falls through to the next pass.
                if(code1 != 0) {
                    this.d_x1 = cx;
                    this.d_y1 = cy;
                    continue;
                }

                this.d_x2 = cx;
                this.d_y2 = cy;
            }
        } else if(this.d_y1 >= y1Clip && this.d_y1 <= y2Clip) {
            if(dx > 0) {
                if(this.d_x1 < x1Clip) {
                    this.d_x1 = x1Clip;
                    this.d_p1Clipped = true;
                }

                if(this.d_x2 > x2Clip) {
                    this.d_x2 = x2Clip;
                    this.d_p2Clipped = true;
                }

                dx = this.d_x2 - this.d_x1;
                if(dx < 0) {
                    dx = 0;
                }
            } else if(dx < 0) {
                if(this.d_x2 < x1Clip) {
                    this.d_x2 = x1Clip;
                    this.d_p1Clipped = true;
                }

                if(this.d_x1 > x2Clip) {
                    this.d_x1 = x2Clip;
                    this.d_p2Clipped = true;
                }

                dx = this.d_x2 - this.d_x1;
                if(dx > 0) {
                    dx = 0;
                }
            }
        } else {
            dx = 0;
        }

        // A clipped remnant shorter than sqrt(10) pixels counts as gone, and a zero-length result
        // marks both ends clipped.
        if(dx != 0 || dy != 0) {
            if((this.d_p1Clipped || this.d_p2Clipped) && dx * dx + dy * dy < 10) {
                clipped = true;
            }
        } else {
            this.d_p2Clipped = this.d_p1Clipped = clipped = true;
        }

        // Rejected segments keep the top-to-bottom order; kept ones return to vertex order, with
        // their clip flags swapped to match.
        if(this.d_reversed && !clipped) {
            tmp = this.d_x1;
            this.d_x1 = this.d_x2;
            this.d_x2 = tmp;
            tmp = this.d_y1;
            this.d_y1 = this.d_y2;
            this.d_y2 = tmp;
            boolean btmp = this.d_p1Clipped;
            this.d_p1Clipped = this.d_p2Clipped;
            this.d_p2Clipped = btmp;
        }

        return clipped;
    }

    /**
     * Places one d_ endpoint at a distance along the raw m_ segment from m_x1, clamped to its
     * ends, and returns true if that point lies outside the unwidened bounds.
     */
    final boolean doSlice(int distance, int move, boolean setP1) {
        int dx = this.m_x2 - this.m_x1;
        int dy = this.m_y2 - this.m_y1;
        int xx;
        int yy;
        if(setP1) {
            xx = this.m_x1;
            yy = this.m_y1;
        } else {
            xx = this.m_x2;
            yy = this.m_y2;
        }

        int distPix = distance * this.m_xyScale;

        // Single-pass loop used as a block that break can leave early.
        for(int dummy = 0; dummy < 1; ++dummy) {
            int lnLength = MathUtil.sqrt(dx * dx + dy * dy);
            // Because + binds tighter than >>, this is (distance*xyScale + move*1024 + 1) >> 9;
            // e.g. distance 100, scale 1024, move 0 gives 200.
            distPix = distPix + ((move << 10) + 1) >> 9;
            if(distPix >= lnLength) {
                if(setP1) {
                    xx = this.m_x2;
                    yy = this.m_y2;
                }
                break;
            }

            if(distPix > 0) {
                // For segments shorter than sqrt(10) the point stays at the chosen end, which
                // avoids scaling by a tiny length.
                if(dx * dx + dy * dy >= 10) {
                    if(dx != 0) {
                        dx = distPix * dx / lnLength;
                    }

                    if(dy != 0) {
                        dy = distPix * dy / lnLength;
                    }

                    xx = this.m_x1 + dx;
                    yy = this.m_y1 + dy;
                }
                continue;
            }

            // A distance of zero or less lands on m_x1 for either endpoint.
            if(!setP1) {
                xx = this.m_x1;
                yy = this.m_y1;
            }
            break;
        }

        // d_ endpoints were swapped relative to m_ order by setPoint, so the target endpoint is
        // swapped as well.
        if(this.d_reversed) {
            if(!setP1) {
                setP1 = true;
            } else {
                setP1 = false;
            }
        }

        int y1Clip = this.m_tClip;
        int y2Clip = this.m_bClip;
        int x1Clip;
        int x2Clip;
        if(this.m_pMap.m_v3dActive) {
            int xc = this.m_lClip + this.m_rClip >> 1;
            y1Clip -= this.m_rasHeight / 3;
            int tmp;
            // The v3d half-width uses d_y1 as it stands before this call writes the new point.
            if(this.d_y1 >= this.m_rasHeight) {
                tmp = this.m_v3dXMin;
            } else {
                int hh = this.m_rasHeight - this.d_y1;
                tmp = this.m_v3dXMin + (this.m_v3dXSlope * hh >> 10);
            }

            x1Clip = xc - tmp;
            x2Clip = xc + tmp;
        } else {
            x1Clip = this.m_lClip;
            x2Clip = this.m_rClip;
        }

        boolean pointClipped;
        if(xx >= x1Clip && xx <= x2Clip && yy >= y1Clip && yy <= y2Clip) {
            pointClipped = false;
        } else {
            pointClipped = true;
        }

        if(setP1) {
            this.d_x1 = xx;
            this.d_y1 = yy;
        } else {
            this.d_x2 = xx;
            this.d_y2 = yy;
        }

        return pointClipped;
    }

    /**
     * Returns a mask of the bounds crossed by either raw endpoint: 2 left, 1 right, 8 above, 4
     * below; e.g. m_x1 left of the bounds and m_y2 below them give 6.
     */
    final int didGoOut() {
        int clipped = 0;
        int y1Clip = this.m_tClip;
        int y2Clip = this.m_bClip;
        int x1Clip;
        int x2Clip;
        if(this.m_pMap.m_v3dActive) {
            int xc = this.m_lClip + this.m_rClip >> 1;
            y1Clip -= this.m_rasHeight / 3;
            int tmp;
            if(this.d_y1 >= this.m_rasHeight) {
                tmp = this.m_v3dXMin;
            } else {
                int hh = this.m_rasHeight - this.d_y1;
                tmp = this.m_v3dXMin + (this.m_v3dXSlope * hh >> 10);
            }

            x1Clip = xc - tmp;
            x2Clip = xc + tmp;
        } else {
            x1Clip = this.m_lClip;
            x2Clip = this.m_rClip;
        }

        if(this.m_x1 < x1Clip || this.m_x2 < x1Clip) {
            clipped = 2;
        }

        if(this.m_x1 > x2Clip || this.m_x2 > x2Clip) {
            clipped |= 1;
        }

        if(this.m_y1 < y1Clip || this.m_y2 < y1Clip) {
            clipped |= 8;
        }

        if(this.m_y1 > y2Clip || this.m_y2 > y2Clip) {
            clipped |= 4;
        }

        return clipped;
    }

    /**
     * Slope is computed from doubled widths over m_rasHeight (which must be nonzero), e.g. wMax
     * 100, wMin 40, height 300 give (120<<10)/300 = 409; the stored min and max are then halved
     * back to wMin and wMax.
     */
    final void setV3d(int wMax, int wMin) {
        this.m_v3dXMax = wMax << 1;
        this.m_v3dXMin = wMin << 1;
        this.m_v3dXSlope = (this.m_v3dXMax - this.m_v3dXMin << 10) / this.m_rasHeight;
        this.m_v3dXMax >>= 1;
        this.m_v3dXMin >>= 1;
    }

    /**
     * Thickness is stored doubled; doClip halves it back for its margin, e.g. lnThick 3 gives a
     * margin of 5.
     */
    final void setScale(int xyScale, int lnThick) {
        this.m_lnThick = lnThick << 1;
        this.m_xyScale = xyScale;
    }
}
