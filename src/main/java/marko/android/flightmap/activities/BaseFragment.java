/*
 * Base for fragments that reapplies the user's saved language before each fragment is created, and
 * gives subclasses a plain OK alert and two empty hooks to override. onCreate reads the setting,
 * maps it to a language code and installs that locale in the activity's resources, then passes the
 * code to TabHostActivity.updateLanguage. The host activity must be a TabHostActivity, since each
 * branch casts getActivity() to it.
 */
package marko.android.flightmap.activities;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import marko.android.flightmap.R;
import marko.android.flightmap.utils.SettingsUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Stop showing; does nothing by default.
     */
    public void stopShow() {}

    /**
     * Refresh the fragment's text strings; does nothing by default.
     */
    public void updateTextString() {}

    /**
     * Show alert
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        // A null listener means pressing OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /*
     * Apply the language setting before fragment creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the locale is in place before the base fragment creation
        // proceeds.
        this.updateLanguageFromSetting();
        super.onCreate(savedInstanceState);
    }

	/**
	 * Update language according to current settings
	 */
	public void updateLanguageFromSetting(){
		// The setting is compared with string resource IDs; a value matching no branch leaves the
		// current locale untouched and skips TabHostActivity.updateLanguage.
		int lang = SettingsUtils.getLang(getActivity());

		if(lang == R.string.English){
			updateLanguage((TabHostActivity)getActivity(), "en");
		}
		else if(lang == R.string.French){
			updateLanguage((TabHostActivity)getActivity(), "fr");
		}
		else if(lang == R.string.Spanish){
			updateLanguage((TabHostActivity)getActivity(), "es");
		}
		else if(lang == R.string.Portugese){
			updateLanguage((TabHostActivity)getActivity(), "pt");
		}
		else if(lang == R.string.Russian){
			updateLanguage((TabHostActivity)getActivity(), "ru");
		}
		else if(lang == R.string.ChineseSimplified){
			updateLanguage((TabHostActivity)getActivity(), "zh");
		}
		else if(lang == R.string.Vietnamese){
			updateLanguage((TabHostActivity)getActivity(), "vi");
		}
		else if(lang == R.string.Czech){
			updateLanguage((TabHostActivity)getActivity(), "cs");
		}
		else if(lang == R.string.Japanese){
			updateLanguage((TabHostActivity)getActivity(), "ja");
		}
		else if(lang == R.string.Korean){
			updateLanguage((TabHostActivity)getActivity(), "ko");
		}
		else if(lang == R.string.Polish){
			updateLanguage((TabHostActivity)getActivity(), "pl");
		}
        else if(lang == R.string.Hungarian){
            updateLanguage((TabHostActivity)getActivity(), "hu");
        }
	}

	/**
	 * Update language for application
	 * @param ctx activity whose resources are updated
	 * @param lang language code, or empty for the default locale
	 */
	public static void updateLanguage(TabHostActivity ctx, String lang){
        Configuration cfg = new Configuration();
        // A null, empty or blank code such as "  " falls back to Locale.getDefault().
        if (lang != null && !lang.trim().equals("")) {
            cfg.locale = new Locale(lang);
        } else {
            cfg.locale = Locale.getDefault();
        }
        ctx.getResources().updateConfiguration(cfg, null);
		// The raw code is passed on unchanged, even when the locale above fell back to the
		// default.
		TabHostActivity.updateLanguage(ctx, lang);
	}
}
