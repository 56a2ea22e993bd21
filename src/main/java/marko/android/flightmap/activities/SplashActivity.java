/*
 * Splash screen that asks for fine location permission and then runs Prefetch, whether or not the
 * permission was granted. Prefetch shows a progress dialog when the offline map still has to be
 * unpacked, loads the airport list and the current airport into DataCacher, copies the zipped
 * tiles from assets to external storage and extracts them while reporting progress. It then opens
 * TabHostActivity and closes itself. SettingsUtils' map-extracted flag, together with the tile
 * directory, decides whether extraction happens.
 */
package marko.android.flightmap.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import marko.android.flightmap.R;
import marko.android.flightmap.dal.DataHelper;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.Decompress;
import marko.android.flightmap.utils.SettingsUtils;

public class SplashActivity extends Activity {
    private static final int PERMISSION_REQUEST_CODE = 100;
    ProgressDialog dialog;
    /**
     * Asset name of the tile archive; the same name is used for the copy placed in the tile
     * directory.
     */
    private static final String ZIP_FILE = "MapquestOSM.zip";
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_splash);
		startNormal();
    }

    private void startNormal() {
        // With the permission already granted, Prefetch starts at once; otherwise it starts from
        // onRequestPermissionsResult.
        if (hasAllPermissions()) {
            new Prefetch().execute();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    private boolean hasAllPermissions() {
        // Returns false at the first permission that is not granted.
        for (String p : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Proceed even if the permission was denied instead of asking again.
            new Prefetch().execute();
        }
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    private class Prefetch extends AsyncTask<Void, Integer, Void> {
        private PowerManager.WakeLock wakeLock;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //--If the map is already extracted .. Skip the popup dialog
            File tileSourceDir = new File(SplashActivity.this.getExternalFilesDir(null), "osmdroid/tiles/MapquestOSMfree");
            // Uses the same test as the skip check in doInBackground. For example, if the flag is
            // set but the tile directory was deleted, the dialog appears and extraction runs
            // again.
            if (!SettingsUtils.isMapExtracted(getApplicationContext()) || !tileSourceDir.isDirectory()) {
                dialog = new ProgressDialog(SplashActivity.this);
                dialog.setMessage(getString(R.string.wait_for_extracting));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMax(100);
                dialog.setProgress(0);
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Use a wakelock to keep the CPU active while extracting tiles so the
            // device doesn't sleep when the screen turns off.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock is acquired before the database work and released only in the
            // finally block after extraction.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlightMap:TileExtract");
            wakeLock.acquire();
            // At most two attempts; a successful pass leaves the loop through the break. If both
            // attempts fail, the airport list and current airport stay unset and extraction still
            // goes ahead.
            for (int i = 0; i < 2; i++) {
            	try {
            		//--Initialize Data Helper
                    DataHelper.initDataHelperInstance(getApplicationContext());
                    DataCacher.getDefaultInstance(SplashActivity.this).AirportsList = DataHelper.getDataHelperInstance().getAirportsList();
                    
                    //--Create the current airport object
                    Airport airport = SettingsUtils.getAirport(SplashActivity.this);
                    // This exact ID is stored as the current airport as it is, without a lookup in
                    // the list.
                    if(airport.id == 999999999) {
                    	DataCacher.getDefaultInstance(getApplicationContext()).CurrentAirport = airport;
                    }
                    else if(airport.id >= 0) {
                    	for(Airport port: DataCacher.getDefaultInstance(SplashActivity.this).AirportsList) {
        					if(port.id == airport.id) {
        						DataCacher.getDefaultInstance(getApplicationContext()).CurrentAirport = port;
        						break;
        					}
        				}
                    }
                    break;
            	}
            	catch (Exception ex) {
                    ex.printStackTrace();
                    // Sometimes the first try after creation of the database fails,
            		// so wait a little before the second try.
            		if(i == 0) {
		                try {
		                    Thread.sleep(300);
		                }
		                catch (InterruptedException ie) {
		                }
            		}
                }
            }

            try {
                File osmdroidBasePath = new File(SplashActivity.this.getExternalFilesDir(null), "osmdroid/tiles");
                File mapFile = new File(osmdroidBasePath, "MapquestOSMfree");
                // Extraction is skipped only when the flag is set and the tile directory exists.
                if (SettingsUtils.isMapExtracted(getApplicationContext()) && mapFile.isDirectory()) {
                    return null;
                }
                if (!osmdroidBasePath.exists()) {
                    osmdroidBasePath.mkdirs();
                }

                File assetFile = new File(osmdroidBasePath.getAbsolutePath() + "/" + ZIP_FILE);
                // An archive left from an earlier run that did not finish is reused instead of
                // copied again. The copy is written under another name and renamed once whole, so
                // a copy cut short is never taken for the archive.
                if (!assetFile.exists()) {
                    File partFile = new File(assetFile.getAbsolutePath() + ".part");
                    try (InputStream myInput = getAssets().open(ZIP_FILE, AssetManager.ACCESS_STREAMING);
                         OutputStream myOutput = new FileOutputStream(partFile)) {
                        byte[] buffer = new byte[4096];
                        int length;
                        // Copies in 4 KB blocks until read signals the end of the stream.
                        while ((length = myInput.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }
                        myOutput.flush();
                    }
                    partFile.renameTo(assetFile);
                }
                // The progress callback forwards each value to publishProgress, and
                // onProgressUpdate puts it on the UI thread.
                Decompress d = new Decompress();
                d.unzip(assetFile.getAbsolutePath(),
                        osmdroidBasePath.getAbsolutePath(),
                        "MapquestOSM",
                        "MapquestOSMfree",
                        progress -> publishProgress(progress));
                // The flag is set only after unzip returns, so a failed or interrupted extraction
                // is retried on the next launch.
                SettingsUtils.setMapExtracted(getApplicationContext());
                // Remove the now-extracted archive.
                assetFile.delete();
            }
            catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            return null;
        }

        /**
         * Values land on a dialog whose maximum is 100. They are ignored when no dialog was shown
         * because the map was already extracted.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (dialog != null && dialog.isShowing()) {
                dialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //close the dialog if open
            if ((dialog != null) && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                }
                catch (Exception ex) {
                }
            }
            // The main screen opens whether or not the data load and extraction succeeded, and
            // finish removes the splash screen from the back stack.
            Intent mainIntent = new Intent(SplashActivity.this, TabHostActivity.class);
            SplashActivity.this.startActivity(mainIntent);

            // close this activity
            SplashActivity.this.finish();
        }
    }
}
