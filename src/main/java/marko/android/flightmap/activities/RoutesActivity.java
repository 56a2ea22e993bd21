/*
 * Shows the stored routes in a list and reloads them from DataHelper on a background FetchDataTask
 * each time the screen resumes, after a delete and when the detail screen returns. Tapping a route
 * opens ShareActivity. A long press stores the route as DataCacher's SelectedRoute and offers a
 * Delete/Share menu built with ArrayAdapterWithIcon. Delete asks for confirmation, removes the
 * route only while a SelectedRoute is set, clears it and reloads. Colours follow the saved skin
 * and are reapplied on resume and whenever updateTextString is called.
 */
package marko.android.flightmap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import marko.android.flightmap.R;
import marko.android.flightmap.dal.DataHelper;
import marko.android.flightmap.models.RouteData;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.views.RouteItemAdapter;

public class RoutesActivity extends BaseFragment {

    RouteItemAdapter adapter;
    View rootView;
    ListView listView;
    TextView infoTextView;
    /**
     * Request code that openRouteDetail passes to startActivityForResult and that onActivityResult
     * matches to reload the list.
     */
    private static final int ROUTE_DETAIL_REQUEST = 1321;

    @Override
    public void onResume() {
        super.onResume();

        updateTheme();
        // Reloads on every resume, so the list reflects the current stored routes whenever the
        // screen comes back.
        new FetchDataTask().execute();
    }

    private void updateTheme() {
        // updateTheme can run before onCreateView has inflated the layout, for example from
        // updateTextString. All three views are set there, so a null rootView means none of them
        // exist yet.
        if (rootView == null) return;

        // Light unless the saved skin setting equals R.string.Dark.
        ThemeUtils.Theme currentTheme = ThemeUtils.Theme.Light;
        if (SettingsUtils.getSkin(getActivity()) == R.string.Dark)
            currentTheme = ThemeUtils.Theme.Dark;

        infoTextView.setTextColor(ThemeUtils.getTextColor(currentTheme));
        rootView.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(currentTheme));
        listView.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(currentTheme));
    }

    @Override
    public void updateTextString() {
        updateTheme();

        // adapter stays null until the first FetchDataTask finishes; notifying it redraws the
        // existing rows without reloading data.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_routes, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        infoTextView = (TextView) rootView.findViewById(R.id.infoTextView);

        updateTheme();

        return rootView;
    }

    public void requestRefresh() {
        new FetchDataTask().execute();
    }

    private void showDeleteConfirmationDialog(final RouteData route) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getString(R.string.Delete_confirm);
        builder.setMessage(message);
        // The Yes label sits on the negative button, so that button calls deleteRoute; the
        // No-labelled positive button only dismisses.
        builder.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteRoute(route);
            }
        });
        builder.setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever resultCode the detail screen returned.
        if (requestCode == ROUTE_DETAIL_REQUEST) {
            new FetchDataTask().execute();
        }
    }

    private void showContentDialog(final RouteData route) {

        // items and imgid are parallel arrays: index 0 is Delete and index 1 is Share, and the
        // click handler below relies on that order.
        String[] items = new String[]{getString(R.string.Delete), getString(R.string.Share)};
        Integer[] imgid = new Integer[]{R.drawable.delete, R.drawable.share};
        ArrayAdapterWithIcon adapter = new
                ArrayAdapterWithIcon(getActivity(), items, imgid);

        new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any index other than 0, which here means Share, opens the route's detail
                        // screen.
                        if (i == 0)
                            showDeleteConfirmationDialog(route);
                        else
                            openRouteDetail(route);
                    }
                }).show();
    }

    private void deleteRoute(RouteData data) {
        // The route is deleted only while a SelectedRoute is set, and longClickItem sets it before
        // this menu opens. The route removed is the argument, not SelectedRoute.
        if (DataCacher.getDefaultInstance(getActivity().getApplicationContext()).SelectedRoute != null) {
            DataHelper.getDataHelperInstance().deleteRoute(data);
        }
        // Cleared in every case, so a later delete needs a fresh long press.
        DataCacher.getDefaultInstance(getActivity().getApplicationContext()).SelectedRoute = null;

        new FetchDataTask().execute();
    }

    private void openRouteDetail(RouteData data) {

        // The route is handed over by storing it in DataCacher; the Intent carries no extras.
        DataCacher.getDefaultInstance(getActivity()).SelectedRoute = data;
        startActivityForResult(new Intent(getActivity(), ShareActivity.class), ROUTE_DETAIL_REQUEST);
    }

    private class FetchDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread in doInBackground and read on the UI thread in
         * onPostExecute.
         */
        ArrayList<RouteData> routes = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the helper is initialised with the activity before the
            // routes are read.
            DataHelper dataHelper = DataHelper.initDataHelperInstance(getActivity());
            routes = dataHelper.getRoutesList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work if the fragment was detached while the task ran, since getActivity
            // and the views may no longer be usable then.
            if (isAdded()) {
                // Each load builds a new adapter rather than updating the old one, and it replaces
                // the field that updateTextString notifies.
                adapter = new RouteItemAdapter(new RouteItemAdapter.ItemListener() {
                    @Override
                    public void longClickItem(RouteData p, int longClickPosition) {
                        // The menu's Delete acts on the selected route.
                        DataCacher.getDefaultInstance(getActivity()).SelectedRoute = p;
                        showContentDialog(p);
                    }

                    @Override
                    public void goToItem(RouteData p, int clickPosition) {
                        openRouteDetail(p);
                    }

                }, getActivity(), routes);
                listView.setAdapter(adapter);

                // An empty result shows the info text in place of the list.
                if (routes.size() <= 0) {
                    infoTextView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    infoTextView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Menu adapter whose rows each get a title and an icon. items and images are parallel arrays
     * indexed by position, so they must have the same length.
     */
    public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

        private String[] items;
        private Integer[] images;
        /**
         * Holds only the row bound most recently; each row keeps its own holder in its view tag.
         */
        ViewHolder holder;

        public ArrayAdapterWithIcon(FragmentActivity context, String[] items, Integer[] images) {
            super(context, R.layout.route_context_menu_item, items);
            this.images = images;
            this.items = items;
        }

        public ArrayAdapterWithIcon(Activity context, String[] items, Integer[] images) {
            super(context, R.layout.route_context_menu_item, items);
            this.images = images;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated and have their views looked up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.route_context_menu_item, null);
                holder = new ViewHolder();

                holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.titleTextView.setText(items[position]);
            holder.iconImageView.setImageResource(images[position]);

            return convertView;
        }

        class ViewHolder {
            ImageView iconImageView;
            TextView titleTextView;
        }
    }
}
