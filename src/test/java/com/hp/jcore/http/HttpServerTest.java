/*
 * Tests HttpServer by writing raw HTTP/1.0 requests to a socket and reading the reply until the
 * server closes the connection. The Handler writes the whole reply itself and echoes its name, the
 * method and URI, and either the Host attribute or the POST body. The tests use fixed ports 42701
 * and 42702 and cover dispatch by URI, the "*" default, handler registered before the server
 * starts, removal, and freeing the port on shutdown.
 */
package com.hp.jcore.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

public class HttpServerTest {
	/**
	 * The status line and blank line come from the handler, so the expected text is exactly what
	 * it writes; the URI arrives without its leading slash, for example "/page?a=1" gives
	 * "page?a=1".
	 */
	static class Handler implements GETHandler, POSTHandler {
		private String m_name;

		Handler(String name) {
			m_name = name;
		}

		public void doGet(OutputStream out, String uri, HashMap attributes) throws IOException {
			out.write(("HTTP/1.0 200 OK\r\n\r\n" + m_name + " GET " + uri + " " + attributes.get("Host")).getBytes());
		}

		public void doPost(OutputStream out, String uri, HashMap attributes, byte[] content) throws IOException {
			out.write(("HTTP/1.0 200 OK\r\n\r\n" + m_name + " POST " + uri + " " + new String(content)).getBytes());
		}
	}

	/**
	 * Only the port is configured; all other settings are left at the server's defaults.
	 */
	static HttpServer start(int port) throws IOException {
		Properties config = new Properties();
		config.setProperty("port", String.valueOf(port));
		return new HttpServer(config);
	}

	/**
	 * readAllBytes returns only at end of stream, so each call relies on the server closing the
	 * connection after its reply.
	 */
	static String send(int port, String request) throws IOException {
		Socket socket = new Socket("localhost", port);
		try {
			socket.getOutputStream().write(request.getBytes());
			return new String(socket.getInputStream().readAllBytes());
		} finally {
			socket.close();
		}
	}

	@Test
	public void answersGetAndPost() throws Exception {
		HttpServer server = start(42701);
		server.addGETHandler("page", new Handler("h"));
		server.addPOSTHandler("form", new Handler("h"));
		// The Host header is given to the handler in the attributes map under "Host".
		assertEquals("HTTP/1.0 200 OK\r\n\r\nh GET page?a=1 here",
				send(42701, "GET /page?a=1 HTTP/1.0\r\nHost: here\r\n\r\n"));
		// With Content-Length 3, the body passed to doPost is exactly "x=y".
		assertEquals("HTTP/1.0 200 OK\r\n\r\nh POST form x=y",
				send(42701, "POST /form HTTP/1.0\r\nContent-Length: 3\r\n\r\nx=y"));
		server.shutdown();

		// shutdown frees the port, once the server thread has left accept: a new server takes it
		Properties config = new Properties();
		config.setProperty("port", "42701");
		// A single retry 100 apart makes construction fail fast if the port were still bound, so
		// creating and shutting down a second server shows it was freed.
		config.setProperty("socketCreationRetries", "1");
		config.setProperty("socketCreationDelay", "100");
		new HttpServer(config).shutdown();
	}

	@Test
	public void handlersAreChosenByUri() throws Exception {
		Handler deferred = new Handler("deferred");
		// Registered through the static method for port 42702 before any server there exists; the
		// server started next uses it.
		HttpServer.addHandler(42702, "late", deferred);
		HttpServer server = start(42702);
		assertTrue(server.addGETHandler("*", new Handler("any")));

		// No Host header was sent, so attributes.get gives null and the reply shows "null".
		assertEquals("HTTP/1.0 200 OK\r\n\r\ndeferred GET late null", send(42702, "GET /late HTTP/1.0\r\n\r\n"));
		// No handler matches "unknown", so the "*" handler answers.
		assertEquals("HTTP/1.0 200 OK\r\n\r\nany GET unknown null", send(42702, "GET /unknown HTTP/1.0\r\n\r\n"));
		// A URI that already has a handler is refused, and removal needs the same handler instance
		// that was added.
		assertFalse(server.addGETHandler("late", new Handler("second")));
		assertFalse(server.removeGETHandler("late", new Handler("other")));
		assertTrue(server.removeGETHandler("late", deferred));
		// With "late" removed, the request falls through to "*".
		assertEquals("HTTP/1.0 200 OK\r\n\r\nany GET late null", send(42702, "GET /late HTTP/1.0\r\n\r\n"));

		// a POST without Content-Length reaches no handler, not even the GET default
		assertTrue(server.addPOSTHandler("form", new Handler("h")));
		// The reply is empty: the connection is closed with nothing written.
		assertEquals("", send(42702, "POST /form HTTP/1.0\r\n\r\nx=y"));
		server.shutdown();
	}
}
