package com.zenvenor.server;

import com.sqwan.msdk.SQwanCore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stand-in for the game's login server, not the real one: HTTP on 127.0.0.1 that answers the
 * token checks. A token is valid when the SQwan stand-in issued it.
 */
public class LoginServer
{
	private final HttpServer server;
	
	/** Listens on port, or on a free port when port is 0. */
	public LoginServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		HashMap<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String uid = "CHECK_TOKEN".equals(query.get("operation")) ? SQwanCore.getInstance().uidOfToken(query.get("token")) : null;
		byte[] body = (uid == null ? "{\"valid\":\"false\"}" : "{\"valid\":\"true\",\"uid\":\"" + uid + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
