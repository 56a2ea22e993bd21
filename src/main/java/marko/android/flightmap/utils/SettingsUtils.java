/*
 * Reads and writes the app's user settings in the private preferences file "appprefs", with one
 * save and one get method per setting. Most int settings store an R.string resource id as their
 * value, and their getters accept only a fixed set of ids, falling back to a default for anything
 * else. The chosen airport is spread over five keys, and its doubles are kept as raw long bits.
 * Most writers use commit, which writes synchronously; the terrain and heading writers use apply,
 * which returns at once and writes in the background.
 */
package marko.android.flightmap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;

public class SettingsUtils {

    //Last check for download menu file
    public static Date getLastDownloadedMenuFileDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // This key string must match the one used by saveLastDownloadedMenuFileDate, or the read
        // always finds nothing and returns null.
        String dateString = prefs.getString("getLastDownloadedMenuFileDate", null);
        // A missing key gives null. An empty string or the text "null" in any case is treated the
        // same way.
        if (StringUltis.isNullOrEmpty(dateString)) {
            return null;
        } else {
            try {
                // The pattern holds only the day, so the parsed Date is midnight of that day in
                // the default time zone, and the time of the save is lost.
                return sdf.parse(dateString);
            } catch (ParseException e) {
                // A stored string that does not parse also gives null, so callers cannot tell a
                // bad value from a missing one.
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * This formatter is shared by the save and get methods, so writing and reading use the same
     * pattern. Locale.US keeps the digits ASCII whatever the device locale.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static void saveLastDownloadedMenuFileDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        // Only the current day is kept; two saves on the same day store the same string.
        String nowDate = sdf.format(new Date());
        ed.putString("getLastDownloadedMenuFileDate", nowDate);
        ed.commit();
    }

    public static void saveSkin(Context context, int skins) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("skin", skins);
        ed.commit();
    }

    public static int getSkin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // When the key is absent, the default Dark id passes the check below and is returned.
        int skin = prefs.getInt("skin", R.string.Dark);
        if (skin == R.string.Dark || skin == R.string.Light) {
            return skin;
        } else {
            // Of the validated getters, getSkin alone writes the default back to storage; the
            // others only return their default and leave the stored value as it is.
            saveSkin(context, R.string.Dark);//set to default value
            return R.string.Dark;
        }
    }

    public static void saveSpeed(Context context, int speed) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("speed", speed);
        ed.commit();
    }

    public static int getSpeed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Three ids are valid: km_h, mph and knots. Any other stored int gives km_h.
        int speed = prefs.getInt("speed", R.string.km_h);
        if (speed == R.string.km_h || speed == R.string.mph || speed == R.string.knots) {
            return speed;
        } else {
            return R.string.km_h;//set to default value
        }
    }

    public static void saveAlt(Context context, int alt) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("alt", alt);
        ed.commit();
    }

    public static int getAlt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Valid values are the mete and feet ids; anything else gives mete.
        int alt = prefs.getInt("alt", R.string.mete);
        if (alt == R.string.mete || alt == R.string.feet) {
            return alt;
        } else {
            return R.string.mete;//set to default value
        }
    }

    public static void saveAltRef(Context context, int altRef) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("altRef", altRef);
        ed.commit();
    }

    public static int getAltRef(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Valid values are sea_level and destination_altitude; anything else gives sea_level.
        int altRef = prefs.getInt("altRef", R.string.sea_level);
        if (altRef == R.string.sea_level || altRef == R.string.destination_altitude) {
            return altRef;
        } else {
            return R.string.sea_level;//set to default value
        }
    }

    public static void saveTime(Context context, int time) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("time", time);
        ed.commit();
    }

    public static int getTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // No range check is made; any stored int is returned, and 12 is returned when nothing has
        // been saved.
        int time = prefs.getInt("time", 12);
        return time;
    }

    public static void saveScreen(Context context, int screen) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("screen", screen);
        ed.commit();
    }

    public static int getScreen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Valid values are always_on and system_setting; anything else gives always_on.
        int screen = prefs.getInt("screen", R.string.always_on);
        if (screen == R.string.always_on || screen == R.string.system_setting) {
            return screen;
        } else {
            return R.string.always_on;//set to default value
        }
    }

    public static void saveLonLat(Context context, int degrees) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("lonlat", degrees);
        ed.commit();
    }

    public static int getLonLat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Valid values are Degrees and decimals; anything else gives Degrees.
        int LatLon = prefs.getInt("lonlat", R.string.Degrees);
        if (LatLon == R.string.Degrees || LatLon == R.string.decimals) {
            return LatLon;
        } else {
            return R.string.Degrees;//set to default value
        }
    }

    public static void saveLang(Context context, int num) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("lang", num);
        ed.commit();
    }

    public static int getLang(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // When nothing is saved, not_set_value is returned, so callers can tell that no language
        // was chosen.
        int Lang = prefs.getInt("lang",
                R.string.not_set_value);
        // Twelve language ids are accepted. Any other stored int maps to not_set_value.
        if (Lang == R.string.English
                || Lang == R.string.French
                || Lang == R.string.Spanish
                || Lang == R.string.Portugese
                || Lang == R.string.Russian
                || Lang == R.string.ChineseSimplified
                || Lang == R.string.Vietnamese
                || Lang == R.string.Czech
                || Lang == R.string.Korean
                || Lang == R.string.Japanese
                || Lang == R.string.Polish
                || Lang == R.string.Hungarian
        ) {
            return Lang;
        } else {//set to default value
            return R.string.not_set_value;
        }
    }

    public static void savePlaneType(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("planeType", value);
        ed.commit();
    }

    public static int getPlaneType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // When nothing has been saved this returns -1, and stored values are not checked.
        int planeType = prefs.getInt("planeType", -1);
        return planeType;
    }

    //Aiport long, lat, name, altitude location
    public static void saveAirPort(Context context, Airport airport) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        // SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
        // pattern. longBitsToDouble in getAirport restores the exact value.
        ed.putLong("AirPort", airport.id);
        ed.putLong("lat", Double.doubleToRawLongBits(airport.latitude));
        ed.putLong("lon", Double.doubleToRawLongBits(airport.longitude));
        ed.putLong("alti", Double.doubleToRawLongBits(airport.altitude));
        // One name string is saved, and getAirport reads it into both location and name.
        ed.putString("name", airport.name);
        ed.commit();
    }

    public static Airport getAirport(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Airport airport = new Airport();
        // -1 comes back when no airport has ever been saved.
        airport.id = prefs.getLong("AirPort", -1L);
        // The other fields are restored only for this id. For any other id, the returned Airport
        // carries just the id, and its other fields keep what the Airport constructor gives them.
        if (airport.id == 999999999L) {
            //this is own location icon, airport.name is place name
            airport.latitude = Double.longBitsToDouble(prefs.getLong("lat", 0L));
            airport.longitude = Double.longBitsToDouble(prefs.getLong("lon", 0L));
            airport.iata = "";
            airport.icao = "";
            // A missing name gives a single space rather than an empty string.
            airport.location = prefs.getString("name", " ");
            airport.name = prefs.getString("name", " ");
            airport.altitude = Double.longBitsToDouble(prefs.getLong("alti", 0L));
        }
        return airport;
    }

    /////////////////////////////Airport END

    public static void saveDrawLine(Context context, long value) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong("DrawLine", value);
        ed.commit();
    }

    public static long getDrawLine(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // This setting is stored as a long. The int resource ids are widened for both the default
        // and the comparisons, so a value saved by saveDrawLine with one of those ids round-trips
        // unchanged.
        long distance = prefs.getLong("DrawLine", R.string.Show);
        if (distance == R.string.Show || distance == R.string.Hide) {
            return distance;
        } else {
            return R.string.Show;//set to default value
        }
    }

    public static void saveDtoDest(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt("DtoDest", value);
        ed.commit();
    }

    public static int getDtoDest(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Valid values are km and miles; anything else gives km.
        int distance = prefs.getInt("DtoDest", R.string.km);
        if (distance == R.string.km || distance == R.string.miles) {
            return distance;
        } else {
            return R.string.km;//set to default value
        }
    }

    public static void setMapExtracted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        // This flag is only ever set to true here; none of these methods clears it.
        ed.putBoolean("mapdata", true);
        ed.commit();
    }

    public static boolean isMapExtracted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Returns false until setMapExtracted has run once.
        return prefs.getBoolean("mapdata", false);
    }

    /**
     * Terén on/off – ukládá se per-instalace.
     * Výchozí: false.
     */
    public static void saveTerrainEnabled(Context context, boolean enabled) {
        // apply returns before the write reaches disk, but a read through the same preferences
        // object right after it already sees the new value.
        context.getSharedPreferences("appprefs", Context.MODE_PRIVATE)
                .edit().putBoolean("terrainEnabled", enabled).apply();
    }

    public static boolean getTerrainEnabled(Context context) {
        return context.getSharedPreferences("appprefs", Context.MODE_PRIVATE)
                .getBoolean("terrainEnabled", false);
    }

    /** Faktor Z visuálního převýšení terénu; 1.0 = 1:1. */
    public static void saveTerrainZoom(Context context, float zoom) {
        context.getSharedPreferences("appprefs", Context.MODE_PRIVATE)
                .edit().putFloat("terrainZoom", zoom).apply();
    }

    /**
     * Returns 1.0 when no zoom factor has been saved.
     */
    public static float getTerrainZoom(Context context) {
        return context.getSharedPreferences("appprefs", Context.MODE_PRIVATE)
                .getFloat("terrainZoom", 1f);
    }

    /** Perzistentní heading kompasu. */
    public static void saveHeading(Context context, float heading) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putFloat("lastHeading", heading);
        // Written with apply, like the terrain settings, so frequent heading updates do not block
        // the caller on disk I/O.
        ed.apply();
    }

    public static float getHeading(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // Returns 0 when no heading has been saved.
        return prefs.getFloat("lastHeading", 0f);
    }

}
