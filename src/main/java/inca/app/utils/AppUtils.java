/*
 * Static helpers that act on a given Polaris instance. getAvoidText turns the bits of
 * AppSettings.s_avoidMask into a rich-text sentence whose wording depends on customization flags.
 * startRealNavFromDir switches to navigation from the GPS origin and rolls back if that fails.
 * updateRouteArrowOnGPS places the pedestrian arrow a fixed screen distance ahead on the route,
 * writing the result into the app's fields.
 */
package inca.app.utils;

import bradavik.common.DeviceConst;
import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;

import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.fonts.TMFont;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

public class AppUtils
{
	/**
	 * Arrow offset in pixels, scaled by DPI_FACTOR with integer math: a factor of 150 gives 3000 /
	 * 100 = 30, and 133 gives 2660 / 100 = 26.
	 */
	public static final int	ROUTE_ARROW_DISTANCE	= 20 * DeviceConst.DPI_FACTOR / 100;

	public static String getAvoidText()
	{
		StringBuffer buf = new StringBuffer();
		boolean hasTextBefore = false;

		// Avoids
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_POSITIVE_AVOIDS_IN_SETTINGS"))
		{
			// In positive mode the options the route still allows are listed, so a clear bit adds
			// its label; mask 0 lists both of the first two.
			if ((AppSettings.s_avoidMask & 1) != 1)
			{
				buf.append(" ");
				buf.append(Translator.getText(503));
				hasTextBefore = true;
			}

			if ((AppSettings.s_avoidMask & 2) != 2)
			{
				if (hasTextBefore)
				{
					buf.append(",");
				}
				buf.append(" ");
				buf.append(Translator.getText(1508));
				hasTextBefore = true;
			}

			if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_AVOID_FERRIES"))
			{
				if ((AppSettings.s_avoidMask & 4) != 4)
				{
					if (hasTextBefore)
					{
						buf.append(",");
					}
					buf.append(" ");
					buf.append(Translator.getText(215));

					hasTextBefore = true;
				}
			}
		}
		else
		{
			// Here a set bit adds its label: mask 3 yields text 503, a comma, then text 1508.
			if ((AppSettings.s_avoidMask & 1) == 1)
			{
				buf.append(" ");
				buf.append(Translator.getText(503));
				hasTextBefore = true;
			}

			if ((AppSettings.s_avoidMask & 2) == 2)
			{
				if (hasTextBefore)
				{
					buf.append(",");
				}
				buf.append(" ");
				buf.append(Translator.getText(1508));
				hasTextBefore = true;
			}

			if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_AVOID_FERRIES"))
			{
				if ((AppSettings.s_avoidMask & 4) == 4)
				{
					if (hasTextBefore)
					{
						buf.append(",");
					}
					buf.append(" ");
					buf.append(Translator.getText(215));

					hasTextBefore = true;
				}
			}
		}

		// Bit 0x10 is listed only when it is set and SHOW_AVOID_PA is on, in both modes.
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_AVOID_PA"))
		{
			if ((AppSettings.s_avoidMask & 0x10) == 0x10)
			{
				if (hasTextBefore)
				{
					buf.append(",");
				}
				buf.append(" ");
				buf.append(Translator.getText(941));
				hasTextBefore = true;
			}
		}

		if (hasTextBefore)
		{
			buf.append(".");
		}
		// With nothing listed the result is null; otherwise text 294 goes in front and a period
		// ends the list.
		return (buf.length() > 0) ? TMFont.getRichString(Translator.getText(294) + buf.toString()) : null;
	}

	public static boolean startRealNavFromDir(Polaris app)
	{
		boolean success = false;
		if (app.hasFixForNav())
		{
			// keep the current origin so it can be restored on failure
			Location retrievedOrig = app.m_locationRepository.m_currOrigin;

			// The nav type is saved too, because the switch below may change it and a failure must
			// restore it.
			byte oldNavType = app.m_navType;
			app.m_locationRepository.setNewOriginToGPS();
			// Types 13, 14 and 15 become 12, 10 and 11; any other type is kept.
			switch (app.m_navType)
			{
				case 13:
					app.m_navType = 12;
					break;
				case 14:
					app.m_navType = 10;
					break;
				case 15:
					app.m_navType = 11;
					break;
			}
			String startNavRes = app.startNavigate();
			// startNavigate returns null on success; otherwise it returns a message, which is
			// shown after the rollback.
			if (null == startNavRes)
			{
				success = true;
				app.m_reloadNavScreen = true; // mark for later update on nav
				// screen (to hide the start navigation button)
			}
			else
			{
				app.m_locationRepository.setNewOrigin(retrievedOrig);
				app.m_navType = oldNavType;
				TMDialog.show(startNavRes, false);
			}
		}
		else
		{
			TMDialog.show(Translator.getText(56), false);
		}
		return success;
	}

	public static void updateRouteArrowOnGPS(Polaris app, int zoomFactor, int[] tmpGeoPair, int[] tmpResultPoint)
	{
		// Reset first, so the arrow reads as invalid (angle -1) unless the last match has status 1
		// or 4.
		app.m_pedestrianArrowX = 0;
		app.m_pedestrianArrowY = 0;
		app.m_pedestrianArrowAngle = -1; // invalid first

		if (app.m_navEngine.m_lastLCResult.m_status == 1
				|| app.m_navEngine.m_lastLCResult.m_status == 4)
		{
			int lat = app.m_navEngine.m_lastLCResult.m_GPSlat;
			int linkID = app.m_navEngine.m_lastLCResult.m_linkID;
			int distOnLink = app.m_navEngine.m_lastLCResult.m_distanceOnLink;

			long meterPerPixelRatio = TopologyUtil.getScaleMetersPerPixel(lat, zoomFactor);
			// Pixel offset times meters per pixel at this latitude and zoom; for example, 30
			// pixels at 5 meters per pixel gives 150 meters along the route.
			long neededDist = ROUTE_ARROW_DISTANCE * meterPerPixelRatio;
			// we force the scale here for the arrow to be at a fixed distance - not movin with the map

			int[] pos = app.m_navEngine.m_navRoute.m_topoUtil.moveForwardOnRoute(linkID, distOnLink, (int) neededDist, tmpResultPoint);
			// moveForwardOnRoute returns the position in slots 0 and 1 and the angle in slot 2.
			// The position is projected, then unpacked into x and y.
			long xyp = app.m_navEngine.m_navRoute.m_topoUtil.projectMetersToMixel(pos[0], pos[1], tmpGeoPair);

			app.m_pedestrianArrowX = GeomUtils.GeoPair_getXOrLon(xyp);
			app.m_pedestrianArrowY = GeomUtils.GeoPair_getYOrLat(xyp);
			app.m_pedestrianArrowAngle = pos[2];
		}
	}
}
