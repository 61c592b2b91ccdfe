package org.zaldeno.stubs.server;

/**
 * Server stand-in: answers the requests of one area (one or more endpoint paths). Registered in
 * ServerStandIn by path.
 */
public interface Handler {

	/**
	 * The reply, or null when the handler does not know the request's dispatch (404).
	 */
	Reply handle(Request request) throws Exception;
}
