/*
 * Checks that RPMFacade.getUrlContent chooses the HTTP method from its parameter list. A throwaway
 * local server records each request's method, and a call with null parameters followed by a call
 * with a single pair must arrive as GET then POST, in that order.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RPMFacadeTest {

	@Test
	public void getUrlContentSinParametrosPideConGETYConParametrosConPOST() throws Exception {
		final List<String> metodos = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			metodos.add(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			RPMFacade.getUrlContent(url, null).close();
			RPMFacade.getUrlContent(url, Collections.singletonList(new BasicNameValuePair("numero", "987654321"))).close();
		} finally {
			server.stop(0);
		}
		assertEquals(Arrays.asList("GET", "POST"), metodos);
	}
}
