/*
 * Picks a colour for the given skin, and every method treats any value other than Dark, null
 * included, as Light; the colours come as ints from ColorConstants.
 */
package marko.android.flightmap.utils;

import marko.android.flightmap.R;

/**
 * Colours of the light and dark skins, taken from ColorConstants.
 */
public class ThemeUtils {
	public enum Theme {
		Light, Dark
	}

	public static int getScreenBackGroundColor(Theme theme) {
		return theme == Theme.Dark ? ColorConstants.getBlack() : ColorConstants.getWhite();
	}

	public static int getTextColor(Theme theme) {
		return theme == Theme.Dark ? ColorConstants.getWhite() : ColorConstants.getBlack();
	}

	public static int getChartBackgroundColor(Theme theme) {
		// The dark chart is gray around the plot and black inside it (see
		// getChartGridBackgroundColor), while the light chart uses its two chart-specific colours.
		return theme == Theme.Dark ? ColorConstants.getGray() : ColorConstants.getLightChartOutbout();
	}

	public static int getChartGridBackgroundColor(Theme theme) {
		return theme == Theme.Dark ? ColorConstants.getBlack() : ColorConstants.getLightChartInbout();
	}

	/**
	 * A drawable resource id, for setBackgroundResource.
	 */
	public static int getTextBoxBorderColor(Theme theme) {
		return theme == Theme.Dark ? R.drawable.text_box_border_dark : R.drawable.text_box_border_light;
	}
}
