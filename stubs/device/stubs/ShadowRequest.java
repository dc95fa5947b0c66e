/*
 * Robolectric host difference, not an SDK change: the Facebook SDK's Request.createConnection
 * turns on chunked streaming, which Android's HttpURLConnection ignores for GET and DELETE but the
 * JDK's refuses. This shadow sets the same headers without it.
 */
package stubs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowRequest {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", "FBAndroidSDK.3.23.1");
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
