/*
 * Estimates the flight minutes left in each of the three phases from a PlaneType profile; the
 * climb and cruise estimates also add the profile's fixed descent time.
 */
package marko.android.flightmap.services;

import marko.android.flightmap.models.PlaneType;

public class SpeedCalculator {

	/**
	 * Scales the descent time linearly by distance: LargeJet with 135 left gives 135/270*31 =
	 * 15.5.
	 */
	public static double getTime_remaining_when_descending_min(double DistanceLeft, PlaneType currPlanType) {
		return DistanceLeft
				/ (currPlanType.Descent_up_to_distance_from_destination)
				* currPlanType.DescentDuration;
	}

	/**
	 * Cruise to the descent point, then add the descent: LargeJet with 1110 left gives
	 * (1110-270)/840*60 + 31 = 91.
	 */
	public static double getTime_remaining_when_cruising_min(double DistanceLeft, PlaneType currPlanType) {
		return (DistanceLeft - currPlanType.Descent_up_to_distance_from_destination)
				/ (currPlanType.CruiseSpeed) * 60 + currPlanType.DescentDuration;
	}

	public static double getTime_remaining_when_ascending_min(double DistanceLeft,
			double AltitudeFt, PlaneType currPlanType ) {

		// Climb time and distance are taken in proportion to the altitude still to gain; LargeJet
		// at 4500 needs half of 20, so 10 minutes, and covers 60.
		double ascending_min = (currPlanType.CruiseAltitude - AltitudeFt)
				/ (currPlanType.CruiseAltitude) * currPlanType.ClimbDuration;

		// distance covered while ascending
		double ascending_dist = (currPlanType.CruiseAltitude - AltitudeFt)
				/ currPlanType.CruiseAltitude * currPlanType.ClimbDistance;

		// remaining distance to cruise
		double dist_left_to_cruise_nm = DistanceLeft - ascending_dist
				- currPlanType.Descent_up_to_distance_from_destination;

		double ascending_and_cruising_min = ascending_min + (dist_left_to_cruise_nm)
				/ currPlanType.CruiseSpeed * 60;

		double time_remaining_min = ascending_and_cruising_min
				+ currPlanType.DescentDuration;

		return time_remaining_min;

	}

}
