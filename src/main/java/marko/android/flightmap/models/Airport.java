/*
 * Plain destination record filled field by field; the info page shows getDisplayString for an
 * airport and only the bare name for a hand-entered point.
 */
package marko.android.flightmap.models;

/**
 * An airport from the airports table, or a point entered by hand (id 999999999). The altitude of
 * an airport is in feet.
 */
public class Airport {
	public long id;
	public String icao;
	public String iata;
	public String name;
	public String location;
	public String country;
	public double latitude;
	public double longitude;
	public double altitude;
	public String value1;
	public String value2;

	public String getDisplayString() {
		// For CDG this gives "CDG LFPG, Charles de Gaulle Airport"; a null code prints as "null".
		return iata + " " + icao + ", " + name;
	}

	/**
	 * The display string without the codes, as used for a point entered by hand.
	 */
	public String getDisplayStringsans() {
		return name;
	}
}
