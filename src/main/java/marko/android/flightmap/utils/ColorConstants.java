/*
 * Hands out fixed colours as packed ints, parsing each hex string on first request and caching it
 * in a static field where 0 means not yet parsed.
 */
package marko.android.flightmap.utils;

import android.graphics.Color;

public class ColorConstants {
	static int light_chart_outbout;
	static int light_chart_inbout;
	static int white;
	static int black;
	static int red;
	static int darkred;
	static int gray;

	/**
	 * Color.parseColor gives six-digit strings full alpha, so even black comes back non-zero and
	 * the cache check holds after the first call.
	 */
	public static int getLightChartOutbout() {
		if (light_chart_outbout == 0) {
			light_chart_outbout = Color.parseColor("#444444");
		}
		return light_chart_outbout;
	}

	public static int getLightChartInbout() {
		if (light_chart_inbout == 0) {
			light_chart_inbout = Color.parseColor("#8C8C8C");
		}
		return light_chart_inbout;
	}

	public static int getWhite() {
		if (white == 0) {
			white = Color.parseColor("#FFFFFF");
		}
		return white;
	}

	public static int getBlack() {
		if (black == 0) {
			black = Color.parseColor("#000000");
		}
		return black;
	}

	public static int getRed() {
	    if (red == 0) {
            red = Color.parseColor("#E72125");
        }
		return red;
	}

	public static int getDarkRed() {
	    if (darkred == 0) {
            darkred = Color.parseColor("#AE000B");
        }
		return darkred;
	}

	public static int getGray() {
		if (gray == 0) {
			gray = Color.parseColor("#333333");
		}
		return gray;
	}
}
