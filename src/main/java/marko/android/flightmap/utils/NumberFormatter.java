/*
 * Keeps two configured formatters, one for coordinates and one for whole numbers, in static fields
 * that are created together with the single instance on the first getInstance call.
 */
package marko.android.flightmap.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class NumberFormatter {
    private static DecimalFormat s_lonlatFormatter = null;
    private static NumberFormat s_integerFormatter = null;
    static NumberFormatter s_numberFormatter;
    
    public static NumberFormatter getInstance(){
    	if (s_numberFormatter == null){
    		s_numberFormatter=new NumberFormatter();
    		s_lonlatFormatter = (DecimalFormat) DecimalFormat.getInstance();
    		DecimalFormatSymbols otherSymbols = s_lonlatFormatter.getDecimalFormatSymbols();
            // The separators are fixed whatever the locale, with exactly four decimals: 12.5
            // becomes 12,5000.
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('\'');    
            s_lonlatFormatter.setDecimalFormatSymbols(otherSymbols);
            s_lonlatFormatter.setMaximumFractionDigits(4);
            s_lonlatFormatter.setMinimumFractionDigits(4);
            
            s_integerFormatter = NumberFormat.getInstance();                   
            // No decimals and no grouping, so 12345.6 becomes 12346; NumberFormat rounds half-even
            // by default, so 2.5 gives 2.
            s_integerFormatter.setMaximumFractionDigits(0);
            s_integerFormatter.setMinimumFractionDigits(0);
            s_integerFormatter.setGroupingUsed(false);
    	}
    	return s_numberFormatter;
    }
    
    public String formatLonLat(double _number){
    	return s_lonlatFormatter.format(_number);
    }

    public String formatIntegerNumber(double _number){
    	return s_integerFormatter.format(_number);
    }
}
