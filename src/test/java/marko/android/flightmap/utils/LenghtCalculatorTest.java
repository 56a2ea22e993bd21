/*
 * Pins LenghtCalculator's unit conversions and its degrees-minutes-seconds formatting against
 * hand-worked values, with tolerances where results are rounded.
 */
package marko.android.flightmap.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LenghtCalculatorTest {
    @Test
    public void unitConversionsShownByThePanels() {
        // 50 m/s times 3.6 gives 180 km/h.
        assertEquals(180.0, LenghtCalculator.getKMHFromMS(50), 1e-9);
        assertEquals(111.85, LenghtCalculator.getMPHFromMS(50f), 0.01);
        assertEquals(97.19, LenghtCalculator.getKNOTSFromMS(50f), 0.01);
        assertEquals(3280.84, LenghtCalculator.getFeetFromMeter(1000), 0.01);
        assertEquals(1000.0, LenghtCalculator.getMeterFromFeet(3280.8399), 1e-6);
        assertEquals(62.137, LenghtCalculator.getMileFromKm(100), 1e-9);
    }

    @Test
    public void degreesMinutesSecondsWithHemisphere() {
        // The flag picks the longitude letters E/W over N/S, and the sign picks the side. For
        // 45.5125, the fraction 0.5125 degrees is 30.75 minutes, giving 30' and 0.75 × 60 = 45".
        assertEquals("45° 30' 45\" W", LenghtCalculator.convertLonLatToDegree(-45.5125, true));
        assertEquals("45° 30' 45\" N", LenghtCalculator.convertLonLatToDegree(45.5125, false));
        // Zero takes the negative-side letter, S.
        assertEquals("0° 0' 0\" S", LenghtCalculator.convertLonLatToDegree(0, false));
        // The degree, minute and second parts are returned as magnitudes, even for negative input.
        assertEquals(45, (int) LenghtCalculator.getdeg(-45.5125));
        assertEquals(30, (int) LenghtCalculator.getmin(-45.5125));
        assertEquals(45, (int) LenghtCalculator.getsec(-45.5125));
        assertEquals(" E", LenghtCalculator.getdec(12.5, true));
        assertEquals(" S", LenghtCalculator.getdec(-12.5, false));
    }
}
