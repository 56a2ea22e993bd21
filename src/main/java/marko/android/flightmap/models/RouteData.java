/*
 * Plain holder of one stored route's id and its two encoded strings.
 */
package marko.android.flightmap.models;

/**
 * A stored route: data holds "lat&lt;;&gt;lon" points joined by "&lt;/&gt;", extra holds
 * "date&lt;/&gt;duration&lt;/&gt;destination".
 */
public class RouteData {
	public long id;
	public String data;
	public String extra;
}
