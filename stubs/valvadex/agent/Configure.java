// Stand-in for the Valvadex agent (not served anywhere): settings are this machine's system properties (-Dkey=value).
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public String getValue(String key, String def) {
		return System.getProperty(key, def).trim();
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
	}

	public int getInt(String key, int def) {
		return Integer.parseInt(getValue(key, String.valueOf(def)));
	}
}
