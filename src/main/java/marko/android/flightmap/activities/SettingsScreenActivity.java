/*
 * Builds a settings screen as a fragment in which each setting is a clickable panel that opens a
 * single-choice AlertDialog. onCreateView inflates the layout, caches every panel and text view in
 * fields, and wires each panel to a dialog. The dialog saves the chosen index as a resource id or
 * value through SettingsUtils, or in DataCacher for the plane type, and then refreshes that
 * panel's value text. Skin and language choices also re-theme or re-label the whole screen through
 * updateTheme and updateTextOfScreen. Those helpers and onResume read the cached fields, so they
 * depend on onCreateView having run first.
 */
package marko.android.flightmap.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import marko.android.flightmap.R;
import marko.android.flightmap.services.PlanTypeHelper;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;

public class SettingsScreenActivity extends BaseFragment {
	/**
	 * Clickable rows, one per setting. updateTheme re-themes all twelve of them together.
	 */
	View skinPanel, speedPanel, altPanel, lonlatPanel, langPanel, planTypePanel;
	View altrefPanel, timePanel, screenPanel, terrainPanel, drawLinePanel, dtdestPanel;
	/**
	 * Each setting has a label view and a value view. Both kinds are recoloured by updateTheme,
	 * and updateTextOfScreen re-reads both from resources or settings.
	 */
	TextView skinLabelTextView, skinTextView, speedLabelTextView, speedTextView;
	TextView altLabelTextView, altTextView, lonlatLabelTextView, lonlatTextView;
	TextView langLabelTextView, langTextView, planTypeNameTextView, planTypeLabelTextView;
	TextView altrefLabelTextView, altrefTextView, timeLabelTextView, timeTextView;
	TextView screenLabelTextView, screenTextView, dtdestTextView;
	TextView dtdestLabelTextView;
	TextView drawlineLabelTextView, terrainLabelTextView, terrainTextView;
	TextView drawlineTextView;
	/**
	 * The outer settings panel. updateTheme paints its background, so it must be found before
	 * onResume runs.
	 */
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container (false), because the fragment
		// framework attaches the returned view itself.
		View myView = inflater.inflate(R.layout.screen_settings, container, false);
		skinPanel = myView.findViewById(R.id.skinPanel);
		speedPanel = myView.findViewById(R.id.speedPanel);
		altPanel = myView.findViewById(R.id.altPanel);
		altrefPanel = myView.findViewById(R.id.altrefPanel);
		// The altitude-reference row is hidden from the start. It still gets its listeners, value
		// text and theming below, so it behaves like the other rows if it is made visible again.
		altrefPanel.setVisibility(View.GONE);
		timePanel = myView.findViewById(R.id.timePanel);
		screenPanel = myView.findViewById(R.id.screenPanel);
		lonlatPanel = myView.findViewById(R.id.lonlatPanel);
		langPanel = myView.findViewById(R.id.langPanel);
		planTypePanel = myView.findViewById(R.id.planTypePanel);
		drawLinePanel = myView.findViewById(R.id.drawLinePanel);
		dtdestPanel = myView.findViewById(R.id.dtdestPanel);
		terrainPanel = myView.findViewById(R.id.terrainPanel);

		// Each row gets press feedback by fading while touched. The false argument lets the touch
		// fall through, so the click listeners registered below still fire.
		setTouchListener(skinPanel, false);
		setTouchListener(speedPanel, false);
		setTouchListener(altPanel, false);
		setTouchListener(altrefPanel, false);
		setTouchListener(timePanel, false);
		setTouchListener(screenPanel, false);
		setTouchListener(lonlatPanel, false);
		setTouchListener(langPanel, false);
		setTouchListener(planTypePanel, false);
		setTouchListener(drawLinePanel, false);
		setTouchListener(dtdestPanel, false);
		setTouchListener(terrainPanel, false);

		skinPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The order of this array fixes the dialog indexes: 0 is Dark and 1 is Light,
				// matching the switch cases below.
				final String[] items = { getString(R.string.Dark), getString(R.string.Light) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								// The string resource id is stored as the skin value. updateTheme
								// later compares the stored value against R.string.Dark to choose
								// the theme.
								SettingsUtils.saveSkin(getActivity().getApplicationContext(), R.string.Dark);
								break;
							case 1:
								SettingsUtils.saveSkin(getActivity().getApplicationContext(), R.string.Light);
								break;
							default:
								break;
						}
						// items[item] is the already-localised label the user tapped, so the value
						// view shows it without a second lookup.
						skinTextView.setText(items[item]);
						// The new skin is applied to this screen at once, without waiting for the
						// next onResume.
						updateTheme();
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		speedPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Three units give indexes 0 to 2. Adding a unit means extending both this array
				// and the switch in the same order.
				final String[] items = { getString(R.string.km_h), getString(R.string.mph), getString(R.string.knots) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								SettingsUtils.saveSpeed(getActivity().getApplicationContext(), R.string.km_h);
								break;
							case 1:
								SettingsUtils.saveSpeed(getActivity().getApplicationContext(), R.string.mph);
								break;
							case 2:
								SettingsUtils.saveSpeed(getActivity().getApplicationContext(), R.string.knots);
								break;
							default:
								break;
						}
						speedTextView.setText(items[item]);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		altPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The unit for altitude (metres or feet) is chosen by position: index 0 saves
				// R.string.mete and index 1 saves R.string.feet.
				final String[] items = { getString(R.string.mete), getString(R.string.feet) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								SettingsUtils.saveAlt(getActivity().getApplicationContext(), R.string.mete);
								break;
							case 1:
								SettingsUtils.saveAlt(getActivity().getApplicationContext(), R.string.feet);
								break;
							default:
								break;
						}
						altTextView.setText(items[item]);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		altrefPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This list belongs to the hidden altitude-reference row. It is still fully
				// functional if the row is shown.
				final String[] items = { getString(R.string.sea_level), getString(R.string.destination_altitude) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								SettingsUtils.saveAltRef(getActivity().getApplicationContext(), R.string.sea_level);
								break;
							case 1:
								SettingsUtils.saveAltRef(getActivity().getApplicationContext(), R.string.destination_altitude);
								break;
							default:
								break;
						}
						altrefTextView.setText(items[item]);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		timePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The labels here are literal numbers rather than resources. The saved value is
				// the plain integer 12 or 24, and later displays turn it back into text with
				// String.valueOf.
				final String[] items = { "12", "24" };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								SettingsUtils.saveTime(getActivity().getApplicationContext(), 12);
								break;
							case 1:
								SettingsUtils.saveTime(getActivity().getApplicationContext(), 24);
								break;
							default:
								break;
						}
						timeTextView.setText(items[item]);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		screenPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String[] items = { getString(R.string.always_on), getString(R.string.system_setting) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							// Besides saving the choice, the keep-screen-on window flag is toggled
							// on the host activity immediately, so the change takes effect while
							// this screen is still open.
							case 0://Always On
								SettingsUtils.saveScreen(getActivity().getApplicationContext(), R.string.always_on);
								getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								break;
							case 1:
								SettingsUtils.saveScreen(getActivity().getApplicationContext(), R.string.system_setting);
								// Clearing the flag returns screen timeout to the system's own
								// setting for this window.
								getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								break;
							default:
								break;
						}
						screenTextView.setText(items[item]);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		lonlatPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Coordinate format is picked by position: 0 saves Degrees and 1 saves decimals.
				final String[] items = { getString(R.string.Degrees), getString(R.string.decimals) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								SettingsUtils.saveLonLat(getActivity().getApplicationContext(), R.string.Degrees);
								break;
							case 1:
								SettingsUtils.saveLonLat(getActivity().getApplicationContext(), R.string.decimals);
								break;
							default:
								break;
						}
						lonlatTextView.setText(items[item]);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		langPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Twelve languages give indexes 0 to 11. Each index must line up with the case
				// below that stores the same resource id and the matching locale code.
				final String[] items = { getString(R.string.English), getString(R.string.French), getString(R.string.Spanish),
						getString(R.string.Portugese), getString(R.string.Russian), getString(R.string.ChineseSimplified),
						getString(R.string.Vietnamese), getString(R.string.Czech), getString(R.string.Japanese),
						getString(R.string.Korean), getString(R.string.Polish), getString(R.string.Hungarian)};
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Each case does three things: it saves the language as a resource id,
						// passes a two-letter code to updateLanguage, and sets the value text. For
						// example, tapping index 5 saves ChineseSimplified and loads "zh".
						String languageToLoad;
						switch (item) {
							case 0:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.English);
								languageToLoad = "en";
								// The cast requires the host activity to be a TabHostActivity. Any
								// other host would throw ClassCastException here.
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.English);
								break;
							case 1:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.French);
								languageToLoad = "fr";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.French);
								break;
							case 2:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Spanish);
								languageToLoad = "es";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Spanish);
								break;
							case 3:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Portugese);
								languageToLoad = "pt";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Portugese);
								break;
							case 4:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Russian);
								languageToLoad = "ru";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Russian);
								break;
							case 5:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.ChineseSimplified);
								languageToLoad = "zh";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.ChineseSimplified);
								break;
							case 6:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Vietnamese);
								languageToLoad = "vi";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Vietnamese);
								break;
							case 7:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Czech);
								languageToLoad = "cs";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Czech);
								break;
							case 8:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Japanese);
								languageToLoad = "ja";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Japanese);
								break;
							case 9:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Korean);
								languageToLoad = "ko";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Korean);
								break;
							case 10:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Polish);
								languageToLoad = "pl";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Polish);
								break;
							case 11:
								SettingsUtils.saveLang(getActivity().getApplicationContext(), R.string.Hungarian);
								languageToLoad = "hu";
								updateLanguage((TabHostActivity)getActivity(), languageToLoad);
								langTextView.setText(R.string.Hungarian);
								break;
							default:
								break;
						}
						// Runs after updateLanguage so that every label and value is re-resolved
						// from resources and follows whatever locale has just been applied, not
						// only the language row.
						updateTextOfScreen();
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		skinLabelTextView = (TextView) myView.findViewById(R.id.skinLabelTextView);
		skinTextView = (TextView) myView.findViewById(R.id.skinTextView);
		// getSkin returns a string resource id, so setText(int) shows the localised name of the
		// saved skin.
		skinTextView.setText(SettingsUtils.getSkin(getActivity()));

		speedLabelTextView = (TextView) myView.findViewById(R.id.speedLabelTextView);
		speedTextView = (TextView) myView.findViewById(R.id.speedTextView);
		speedTextView.setText(SettingsUtils.getSpeed(getActivity()));

		altLabelTextView = (TextView) myView.findViewById(R.id.altLabelTextView);
		altTextView = (TextView) myView.findViewById(R.id.altTextView);
		altTextView.setText(SettingsUtils.getAlt(getActivity()));

		altrefLabelTextView = (TextView) myView.findViewById(R.id.altrefLabelTextView);
		altrefTextView = (TextView) myView.findViewById(R.id.altrefTextView);
		altrefTextView.setText(SettingsUtils.getAltRef(getActivity()));

		timeLabelTextView = (TextView) myView.findViewById(R.id.timeLabelTextView);
		timeTextView = (TextView) myView.findViewById(R.id.timeTextView);
		// The time format is stored as a number, not a resource id. It is converted to a string
		// because setText(int) would treat 12 or 24 as a resource id.
		timeTextView.setText(String.valueOf(SettingsUtils.getTime(getActivity())));

		screenLabelTextView = (TextView) myView.findViewById(R.id.screenLabelTextView);
		screenTextView = (TextView) myView.findViewById(R.id.screenTextView);
		screenTextView.setText(SettingsUtils.getScreen(getActivity()));

		lonlatLabelTextView = (TextView) myView.findViewById(R.id.lonlatLabelTextView);
		lonlatTextView = (TextView) myView.findViewById(R.id.lonlatTextView);
		lonlatTextView.setText(SettingsUtils.getLonLat(getActivity()));

		langLabelTextView = (TextView) myView.findViewById(R.id.langLabelTextView);
		langTextView = (TextView) myView.findViewById(R.id.langTextView);
		langTextView.setText(SettingsUtils.getLang(getActivity()));

		// This listener is registered before planTypeNameTextView is looked up. That is fine
		// because the field is only read when a dialog item is tapped, after onCreateView has
		// finished.
		planTypePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Plane type Name fields are string resource ids, since they pass through
				// getString. The four entries fix the indexes 0 to 3 used by the switch and by
				// savePlaneType.
				final String[] items = { getString(PlanTypeHelper.getPlanTypeHelper().LargeJet.Name),
										 getString(PlanTypeHelper.getPlanTypeHelper().SmallJet.Name),
										 getString(PlanTypeHelper.getPlanTypeHelper().Turboprop.Name),
										 getString(PlanTypeHelper.getPlanTypeHelper().SmallPlane.Name) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setTitle(R.string.Pick_a_plane_type).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								// The choice goes into the shared DataCacher instance, so other
								// screens reading CurrentPlanType see the new type without
								// reloading settings.
								DataCacher.getDefaultInstance(getActivity()).CurrentPlanType = PlanTypeHelper.getPlanTypeHelper().LargeJet;
								break;
							case 1:
								DataCacher.getDefaultInstance(getActivity()).CurrentPlanType = PlanTypeHelper.getPlanTypeHelper().SmallJet;
								break;
							case 2:
								DataCacher.getDefaultInstance(getActivity()).CurrentPlanType = PlanTypeHelper.getPlanTypeHelper().Turboprop;
								break;
							case 3:
								DataCacher.getDefaultInstance(getActivity()).CurrentPlanType = PlanTypeHelper.getPlanTypeHelper().SmallPlane;
								break;
							default:
								break;
						}
						// Only the raw index is persisted, so the order of the items array is also
						// the stored encoding. For example, Turboprop is saved as 2.
						SettingsUtils.savePlaneType(getActivity(), item);

						// The label is re-read from the cached plane type rather than from items,
						// so it shows exactly what was stored in DataCacher.
						planTypeNameTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentPlanType.Name);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});

		planTypeNameTextView = (TextView) myView.findViewById(R.id.planTypeNameTextView);
		planTypeLabelTextView = (TextView) myView.findViewById(R.id.planTypeLabelTextView);
		planTypeNameTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentPlanType.Name);

		drawlineLabelTextView = (TextView) myView.findViewById(R.id.drawlineLabelTextView);
		drawlineTextView = (TextView) myView.findViewById(R.id.drawlineTextView);
		drawLinePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String[] items = { getString(R.string.Show), getString(R.string.Hide) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								// The Show or Hide resource id is saved as the setting for the
								// line drawn to the destination.
								SettingsUtils.saveDrawLine(getActivity(), R.string.Show);
								break;
							case 1:
								SettingsUtils.saveDrawLine(getActivity(), R.string.Hide);
								break;
							default:
								break;
						}
						// The value is read back from SettingsUtils and cast to int for
						// setText(int), so the view shows what was actually saved rather than the
						// tapped item.
						drawlineTextView.setText((int) SettingsUtils.getDrawLine(getActivity()));
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		// Sets the starting text for the destination-line row, using the same read-and-cast as the
		// dialog.
		drawlineTextView.setText((int) SettingsUtils.getDrawLine(getActivity()));

		dtdestTextView = (TextView) myView.findViewById(R.id.dtdestTextView);
		dtdestLabelTextView = (TextView) myView.findViewById(R.id.dtdestLabelTextView);
		dtdestPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Distance to destination uses its own unit setting, separate from speed: 0 saves
				// km and 1 saves miles.
				final String[] items = { getString(R.string.km), getString(R.string.miles) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								SettingsUtils.saveDtoDest(getActivity(), R.string.km);
								break;
							case 1:
								SettingsUtils.saveDtoDest(getActivity(), R.string.miles);
								break;
							default:
								break;
						}
						// Like the draw-line row, the displayed unit comes from the stored setting
						// rather than from the tapped label.
						dtdestTextView.setText(SettingsUtils.getDtoDest(getActivity()));
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});
		dtdestTextView.setText(SettingsUtils.getDtoDest(getActivity()));

		terrainLabelTextView = (TextView) myView.findViewById(R.id.terrainLabelTextView);
		terrainTextView = (TextView) myView.findViewById(R.id.terrainTextView);
		// Terrain is stored as a boolean and shown as the On or Off resource.
		terrainTextView.setText(SettingsUtils.getTerrainEnabled(getActivity()) ? R.string.On : R.string.Off);
		terrainPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String[] items = { getString(R.string.On), getString(R.string.Off) };
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Index 0 is On, so only that item enables terrain. Any other index saves
						// false.
						boolean value = item==0;
						SettingsUtils.saveTerrainEnabled(getActivity().getApplicationContext(), value);
						terrainTextView.setText(value ? R.string.On : R.string.Off);
					}
				});
				AlertDialog dlg = build.create();
				dlg.show();
			}
		});

		// The close button does not pop the fragment. It asks the tab host to switch to the map,
		// which again requires a TabHostActivity host.
		final View settingsCloseBtn = myView.findViewById(R.id.settingsCloseBtn);
		settingsCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabHostActivity activity = (TabHostActivity) getActivity();
				activity.goToMap();
			}
		});
		// Kept separately from myView because the theme background goes on this inner panel, not
		// on the inflated root.
		rootView = myView.findViewById(R.id.rootSettingsPanel);

		return myView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first. The language is re-applied before the theme,
		// and updateTheme needs the view fields set in onCreateView.
		updateLanguageFromSetting();
		updateTheme();
	}

	/**
	 * Chooses the theme from the stored skin. Only the value R.string.Dark gives the Dark theme,
	 * and any other stored value falls back to Light.
	 */
	private void updateTheme(){
		ThemeUtils.Theme currentTheme = ThemeUtils.Theme.Light;
		if (SettingsUtils.getSkin(getActivity()) == R.string.Dark){
			currentTheme = ThemeUtils.Theme.Dark;
		}
		rootView.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(currentTheme));
		// The list must name every panel field, including the hidden altitude-reference row. A
		// panel left off keeps its old background after a skin change.
		setBackgroundResourceForPanel(currentTheme, skinPanel, speedPanel, altPanel, dtdestPanel, planTypePanel, drawLinePanel,
				lonlatPanel, langPanel, altrefPanel, timePanel, screenPanel, terrainPanel);
		// Labels and values share one text colour per theme. A new TextView field must be added
		// here or it will not follow skin changes.
		setTextColor(currentTheme, skinLabelTextView, skinTextView, speedLabelTextView, speedTextView,
				altLabelTextView, altTextView, altrefLabelTextView, altrefTextView, timeLabelTextView, timeTextView, screenLabelTextView,
				screenTextView, lonlatLabelTextView, lonlatTextView, langLabelTextView, langTextView, planTypeNameTextView, planTypeLabelTextView, drawlineLabelTextView, drawlineTextView,
				dtdestTextView, dtdestLabelTextView, terrainLabelTextView, terrainTextView);
	}

	/**
	 * Applies the same theme text colour to each view in turn. Each view must be non-null, or the
	 * loop throws a NullPointerException.
	 */
	private void setTextColor(ThemeUtils.Theme currentTheme, TextView... views){
		for(TextView view : views){
			view.setTextColor(ThemeUtils.getTextColor(currentTheme));
		}
	}

	/**
	 * getTextBoxBorderColor returns a resource id, which is applied with setBackgroundResource
	 * rather than as a raw colour.
	 */
	private void setBackgroundResourceForPanel(ThemeUtils.Theme currentTheme, View... views){
		for(View view : views){
			view.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(currentTheme));
		}
	}

	/**
	 * Resets every label from its resource id and every value from current settings. This is what
	 * makes a language change visible on labels that were inflated in the previous locale.
	 */
	private void updateTextOfScreen(){
		skinLabelTextView.setText(R.string.Skin);
		skinTextView.setText(SettingsUtils.getSkin(getActivity()));
		speedLabelTextView.setText(R.string.Speed_units);
		speedTextView.setText(SettingsUtils.getSpeed(getActivity()));
		altLabelTextView.setText(R.string.Altitude);
		altTextView.setText(SettingsUtils.getAlt(getActivity()));
		altrefLabelTextView.setText(R.string.Altitude_reference);
		altrefTextView.setText(SettingsUtils.getAltRef(getActivity()));
		timeLabelTextView.setText(R.string.Time);
		timeTextView.setText(String.valueOf(SettingsUtils.getTime(getActivity())));
		screenLabelTextView.setText(R.string.Screen);
		screenTextView.setText(SettingsUtils.getScreen(getActivity()));
		lonlatLabelTextView.setText(R.string.Lon_Lat);
		lonlatTextView.setText(SettingsUtils.getLonLat(getActivity()));
		langLabelTextView.setText(R.string.Language);
		langTextView.setText(SettingsUtils.getLang(getActivity()));
		planTypeLabelTextView.setText(R.string.PLANE_TYPE);
		// The plane type label comes from the shared DataCacher instance, so it matches the
		// current selection even if another screen changed it.
		planTypeNameTextView.setText(DataCacher.getDefaultInstance(getActivity()).CurrentPlanType.Name);
		drawlineLabelTextView.setText(R.string.LineToDestination);
		// Uses the same int cast as in onCreateView so the value view stays consistent with the
		// dialog's display.
		drawlineTextView.setText((int) SettingsUtils.getDrawLine(getActivity()));
		dtdestLabelTextView.setText(R.string.DISTANCE_TO_DEST_L);
		dtdestTextView.setText(SettingsUtils.getDtoDest(getActivity()));
		terrainLabelTextView.setText(R.string.Terrain);
		terrainTextView.setText(SettingsUtils.getTerrainEnabled(getActivity()) ? R.string.On : R.string.Off);
	}

	/**
	 * Gives a pressed look by dimming the view to 30% opacity on ACTION_DOWN and restoring full
	 * opacity on up, cancel or outside. The view's click handling is otherwise left alone.
	 */
	private void setTouchListener(View view, final boolean handleEvent){
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any exception thrown while reading the action or setting the alpha is swallowed,
				// so a failure here never breaks touch delivery.
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setAlpha(0.3f);
					}else
					if (event.getAction() == MotionEvent.ACTION_CANCEL || 
						event.getAction() == MotionEvent.ACTION_OUTSIDE ||
						event.getAction() == MotionEvent.ACTION_UP) {
						v.setAlpha(1f);
					}
				} catch (Exception ex) {

				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs and click listeners fire. Passing true would stop the panel's onClick
				// from ever running.
				return handleEvent;
			}
		});
	}
}
