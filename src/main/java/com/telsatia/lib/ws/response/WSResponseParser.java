/*
 * Contract for turning a response stream into a result object; the string and JSON parsers are its
 * implementations.
 */
package com.telsatia.lib.ws.response;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the body of a web-service response into the request's result.
 */
public interface WSResponseParser {

	public Object parseContent(InputStream in) throws IOException;
}
