/*
 * Converts between metric, imperial and nautical units and splits decimal coordinates into
 * degrees, minutes, seconds and a hemisphere letter. The speed helpers chain the distance factors,
 * such as m/s to km/h and then km to knots. getdeg, getmin and getsec each return one part, while
 * convertLonLatToDegree repeats the same arithmetic inline and formats the parts through
 * NumberFormatter into one string.
 */
package marko.android.flightmap.utils;

public class LenghtCalculator {
  
   public static double getKmFromMeter(double meter) {
		return meter/1000;
	}

   public static double getMeterFromFeet(double feet) {
		return feet/3.2808399;
	}
   
   public static double getFeetFromMeter(double meter) {
		return meter*3.2808399;
	}

   public static double getMileFromKm(double km) {
		return km*0.62137;
	}
   
   /**
    * Multiplying by the miles in one km turns km/h into mph: 100 km/h gives 62.137.
    */
   public static double getMPHFromKMH(float kmh) {
		
		return kmh*getMileFromKm(1.0);
	}
   
   public static double getMPHFromMS(float ms) {
		
		return getKMHFromMS(ms)*getMileFromKm(1.0);
	}
   
   public static double getKnotFromKm(double km) {
		return km*0.5399568;
	}
   
   public static double getKMHFromMS(double ms) {
		return ms*3.6;
	}

   public static double getKNOTSFromKMH(float kmh) {
		
		return kmh*getKnotFromKm(1.0);
	}
   
   public static double getKNOTSFromMS(float ms) {
		
		return getKMHFromMS(ms)*getKnotFromKm(1.0);
	}
   
   /**
    * Returns only the hemisphere suffix with a leading space; 0 is not positive, so it gives W or
    * S.
    */
   public static String getdec(double input, boolean lon)
	{
			double dec=input;		
			String Hemisphere="";
			if(lon)
			{
				if (dec>0)
				{
					Hemisphere=" E";
				}
				else
				{
					Hemisphere=" W";
				}
			}
			else
			{
				if (dec>0)
				{
					Hemisphere=" N";
				}
				else
				{
					Hemisphere=" S";
				}
				
			}
			return Hemisphere;
	}
   
   
   public static Integer getdeg(double input )
	{
			// Works on the absolute value; the multiply and divide by a million cancel, and the
			// floor leaves whole degrees, so 12.25 gives 12.
			double deg=Math.abs(input)*1000000;		
			deg=deg/1000000;		
			deg=Math.floor(deg);
			return (int) Math.round(deg);
	}
   
   
   public static Integer getmin(double input )
	{
			double min=Math.abs(input)*1000000;		
			min=min/1000000;		
			min=min-Math.floor(min);
			// The fractional degree times 60, floored: 12.25 gives 15.
			min=Math.floor(min*60);
			return (int) Math.round(min);
	}
   
   
   public static Integer getsec(double input )
	{
			double sec=Math.abs(input)*1000000;		
			sec=sec/1000000;		
			sec=sec-Math.floor(sec);
			sec=sec*60;
			sec=sec-Math.floor(sec);
			// The fractional minute is floored at five decimals before being turned into seconds
			// and rounded; 12.25 gives 0.
			sec=sec*100000;
			sec=Math.floor(sec)*60/100000;
			
			return (int) Math.round(sec);
	}
   
   
   public static String convertLonLatToDegree(double _lonOrLat, boolean _isLon) {
	   double deg = Math.abs(_lonOrLat) * 1000000;		
	   String coord = "";
	   if (_isLon) {
		   if (_lonOrLat > 0) {
			   coord = " E";
		   } else {
			   coord = " W";
		   }
	   } else {
		   if (_lonOrLat > 0) {
			   coord = " N";
		   } else {
			   coord = " S";
		   }
			
	   }
	   // For -12.25 as a latitude this yields 12° 15' 0" S; the seconds are rounded by the integer
	   // formatter.
	   return NumberFormatter.getInstance().formatIntegerNumber(Math.floor(deg/1000000)) + "° " + NumberFormatter.getInstance().formatIntegerNumber(Math.floor(60*(deg/1000000-Math.floor(deg/1000000)))) + "' " + NumberFormatter.getInstance().formatIntegerNumber(Math.floor(((deg/1000000-Math.floor(deg/1000000))*60-Math.floor((deg/1000000-Math.floor(deg/1000000))*60))*100000)*60/100000) + "\"" + coord;
}
}
