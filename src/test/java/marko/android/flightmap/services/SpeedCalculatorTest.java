/*
 * Checks SpeedCalculator's remaining-time estimates in minutes for the LargeJet profile in each
 * flight phase: descending, cruising, and climbing from a given altitude.
 */
package marko.android.flightmap.services;

import static org.junit.Assert.assertEquals;

import marko.android.flightmap.models.PlaneType;

import org.junit.Test;

public class SpeedCalculatorTest {
    private final PlaneType jet = PlanTypeHelper.getPlanTypeHelper().LargeJet;

    @Test
    public void timeToDestinationInEachPhase() {
        // Descending: the share of the descent leg left times the descent duration.
        assertEquals(15.5, SpeedCalculator.getTime_remaining_when_descending_min(135, jet), 1e-9);
        // Cruising: cruise up to the descent point, then the whole descent.
        assertEquals(91.0, SpeedCalculator.getTime_remaining_when_cruising_min(1110, jet), 1e-9);
        // Climbing from half the cruise altitude: the rest of the climb, the cruise, the descent.
        double climbing = SpeedCalculator.getTime_remaining_when_ascending_min(1110, 4500, jet);
        // The expected value is summed from the three legs: 10 minutes of remaining climb, then
        // the cruise distance left after removing 60 and 270, at 840 per hour converted to
        // minutes, then a 31-minute descent.
        assertEquals(10 + (1110 - 60 - 270) / 840.0 * 60 + 31, climbing, 1e-9);
    }
}
