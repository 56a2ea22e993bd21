/*
 * Lets the user pick an airport from DataCacher's AirportsList. The list narrows through
 * AirportItemAdapter.filter as text is typed and again when the keyboard's search action is
 * pressed. Picking an airport stores it as DataCacher's CurrentAirport, saves it through
 * SettingsUtils and finishes the screen; back finishes with SEARCH_RESULT_CANCEL. Colours follow
 * the saved skin and are applied once at creation.
 */
package marko.android.flightmap.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.views.AirportItemAdapter;

public class SearchActivity extends Activity {

    EditText searchEditText;
    ListView listView;
    AirportItemAdapter adapter;
    View rootPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_search);

        rootPanel = findViewById(R.id.rootPanel);
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        listView = (ListView) findViewById(R.id.listView);

        // The adapter is built over the cached airport list shared through DataCacher, so no
        // loading happens here.
        adapter = new AirportItemAdapter(new AirportItemAdapter.ItemListener() {
            @Override
            public void goToItem(Airport d, int clickPosition) {

                // The choice is stored both in memory and in settings before the screen closes.
                DataCacher.getDefaultInstance(SearchActivity.this).CurrentAirport = d;
                SettingsUtils.saveAirPort(SearchActivity.this, d);

                // SEARCH_RESULT_OK tells the caller an airport was chosen. Back press returns
                // SEARCH_RESULT_CANCEL instead.
                setResult(InfoScreenActivity.SEARCH_RESULT_OK);
                finish();
            }
        }, this, DataCacher.getDefaultInstance(this).AirportsList);

        listView.setAdapter(adapter);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is consumed; returning false leaves every other action to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    adapter.filter(textView.getText().toString());
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters on every edit, so the list follows the text even when the search action
                // is never pressed.
                adapter.filter(searchEditText.getText().toString());
            }
        });

        // Called after all views are looked up, because updateTheme uses them without null checks.
        updateTheme();
    }

    private void updateTheme() {
        ThemeUtils.Theme currentTheme = ThemeUtils.Theme.Light;

        if (SettingsUtils.getSkin(this) == R.string.Dark)
            currentTheme = ThemeUtils.Theme.Dark;

        rootPanel.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(currentTheme));
        // The text box border is set as a background resource rather than as a colour.
        searchEditText.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(currentTheme));

        searchEditText.setTextColor(ThemeUtils.getTextColor(currentTheme));
    }

    @Override
    public void onBackPressed() {
        setResult(InfoScreenActivity.SEARCH_RESULT_CANCEL);
        finish();
    }
}
