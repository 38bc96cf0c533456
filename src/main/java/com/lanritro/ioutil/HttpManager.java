/*
 * Builds one shared HttpClient when the class loads and passes every request to it. Its pool holds
 * at most 20 connections per route and 40 in all. Only the http scheme is registered, so the pool
 * has no socket factory for any other scheme.
 */
package com.lanritro.ioutil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client that every portal call and download goes through. It speaks plain http:
 * Android's own copy of the old org.apache.http.conn.ssl classes stands in the way of the
 * client's TLS socket factory.
 */
public final class HttpManager {

	/**
	 * Milliseconds: 30 s both for connecting and for waiting on data from an open socket.
	 */
	private static final int TIMEOUT = 30 * 1000;

	private static final HttpClient sClient = HttpClients.custom()
			.setConnectionManager(connectionManager())
			.setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT)
					.build())
			.build();

	/**
	 * No instances; everything is static.
	 */
	private HttpManager() {
	}

	private static PoolingHttpClientConnectionManager connectionManager() {
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		manager.setDefaultMaxPerRoute(20);
		manager.setMaxTotal(40);
		return manager;
	}

	/**
	 * The caller owns the response and must consume or close its entity so the pooled connection
	 * is released.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return sClient.execute(request);
	}
}
