/*
 * Holds app-wide state in one lazily created instance: the airport list, the current airport,
 * plane profile and route, and the last pitch and roll. The plane profile is picked from the
 * stored setting only once, when the instance is created.
 */
package marko.android.flightmap.utils;

import android.content.Context;

import java.util.ArrayList;

import marko.android.flightmap.models.Airport;
import marko.android.flightmap.models.PlaneType;
import marko.android.flightmap.models.RouteData;
import marko.android.flightmap.services.PlanTypeHelper;

public class DataCacher {
   public ArrayList<Airport> AirportsList=new ArrayList<Airport>();
   
   public Airport CurrentAirport;
   public PlaneType CurrentPlanType;
   public RouteData SelectedRoute;
   public float lastPitch=0;
   public float lastRoll=0;
   
   private static DataCacher s_cacher;
	/**
	 * The context is read only on the first call; later calls return the same instance whatever
	 * context is passed. Setting values 0 to 3 map to the four PlanTypeHelper profiles, and any
	 * other value falls back to LargeJet.
	 */
	public static DataCacher getDefaultInstance(Context _ctx) {
		if (s_cacher == null){
			s_cacher=new DataCacher();
			int planeType = SettingsUtils.getPlaneType(_ctx);
			
			if (planeType == 0) {
			    s_cacher.CurrentPlanType=PlanTypeHelper.getPlanTypeHelper().LargeJet;
            } else if (planeType == 1) {
            	s_cacher.CurrentPlanType=PlanTypeHelper.getPlanTypeHelper().SmallJet;
            } else  if (planeType == 2) {
            	s_cacher.CurrentPlanType=PlanTypeHelper.getPlanTypeHelper().Turboprop;
            } else  if (planeType == 3) {
            	s_cacher.CurrentPlanType=PlanTypeHelper.getPlanTypeHelper().SmallPlane;
            } else {
            	s_cacher.CurrentPlanType=PlanTypeHelper.getPlanTypeHelper().LargeJet;
            }
			
		}
		return s_cacher;

	}
}
