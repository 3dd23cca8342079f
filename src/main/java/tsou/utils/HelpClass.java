/*
 * Static string checks and a haversine distance on a sphere of radius EARTH_RADIUS.
 */
package tsou.utils;

public class HelpClass {
	/** Mean radius of the earth in km. */
	private static final double EARTH_RADIUS = 6371.0;

	/** True for null and for text that is empty once trimmed. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEqual(String a, String b) {
		// Two nulls count as equal; a null and any string do not.
		return a == null ? b == null : a.equals(b);
	}

	/** Great-circle distance in km between two points given in degrees. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// s is the central angle in radians, so multiplying by the radius gives km: one degree of
		// latitude gives about 111.2 km.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}
}
