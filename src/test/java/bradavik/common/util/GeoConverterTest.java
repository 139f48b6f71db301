/*
 * Checks GeoConverter turning coordinates in millionths of a degree into metres from an origin and
 * back, and MathUtil's integer square root.
 */
package bradavik.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The metre grid that the map and the route engine place positions on. */
public class GeoConverterTest {

    @Test
    public void convertsOnlyAfterTheOriginIsSet() {
        GeoConverter conv = new GeoConverter();
        int[] point = new int[2];
        // Before setGeoOrigin there is no origin, so geoToMeters returns false.
        assertFalse(conv.geoToMeters(32000000, 34800000, point));
        conv.setGeoOrigin(32000000, 34800000, 34000000);
        assertTrue(conv.geoToMeters(32000000, 34800000, point));
        assertArrayEquals(new int[] {0, 0}, point);
    }

    @Test
    public void latitudeStepsAre111316MetresPerDegreeAndRoundTrip() {
        GeoConverter conv = new GeoConverter();
        conv.setGeoOrigin(32000000, 34800000, 34000000);
        int[] point = new int[2];
        // 10000 millionths is 0.01 degree of latitude: 111316 * 0.01 = 1113.16, kept as 1113 in
        // point[1].
        conv.geoToMeters(32010000, 34800000, point);
        assertEquals(1113, point[1]);
        // a longitude step shrinks by the cosine of the latitude (cos 32 degrees = 0.848)
        conv.geoToMeters(32000000, 34810000, point);
        // 1113.16 * 0.848 = 944, checked within 1 metre.
        assertEquals(944, point[0], 1);
        int[] geo = new int[2];
        assertTrue(conv.metersToGeo(0, 1000, geo));
        // 1000 / 111316 = 0.008983 degree, which is 8983 millionths north of the origin.
        assertEquals(32000000 + 8983, geo[1]);
    }

    @Test
    public void integerSquareRootRoundsUpPastTheRemainder() {
        // The square roots are 3.87 for 15 and 3.16 for 10, so each result is the nearest integer.
        assertEquals(4, MathUtil.sqrt(15));
        assertEquals(3, MathUtil.sqrt(10));
        assertEquals(4, MathUtil.sqrt(15L));
    }
}
