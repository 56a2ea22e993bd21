/*
 * Keeps map markers in its own list for an osmdroid ItemizedOverlay. After each addition it calls
 * populate so the base class reads the items again through size and createItem. Snapping to items
 * is turned off.
 */
package marko.android.flightmap.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();

    public MyItemizedOverlay(Drawable drawable, Context context) {
        super(context, drawable);
    }

    public void addItem(GeoPoint point, String title, String snippet, OverlayItem.HotspotPlace place) {
        OverlayItem item = new OverlayItem(title, snippet, point);
        overlayItemList.add(item);
        // The hotspot is set before populate, so the base class picks up the new item with its
        // anchor already set.
        item.setMarkerHotspot(place);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return overlayItemList.get(i);
    }

    @Override
    public int size() {
        return overlayItemList.size();
    }

    /**
     * This changes the anchor of markers already added. It does not call populate, so the change
     * appears on the next redraw.
     */
    public void setMarkerHotspot(OverlayItem.HotspotPlace place) {
        for (OverlayItem item : overlayItemList) {
            item.setMarkerHotspot(place);
        }
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        // Returning false means no item is snapped to.
        return false;
    }


}
