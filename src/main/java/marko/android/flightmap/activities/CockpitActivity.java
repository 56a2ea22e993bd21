/*
 * Shows a full-screen cockpit display driven by GPS fixes. Each fix converts speed and altitude
 * into the user's units and derives heading, pitch from climb angle and roll from turn rate,
 * storing them as targets. A 100 ms main-thread loop eases the displayed values toward those
 * targets and flags a stale signal. The same fix also refreshes a terrain minimap built off-thread
 * from cached tiles, the local clock, and, when DataCacher holds a destination airport, distance,
 * time to destination and arrival time. onResume starts the loop and GPS updates, onPause and
 * onStop stop both, and onCreate seeds values from saved state and replays the last known
 * location.
 */
package marko.android.flightmap.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.models.PlaneType;
import marko.android.flightmap.services.SpeedCalculator;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.LenghtCalculator;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.TimeZoneMapper;
import marko.android.flightmap.views.CockpitView;
import marko.android.flightmap.views.MapTilerCustomDataSource;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.MapTileIndex;

public class CockpitActivity extends Activity {

    private CockpitView cockpitView;
    private LocationManager locationManager;
    /**
     * TICK is the loop period in ms. LERP is the share of the remaining gap closed per tick:
     * easing from 0 toward 100 reads 12, then 22.56, and takes about 18 ticks (about 1.8 s) to
     * pass 90.
     */
    private static final int TICK       = 100;
    private static final float LERP     = 0.12f;

    /**
     * Zoom level used for every tile index; at zoom 6 the world is 64×64 tiles of TILE_SIZE_PX
     * pixels.
     */
    private static final int   TERRAIN_ZOOM   = 6;
    // Įkeliam 7x7 tile'ų gridą = ±3 tile'ai nuo centro.
    private static final int   TERRAIN_GRID_W = 7;
    private static final int   TERRAIN_GRID_H = 7;
    private static final int   TILE_SIZE_PX   = 256;
    /**
     * Centre tile of the bitmap currently shown. MIN_VALUE means none has arrived yet, which makes
     * updateTerrainPosition return early.
     */
    private int      lastLoadedCx = Integer.MIN_VALUE, lastLoadedCy = Integer.MIN_VALUE;
    private float    lastValidHeading = 0f;
    /**
     * Position at which the last tile rebuild was started; NaN forces the first one.
     */
    private double   lastTileLat   = Double.NaN, lastTileLon = Double.NaN;
    /**
     * Previous fix's altitude, bearing and fix time, used for vertical rate and turn rate.
     * prevTimeMs comes from the fix timestamp, not the wall clock.
     */
    private double   prevAltitude  = Double.NaN;
    private float    prevBearing   = Float.NaN;
    private long     prevTimeMs    = 0;
    private float    smoothPitch   = 0f;
    private float    smoothRoll    = 0f;
    /**
     * Wall-clock time of the last fix; 0 means no fix yet and keeps the GPS warning off.
     */
    private long     lastGpsMs     = 0;
    /**
     * tgt* hold the latest GPS-derived values; anim* are what is drawn and are eased toward tgt*
     * every tick.
     */
    private float    tgtSpeed   = 0, tgtAlt = 0, tgtHeading = 0, tgtPitch = 0, tgtRoll = 0;
    private float    animSpeed  = 0, animAlt = 0, animHeading = 0, animPitch = 0, animRoll = 0;
    /**
     * Makes the first fix jump the displayed values straight to the targets instead of easing up
     * from zero.
     */
    private boolean  firstFix   = true;

    private final Handler animHandler = new Handler(Looper.getMainLooper());
    private final Runnable animTick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the activity is ending, so the loop dies with it.
            if (isFinishing() || isDestroyed()) return;

            animSpeed   += (tgtSpeed   - animSpeed)   * LERP;
            animAlt     += (tgtAlt     - animAlt)     * LERP;
            animPitch   += (tgtPitch   - animPitch)   * LERP;
            animRoll    += (tgtRoll    - animRoll)     * LERP;
            // Heading eases along the shorter arc: from 350° toward 10° the raw −340 wraps to +20,
            // giving 352.4 rather than a swing through 180. Adding 360 before % keeps the result
            // non-negative, since Java's % keeps the dividend's sign.
            float hd = tgtHeading - animHeading;
            while (hd >  180f) hd -= 360f;
            while (hd < -180f) hd += 360f;
            animHeading  = (animHeading + hd * LERP + 360f) % 360f;

            cockpitView.setSpeed(animSpeed);
            cockpitView.setAltitude(animAlt);
            cockpitView.setHeading(animHeading);
            cockpitView.setPitch(animPitch);
            cockpitView.setRoll(animRoll);
            // The warning shows only after at least one fix, and only while the last fix is more
            // than 10 s old.
            boolean gpsWarning = lastGpsMs > 0 && (System.currentTimeMillis() - lastGpsMs) > 10000;
            cockpitView.setGpsWarning(gpsWarning);

            // Reschedules itself; onResume starts the chain and onPause/onStop remove it.
            animHandler.postDelayed(this, TICK);
        }
    };

    /**
     * Runs for every fix, and once from onCreate with the last known location. It only sets
     * targets and view texts; the smooth motion comes from animTick.
     */
    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {

            // ── GREITIS ──────────────────────────────────────────────
            float speedMs = loc.getSpeed();
            // getSpeed is in m/s. Knots and mph use their factors, and any other setting falls
            // back to km/h: 50 m/s shows 97.2 kt or 180 km/h.
            int speedUnit = SettingsUtils.getSpeed(CockpitActivity.this);
            float displaySpeed; String speedLabel;
            if      (speedUnit == R.string.knots) { displaySpeed = speedMs * 1.94384f; speedLabel = "kt";   }
            else if (speedUnit == R.string.mph)   { displaySpeed = speedMs * 2.23694f; speedLabel = "mph";  }
            else                                   { displaySpeed = speedMs * 3.6f;     speedLabel = "km/h"; }
            tgtSpeed = displaySpeed;
            cockpitView.setSpeedUnit(speedLabel);

            // ── AUKŠTIS ──────────────────────────────────────────────
            double altTm = loc.getAltitude();
            // With a reference other than sea level and an airport set, altitude becomes relative
            // to the airport elevation, which is stored in feet and converted to meters first.
            if (SettingsUtils.getAltRef(CockpitActivity.this) != R.string.sea_level &&
                    DataCacher.getDefaultInstance(CockpitActivity.this).CurrentAirport != null)
                altTm -= LenghtCalculator.getMeterFromFeet(
                        DataCacher.getDefaultInstance(CockpitActivity.this).CurrentAirport.altitude);
            boolean useFt = SettingsUtils.getAlt(CockpitActivity.this) == R.string.feet;
            float displayAlt = useFt ? (float) LenghtCalculator.getFeetFromMeter(altTm) : (float) altTm;
            tgtAlt = displayAlt;
            cockpitView.setAltUnit(useFt ? "ft" : "m");

            // ── HEADING ──────────────────────────────────────────────
            if (loc.hasBearing() && speedMs > 0.5f) {
                lastValidHeading = loc.getBearing();
                SettingsUtils.saveHeading(CockpitActivity.this, lastValidHeading);
            }
            tgtHeading = lastValidHeading;

            // ── PITCH (iš kilimo/leidimo kampo) ──────────────────────
            long nowMs = loc.getTime();
            // Needs a previous altitude and a strictly later timestamp; the last check also avoids
            // dividing by zero when the same fix arrives twice.
            if (!Double.isNaN(prevAltitude) && prevTimeMs > 0 && nowMs > prevTimeMs) {
                double dtSec = (nowMs - prevTimeMs) / 1000.0;
                double vRate  = (altTm - prevAltitude) / dtSec;
                float  rawPitch = 0f;
                // Below 10 m/s the raw pitch is 0, so smoothPitch decays toward level. Climbing 5
                // m/s at 50 m/s gives atan2 = 5.71°, and the 80/20 blend moves the target 1.14° on
                // that fix.
                if (speedMs > 10f)
                    rawPitch = (float) Math.toDegrees(Math.atan2(vRate, speedMs));
                rawPitch = Math.max(-30f, Math.min(30f, rawPitch));
                smoothPitch = smoothPitch * 0.8f + rawPitch * 0.2f;
                tgtPitch = smoothPitch;
            }
            // Updated on every fix, even when pitch was not computed.
            prevAltitude = altTm;

            // ── ROLL (iš heading posūkio kampo) ──────────────────────
            if (!Float.isNaN(prevBearing) && speedMs > 5f && prevTimeMs > 0 && nowMs > prevTimeMs) {
                double dtSec   = (nowMs - prevTimeMs) / 1000.0;
                float  dHead   = lastValidHeading - prevBearing;
                while (dHead >  180f) dHead -= 360f;
                while (dHead < -180f) dHead += 360f;
                float turnRateRad = (float) Math.toRadians((float) (dHead / dtSec));
                // bank = atan(v * turnRate / g), clampinam iki ±45°
                float rawRoll = (float) Math.toDegrees(
                        Math.atan(turnRateRad * speedMs / 9.81f));
                rawRoll = Math.max(-45f, Math.min(45f, rawRoll));
                smoothRoll = smoothRoll * 0.75f + rawRoll * 0.25f;
                tgtRoll = smoothRoll;
            } else if (speedMs <= 5f) {
                // ant žemės — roll grąžinam į 0
                smoothRoll = 0f;
                tgtRoll    = 0f;
            }
            // Stored after both pitch and roll so both measure over the same interval.
            prevBearing = lastValidHeading;
            prevTimeMs  = nowMs;

            lastGpsMs = System.currentTimeMillis();

            // Copies targets directly into the displayed values so the first screen shows real
            // numbers.
            if (firstFix) {
                animSpeed = tgtSpeed; animAlt = tgtAlt;
                animHeading = tgtHeading; animPitch = tgtPitch; animRoll = tgtRoll;
                firstFix = false;
            }

            // ── TERRAIN MINIMAPA ─────────────────────────────────────
            cockpitView.setTerrainLat((float) loc.getLatitude());
            loadTerrainTileIfNeeded(loc.getLatitude(), loc.getLongitude());
            updateTerrainPosition(loc.getLatitude(), loc.getLongitude());

            // ── LAIKAS ───────────────────────────────────────────────
            String tzID = TimeZoneMapper.latLngToTimezoneString(loc.getLatitude(), loc.getLongitude());
            // The zone comes from the aircraft position; resolveTimezone falls back to the device
            // zone.
            TimeZone tz = resolveTimezone(tzID);
            boolean use24h = SettingsUtils.getTime(CockpitActivity.this) == 24;
            SimpleDateFormat sdf = new SimpleDateFormat(use24h ? "HH:mm" : "h:mm a");
            sdf.setTimeZone(tz);
            cockpitView.setLocalTime(sdf.format(new Date()));

            // ── ATSTUMAS IKI DESTINACIJOS ─────────────────────────────
            if (DataCacher.getDefaultInstance(CockpitActivity.this).CurrentAirport != null) {
                // An empty-provider Location serves only as the target of distanceTo, which
                // returns meters; the miles display multiplies km by 0.621371.
                Location dest = new Location("");
                dest.setLatitude(DataCacher.getDefaultInstance(CockpitActivity.this).CurrentAirport.latitude);
                dest.setLongitude(DataCacher.getDefaultInstance(CockpitActivity.this).CurrentAirport.longitude);
                double distKm = LenghtCalculator.getKmFromMeter(loc.distanceTo(dest));
                boolean useMiles = SettingsUtils.getDtoDest(CockpitActivity.this) == R.string.miles;
                if (useMiles) cockpitView.setDistance(String.format("%.0f mi", distKm * 0.621371));
                else          cockpitView.setDistance(String.format("%.0f km", distKm));

                // ── ETA ──────────────────────────────────────────────
                PlaneType plane =
                        DataCacher.getDefaultInstance(CockpitActivity.this).CurrentPlanType;
                if (plane != null) {
                    double timeMin;
                    // Phase choice: within the plane's descent distance the descending estimate is
                    // used, else below CruiseClimb the climbing one, else cruise. altTm is the
                    // possibly airport-relative altitude computed above.
                    if (distKm <= plane.Descent_up_to_distance_from_destination)
                        timeMin = SpeedCalculator
                                .getTime_remaining_when_descending_min(distKm, plane);
                    else if (altTm < plane.CruiseClimb)
                        timeMin = SpeedCalculator
                                .getTime_remaining_when_ascending_min(distKm, altTm, plane);
                    else
                        timeMin = SpeedCalculator
                                .getTime_remaining_when_cruising_min(distKm, plane);
                    // 125.7 min gives 2 h and round(5.7) = 6, shown as "2:06". 119.6 min gives 1 h
                    // and round(59.6) = 60, carried over to "2:00".
                    int hrs = (int)(timeMin / 60.0);
                    int mns = (int) Math.round(timeMin % 60.0);
                    if (mns == 60) { hrs++; mns = 0; }
                    cockpitView.setTtdest(hrs + ":" + String.format("%02d", mns));
                    // Atvykimo laikas = dabar (destinacijos laiko zonoje) + likęs laikas
                    String etaTzID = TimeZoneMapper
                            .latLngToTimezoneString(
                                    dest.getLatitude(), dest.getLongitude());
                    TimeZone etaTz = resolveTimezone(etaTzID);
                    // Arrival is the current time in the destination's zone plus the remaining
                    // hours and minutes, and it is formatted in that same zone.
                    Calendar etaCal = Calendar.getInstance(etaTz);
                    etaCal.add(Calendar.HOUR,   hrs);
                    etaCal.add(Calendar.MINUTE, mns);
                    SimpleDateFormat etaFmt = new SimpleDateFormat(
                            use24h ? "HH:mm" : "h:mm a");
                    etaFmt.setTimeZone(etaTz);
                    cockpitView.setEta(etaFmt.format(etaCal.getTime()));
                }
            }
        }

        // Provider status changes are ignored; a lost signal shows up only through the 10 s
        // warning.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen on while flying
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.screen_cockpit);

        cockpitView = findViewById(R.id.cockpitView);
        // Closing finishes the activity, and onPause/onStop then release the loop and GPS.
        findViewById(R.id.cockpitCloseBtn).setOnClickListener(v -> finish());

        // Restore last saved heading
        lastValidHeading = SettingsUtils.getHeading(this);
        cockpitView.setHeading(lastValidHeading);
        // Targets and displayed heading start equal, so there is no easing from north at startup.
        tgtHeading = animHeading = lastValidHeading;
        // GPS warning tekstas — pagal kalbą
        cockpitView.setGpsWarningText(getGpsWarningText());
        // Tema
        cockpitView.setLightTheme(SettingsUtils.getSkin(this) != R.string.Dark);
        // Pradinis pitch/roll iš DataCacher (jei GPS dar nepagavo)
        smoothPitch = DataCacher.getDefaultInstance(this).lastPitch;
        // Pitch and roll start from values held in DataCacher until GPS produces new ones.
        smoothRoll  = DataCacher.getDefaultInstance(this).lastRoll;
        tgtPitch = smoothPitch; tgtRoll = smoothRoll;

        // Terrain minimapa — nustatymas
        cockpitView.setShowTerrain(SettingsUtils.getTerrainEnabled(this));
        cockpitView.setTerrainZoom(SettingsUtils.getTerrainZoom(this));

        // Without location permission the SecurityException is swallowed and the screen keeps its
        // seeded values.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // Replaying runs the whole listener, including the terrain load and ETA, before
            // onResume registers for updates.
            if (last != null) gpsListener.onLocationChanged(last);
        } catch (SecurityException ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick runs after one TICK delay.
        animHandler.postDelayed(animTick, TICK);
        try {
            // Minimum interval of 1000 ms and minimum distance of 0 m, so a fix can come every
            // second even when stationary.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
        } catch (SecurityException ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        animHandler.removeCallbacks(animTick);
        // Removing updates stops the listener from touching the view while it is not shown.
        try { locationManager.removeUpdates(gpsListener); } catch (Exception ignored) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        animHandler.removeCallbacks(animTick);
        try { locationManager.removeUpdates(gpsListener); } catch (Exception ignored) {}
    }

    // ── TERRAIN MINIMAPA ──────────────────────────────────────────────────

    private void loadTerrainTileIfNeeded(double lat, double lon) {
        // Perkraunam tik kai padėtis pasikeitė > 0.3°
        if (!Double.isNaN(lastTileLat) && Math.abs(lat - lastTileLat) < 0.3
                && Math.abs(lon - lastTileLon) < 0.3) return;
        // Recorded before the thread starts, so fixes within 0.3° do not start further rebuilds
        // while this one runs.
        lastTileLat = lat;
        lastTileLon = lon;

        // Only tile files already in the osmdroid cache are read; nothing is downloaded here, and
        // missing tiles leave the green background.
        new Thread(() -> {
            try {
                MapTilerCustomDataSource src = new MapTilerCustomDataSource();
                String cacheDir = Configuration.getInstance()
                        .getOsmdroidTileCache().getAbsolutePath();

                // Web Mercator tile coordinates. Longitude 25.0 gives xFrac = 205/360·64 = 36.44,
                // so the centre column is tile 36.
                double n     = Math.pow(2, TERRAIN_ZOOM);
                double xFrac = (lon + 180.0) / 360.0 * n;
                double latRad = Math.toRadians(lat);
                double yFrac  = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;

                int cx = (int) Math.floor(xFrac);
                int cy = (int) Math.floor(yFrac);

                // Grid centram = (col=3, row=3), 256px kiekviename langelyje
                float acCol = (float)(xFrac - cx + (TERRAIN_GRID_W / 2));
                float acRow = (float)(yFrac - cy + (TERRAIN_GRID_H / 2));
                float offX  = acCol * TILE_SIZE_PX;
                float offY  = acRow * TILE_SIZE_PX;

                int gridW = TERRAIN_GRID_W * TILE_SIZE_PX;
                int gridH = TERRAIN_GRID_H * TILE_SIZE_PX;
                // 7·256 = 1792 px square; RGB_565 has no alpha channel, which suits an opaque map.
                Bitmap composite = Bitmap.createBitmap(gridW, gridH, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(composite);
                canvas.drawColor(Color.rgb(60, 100, 60)); // fallback žalia
                Paint tilePaint = new Paint();

                int half = TERRAIN_GRID_W / 2; // 3
                for (int dy = 0; dy < TERRAIN_GRID_H; dy++) {
                    for (int dx = 0; dx < TERRAIN_GRID_W; dx++) {
                        // Covers tiles cx−3 to cx+3 and cy−3 to cy+3. The cache path is the data
                        // source's relative name plus ".tile".
                        long tileIdx = MapTileIndex.getTileIndex(TERRAIN_ZOOM, cx - half + dx, cy - half + dy);
                        String relFile = src.getTileRelativeFilenameString(tileIdx);
                        String path    = cacheDir + "/" + relFile + ".tile";
                        if (new File(path).exists()) {
                            Bitmap tile = BitmapFactory.decodeFile(path);
                            if (tile != null) {
                                canvas.drawBitmap(tile, dx * TILE_SIZE_PX, dy * TILE_SIZE_PX, tilePaint);
                                // The pixels have already been copied into the composite, so the
                                // tile bitmap is freed at once.
                                tile.recycle();
                            }
                        }
                    }
                }

                // The view must be touched on the UI thread. lastLoadedCx/Cy change together with
                // the bitmap, so position updates always measure from the centre of the bitmap
                // shown.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        lastLoadedCx = cx; lastLoadedCy = cy;
                        cockpitView.setTerrainBitmap(composite, offX, offY);
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        }).start();
    }

    private void updateTerrainPosition(double lat, double lon) {
        // Before the first bitmap arrives there is no grid to place the aircraft on.
        if (lastLoadedCx == Integer.MIN_VALUE) return;
        double n     = Math.pow(2, TERRAIN_ZOOM);
        double latRad = Math.toRadians(lat);
        double yFrac  = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;
        double xFrac  = (lon + 180.0) / 360.0 * n;
        int half = TERRAIN_GRID_W / 2; // 3
        // Same projection as the loader, measured from the loaded centre tile, so the aircraft
        // moves across the bitmap between rebuilds.
        float tilePixX = (float)((xFrac - lastLoadedCx + half) * TILE_SIZE_PX);
        float tilePixY = (float)((yFrac - lastLoadedCy + half) * TILE_SIZE_PX);
        cockpitView.updateTerrainAircraftPosition(tilePixX, tilePixY);

        // Kelio tiesė — pažymim destinaciją jei turim aktyvų planą
        Airport dest = DataCacher.getDefaultInstance(this).CurrentAirport;
        // The destination marker shows only when an airport is set and the draw-line setting is
        // Show. Its pixels are passed even if they fall outside the 1792 px grid.
        if (dest != null && SettingsUtils.getDrawLine(this) == R.string.Show) {
            double dLatRad = Math.toRadians(dest.latitude);
            double dYFrac  = (1.0 - Math.log(Math.tan(dLatRad) + 1.0 / Math.cos(dLatRad)) / Math.PI) / 2.0 * n;
            double dXFrac  = (dest.longitude + 180.0) / 360.0 * n;
            float dpx = (float)((dXFrac - lastLoadedCx + half) * TILE_SIZE_PX);
            float dpy = (float)((dYFrac - lastLoadedCy + half) * TILE_SIZE_PX);
            cockpitView.setTerrainDestination(dpx, dpy, true);
        } else {
            cockpitView.setTerrainDestination(0f, 0f, false);
        }
    }

    // ── KALBŲ PARAMA ─────────────────────────────────────────────────────

    private String  getGpsWarningText() {
        // Picks the warning text by the saved language; any other language gets English.
        int l = SettingsUtils.getLang(this);
        if      (l == R.string.Czech)            return "Hledám GPS signál";
        else if (l == R.string.French)           return "Recherche du signal GPS";
        else if (l == R.string.Spanish)          return "Buscando señal GPS";
        else if (l == R.string.Portugese)        return "Procurando sinal GPS";
        else if (l == R.string.Russian)          return "Поиск GPS сигнала";
        else if (l == R.string.Polish)           return "Szukam sygnału GPS";
        else if (l == R.string.Hungarian)        return "GPS jel keresése";
        else if (l == R.string.ChineseSimplified)return "正在搜索GPS信号";
        else if (l == R.string.Vietnamese)       return "Đang tìm tín hiệu GPS";
        else if (l == R.string.Korean)           return "GPS 신호 검색 중";
        else if (l == R.string.Japanese)         return "GPS信号を探しています";
        return "Looking for GPS signal";
    }

    private TimeZone resolveTimezone(String tzID) {
        // A null or "unknown" ID uses the device zone. TimeZone.getTimeZone returns GMT for
        // unrecognised IDs, so a GMT result for anything other than "GMT" or "UTC" is treated as
        // unknown.
        if (tzID == null || tzID.equals("unknown")) return TimeZone.getDefault();
        TimeZone tz = TimeZone.getTimeZone(tzID);
        if (tz.getID().equals("GMT") && !tzID.equals("GMT") && !tzID.equals("UTC"))
            return TimeZone.getDefault();
        return tz;
    }
}
