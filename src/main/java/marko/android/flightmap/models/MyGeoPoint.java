/*
 * Extends osmdroid's GeoPoint to carry the RouteData given at construction in the public data
 * field.
 */
package marko.android.flightmap.models;

import org.osmdroid.util.GeoPoint;

public class MyGeoPoint extends GeoPoint {
    private static final long serialVersionUID = 1L;

    public RouteData data;

    public MyGeoPoint(double latitudeE6, double longitudeE6,
			RouteData genericRouteData) {
		super(latitudeE6, longitudeE6);
		data=genericRouteData;
	}

}
