/*
 * Mutable holder of one plane type's profile figures with no logic of its own; SpeedCalculator
 * reads them, as the map test does with PlanTypeHelper's LargeJet.
 */
package marko.android.flightmap.models;

/**
 * Flight profile of a plane type, used by SpeedCalculator. Name is a string resource id.
 */
public class PlaneType {
	public int Name;
	public double TakingOffLandingSpeed;
	public double ClimbDuration;
	public double Acceleration;
	public double ClimbDistance;
	public double CruiseAltitude;
	public double CruiseSpeed;
	public double DescentDuration;
	public double DescentDistance;
	public double Decceleration;
	public double Descent_up_to_distance_from_destination;
	public double CruiseClimb;
}
