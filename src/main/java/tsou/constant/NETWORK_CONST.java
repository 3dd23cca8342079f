package tsou.constant;

public class NETWORK_CONST {
	/** The content server, from R.string.server_url; ends with "/" since paths are appended. */
	public static String port_serve;
}
