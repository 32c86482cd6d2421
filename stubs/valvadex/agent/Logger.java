// Stand-in for the Valvadex agent (not served anywhere): its log, printed to standard error.
package valvadex.agent;

public class Logger {
	// interval: how often the agent repeats a message; the stand-in prints each one
	public static void println(String id, int interval, String msg, Throwable t) {
		System.err.println("[VALVADEX] " + id + " " + msg + " " + t);
	}

	public static void println(String id, int interval, Throwable t) {
		println(id, interval, "", t);
	}

	public static void println(String id, Throwable t) {
		println(id, 0, "", t);
	}

	public static void println(String id, String msg, Throwable t) {
		println(id, 0, msg, t);
	}
}
