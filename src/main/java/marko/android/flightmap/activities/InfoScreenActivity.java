/*
 * Shows a bar chart of GNSS satellite signal strength, with used-in-fix and in-view counts, plus
 * the current longitude, latitude and local sunrise and sunset times. onCreateView binds the
 * views, configures the plot and gets the LocationManager. onStart then registers
 * gnssStatusCallback, and onStop or stopShow unregister it. Each satellite update that passes the
 * refresh limit rebuilds every bar series and the x-axis labels. It then updates the counts and
 * reads the last known GPS fix to fill in the coordinate and sun-time fields. onResume reapplies
 * labels and theme colours from the current settings.
 */
package marko.android.flightmap.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import marko.android.flightmap.R;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.DateUtils;
import marko.android.flightmap.utils.LenghtCalculator;
import marko.android.flightmap.utils.NumberFormatter;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.utils.TimeZoneMapper;

public class InfoScreenActivity extends BaseFragment {
    /**
     * Request codes passed to startActivityForResult and the result codes that onActivityResult
     * compares resultCode against; any other result code leaves the destination text unchanged.
     */
    public static final int SEARCH_REQUEST =187;
    public static final int SEARCH_RESULT_OK =188;
    public static final int SEARCH_RESULT_CANCEL =189;

    public static final int LATLON_REQUEST =190;
    public static final int LATLON_RESULT_OK =191;
    public static final int LATLON_RESULT_CANCEL =192;


    /**
     * Minimum gap in milliseconds between chart rebuilds, compared against
     * System.currentTimeMillis() in the satellite callback.
     */
    private static final int RefreshChartPeriod = 10000;
    /**
     * The signal axis is fixed from 0 to 50, in the dB-Hz units that GnssStatus.getCn0DbHz
     * reports.
     */
    private static final int RangeLow = 0;
    private static final int RangeTop = 50;
    /**
     * Colour thresholds for the callback: a C/N0 below 10 gets a red bar, below 20 yellow, and
     * anything else green.
     */
    private static final int lowRangeLevel = 10;
    private static final int medRangeLevel = 20;
    /**
     * Bar width in pixels, set in configChart to the screen width divided by 60 in landscape or by
     * 30 otherwise; for example, a 1080-pixel-wide portrait screen gives 36.
     */
    private int widthFormatter;
    private XYPlot plot;
    /**
     * The first three formatters, for non-GLONASS satellites, share a dark green border; the
     * g-prefixed ones have the same fills with different borders and are used for GLONASS.
     */
    private MyBarFormatter lowBarformatter;
    private MyBarFormatter medBarformatter;
    private MyBarFormatter goodBarFormatter;
    private MyBarFormatter gLowBarformatter;
    private MyBarFormatter gMedBarformatter;
    private MyBarFormatter gGoodBarFormatter;
    View rootView;
    View chartContainer;
    View buttonsContainer;
    TextView destTextView;
    TextView destLabelTextView;
    TextView latLabelTextView;
    TextView latTextView;
    TextView lonLabelTextView;
    TextView lonTextView;
    TextView sunriseLabelTextView;
    TextView sunriseTextView;
    TextView sunsetLabelTextView;
    TextView sunsetTextView;
    View destPanel;
    View lonPanel;
    View latPanel;
    View sunrisePanel;
    View sunsetPanel;
    TextView usedTextView;
    TextView inViewTextView;
    ImageView globeImageView;
    /**
     * The "Used" number on screen, smoothed across updates by the rules at the end of
     * onSatelliteStatusChanged rather than copied from each update.
     */
    int currentInUsedSources = 0;
    /**
     * Number of bars drawn by the last rebuild; zero also disables the refresh rate limit, so the
     * first data is drawn at once.
     */
    int currentCount = 0;
    long lastUpdatedTimeStamp = 0;
    private LocationManager locationManager;


    public InfoScreenActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: findAndAssignViews assigns plot, which configChart needs, and
        // locationManager must be set before onStart registers the GNSS callback.
        View fragment = inflater.inflate(R.layout.screen_info, container, false);
        findAndAssignViews(fragment);
        lonTextView.setText("-");
        latTextView.setText("-");
        sunriseTextView.setText("-");
        sunsetTextView.setText("-");
        configChart();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return fragment;
    }

    /**
     * Reapplies the language, then the labels (which apply the theme themselves), then the theme,
     * so settings changed in other screens show when the fragment returns.
     */
    public  void onResume(){
        super.onResume();
        updateLanguageFromSetting();
        updateTextString();
        updateTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTheme();
        // Registering here and unregistering in onStop means satellite updates arrive only while
        // the fragment is started.
        gpsStatusProcessing();
    }

    private  void updateTheme()
    {
        ThemeUtils.Theme mytheme= ThemeUtils.Theme.Light;

        // Only a skin setting equal to the R.string.Dark id selects the dark palette; any other
        // value keeps Light.
        if (SettingsUtils.getSkin(getActivity())== R.string.Dark){
            mytheme= ThemeUtils.Theme.Dark;
        }
        Paint borderPaint = new Paint();
        borderPaint.setColor(ThemeUtils.getChartBackgroundColor(mytheme));


        Paint gridPaint = new Paint();
        gridPaint.setColor(ThemeUtils.getChartGridBackgroundColor(mytheme));
        plot.getGraphWidget().setGridBackgroundPaint(gridPaint);


        rootView.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(mytheme));
        destPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(mytheme));
        lonPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(mytheme));
        latPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(mytheme));
        sunrisePanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(mytheme));
        sunsetPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(mytheme));

        destTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        destLabelTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        lonLabelTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        lonTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        latLabelTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        latTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        sunriseLabelTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        sunriseTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        sunsetLabelTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
        sunsetTextView.setTextColor(ThemeUtils.getTextColor(mytheme));
    }

    public void updateTextString() {
        // Returns without effect if called before findAndAssignViews has bound the views.
        if (destLabelTextView == null){
            return;
        }
        updateTheme();
        destLabelTextView.setText(R.string.DESTINATION);
        lonLabelTextView.setText(R.string.LONGITUDE);
        latLabelTextView.setText(R.string.LATITUDE);
        sunriseLabelTextView.setText(R.string.SUNRISE);
        sunsetLabelTextView.setText(R.string.SUNSET);

        plot.getTitleWidget().setText(getString(R.string.gps_satellites));
        plot.getRangeLabelWidget().setText(getString(R.string.signal_to_noise_ratio));
        // Counts are rebuilt from the cached fields, so a language change shows the last known
        // values without waiting for the next satellite update.
        usedTextView.setText(getString(R.string.Used)+"\n"+ currentInUsedSources);
        inViewTextView.setText(getString(R.string.InView)+"\n"+currentCount);


    }
    private  void configChart()
    {
        int strokeColor = Color.rgb(0, 80, 0);
        lowBarformatter =
                new MyBarFormatter(Color.RED, strokeColor);
        medBarformatter =
                new MyBarFormatter(Color.YELLOW, strokeColor);
        goodBarFormatter=
                new MyBarFormatter(Color.GREEN, strokeColor);
        gLowBarformatter =
                new MyBarFormatter(Color.RED, Color.CYAN);
        gMedBarformatter =
                new MyBarFormatter(Color.YELLOW, Color.RED);
        gGoodBarFormatter=
                new MyBarFormatter(Color.GREEN, Color.YELLOW);
        // Domain step 1 puts a tick at every integer x, and GraphXLabelFormat turns each tick into
        // the matching satellite ID.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        plot.setGridPadding( 15,0,15, 0 );
        plot.setRangeBottomMax(RangeTop/5);
        plot.setRangeBottomMin(RangeLow);
        plot.setRangeTopMax(RangeTop);
        plot.setRangeTopMin(RangeLow);
        // The fixed 0 to 50 range keeps the scale steady between rebuilds instead of rescaling to
        // the strongest satellite.
        plot.setRangeBoundaries(RangeLow, RangeTop, BoundaryMode.FIXED);
        // With the domain fixed at -1 to 14, bar slots 0 to 14 are visible and satellites at index
        // 15 or later fall past the upper bound; the slot at -1 gets a blank label.
        plot.setDomainBoundaries(-1, 14, BoundaryMode.FIXED);
        plot.setPlotMargins(0, 0, 0, 0);
        plot.setPlotPadding(0, 0, 0, 0);
        plot.getGraphWidget().setMarginTop(10);
        plot.getGraphWidget().setMarginRight(10);
        plot.getGraphWidget().setMarginBottom(52);
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);

        plot.getLegendWidget().setVisible(false);
        plot.getDomainLabelWidget().setVisible(true);
        plot.getTitleWidget().setText(getString(R.string.gps_satellites));
        plot.getTitleWidget().setVisible(true);
        plot.getTitleWidget().getLabelPaint().setTextSize(36);
        plot.getRangeLabelWidget().setText(getString(R.string.signal_to_noise_ratio));
        plot.getRangeLabelWidget().setVisible(true);
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(28);

        plot.getGraphWidget().getRangeLabelPaint().setTextSize(28);
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(28);
        plot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(28);
        plot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(28);
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(28);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainGridLinePaint().setColor( Color.TRANSPARENT );
        // The "#" pattern shows range ticks as whole numbers.
        plot.setRangeValueFormat(new DecimalFormat("#"));


        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int wt = metrics.widthPixels;
        int ht = metrics.heightPixels;
        // A wider-than-tall screen halves the divisor's share, for example 1920 by 1080 gives
        // 1920/60 = 32 pixels per bar.
        if (wt > ht)
            widthFormatter = wt / 60;
        else
            widthFormatter = wt / 30;
    }

    private  void findAndAssignViews(View view)
    {
        rootView = view;
        chartContainer=view.findViewById(R.id.chartContainer);
        buttonsContainer = view.findViewById(R.id.buttonsContainer);
        destPanel = view.findViewById(R.id.destPanel);
        lonPanel = view.findViewById(R.id.lonPanel);
        latPanel = view.findViewById(R.id.latPanel);
        sunrisePanel = view.findViewById(R.id.sunrisePanel);
        sunsetPanel = view.findViewById(R.id.sunsetPanel);
        // Passing false makes the touch listener only dim the view and then let the event go on,
        // so the click listener still fires.
        setTouchListener(destPanel,false);


        destTextView = (TextView) view.findViewById(R.id.destTextView);
        destLabelTextView = (TextView) view.findViewById(R.id.destLabelTextView);
        lonLabelTextView = (TextView) view.findViewById(R.id.lonLabelTextView);
        lonTextView = (TextView) view.findViewById(R.id.lonTextView);
        latLabelTextView = (TextView) view.findViewById(R.id.latLabelTextView);
        latTextView = (TextView) view.findViewById(R.id.latTextView);
        sunriseLabelTextView = (TextView) view.findViewById(R.id.sunriseLabelTextView);
        sunriseTextView = (TextView) view.findViewById(R.id.sunriseTextView);
        sunsetLabelTextView = (TextView) view.findViewById(R.id.sunsetLabelTextView);
        sunsetTextView = (TextView) view.findViewById(R.id.sunsetTextView);
        usedTextView = (TextView) view.findViewById(R.id.usedTextView);
        inViewTextView= (TextView) view.findViewById(R.id.inViewTextView);
        globeImageView = (ImageView) view.findViewById(R.id.globeImageView);
        setTouchListener(globeImageView,false);

        // Both tappable elements start hidden, so their click handlers only run if the views are
        // made visible again.
        destPanel.setVisibility(View.GONE);
        globeImageView.setVisibility(View.GONE);

        plot = (XYPlot) chartContainer.findViewById(R.id.dynamicPlot);

        globeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picks the coordinate entry screen from the lon/lat display setting; both screens
                // report back under LATLON_REQUEST.
                if (SettingsUtils.getLonLat(getActivity()) == (R.string.Degrees)) {
                    Intent oIntent = new Intent(getActivity(), Latlondegactivity.class);
                    startActivityForResult(oIntent, LATLON_REQUEST);
                }
                else {
                    Intent oIntent = new Intent(getActivity(), Latlonactivity.class);
                    startActivityForResult(oIntent, LATLON_REQUEST);
                }
            }
        });
        destPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent oIntent = new Intent(getActivity(), SearchActivity.class);
                startActivityForResult(oIntent, SEARCH_REQUEST);
            }
        });

        // A current airport whose id equals 999999999 shows getDisplayStringsans(); any other
        // current airport shows getDisplayString(); with none, the text is left as laid out.
        if (DataCacher.getDefaultInstance(getActivity()).CurrentAirport != null ){

            if (DataCacher.getDefaultInstance(getActivity()).CurrentAirport.id == 999999999){
                destTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.getDisplayStringsans());
            }else {
                destTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.getDisplayString());
            }

        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // A successful search shows the airport's full display string, while a successful lat/lon
        // entry shows only its name.
        if (requestCode == SEARCH_REQUEST){
            if (resultCode == SEARCH_RESULT_OK) {
                if (DataCacher.getDefaultInstance(getActivity()).CurrentAirport != null ){
                    destTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.getDisplayString());
                }
            }
        }

        if (requestCode == LATLON_REQUEST){
            if (resultCode == LATLON_RESULT_OK) {
                destTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.name);
            }
        }

    }

    /**
     * Fills coordinates and sun times from the last known GPS fix rather than a live location
     * request. A null fix leaves the fields as they were, initially "-". Any exception, including
     * a missing location permission, is printed and swallowed, which can leave the fields partly
     * updated.
     */
    private void updateLonLatValue()
    {
        try {


            Location location =    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {

                // Degree mode formats through LenghtCalculator with a flag telling longitude
                // (true) from latitude (false); other modes use NumberFormatter.
                if (SettingsUtils.getLonLat(getActivity()) == (R.string.Degrees)) {
                    lonTextView.setText(LenghtCalculator.convertLonLatToDegree(location.getLongitude(), true));
                    latTextView.setText(LenghtCalculator.convertLonLatToDegree(location.getLatitude(), false));

                } else
                {
                    lonTextView.setText(NumberFormatter.getInstance().formatLonLat(location.getLongitude()));
                    latTextView.setText(NumberFormatter.getInstance().formatLonLat(location.getLatitude()));
                }

                // The time zone comes from the fix's coordinates rather than the device, so
                // sunrise and sunset are computed and shown in the local time of the position.
                TimeZone tzLocal = TimeZone.getTimeZone(TimeZoneMapper.latLngToTimezoneString(location.getLatitude(),location.getLongitude()));
                Calendar date = Calendar.getInstance(tzLocal);
                com.luckycatlabs.sunrisesunset.dto.Location suntimeLocation =    new com.luckycatlabs.sunrisesunset.dto.Location(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                SunriseSunsetCalculator sunriseSunsetCalculator = new SunriseSunsetCalculator(suntimeLocation, tzLocal);
                Calendar officialSunriseCalendarForDate = sunriseSunsetCalculator.getOfficialSunriseCalendarForDate(date);
                Calendar officialSunsetCalendarForDate = sunriseSunsetCalculator.getOfficialSunsetCalendarForDate(date);
                boolean use24HourFormat = false;
                // Only a time setting of exactly 24 gives 24-hour output; any other value gives
                // 12-hour times.
                if (SettingsUtils.getTime(getActivity()) == (24)) {
                    use24HourFormat = true;
                }

                sunriseTextView.setText(DateUtils.getTimeToDisplayWithTimeZone(officialSunriseCalendarForDate, use24HourFormat,tzLocal));
                sunsetTextView.setText(DateUtils.getTimeToDisplayWithTimeZone(officialSunsetCalendarForDate, use24HourFormat,tzLocal));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the GNSS callback when the fragment is hidden; onStop does the same, and any
     * exception from a second unregister is caught and printed.
     */
    public void stopShow(){
        super.stopShow();
        if (locationManager != null) {
            try {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null){
            try {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

    }

    /**
     * If the location permission is missing, the SecurityException is printed and the chart simply
     * never receives data.
     */
    private  void gpsStatusProcessing()
    {

        try {
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
        } catch (SecurityException ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Rebuilds the chart from scratch on each accepted update. Satellites are split into
     * used-in-fix and unused, and the unused ones are kept only with a C/N0 above 0.1. Used ones
     * come first, so the list index becomes both the bar's x slot and its label index.
     */
    GnssStatus.Callback gnssStatusCallback =new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {

            try {
                // Skips the work entirely while the fragment isn't visible, which also leaves
                // lastUpdatedTimeStamp untouched.
                if (!InfoScreenActivity.this.isVisible()){
                    return;
                }

                // Redraw the chart at most once per refresh period once it has data
                if (plot.getSeriesSet().size() > 0 && currentCount > 0 && (lastUpdatedTimeStamp + RefreshChartPeriod) > System.currentTimeMillis()) {
                    return;
                }
                lastUpdatedTimeStamp = System.currentTimeMillis();
                plot.clear();
                ArrayList<String> satelliteList = new ArrayList<>();
                ArrayList<float[]> used = new ArrayList<>();
                ArrayList<float[]> notused = new ArrayList<>();

                for (int i = 0; i < status.getSatelliteCount(); i++)
                {
                    float cn0 = status.getCn0DbHz(i);
                    float svid = status.getSvid(i);
                    // Each entry holds the SVID, the C/N0 and the constellation type as floats;
                    // the type is cast back to int for the GLONASS check.
                    float[] mypair = new float[]{svid, cn0, status.getConstellationType(i)};

                    if (status.usedInFix(i))
                    {
                        used.add(mypair);
                        satelliteList.add(0, String.valueOf((int) svid));
                    }
                    else
                    {
                        if (cn0 > 0.1f){
                            notused.add(mypair);
                            satelliteList.add(String.valueOf((int) svid));
                        }
                    }
                }

                // Concatenating used before unused keeps the order reported by GnssStatus within
                // each group and fixes the slot order for both bars and labels.
                ArrayList<float[]> all = new ArrayList<>();
                all.addAll(used);
                all.addAll(notused);

                // The labels are rebuilt from all so that label i always names the satellite drawn
                // in slot i.
                satelliteList.clear();

                for (float[] satelliteinfo: all){
                    satelliteList.add(String.valueOf((int)satelliteinfo[0]) );
                }


                int count = 0;
                plot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
                // The same label list is set on both the plot and its graph widget so the x ticks
                // show satellite IDs instead of slot numbers.
                plot.setDomainValueFormat(new GraphXLabelFormat(satelliteList));
                plot.getGraphWidget().setDomainValueFormat(new GraphXLabelFormat(satelliteList));
                int usedCount = used.size();

                for (int i = 0; i< all.size(); i++) {
                    float[] satelliteInfo = all.get(i);
                    float cn0 = satelliteInfo[1];

                    // GLONASS bars get the g* formatters, which share fill colours with the others
                    // but use different border colours.
                    boolean isGlonass =((int)satelliteInfo[2] == GnssStatus.CONSTELLATION_GLONASS);

                    // Each satellite gets its own Y-only series titled with its SVID, so it can
                    // take its own formatter and colour.
                    Number[] seriesNumbers = {};
                    SimpleXYSeries series = new SimpleXYSeries(
                            Arrays.asList(seriesNumbers),
                            SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                            String.valueOf( (int)satelliteInfo[0]));
                    series.useImplicitXVals();

                    // For example, a C/N0 of 15 is not below 10 but is below 20, so it gets the
                    // yellow formatter (gMedBarformatter for GLONASS).
                    if (isGlonass)
                    {
                        if (cn0 < lowRangeLevel){
                            plot.addSeries(series, gLowBarformatter);
                        }else if (cn0 < medRangeLevel){
                            plot.addSeries(series, gMedBarformatter);
                        }else {
                            plot.addSeries(series, gGoodBarFormatter);
                        }
                    }else{
                        if (cn0 < lowRangeLevel){
                            plot.addSeries(series, lowBarformatter);
                        }else if (cn0 < medRangeLevel){
                            plot.addSeries(series, medBarformatter);
                        }else {
                            plot.addSeries(series, goodBarFormatter);
                        }
                    }

                    // Each series is padded with zeros at x = 0..count-1 so that its one real bar
                    // lands at x = count. For example, the third satellite (count 2) gets Y values
                    // [0, 0, cn0] and is drawn in the third slot, which lines up with
                    // satelliteList.get(2).
                    for (int j=0;j <count;j++)
                        series.addLast(j, 0);
                    series.addLast(count, cn0);
                    series.useImplicitXVals();
                    // Every formatter here yields MyBarRenderer, so looking it up by class finds
                    // the plot's shared bar renderer and resets its width on each pass.
                    MyBarRenderer renderer =	((MyBarRenderer)plot.getRenderer(MyBarRenderer.class));
                    if(renderer != null) {
                        renderer.setBarWidth(widthFormatter);
                    }
                    count = count + 1 ;
                }

                // Recorded so the rate limit and later label refreshes in updateTextString use
                // this build's bar count.
                currentCount = count;
                plot.redraw();

                inViewTextView.setText(getString(R.string.InView)+"\n"+currentCount);
                // A zero count takes the new used total. A count above the bars now drawn is
                // clamped down to that number. A count below the new used total is raised to it;
                // otherwise the old value stays. For example, with 8 shown, 5 used now and 12
                // drawn, the display stays at 8.
                if (currentInUsedSources == 0){
                    currentInUsedSources = usedCount;
                }else if ( currentInUsedSources >currentCount  ){
                    currentInUsedSources = currentCount  ;
                }else if ( currentInUsedSources< usedCount  ){
                    currentInUsedSources = usedCount  ;
                }
                usedTextView.setText(getString(R.string.Used)+"\n"+currentInUsedSources);
                // The location fields refresh only on updates that pass the chart rate limit, so
                // they change at most once per refresh period once data has been drawn.
                updateLonLatValue();
            }catch (Exception e)
            {
                e.printStackTrace();
            }


        }


    };


    /**
     * Dims the view to 30% opacity on press and restores it on release, cancel or an outside
     * touch; the return value decides whether the touch is consumed before click handling.
     */
    private void setTouchListener(View touchview,final boolean ignoreTouch)
    {
        touchview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN )
                        view.setAlpha(0.3f);
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP)
                        view.setAlpha(1);
                } catch (Exception e) {

                }
                return ignoreTouch;
            }
        });
    }

    /**
     * Ties every formatter to MyBarRenderer, which lets onSatelliteStatusChanged find the renderer
     * with plot.getRenderer(MyBarRenderer.class).
     */
    class MyBarFormatter extends BarFormatter {

        public MyBarFormatter(int fillColor, int borderColor) {
            super(fillColor,borderColor);
        }

        @Override
        public Class<? extends MyBarRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }

        @Override
        public MyBarRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }
    }

    /**
     * getFormatter picks a colour by the Y value at an index: below 10 gives red, below
     * 3*lowRangeLevel (30) gives yellow, and anything else green; for example, 25 gives yellow
     * here, while the callback gives a 25 bar green.
     */
    class MyBarRenderer extends BarRenderer<BarFormatter> {

        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }

        protected BarFormatter getFormatter(int index, SimpleXYSeries series) {
            if ( series.getY(index).doubleValue() < lowRangeLevel)
                return lowBarformatter;
            else if ( series.getY(index).doubleValue() < 3*lowRangeLevel)
                return medBarformatter ;
            else
                return goodBarFormatter;
        }
    }

    /**
     * Turns an x-axis value into the satellite ID at that slot, holding the list built in the
     * satellite callback.
     */
    private class GraphXLabelFormat extends Format {

        private static final long serialVersionUID = -6289925908000512911L;
        ArrayList<String> labelList = new ArrayList<String>();

        public GraphXLabelFormat(ArrayList<String> labels) {
            labelList = labels;
        }

        @Override
        public StringBuffer format(Object object, StringBuffer buffer,
                                   FieldPosition field) {

            // The value is parsed through its string form and rounded, so 2.0 becomes index 2; a
            // non-numeric value would throw NumberFormatException.
            Number num = Float.parseFloat(object.toString());
            int i = Math.round(num.floatValue());

            // Indexes outside the list, such as -1 at the domain's lower bound, print two spaces
            // instead of an ID.
            if ((i >= 0) && (i < labelList.size())) {
                buffer.append(labelList.get(i));
            } else {
                buffer.append("  ");
            }
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return labelList.indexOf(string);
        }
    }
}
