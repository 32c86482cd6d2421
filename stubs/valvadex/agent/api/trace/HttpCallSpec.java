// Stand-in for the Valvadex agent (not served anywhere): what a weave tells of an outgoing call.
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String url;
	public String host;
	public int port;
	public String parameter;
	public long stepId;
}
