package com.lanritro.ioutil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;

/**
 * The one HTTP client that every portal call and download goes through.
 */
public final class HttpManager {

	private static final int TIMEOUT = 30 * 1000;

	private static final HttpClient sClient = HttpClients.custom()
			.setMaxConnPerRoute(20)
			.setMaxConnTotal(40)
			.setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT)
					.build())
			.build();

	private HttpManager() {
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return sClient.execute(request);
	}
}
