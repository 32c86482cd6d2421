// Stand-in for the Valvadex agent (not served anywhere): markers that the weaver replaces with the call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static <T> T callRestClientException() {
		throw new IllegalStateException("not woven: start with -javaagent");
	}
}
