/*
 * Submits a Config form whose name is the URL and whose values become query parameters. The
 * response is then checked for a security check.
 */
package me.belratro.request;

import java.io.IOException;

import me.ads.user.Config;

class UrlPostRequest extends AuthRequest<Void> {
	private String url;
	
	public UrlPostRequest(Config config) {
		super();
		this.url = config.getName();
		params.putAll(config.getValues());
	}
	
	@Override
	public void performRequest() throws IOException {
		loadWithParams(url + "&" + params);
		checkSecurityCheck();
	}
}
