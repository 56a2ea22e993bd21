/*
 * Looks up the IANA zone id covering a coordinate, and returns "unknown" where no zone overlaps
 * the point.
 */
package marko.android.flightmap.utils;

import us.dustinj.timezonemap.TimeZone;
import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Maps a point to the IANA time zone there. The world map is loaded once, on first use.
 */
public class TimeZoneMapper {
	private static TimeZoneMap map;

	/**
	 * Synchronized so that two first calls cannot both build the whole-world map.
	 */
	private static synchronized TimeZoneMap getMap() {
		if (map == null) {
			map = TimeZoneMap.forEverywhere();
		}
		return map;
	}

	public static String latLngToTimezoneString(double lat, double lng) {
		TimeZone zone = getMap().getOverlappingTimeZone(lat, lng);
		return zone == null ? "unknown" : zone.getZoneId();
	}
}
