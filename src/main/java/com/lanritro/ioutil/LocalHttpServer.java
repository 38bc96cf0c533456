/*
 * Listens on the loopback address only. Once started as a thread, run accepts connections, hands
 * each to a new thread for one request and closes it afterwards. Open connections are kept in a
 * list guarded by its own lock, so reset and shutdown on another thread can cut them off
 * mid-transfer. Set the request handler before requests arrive; it answers every URI because it is
 * registered under "*".
 */
package com.lanritro.ioutil;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * A small HTTP server on 127.0.0.1 that hands every request to one request handler. Each
 * connection is served on its own thread and closed after one request.
 */
public class LocalHttpServer extends Thread {
	private final ServerSocket mServerSocket;
	private final UriHttpRequestHandlerMapper mHandlerMapper = new UriHttpRequestHandlerMapper();
	private final HttpService mHttpService;
	private final ArrayList<DefaultBHttpServerConnection> mConnections = new ArrayList<DefaultBHttpServerConnection>();

	/**
	 * @param port the port to listen on, 0 for a free one.
	 */
	public LocalHttpServer(int port) throws IOException {
		// Backlog 0 leaves the queue length to the system default.
		mServerSocket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
		// ResponseContent(true) replaces any Content-Length or Transfer-Encoding the handler set
		// instead of failing on them; the interceptor tells clients not to reuse the connection,
		// which matches one request per connection.
		mHttpService = new HttpService(HttpProcessorBuilder.create().add(new ResponseDate())
				.add(new ResponseContent(true)).add(new HttpResponseInterceptor() {
					public void process(HttpResponse response, HttpContext context) {
						response.setHeader("Connection", "close");
					}
				}).build(), mHandlerMapper);
		// A daemon thread does not keep the VM alive.
		setDaemon(true);
	}

	public void setRequestHandler(HttpRequestHandler handler) {
		mHandlerMapper.register("*", handler);
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	@Override
	public void run() {
		while (!mServerSocket.isClosed()) {
			try {
				// Blocks until a client connects; closing the server socket makes this throw, and
				// the loop condition then ends the thread.
				Socket socket = mServerSocket.accept();
				// 8 KB buffer for the connection.
				final DefaultBHttpServerConnection conn = new DefaultBHttpServerConnection(8 * 1024);
				conn.bind(socket);
				// Registered before the worker starts, so reset can always reach the connection.
				synchronized (mConnections) {
					mConnections.add(conn);
				}
				new Thread() {
					@Override
					public void run() {
						try {
							// Serves exactly one request; an IOException here also comes when
							// reset shuts the connection down underneath it.
							mHttpService.handleRequest(conn, new BasicHttpContext());
						} catch (IOException e) {
							Log.i("LocalHttpServer", "connection ended: " + e.getMessage());
						} catch (HttpException e) {
							Log.w("LocalHttpServer", "bad request", e);
						} finally {
							// Always closes and unregisters the connection, whatever the outcome.
							close(conn);
						}
					}
				}.start();
			} catch (IOException e) {
				// the server socket was closed by shutdown
			}
		}
	}

	private void close(DefaultBHttpServerConnection conn) {
		// shutdown closes the socket at once without flushing.
		try {
			conn.shutdown();
		} catch (IOException e) {
			// already closed
		}
		synchronized (mConnections) {
			mConnections.remove(conn);
		}
	}

	/**
	 * Drops every open connection; the server keeps listening.
	 */
	public void reset() {
		ArrayList<DefaultBHttpServerConnection> open;
		synchronized (mConnections) {
			// Works on a copy because close removes entries from the list.
			open = new ArrayList<DefaultBHttpServerConnection>(mConnections);
		}
		for (DefaultBHttpServerConnection conn : open) {
			close(conn);
		}
	}

	/**
	 * Stops listening and drops every open connection.
	 */
	public void shutdown() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			// already closed
		}
		// The server socket is closed first, which ends run's loop, and only then are existing
		// connections dropped.
		reset();
	}
}
