/*
 * Plain holder whose private fields Gson fills by name from the weather reply.
 */
package tsou.weather;

/**
 * 天气: the Weather reply, {"city","temp1","weather"}, filled by Gson.
 */
public class WeatherBean {
	private String city;
	private String temp1;
	private String weather;

	public String getTemp1() {
		return temp1;
	}

	public String getWeather() {
		return weather;
	}
}
