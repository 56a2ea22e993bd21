/*
 * Serves JPEG map tiles to osmdroid from relative paths of the form name/zoom/x/y.jpg. Real tiles
 * exist only up to zoom 6, yet the source reports levels up to 20. For a deeper tile,
 * getTileRelativeFilenameString points at its zoom-6 ancestor and stores a crop square in a
 * thread-local. The next getDrawable(String) on the same thread cuts that square out of the
 * decoded ancestor and scales it back to full tile size, so for each tile those two calls must run
 * in that order on one thread.
 */
package marko.android.flightmap.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;

public class MapTilerCustomDataSource implements ITileSource {

    /**
     * This counter is shared by all instances; each constructor takes the next value as its
     * ordinal.
     */
    private static int globalOrdinal;
    protected final Random random = new Random();
    /**
     * Each thread has its own crop, so tile loaders running at the same time cannot overwrite each
     * other's rectangle between the filename call and the decode.
     */
    private final ThreadLocal<int[]> mOverzoomCrop = new ThreadLocal<int[]>();

    /**
     * Highest zoom level with real tiles; deeper levels are cropped and scaled from it
     */
    private static final int MAX_REAL_ZOOM_LEVEL = 6;

    public MapTilerCustomDataSource() {
        mOrdinal = globalOrdinal++;
        // The name is also the path base returned by pathBase, so it sets the folder tiles are
        // read from.
        mName = "MapquestOSMfree";
        mMinimumZoomLevel = 0;
        mMaximumZoomLevel = 20; // overzooming max 20
        mTileSizePixels = 256;
        mImageFilenameEnding = ".jpg";
    }

    // ===========================================================
    // Fields
    // ===========================================================

    private final int mOrdinal;
    protected final String mName;
    private final int mMinimumZoomLevel;
    private final int mMaximumZoomLevel;
    private final int mTileSizePixels;
    protected final String mImageFilenameEnding;

    @Override
    public String name() {
        return mName;
    }

    @Override
    public int ordinal() {
        return mOrdinal;
    }

    public String pathBase() {
        return mName;
    }

    public String imageFilenameEnding() {
        return mImageFilenameEnding;
    }

    @Override
    public int getMinimumZoomLevel() {
        return mMinimumZoomLevel;
    }

    @Override
    public int getMaximumZoomLevel() {
        return mMaximumZoomLevel;
    }

    @Override
    public int getTileSizePixels() {
        return mTileSizePixels;
    }

    @Override
    public String getTileRelativeFilenameString(final long pMapTileIndex) {
        int mapTileZoom = MapTileIndex.getZoom(pMapTileIndex);
        int mapTileX = MapTileIndex.getX(pMapTileIndex);
        int mapTileY = MapTileIndex.getY(pMapTileIndex);

        // get the real zoom level to use
        if (mapTileZoom > MAX_REAL_ZOOM_LEVEL) {
            int[] crop = new int[3];

            // Worked case: zoom 8 gives zoomDiff 2, cropSize 256>>2 = 64 and cropMod 3. Tile x 13
            // gives cropX 13&3 = 1, offset (1*256)>>2 = 64, and ancestor x 13>>2 = 3. Pixels 64 to
            // 127 of zoom-6 tile 3 are used.
            int zoomDiff = mapTileZoom - MAX_REAL_ZOOM_LEVEL;

            // how big is the crop: at least one pixel, which past zoom 14 covers several tiles
            int cropSize = Math.max(1, mTileSizePixels >> zoomDiff);

            // how many crops will be at the new zoom level
            int cropMod = (1 << zoomDiff) - 1;

            // what crop will we use
            int cropX = mapTileX & cropMod;
            int cropY = mapTileY & cropMod;

            // The offset stays inside the 256-pixel ancestor. At zoom 20 (zoomDiff 14), cropX runs
            // up to 16383 and (16383*256)>>14 = 255.
            crop[0] = (cropX * mTileSizePixels) >> zoomDiff;
            crop[1] = (cropY * mTileSizePixels) >> zoomDiff;
            crop[2] = cropSize;
            mOverzoomCrop.set(crop);

            // shift the mapTileX/Y coordinates
            mapTileX = mapTileX >> zoomDiff;
            mapTileY = mapTileY >> zoomDiff;

            // set the max real zoom level
            mapTileZoom = MAX_REAL_ZOOM_LEVEL;
        } else {
            // The thread-local is cleared so that a tile at zoom 6 or below is not cropped with a
            // rectangle left over from an earlier deep tile.
            mOverzoomCrop.set(null);
        }

        return pathBase() + "/" + mapTileZoom + "/" + mapTileX + "/" + mapTileY
                + imageFilenameEnding();
    }

    @Override
    public Drawable getDrawable(final String aFilePath)
            throws BitmapTileSourceBase.LowMemoryException {
        try {
            final Bitmap bitmap = BitmapFactory.decodeFile(aFilePath);
            if (bitmap != null) {
                // This reads the rectangle left by the most recent filename call on this thread.
                int[] crop = mOverzoomCrop.get();
                if (crop != null) {
                    int cropX = crop[0], cropY = crop[1], cropSize = crop[2];
                    Bitmap cropped = Bitmap.createBitmap(bitmap, cropX, cropY,
                            cropSize, cropSize);
                    // Once the copy exists the full ancestor bitmap is no longer needed, so its
                    // memory is freed at once.
                    bitmap.recycle();

                    // With filtering off the scaling uses nearest neighbour, so each source pixel
                    // becomes a sharp block; at zoom 14 and deeper, one pixel fills the whole
                    // tile.
                    Bitmap scaled = Bitmap.createScaledBitmap(cropped,
                            mTileSizePixels, mTileSizePixels, false);

                    // createScaledBitmap can return its source unchanged, so cropped is recycled
                    // only when it is a separate bitmap.
                    if (cropped != scaled) {
                        cropped.recycle();
                    }

                    return new BitmapDrawable(scaled);
                }

                return new BitmapDrawable(bitmap);
            } else {
                // When a crop was pending, an undecodable file gives null and is kept. Only the
                // non-cropping path goes on to delete the file.
                if (mOverzoomCrop.get() != null) {
                    return null;
                }
            }
        } catch (final OutOfMemoryError e) {
            // Running out of memory gives null, which osmdroid treats as a tile that has not
            // loaded yet.
            System.gc();
            return null;
        }

        // Deleting the file lets it be fetched again later. A failure to delete is ignored.
        try {
            // The file could not be decoded, remove it
            new File(aFilePath).delete();
        } catch (final Throwable e) {
        }
        return null;
    }

    @Override
    public Drawable getDrawable(final InputStream aFileInputStream)
            throws BitmapTileSourceBase.LowMemoryException {
        try {
            // Stream input is decoded as it is, with no overzoom crop.
            final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream);
            if (bitmap != null) {
                return new BitmapDrawable(bitmap);
            }
        } catch (final OutOfMemoryError e) {
            System.gc();
            return null;
        }
        return null;
    }

    @Override
    public String getCopyrightNotice() {
        return "";
    }

}
