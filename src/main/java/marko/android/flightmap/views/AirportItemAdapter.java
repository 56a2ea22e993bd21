/*
 * Shows airports in a list, one row each with IATA code, ICAO code and location, and passes row
 * taps to an ItemListener. Rows are recycled through a ViewWrapper kept in the view tag, dimmed
 * while pressed, and colored from the skin setting on every bind. filter builds a new list from
 * DataCacher's full airport list by case-insensitive substring match and swaps it in through
 * updateData, which redraws the list.
 */
package marko.android.flightmap.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.StringUltis;
import marko.android.flightmap.utils.ThemeUtils;

public class AirportItemAdapter extends ArrayAdapter<Airport> {

    public AirportItemAdapter(ItemListener handler, Context context,
                              ArrayList<Airport> data) {
        // No list is given to ArrayAdapter. getItem and getCount read the data field instead, so
        // new content must go through updateData rather than ArrayAdapter's add or remove.
        super(context, R.layout.airport_list_item);
        this.data = data;
        this.handler = handler;
        this.context = context;

    }

    public void updateData(ArrayList<Airport> airports) {
        // update the adapter's dataset
        data = airports;
        // This makes the list ask getCount and getView again, so the new list appears.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewWrapper wrapper = null;
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.airport_list_item,
                    parent, false);
            wrapper = new ViewWrapper();
            // The wrapper is stored before its fields are filled. A recycled row gets the same
            // wrapper back through getTag, without calling findViewById again.
            convertView.setTag(wrapper);
            wrapper.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        } else {
            wrapper = (ViewWrapper) convertView.getTag();
        }


        final Airport item = getItem(position);

        // For example, iata "ABC", icao "WXYZ" and location "Town" display as "ABC WXYZ, Town".
        String itemName = item.iata + " " + item.icao + ", " + item.location;
        wrapper.nameTextView.setText(itemName);

        // The listeners are set again on every bind, so a recycled row reports its current item
        // and position, not those of the row it last showed.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handler.goToItem(item, position);
            }
        });

        convertView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.8f);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_OUTSIDE
                            || event.getAction() == MotionEvent.ACTION_UP) {
                        v.setAlpha(1f);
                    }
                } catch (Exception e) {
                }
                // Returning false leaves the touch unconsumed, so the click listener still fires
                // after the alpha change.
                return false;
            }

        });

        //Set design theme
        ThemeUtils.Theme skin = ThemeUtils.Theme.Light;
        // The skin is read from preferences for each row. Any value other than Dark gives the
        // Light theme.
        int currentSkin = SettingsUtils.getSkin(getContext());
        if (currentSkin == R.string.Dark) {
            skin = ThemeUtils.Theme.Dark;
        }

        convertView.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(skin));
        wrapper.nameTextView.setTextColor(ThemeUtils.getTextColor(skin));

        return convertView;

    }

    static class ViewWrapper {
        TextView nameTextView;

    }

    @Override
    public Airport getItem(int position) {
        // A null list acts as empty: getCount returns 0, so getItem is not asked for a position.
        if (data == null) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    ArrayList<Airport> data;

    public void filter(String text) {
        // Empty, null or "null" text restores the full cached list.
        if (StringUltis.isNullOrEmpty(text)) {
            updateData(DataCacher.getDefaultInstance(getContext()).AirportsList);
            return;
        }

        ArrayList<Airport> cities = new ArrayList<Airport>();

        for (Airport airport : DataCacher.getDefaultInstance(getContext()).AirportsList) {
            // This builds the same text as the row label, lowercased, so a query can span fields.
            // For example, "abc w" matches "abc wxyz, town".
            String itemName = airport.iata.toLowerCase() + " " + airport.icao.toLowerCase() + ", " + airport.location.toLowerCase();
            if (itemName.contains(text.toLowerCase())) {
                cities.add(airport);
            }
        }
        updateData(cities);
    }

    public interface ItemListener {
        void goToItem(Airport itemName, int pos);
    }

    ItemListener handler;
    Context context;
}
