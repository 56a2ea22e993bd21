/*
 * Shows each saved route as a list row with its date, duration and destination, all read from one
 * delimited string on the item. getView reuses recycled rows through a holder kept in the row's
 * tag. It rebinds the text, the click and touch listeners and the theme colours on every call.
 * Taps and long presses go to the ItemListener given at construction. updateData swaps the backing
 * list and asks the list to redraw.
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
import marko.android.flightmap.models.RouteData;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;

public class RouteItemAdapter extends ArrayAdapter<RouteData> {

    /**
     * Gets the tapped route and its row index; getView calls goToItem on a click and longClickItem
     * on a long press.
     */
    public interface ItemListener {
        void goToItem(RouteData item, int position);
        void longClickItem(RouteData item, int position);
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups; stored as the
     * row's tag.
     */
    static class ViewWrapper {
        View informationPanel;
        TextView dateLabelTextView;
        TextView dateTextView;
        TextView durationLabelTextView;
        TextView durationTextView;
        TextView destinationTextView;
    }

    Context context;
    ArrayList<RouteData> data;
    ItemListener handler;

    /**
     * Only the context and layout go to the superclass, so ArrayAdapter's own list stays empty;
     * getItem and getCount below read the data field instead. The given list is kept by reference.
     */
    public RouteItemAdapter(ItemListener handler, Context context, ArrayList<RouteData> datas) {
        super(context, R.layout.route_list_item);
        data = datas;
        this.handler = handler;
        this.context = context;
    }

    public void updateData(ArrayList<RouteData> datas) {
        data = datas;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewWrapper viewHolder = null;
        // A null convertView means no row is free to recycle; attachToRoot is false because the
        // list view adds the row itself.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.route_list_item, parent, false);
            viewHolder = new ViewWrapper();
            row.setTag(viewHolder);
            viewHolder.informationPanel = row.findViewById(R.id.informationPanel);
            viewHolder.dateLabelTextView = row.findViewById(R.id.dateLabelTextView);
            viewHolder.dateTextView = row.findViewById(R.id.dateTextView);
            viewHolder.durationLabelTextView = row.findViewById(R.id.durationLabelTextView);
            viewHolder.durationTextView = row.findViewById(R.id.durationTextView);
            viewHolder.destinationTextView = row.findViewById(R.id.destinationTextView);
        } else {
            viewHolder = (ViewWrapper) row.getTag();
        }
        // For example, an extra of "a</>b</>c" splits into three parts: date "a", duration "b",
        // destination "c".
        final RouteData item = getItem(position);
        // extra holds date, duration and destination separated by "</>"
        String[] split = item.extra.split("</>");
        viewHolder.dateLabelTextView.setText(R.string.Date);
        viewHolder.durationLabelTextView.setText(R.string.Duration);
        viewHolder.dateTextView.setText(split[0]);
        viewHolder.durationTextView.setText(split[1]);
        viewHolder.destinationTextView.setText(split[2]);
        // Listeners are set again on every bind so a recycled row captures the current item and
        // position, not those of the row it last showed.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.goToItem(item, position);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handler.longClickItem(item, position);
                // Consumed, so the release that ends the long press does not click the row too.
                return true;
            }
        });

        // Dims the row to 0.8 alpha while it is pressed and restores full alpha on release, cancel
        // or outside touch. Returning false leaves the event unconsumed, so the click and
        // long-click listeners still fire.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setAlpha(0.8f);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        view.setAlpha(1f);
                    }
                } catch (Exception ex) {
                }
                return false;
            }
        });

        // The theme is read from settings on each bind. Dark is used only when the skin setting
        // equals R.string.Dark; any other value gives Light.
        ThemeUtils.Theme theme = ThemeUtils.Theme.Light;
        if(SettingsUtils.getSkin(this.getContext()) == R.string.Dark)
            theme = ThemeUtils.Theme.Dark;
        row.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(theme));
        viewHolder.dateLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
        viewHolder.dateTextView.setTextColor(ThemeUtils.getTextColor(theme));
        viewHolder.durationLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
        viewHolder.durationTextView.setTextColor(ThemeUtils.getTextColor(theme));
        viewHolder.destinationTextView.setTextColor(ThemeUtils.getTextColor(theme));

        return row;
    }

    @Override
    public RouteData getItem(int position) {
        // With no list set, the adapter reports zero rows, so getView is not asked for any
        // position.
        return data == null ? null : data.get(position);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }
}
