/*
 * Builds, once per process, a shared set of PlaneType profiles that other code reads by field,
 * such as DataCacher picking one from a stored setting. getPlanTypeHelper creates the single
 * instance on first call and fills it through initPlaneTypes before handing it out, so callers get
 * populated profiles. The profiles are plain mutable objects and every caller holds the same
 * references, so a change to one field is seen everywhere.
 */
package marko.android.flightmap.services;

import marko.android.flightmap.R;
import marko.android.flightmap.models.PlaneType;

public class PlanTypeHelper {

	public static PlanTypeHelper s_planTypeHelper;
	
	/**
	 * initPlaneTypes must run before the first return, since the profile fields stay null until
	 * then.
	 */
	public static PlanTypeHelper getPlanTypeHelper() {
		if (s_planTypeHelper==null){
			s_planTypeHelper=new PlanTypeHelper();
			s_planTypeHelper.initPlaneTypes();
		}
		
		return s_planTypeHelper;
	}

	public PlaneType LargeJet;
	public PlaneType SmallJet;
	public PlaneType Turboprop;
	public PlaneType SmallPlane;
	/**
	 * Only Name is set for this profile; the figures SpeedCalculator divides by are filled in only
	 * for the four profiles above.
	 */
	public PlaneType CurrSpeed;

	

	private void initPlaneTypes() {
		LargeJet = new PlaneType();
		LargeJet.Name = R.string.large_jet;
		LargeJet.TakingOffLandingSpeed = 270;
		LargeJet.ClimbDuration = 20;
		LargeJet.Acceleration = 0.15;
		LargeJet.ClimbDistance = 120;
		LargeJet.CruiseAltitude = 9000;
		LargeJet.CruiseSpeed = 840;
		LargeJet.DescentDuration = 31;
		LargeJet.DescentDistance = 260;
		LargeJet.Decceleration = 0.09;
		// SpeedCalculator uses this value, not DescentDistance, both as the distance where descent
		// starts and as the divisor while descending.
		LargeJet.Descent_up_to_distance_from_destination = 270;
		LargeJet.CruiseClimb=7000;

		SmallJet = new PlaneType();
		SmallJet.Name = R.string.small_jet;
		SmallJet.TakingOffLandingSpeed = 240;
		SmallJet.ClimbDuration = 17;
		SmallJet.Acceleration = 0.33;
		SmallJet.ClimbDistance = 92;
		SmallJet.CruiseAltitude = 9000;
		SmallJet.CruiseSpeed = 950;
		SmallJet.DescentDuration = 29;
		SmallJet.DescentDistance = 305;
		SmallJet.Decceleration = 0.16;
		SmallJet.Descent_up_to_distance_from_destination = 294;
        SmallJet.CruiseClimb=7000;
		
		Turboprop= new PlaneType();
		Turboprop.Name = R.string.turboprop;
		Turboprop.TakingOffLandingSpeed = 160;
		Turboprop.ClimbDuration = 17;
		Turboprop.Acceleration = 0.16;
		Turboprop.ClimbDistance = 51;
		Turboprop.CruiseAltitude = 3600;
		Turboprop.CruiseSpeed = 500;
		Turboprop.DescentDuration = 26;
		Turboprop.DescentDistance = 135;
		Turboprop.Decceleration = 0.99;
		Turboprop.Descent_up_to_distance_from_destination = 130;
        Turboprop.CruiseClimb=2500;

		SmallPlane= new PlaneType();
		SmallPlane.Name = R.string.small_plane;
		SmallPlane.TakingOffLandingSpeed = 120;
		SmallPlane.ClimbDuration = 14;
		SmallPlane.Acceleration = 0.14;
		SmallPlane.ClimbDistance = 30;
		SmallPlane.CruiseAltitude = 2000;
		SmallPlane.CruiseSpeed = 360;
		SmallPlane.DescentDuration = 21;
		SmallPlane.DescentDistance = 83;
		SmallPlane.Decceleration =0.07;
		SmallPlane.Descent_up_to_distance_from_destination = 80;
        SmallPlane.CruiseClimb=1000;
        
        CurrSpeed=new PlaneType();
        CurrSpeed.Name = R.string.curr_speed;
	}



}
