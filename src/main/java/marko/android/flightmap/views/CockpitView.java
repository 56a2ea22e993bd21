/*
 * Draws a full-screen glass-cockpit display on a Canvas: an artificial horizon in the middle,
 * speed and altitude tapes on the sides, a heading tape on top and a four-cell info strip at the
 * bottom. The public setters only store flight values, units, theme and terrain inputs, then
 * request a redraw; onDraw reads that state and calls the draw helpers in a fixed order, so later
 * panels paint over earlier ones. When terrain mode is on and a bitmap has been supplied, the
 * horizon's ground half shows that map warped into a heading-aligned perspective trapezoid, with a
 * distance scale bar beside it. A pinch gesture changes the terrain zoom and saves it through
 * SettingsUtils. All Paint objects, one Path and one RectF are created once and mutated during
 * drawing, so each helper sets the paint properties it needs before it draws.
 */
package marko.android.flightmap.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import marko.android.flightmap.R;
import marko.android.flightmap.utils.SettingsUtils;

public class CockpitView extends View {

    /**
     * Chooses between the brown gradient ground and the projected terrain map, but the map is
     * drawn only while terrainBitmap is also non-null. On its own this flag still switches the
     * pitch-ladder labels to dark text.
     */
    private boolean showTerrain = false;
    private float speed = 0f;
    private float altitude = 0f;
    /**
     * Heading in degrees. It is converted with Math.toRadians for the terrain projection and
     * wrapped into 0..359 on the heading tape.
     */
    private float heading = 0f;
    /**
     * Pitch in degrees. The horizon moves a twentieth of the horizon area's half-height per
     * degree, and positive pitch moves it down, so more sky shows.
     */
    private float pitch = 0f;
    private float roll = 0f;
    /**
     * The four info strings are drawn exactly as given, and these placeholders show until the
     * matching setters are called.
     */
    private String eta = "--:--";
    private String distance = "---";
    private String localTime = "--:--";
    private String ttdest = "--:--";

    // Paints
    private final Paint bgPaint = new Paint();
    private final Paint skyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint horizonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pitchLadderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint aircraftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tapeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tapeTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tapeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tapeValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tapeBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tapeBoxBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoSepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bankArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bankPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The map image and the coordinates below it (aircraft, destination) are all in the bitmap's
     * own pixel space. The horizon code projects from that space onto the screen.
     */
    private Bitmap terrainBitmap = null;
    private float terrainAcX = 0f;
    private float terrainAcY = 0f;
    /**
     * Kept within 0.3..4.0 by both setTerrainZoom and the pinch listener. A larger value shrinks
     * the slice of map that is projected, so the terrain looks closer.
     */
    private float terrainZoom = 1.0f;
    private float terrainDestX = 0f;
    private float terrainDestY = 0f;
    /**
     * The destination line is drawn only when this is true and the destination lies ahead of the
     * heading.
     */
    private boolean hasTerrainDest = false;
    /**
     * Read only by the scale bar, where its cosine corrects the metres-per-pixel figure for
     * latitude.
     */
    private float terrainLat = 0f;
    private final Paint destLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint altScaleBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint altScaleTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint altScaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept so that the pinch listener and the scale bar can read and write settings through
     * SettingsUtils. Both skip the settings call when it is null.
     */
    private Context viewContext;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * The unit strings are only drawn as labels under SPD and ALT; speed and altitude values are
     * never converted here.
     */
    private String speedUnit = "km/h";
    private String altUnit = "m";

    private boolean gpsWarning = false;
    private boolean lightTheme = false;

    /**
     * These are reused by drawBankIndicator, drawHeadingTape and the tape value boxes, which
     * avoids allocating a Path or RectF on every frame. Each user resets them before drawing.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public CockpitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CockpitView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Paint defaults are set before the gesture detector is built. The listener captures the view,
     * so zoom changes land in this instance's terrainZoom.
     */
    private void init(Context context) {
        viewContext = context;
        init();
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The scale factors multiply together across events and the result is then
                        // clamped. For example, 3.5 × 1.5 = 5.25 is cut back to 4.0.
                        terrainZoom *= detector.getScaleFactor();
                        terrainZoom = Math.max(0.3f, Math.min(4.0f, terrainZoom));
                        // The zoom is saved on every scale step, not just when the pinch ends.
                        if (viewContext != null)
                            SettingsUtils.saveTerrainZoom(viewContext, terrainZoom);
                        // A redraw is requested only while terrain mode is on, because the zoom
                        // has no visible effect otherwise.
                        if (showTerrain) postInvalidate();
                        return true;
                    }
                });
    }

    /**
     * Sets the dark-theme colours. lightTheme starts false and applyTheme runs only when the theme
     * changes, so these values must match applyTheme's dark branch.
     */
    private void init() {
        bgPaint.setColor(Color.rgb(8, 8, 12));
        bgPaint.setStyle(Paint.Style.FILL);

        skyPaint.setStyle(Paint.Style.FILL);
        groundPaint.setStyle(Paint.Style.FILL);

        horizonPaint.setColor(Color.WHITE);
        horizonPaint.setStyle(Paint.Style.STROKE);
        horizonPaint.setStrokeWidth(3f);

        pitchLadderPaint.setColor(Color.argb(200, 255, 255, 255));
        pitchLadderPaint.setStyle(Paint.Style.STROKE);
        pitchLadderPaint.setStrokeWidth(2f);

        aircraftPaint.setColor(Color.rgb(255, 220, 0));
        aircraftPaint.setStyle(Paint.Style.STROKE);
        aircraftPaint.setStrokeWidth(4f);
        aircraftPaint.setStrokeCap(Paint.Cap.ROUND);

        tapeBgPaint.setColor(Color.argb(210, 15, 15, 20));
        tapeBgPaint.setStyle(Paint.Style.FILL);

        tapeTickPaint.setColor(Color.rgb(80, 80, 90));
        tapeTickPaint.setStyle(Paint.Style.STROKE);
        tapeTickPaint.setStrokeWidth(1.5f);

        tapeTextPaint.setColor(Color.rgb(180, 185, 195));
        tapeTextPaint.setStyle(Paint.Style.FILL);
        tapeTextPaint.setTypeface(Typeface.MONOSPACE);
        tapeTextPaint.setAntiAlias(true);

        tapeValuePaint.setStyle(Paint.Style.FILL);
        tapeValuePaint.setTypeface(Typeface.MONOSPACE);
        tapeValuePaint.setTextAlign(Paint.Align.CENTER);
        tapeValuePaint.setAntiAlias(true);

        tapeBoxPaint.setStyle(Paint.Style.FILL);
        tapeBoxBorderPaint.setStyle(Paint.Style.STROKE);
        tapeBoxBorderPaint.setStrokeWidth(1.5f);

        headingBgPaint.setColor(Color.argb(220, 12, 12, 18));
        headingBgPaint.setStyle(Paint.Style.FILL);

        headingTickPaint.setColor(Color.rgb(140, 145, 160));
        headingTickPaint.setStyle(Paint.Style.STROKE);
        headingTickPaint.setStrokeWidth(1.5f);

        headingTextPaint.setColor(Color.rgb(210, 215, 230));
        headingTextPaint.setStyle(Paint.Style.FILL);
        headingTextPaint.setTextAlign(Paint.Align.CENTER);
        headingTextPaint.setTypeface(Typeface.MONOSPACE);
        headingTextPaint.setAntiAlias(true);

        headingPointerPaint.setColor(Color.rgb(255, 220, 0));
        headingPointerPaint.setStyle(Paint.Style.FILL);

        headingValuePaint.setColor(Color.rgb(255, 220, 0));
        headingValuePaint.setStyle(Paint.Style.FILL);
        headingValuePaint.setTextAlign(Paint.Align.CENTER);
        headingValuePaint.setTypeface(Typeface.MONOSPACE);
        headingValuePaint.setAntiAlias(true);

        infoBgPaint.setColor(Color.rgb(10, 10, 20));
        infoBgPaint.setStyle(Paint.Style.FILL);

        infoValuePaint.setStyle(Paint.Style.FILL);
        infoValuePaint.setTextAlign(Paint.Align.CENTER);
        infoValuePaint.setTypeface(Typeface.MONOSPACE);
        infoValuePaint.setAntiAlias(true);

        infoLabelPaint.setColor(Color.rgb(90, 95, 115));
        infoLabelPaint.setStyle(Paint.Style.FILL);
        infoLabelPaint.setTextAlign(Paint.Align.CENTER);
        infoLabelPaint.setTypeface(Typeface.MONOSPACE);
        infoLabelPaint.setAntiAlias(true);

        infoSepPaint.setColor(Color.rgb(45, 48, 65));
        infoSepPaint.setStyle(Paint.Style.STROKE);
        infoSepPaint.setStrokeWidth(1f);

        borderPaint.setColor(Color.rgb(55, 58, 75));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f);

        bankArcPaint.setColor(Color.rgb(130, 135, 155));
        bankArcPaint.setStyle(Paint.Style.STROKE);
        bankArcPaint.setStrokeWidth(1.5f);

        bankPointerPaint.setColor(Color.rgb(255, 220, 0));
        bankPointerPaint.setStyle(Paint.Style.FILL);

        dotPaint.setColor(Color.rgb(255, 220, 0));
        dotPaint.setStyle(Paint.Style.FILL);

        destLinePaint.setColor(Color.argb(180, 0, 0, 255));
        destLinePaint.setStyle(Paint.Style.STROKE);
        destLinePaint.setStrokeWidth(14f);
        destLinePaint.setStrokeCap(Paint.Cap.ROUND);

        altScaleBgPaint.setColor(Color.argb(110, 0, 0, 0));
        altScaleBgPaint.setStyle(Paint.Style.FILL);

        altScaleTickPaint.setColor(Color.argb(180, 255, 255, 255));
        altScaleTickPaint.setStyle(Paint.Style.STROKE);
        altScaleTickPaint.setStrokeWidth(1.5f);

        altScaleTextPaint.setColor(Color.argb(200, 255, 255, 255));
        altScaleTextPaint.setStyle(Paint.Style.FILL);
        altScaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        altScaleTextPaint.setTypeface(Typeface.MONOSPACE);
        altScaleTextPaint.setAntiAlias(true);
        altScaleTextPaint.setTextSize(24f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, including ACTION_DOWN, keeps the rest of each gesture
        // coming to this view, so the scale detector sees complete pinches.
        if (scaleGestureDetector != null) scaleGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Flips terrain mode and returns the new state, so a caller can update its own toggle UI from
     * the result.
     */
    public boolean toggleTerrain() {
        showTerrain = !showTerrain;
        postInvalidate();
        return showTerrain;
    }

    public void setShowTerrain(boolean v) {
        showTerrain = v;
        postInvalidate();
    }

    /**
     * The bitmap replaces the previous one by reference, together with the aircraft's pixel
     * position on it. A redraw happens only while terrain mode is on.
     */
    public void setTerrainBitmap(Bitmap bmp, float acX, float acY) {
        terrainBitmap = bmp;
        terrainAcX = acX;
        terrainAcY = acY;
        if (showTerrain) postInvalidate();
    }

    public void updateTerrainAircraftPosition(float acX, float acY) {
        terrainAcX = acX;
        terrainAcY = acY;
        // A redraw is needed only when a map is actually being shown.
        if (showTerrain && terrainBitmap != null) postInvalidate();
    }

    public void setTerrainZoom(float zoom) {
        terrainZoom = Math.max(0.3f, Math.min(4.0f, zoom));
        if (showTerrain) postInvalidate();
    }

    public void setTerrainDestination(float destX, float destY, boolean hasDest) {
        terrainDestX = destX;
        terrainDestY = destY;
        hasTerrainDest = hasDest;
        if (showTerrain) postInvalidate();
    }

    public void setGpsWarning(boolean warning) {
        // Returns early when the value has not changed, so repeated calls with the same value
        // cause no redraw.
        if (gpsWarning == warning) return;
        gpsWarning = warning;
        postInvalidate();
    }

    public void setLightTheme(boolean light) {
        if (lightTheme == light) return;
        lightTheme = light;
        applyTheme();
        postInvalidate();
    }

    /**
     * Recolours only the paints whose colour depends on nothing but the theme. Value boxes, tape
     * labels and compass text choose their colours from lightTheme each frame inside the draw
     * helpers instead.
     */
    private void applyTheme() {
        if (lightTheme) {
            bgPaint.setColor(Color.rgb(248, 248, 252));
            tapeBgPaint.setColor(Color.argb(210, 228, 230, 240));
            tapeTickPaint.setColor(Color.rgb(130, 133, 148));
            tapeTextPaint.setColor(Color.rgb(55, 58, 75));
            headingBgPaint.setColor(Color.argb(220, 238, 240, 250));
            headingTickPaint.setColor(Color.rgb(100, 103, 120));
            headingTextPaint.setColor(Color.rgb(25, 28, 50));
            infoBgPaint.setColor(Color.rgb(238, 238, 248));
            infoLabelPaint.setColor(Color.rgb(90, 95, 115));
            infoSepPaint.setColor(Color.rgb(175, 178, 200));
            borderPaint.setColor(Color.rgb(130, 133, 155));
            bankArcPaint.setColor(Color.rgb(70, 73, 90));
        } else {
            bgPaint.setColor(Color.rgb(8, 8, 12));
            tapeBgPaint.setColor(Color.argb(210, 15, 15, 20));
            tapeTickPaint.setColor(Color.rgb(80, 80, 90));
            tapeTextPaint.setColor(Color.rgb(180, 185, 195));
            headingBgPaint.setColor(Color.argb(220, 12, 12, 18));
            headingTickPaint.setColor(Color.rgb(140, 145, 160));
            headingTextPaint.setColor(Color.rgb(210, 215, 230));
            infoBgPaint.setColor(Color.rgb(10, 10, 20));
            infoLabelPaint.setColor(Color.rgb(90, 95, 115));
            infoSepPaint.setColor(Color.rgb(45, 48, 65));
            borderPaint.setColor(Color.rgb(55, 58, 75));
            bankArcPaint.setColor(Color.rgb(130, 135, 155));
        }
    }

    public void setSpeedUnit(String unit) {
        speedUnit = unit;
        postInvalidate();
    }

    public void setAltUnit(String unit) {
        altUnit = unit;
        postInvalidate();
    }

    public void setSpeed(float v) {
        speed = v;
        postInvalidate();
    }

    public void setAltitude(float v) {
        altitude = v;
        postInvalidate();
    }

    public void setHeading(float v) {
        heading = v;
        postInvalidate();
    }

    /**
     * Sets pitch and roll together, so a single frame shows both.
     */
    public void setAttitude(float p, float r) {
        pitch = p;
        roll = r;
        postInvalidate();
    }

    public void setPitch(float p) {
        pitch = p;
        postInvalidate();
    }

    public void setRoll(float r) {
        roll = r;
        postInvalidate();
    }

    public void setEta(String v) {
        eta = v;
        postInvalidate();
    }

    public void setDistance(String v) {
        distance = v;
        postInvalidate();
    }

    public void setLocalTime(String v) {
        localTime = v;
        postInvalidate();
    }

    public void setTtdest(String v) {
        ttdest = v;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout example for a 1000×600 view: the tapes are 220 px wide, the heading band is 84 px
        // tall and the info strip is 102 px tall, which leaves a horizon area from (220,84) to
        // (780,498).
        int W = getWidth();
        int H = getHeight();
        // Skips drawing before layout gives the view a size, because every region is a fraction of
        // these dimensions.
        if (W == 0 || H == 0) return;

        float speedW = W * 0.22f;
        float altW = W * 0.22f;
        float headingH = H * 0.14f;
        float infoH = H * 0.17f;
        float artL = speedW, artT = headingH;
        float artR = W - altW, artB = H - infoH;

        // Paint order is background, then horizon, then the side tapes, heading band and info
        // strip, with the GPS banner last so it covers the top of the tapes and horizon.
        canvas.drawRect(0, 0, W, H, bgPaint);
        drawArtificialHorizon(canvas, artL, artT, artR, artB);
        drawSpeedTape(canvas, 0, artT, speedW, artB, false);
        drawAltitudeTape(canvas, artR, artT, W, artB);
        drawHeadingTape(canvas, 0, 0, W, headingH);
        drawInfoStrip(canvas, 0, artB, W, H);
        if (gpsWarning)
            drawGpsWarning(canvas, W, headingH);
    }

    /**
     * Builds the horizon in a clipped, centred and roll-rotated coordinate space. It fills sky and
     * ground (plain gradient or projected terrain), adds the horizon line and pitch ladder, then
     * restores the canvas and adds the fixed overlays: bank arc, aircraft symbol, centre dot,
     * scale bar and border.
     */
    private void drawArtificialHorizon(Canvas canvas, float left, float top, float right, float bottom) {
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float hw = (right - left) / 2f;
        float hh = (bottom - top) / 2f;

        canvas.save();
        // Until the matching restore, the origin is the horizon area's centre and the axes are
        // turned by -roll, so the whole sky and ground picture tilts with bank.
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(cx, cy);
        canvas.rotate(-roll);

        // In the example layout, hh is 207, so pitchOffset is 10.35 px per degree, and a pitch of
        // 10 puts horizonY at 103.5.
        float pitchOffset = hh / 20f;
        float horizonY = pitch * pitchOffset;
        // Sky and ground rectangles extend four half-heights and four half-widths from the centre,
        // so no gap at the corners shows after rotation.
        float lineLen = hh * 4;

        skyPaint.setShader(new LinearGradient(
                0, -lineLen, 0, horizonY,
                Color.rgb(8, 35, 90), Color.rgb(25, 90, 195), Shader.TileMode.CLAMP));
        canvas.drawRect(-hw * 4, -lineLen, hw * 4, horizonY, skyPaint);

        if (showTerrain && terrainBitmap != null) {
            groundPaint.setShader(null);
            // A flat green fill under the bitmaps, showing wherever neither map drawing reaches
            // inside the ground rectangle.
            groundPaint.setColor(Color.rgb(30, 60, 20));
            canvas.drawRect(-hw * 4, horizonY, hw * 4, lineLen, groundPaint);

            float bmpW = terrainBitmap.getWidth();
            float bmpH = terrainBitmap.getHeight();
            // The forward direction on the bitmap is (sin h, -cos h), with north toward -y. The
            // rightward direction is (cos h, sin h). rCos and rSin are the components of the
            // rightward direction, and rSin and rNegCos are the forward ones.
            double hdgRad = Math.toRadians(heading);
            float rSin = (float) Math.sin(hdgRad);
            float rNegCos = (float) -Math.cos(hdgRad);
            float rCos = (float) Math.cos(hdgRad);

            // The far edge of the trapezoid, at the horizon, is 30 % of the half-width on each
            // side of centre. The near edge spans the whole oversized width.
            float hw3dDst = 0.3f * hw;

            // The sample area must stay inside the bitmap around the aircraft. For a 1024×1024 map
            // with the aircraft at (512,300), the nearest edge is 300 px away, so maxExtent is
            // 276.
            float maxExtent = 0.92f * Math.min(
                    Math.min(terrainAcX, bmpW - terrainAcX),
                    Math.min(terrainAcY, bmpH - terrainAcY));
            // The half-width and the forward depth of the sample both shrink as zoom grows. In
            // that example, zoom 1 gives xExtent 276 and yExtent 256, and zoom 2 gives 138 and
            // 128.
            float xExtent = Math.min(bmpW / (2f * terrainZoom), maxExtent / terrainZoom);
            float yExtent = Math.min(bmpH / (4f * terrainZoom), maxExtent / terrainZoom);

            canvas.save();
            // This clip keeps both terrain drawings and the destination line below the horizon and
            // inside the rotated ground half.
            canvas.clipRect(-hw * 4, horizonY, hw * 4, hh);

            Matrix flatMatrix = new Matrix();
            // The whole map is first stretched flat across the ground half as a backdrop, so the
            // area outside the perspective trapezoid still shows map texture.
            flatMatrix.setRectToRect(
                    new RectF(0, 0, bmpW, bmpH),
                    new RectF(-hw * 4, horizonY, hw * 4, hh),
                    Matrix.ScaleToFit.FILL);
            canvas.drawBitmap(terrainBitmap, flatMatrix, null);

            // The far side of the sampled quad is a quarter of the near side's width. Mapping this
            // narrow far edge to the trapezoid's top gives the receding perspective look.
            float farHalfW = xExtent / 4f;
            // hx is the rightward half-width vector and hy is the forward depth vector, both
            // turned by heading in bitmap pixels.
            float hxX = xExtent * rCos, hxY = xExtent * rSin;
            float hyX = yExtent * rSin, hyY = yExtent * rNegCos;

            // Heading-aligned map quad around the aircraft, projected onto a
            // perspective trapezoid between the view bottom and the horizon
            float[] src = {
                    terrainAcX - hxX, terrainAcY - hxY,
                    terrainAcX + hxX, terrainAcY + hxY,
                    terrainAcX + farHalfW * rCos + hyX, terrainAcY + farHalfW * rSin + hyY,
                    terrainAcX - farHalfW * rCos + hyX, terrainAcY - farHalfW * rSin + hyY
            };
            float[] dst = {
                    -hw * 4, hh,
                    hw * 4, hh,
                    hw3dDst, horizonY,
                    -hw3dDst, horizonY
            };

            // With four point pairs, setPolyToPoly builds a perspective matrix. The order of src
            // and dst is near-left, near-right, far-right, far-left, and the two arrays must keep
            // the same order.
            Matrix m = new Matrix();
            m.setPolyToPoly(src, 0, dst, 0, 4);
            canvas.drawBitmap(terrainBitmap, m, null);

            if (hasTerrainDest) {
                float dx = terrainDestX - terrainAcX;
                float dy = terrainDestY - terrainAcY;
                // Only draw the line when the destination lies ahead
                if (dx * rSin + dy * rNegCos > 0) {
                    float[] destPt = {terrainDestX, terrainDestY};
                    m.mapPoints(destPt);
                    // Runs from the bottom centre of the ground half to the destination's
                    // projected screen point, using the same matrix as the map so the line lines
                    // up with it.
                    canvas.drawLine(0f, hh, destPt[0], destPt[1], destLinePaint);
                }
            }
            canvas.restore();

        } else {
            // Without a map, the ground is a brown gradient that darkens away from the horizon.
            groundPaint.setShader(new LinearGradient(
                    0, horizonY, 0, lineLen,
                    Color.rgb(95, 55, 15), Color.rgb(55, 30, 8), Shader.TileMode.CLAMP));
            canvas.drawRect(-hw * 4, horizonY, hw * 4, lineLen, groundPaint);
        }

        // Over terrain the horizon line and the ladder switch from white to darker colours that
        // stand out against the map.
        horizonPaint.setColor(showTerrain && terrainBitmap != null ? Color.rgb(120, 70, 20) : Color.WHITE);
        canvas.drawLine(-hw * 4, horizonY, hw * 4, horizonY, horizonPaint);

        pitchLadderPaint.setColor(showTerrain && terrainBitmap != null ? Color.argb(220, 0, 0, 0) : Color.argb(200, 255, 255, 255));
        drawPitchLadder(canvas, hw, horizonY, pitchOffset);

        // Undoes the clip, translate and rotate, so everything drawn after this point stays level
        // regardless of roll.
        canvas.restore();

        // In the example layout the bank arc radius is min(280,207) × 0.72 ≈ 149 px.
        float arcR = Math.min(hw, hh) * 0.72f;
        // The arc's top point sits 4 px below the top of the horizon area.
        drawBankIndicator(canvas, cx, top + 4f, arcR);
        drawAircraftSymbol(canvas, cx, cy);
        canvas.drawCircle(cx, cy, 5f, dotPaint);

        if (showTerrain && terrainBitmap != null)
            drawTerrainScaleBar(canvas, left, top, right, bottom);

        canvas.drawRect(left, top, right, bottom, borderPaint);
    }

    /**
     * Draws a vertical distance bar at the right of the horizon area, with a rounded km or mi
     * label at its top and "0" at its bottom. It recomputes maxExtent the same way the horizon
     * does, so both agree on the projected area.
     */
    private void drawTerrainScaleBar(Canvas canvas,
                                     float left, float top, float right, float bottom) {
        float bmpH = terrainBitmap.getHeight();
        float maxExtent = 0.92f * Math.min(
                Math.min(terrainAcX, terrainBitmap.getWidth() - terrainAcX),
                Math.min(terrainAcY, bmpH - terrainAcY));
        // Ground metres per map pixel, scaled by the cosine of terrainLat so it shrinks toward the
        // poles. At latitude 60 it is half the value at the equator.
        float metersPerPx = (float) Math.cos(Math.toRadians(terrainLat))
                * 40075016.0f / 16384.0f;
        // This is the forward sample depth at zoom 1, matching yExtent in drawArtificialHorizon
        // with terrainZoom set to 1.
        float yExtentAtZoom0 = Math.min(bmpH / 4f, maxExtent);
        float kmPerScreenPx  = (yExtentAtZoom0 * metersPerPx) / 2000.0f;
        // Returns without drawing when the figure is zero or less, for example when the aircraft
        // sits on the bitmap's edge, which makes maxExtent zero.
        if (kmPerScreenPx <= 0) return;

        float kmPerBitmapPx  = kmPerScreenPx / terrainZoom;
        // Aims for a bar about 35 % of the available height, snapped to a round distance.
        float idealKm        = roundNiceKm(kmPerBitmapPx * 0.35f);

        float barX     = right - 16f;
        float barBot   = bottom - 22f;
        float hCenter  = (top + bottom) / 2f + 22f;
        // The bar fits between 22 px below the horizon area's centre and 22 px above its bottom.
        // If that space is empty, nothing is drawn.
        float availH   = barBot - hCenter;
        if (availH <= 0) return;

        // For example, with kmPerBitmapPx at 10 the target is 3.5 km, which rounds to 2 km, so the
        // bar fills 0.2 of availH. With kmPerBitmapPx at 0.2 the result is 0.5 km, which would be
        // 2.5 × availH, so the code retries with the 0.7 target and then caps the bar at availH.
        float barH = (idealKm / kmPerBitmapPx) * availH;
        if (barH > availH) {
            idealKm = roundNiceKm(kmPerBitmapPx * 0.7f);
            barH    = (idealKm / kmPerBitmapPx) * availH;
        }
        barH = Math.min(barH, availH);
        float barTop = barBot - barH;

        boolean isMiles = viewContext != null &&
                SettingsUtils.getDtoDest(viewContext) == R.string.miles;
        float displayVal = isMiles ? idealKm * 0.621371f : idealKm;
        String lbl = isMiles
                ? String.format("%.0f mi", displayVal)
                : String.format("%.0f km", displayVal);

        // These shared scale paints are reset to black and given their width and size on every
        // call, because the values are set here rather than kept.
        altScaleTickPaint.setColor(Color.BLACK);
        altScaleTickPaint.setStrokeWidth(3f);
        canvas.drawLine(barX, barTop, barX, barBot, altScaleTickPaint);
        canvas.drawLine(barX - 10f, barTop, barX + 4f, barTop, altScaleTickPaint);
        canvas.drawLine(barX - 10f, barBot, barX + 4f, barBot, altScaleTickPaint);

        altScaleTextPaint.setColor(Color.BLACK);
        altScaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        altScaleTextPaint.setTextSize(24f);
        canvas.drawText(lbl, barX - 14f, barTop + 9f, altScaleTextPaint);
        canvas.drawText("0", barX - 14f, barBot + 9f, altScaleTextPaint);
    }

    /**
     * Returns the first step in the list that is at least 55 % of rawKm. For example, 3 needs 1.65
     * and gives 2, while 0.5 needs 0.275 and gives 0.5. Anything needing more than 2000 gives the
     * largest step, 5000.
     */
    private static float roundNiceKm(float rawKm) {
        float[] nice = {0.5f, 1f, 2f, 5f, 10f, 20f, 50f, 100f,
                200f, 500f, 1000f, 2000f, 5000f};
        for (float n : nice)
            if (n >= rawKm * 0.55f) return n;
        return nice[nice.length - 1];
    }

    /**
     * Draws rungs every 5° from -30 to 30, skipping 0 because the horizon line is there. Positive
     * degrees sit above the horizon. Multiples of 10, including negative ones such as -20, are
     * longer and labelled on both sides with their absolute value.
     */
    private void drawPitchLadder(Canvas canvas, float hw, float horizonY, float pitchOffset) {
        for (int deg = -30; deg <= 30; deg += 5) {
            if (deg == 0) continue;
            float y = horizonY - deg * pitchOffset;
            boolean major = (deg % 10 == 0);
            float lineW = hw * (major ? 0.45f : 0.22f);

            canvas.drawLine(-lineW, y, lineW, y, pitchLadderPaint);

            if (major) {
                tapeTextPaint.setTextSize(26f);
                tapeTextPaint.setTextAlign(Paint.Align.LEFT);
                // Labels turn dark in the light theme or whenever terrain mode is on, even if no
                // map has been supplied.
                int txtColor = lightTheme || showTerrain ? 20 : 255;
                tapeTextPaint.setColor(Color.argb(200, txtColor, txtColor, txtColor));
                String degStr = Math.abs(deg) + "°";
                canvas.drawText(degStr, lineW + 8f, y + 9f, tapeTextPaint);
                tapeTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(degStr, -lineW - 8f, y + 9f, tapeTextPaint);
            }
        }
    }

    /**
     * Draws a fixed arc with tick marks and a pointer that moves with roll. The circle's top point
     * is at cy and its centre at cy + r.
     */
    private void drawBankIndicator(Canvas canvas, float cx, float cy, float r) {
        float arcCy = cy + r;
        rect.set(cx - r, cy, cx + r, cy + r * 2);
        // Canvas arc angles grow clockwise from the +x axis, so 210° to 330° is the upper arc,
        // reaching 60° on each side of straight up. That matches the outermost ±60 ticks.
        canvas.drawArc(rect, 210, 120, false, bankArcPaint);

        int[] ticks = {10, 20, 30, 45, 60};
        for (int t : ticks) {
            drawBankTick(canvas, cx, arcCy, r, t, 9);
            drawBankTick(canvas, cx, arcCy, r, -t, 9);
        }
        // The zero mark is longer (14 px against 9 px) so that wings-level stands out.
        drawBankTick(canvas, cx, arcCy, r, 0, 14);

        // Roll 0 gives -90°, which is the top of the arc. A positive roll moves the pointer
        // counter-clockwise, the same way canvas.rotate(-roll) turns the horizon.
        double angleRad = Math.toRadians(-roll - 90);
        float px = (float) (cx + r * Math.cos(angleRad));
        float py = (float) (arcCy + r * Math.sin(angleRad));
        double perpRad = Math.toRadians(-roll);
        path.rewind();
        path.moveTo(px, py);
        path.lineTo((float) (px + 9 * Math.cos(perpRad)), (float) (py + 9 * Math.sin(perpRad)));
        path.lineTo((float) (px - 9 * Math.cos(perpRad)), (float) (py - 9 * Math.sin(perpRad)));
        path.close();
        canvas.drawPath(path, bankPointerPaint);
    }

    /**
     * The angle is measured from straight up. The tick runs from the arc inward by len pixels, so
     * every mark stays inside the circle.
     */
    private void drawBankTick(Canvas canvas, float cx, float cy, float r, int degDeg, int len) {
        double angleRad = Math.toRadians(degDeg - 90);
        float x1 = (float) (cx + r * Math.cos(angleRad));
        float y1 = (float) (cy + r * Math.sin(angleRad));
        float x2 = (float) (cx + (r - len) * Math.cos(angleRad));
        float y2 = (float) (cy + (r - len) * Math.sin(angleRad));
        canvas.drawLine(x1, y1, x2, y2, bankArcPaint);
    }

    /**
     * Fixed yellow wings with small upturned tips and a short centre bar, drawn in screen space so
     * they stay level while the horizon rolls.
     */
    private void drawAircraftSymbol(Canvas canvas, float cx, float cy) {
        float wL = 55f, wH = 9f, gap = 18f;
        canvas.drawLine(cx - wL, cy, cx - gap, cy, aircraftPaint);
        canvas.drawLine(cx - wL, cy, cx - wL + 14f, cy - wH, aircraftPaint);
        canvas.drawLine(cx + gap, cy, cx + wL, cy, aircraftPaint);
        canvas.drawLine(cx + wL, cy, cx + wL - 14f, cy - wH, aircraftPaint);
        canvas.drawLine(cx - 14f, cy, cx + 14f, cy, aircraftPaint);
    }

    /**
     * A moving scale centred on the current speed, with the rounded value in a green box at the
     * vertical centre and the unit label at the top.
     */
    private void drawSpeedTape(Canvas canvas, float left, float top, float right, float bottom, boolean unused) {
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;

        canvas.drawRect(left, top, right, bottom, tapeBgPaint);

        tapeTextPaint.setTextAlign(Paint.Align.CENTER);
        tapeTextPaint.setColor(Color.rgb(120, 125, 145));
        tapeTextPaint.setTextSize(44f);
        canvas.drawText("SPD", cx, top + 40, tapeTextPaint);
        tapeTextPaint.setTextSize(36f);
        canvas.drawText(speedUnit, cx, top + 72, tapeTextPaint);

        float range = 80;
        // The tape height always covers 80 speed units. With a 414 px tape this gives 5.175 px per
        // unit, so the 10-unit ticks are 51.75 px apart.
        float pxPerUnit = (bottom - top) / range;
        float tickStep = 10;
        tapeTextPaint.setTextSize(32f);
        tapeTextPaint.setTextAlign(Paint.Align.RIGHT);
        tapeTextPaint.setColor(Color.rgb(170, 175, 190));

        for (int val = -100; val <= 2000; val += tickStep) {
            // Larger values sit above the centre. At speed 120, the 130 tick is drawn 51.75 px
            // above the centre line.
            float y = cy + (speed - val) * pxPerUnit;
            // Ticks in the top 40 px and bottom 8 px are skipped, so numbers stay clear of the SPD
            // header and the lower edge.
            if (y < top + 40 || y > bottom - 8) continue;
            canvas.drawLine(right - 18, y, right - 2, y, tapeTickPaint);
            canvas.drawText(String.valueOf(val), right - 22, y + 11, tapeTextPaint);
        }

        // The value box is drawn after the ticks, so it covers any tick text behind the current
        // value.
        float boxH = 72, boxW = right - left - 8;
        rect.set(left + 4, cy - boxH / 2, left + 4 + boxW, cy + boxH / 2);
        tapeBoxPaint.setColor(lightTheme ? Color.rgb(210, 250, 225) : Color.rgb(0, 30, 8));
        canvas.drawRoundRect(rect, 6, 6, tapeBoxPaint);
        tapeBoxBorderPaint.setColor(Color.rgb(0, 200, 80));
        canvas.drawRoundRect(rect, 6, 6, tapeBoxBorderPaint);
        tapeValuePaint.setColor(lightTheme ? Color.rgb(0, 150, 55) : Color.rgb(0, 245, 100));
        tapeValuePaint.setTextSize(52f);
        canvas.drawText(String.valueOf(Math.round(speed)), cx, cy + 18, tapeValuePaint);

        canvas.drawLine(right, top, right, bottom, borderPaint);
    }

    /**
     * Mirrors the speed tape on the right, with ticks on the left edge, a blue value box and
     * left-aligned numbers.
     */
    private void drawAltitudeTape(Canvas canvas, float left, float top, float right, float bottom) {
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;

        canvas.drawRect(left, top, right, bottom, tapeBgPaint);

        tapeTextPaint.setTextAlign(Paint.Align.CENTER);
        tapeTextPaint.setColor(Color.rgb(120, 125, 145));
        tapeTextPaint.setTextSize(44f);
        canvas.drawText("ALT", cx, top + 40, tapeTextPaint);
        tapeTextPaint.setTextSize(36f);
        canvas.drawText(altUnit, cx, top + 72, tapeTextPaint);

        float range = 800;
        // Covers 800 altitude units over the tape height. With 100-unit ticks this gives the same
        // spacing as the speed tape's 10-unit ticks.
        float pxPerUnit = (bottom - top) / range;
        float tickStep = 100;
        tapeTextPaint.setTextSize(28f);
        tapeTextPaint.setTextAlign(Paint.Align.LEFT);
        tapeTextPaint.setColor(Color.rgb(170, 175, 190));

        for (int val = -2000; val <= 55000; val += tickStep) {
            float y = cy + (altitude - val) * pxPerUnit;
            if (y < top + 40 || y > bottom - 8) continue;
            canvas.drawLine(left + 2, y, left + 18, y, tapeTickPaint);
            canvas.drawText(String.valueOf(val), left + 22, y + 10, tapeTextPaint);
        }

        float boxH = 72, boxW = right - left - 8;
        rect.set(left + 4, cy - boxH / 2, left + 4 + boxW, cy + boxH / 2);
        tapeBoxPaint.setColor(lightTheme ? Color.rgb(215, 220, 255) : Color.rgb(0, 0, 32));
        canvas.drawRoundRect(rect, 6, 6, tapeBoxPaint);
        tapeBoxBorderPaint.setColor(Color.rgb(80, 100, 255));
        canvas.drawRoundRect(rect, 6, 6, tapeBoxBorderPaint);
        tapeValuePaint.setColor(lightTheme ? Color.rgb(30, 60, 200) : Color.rgb(110, 150, 255));
        tapeValuePaint.setTextSize(48f);
        canvas.drawText(String.valueOf(Math.round(altitude)), cx, cy + 17, tapeValuePaint);

        canvas.drawLine(left, top, left, bottom, borderPaint);
    }

    /**
     * Draws one tick per whole degree offset from -50 to 50 at fixed screen positions and labels
     * each by the wrapped heading it stands for. Because positions are fixed, the scale moves in
     * one-degree steps as the rounded headings change.
     */
    private void drawHeadingTape(Canvas canvas, float left, float top, float right, float bottom) {
        float W = right - left;
        float cx = W / 2f;

        canvas.drawRect(left, top, right, bottom, headingBgPaint);

        // The band always spans 70°, about ±35° around the centre pointer. Offsets of ±50 let
        // ticks run off the edges.
        float pxPerDeg = W / 70f;

        String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

        for (int delta = -50; delta <= 50; delta++) {
            // Wraps negative sums back into 0..360. For example, heading 5 with offset -10 gives
            // -5, then 355.
            float hdg = ((heading + delta) % 360 + 360) % 360;
            float x = cx + delta * pxPerDeg;

            // Rounded multiples of 45 get compass letters and the tallest ticks, other multiples
            // of 10 get numbers, and all the rest get short unlabelled ticks.
            boolean major = (Math.round(hdg) % 45 == 0);
            boolean minor = (Math.round(hdg) % 10 == 0);
            float tickH = (bottom - top) * (major ? 0.52f : minor ? 0.35f : 0.18f);

            headingTickPaint.setColor(major ? (lightTheme ? Color.BLACK : Color.WHITE)
                    : Color.rgb(110, 115, 135));
            headingTickPaint.setStrokeWidth(major ? 2f : 1.2f);
            canvas.drawLine(x, bottom - tickH, x, bottom, headingTickPaint);

            if (major) {
                // The modulo 8 folds a rounded 360 back to N. For example, 359.6 rounds to 360 and
                // gives index 8, which becomes 0.
                int ci = Math.round(hdg / 45f) % 8;
                headingTextPaint.setTextSize(36f);
                headingTextPaint.setColor(lightTheme ? Color.BLACK : Color.WHITE);
                canvas.drawText(compass[ci], x, bottom - tickH - 4, headingTextPaint);
            } else if (minor) {
                headingTextPaint.setTextSize(26f);
                headingTextPaint.setColor(lightTheme ? Color.rgb(60, 65, 85) : Color.rgb(150, 155, 175));
                canvas.drawText(String.valueOf((int) hdg), x, bottom - tickH - 3, headingTextPaint);
            }
        }

        path.rewind();
        path.moveTo(cx, bottom);
        path.lineTo(cx - 10, bottom - 18);
        path.lineTo(cx + 10, bottom - 18);
        path.close();
        canvas.drawPath(path, headingPointerPaint);

        headingValuePaint.setTextSize(32f);
        // The readout is zero-padded to three digits, and a rounded 360 wraps to "000°".
        canvas.drawText(String.format("%03d°", Math.round(heading) % 360), cx, top + 30, headingValuePaint);

        canvas.drawLine(left, bottom, right, bottom, borderPaint);
    }

    /**
     * Splits the strip into four equal columns for ETA, TTD, DTD and LOCAL. Column offsets are
     * plain multiples of colW, so they line up with left only when the strip starts at x = 0, as
     * onDraw calls it.
     */
    private void drawInfoStrip(Canvas canvas, float left, float top, float right, float bottom) {
        float h = bottom - top;
        float w = right - left;
        float colW = w / 4;

        canvas.drawRect(left, top, right, bottom, infoBgPaint);
        canvas.drawLine(left, top, right, top, borderPaint);

        int valColor = lightTheme ? Color.BLACK : Color.WHITE;

        drawInfoCell(canvas, left, top, colW, h, "ETA", eta, valColor);
        drawInfoCell(canvas, colW, top, colW, h, "TTD", ttdest, valColor);
        drawInfoCell(canvas, colW * 2, top, colW, h, "DTD", distance, valColor);
        drawInfoCell(canvas, colW * 3, top, colW, h, "LOCAL", localTime, valColor);

        for (int i = 1; i <= 3; i++) {
            float lx = colW * i;
            canvas.drawLine(lx, top + 6, lx, bottom - 6, infoSepPaint);
        }
    }

    /**
     * Text sizes and baselines are fractions of the cell height: the value is 46 % tall with its
     * baseline at 58 %, and the label is 25 % tall at 88 %.
     */
    private void drawInfoCell(Canvas canvas, float left, float top, float w, float h,
                              String label, String value, int valueColor) {
        float cx = left + w / 2;
        infoValuePaint.setColor(valueColor);
        infoValuePaint.setTextSize(h * 0.46f);
        canvas.drawText(value, cx, top + h * 0.58f, infoValuePaint);
        infoLabelPaint.setTextSize(h * 0.25f);
        canvas.drawText(label, cx, top + h * 0.88f, infoLabelPaint);
    }

    private String gpsWarningText = "Looking for GPS signal";

    /**
     * Requests no redraw, so new text appears on the next frame caused by some other change.
     */
    public void setGpsWarningText(String text) {
        gpsWarningText = text;
    }

    /**
     * A translucent red 48 px band just under the heading tape, with the warning text centred in
     * it.
     */
    private void drawGpsWarning(Canvas canvas, float W, float headingH) {
        Paint bg = new Paint();
        bg.setColor(Color.argb(200, 180, 0, 0));
        bg.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, headingH, W, headingH + 48, bg);
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setColor(Color.WHITE);
        txt.setTextSize(28f);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(gpsWarningText, W / 2f, headingH + 34, txt);
    }

    public String getAltUnit() {
        return altUnit;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public float getTerrainZoom() {
        return terrainZoom;
    }

    /**
     * Requests no redraw either. The new latitude takes effect in the scale bar on the next frame.
     */
    public void setTerrainLat(float lat) {
        terrainLat = lat;
    }
}
