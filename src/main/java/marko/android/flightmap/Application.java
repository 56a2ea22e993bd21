package marko.android.flightmap;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.osmdroid.config.Configuration;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Keep the osmdroid base path and tile cache in app-specific external storage
        File osmBasePath = new File(getExternalFilesDir(null), "osmdroid");
        File tileCache = new File(osmBasePath, "tiles");
        // Both directories are created before osmdroid is pointed at them; mkdirs returns false
        // when they already exist, and that result is ignored.
        osmBasePath.mkdirs();
        tileCache.mkdirs();
        Configuration.getInstance().setOsmdroidBasePath(osmBasePath);
        Configuration.getInstance().setOsmdroidTileCache(tileCache);

        // Crash reporter: writes the stack trace to files and the log, then defers to the previous handler
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured first so the crash still reaches it after reporting.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                String report = "Thread: " + thread.getName() + "\n\n" + sw.toString();
                // Write to internal file
                File crashFile = new File(getFilesDir(), "crash.txt");
                // Overwrites, so only the most recent crash is kept.
                FileWriter fw = new FileWriter(crashFile, false);
                fw.write(report);
                fw.close();
                // Also attempt external storage
                try {
                    File extFile = new File(Environment.getExternalStorageDirectory(), "FlightMapPro_crash.txt");
                    FileWriter fw2 = new FileWriter(extFile, false);
                    fw2.write(report);
                    fw2.close();
                } catch (Exception ignored) {
                    // External storage not available, internal copy already written
                }
                // Logging is skipped when the internal file write throws, since it shares that try
                // block.
                Log.e("CrashReporter", report);
            } catch (Exception ignored) {
            }
            // Runs even if reporting failed, because every exception above is swallowed.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
