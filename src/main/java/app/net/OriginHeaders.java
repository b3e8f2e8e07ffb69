package app.net;

import java.net.URI;
import java.net.URISyntaxException;

public final class OriginHeaders {

  public static final String normalizeOrigin(OriginHeaders originHeaders, String url) {
    // Forces a NullPointerException when originHeaders is null.
    originHeaders.getClass();
    try {
      URI uri = new URI(url);
      String uriScheme = uri.getScheme();
      String scheme = "";
      if (uriScheme != null) {
        // Any other scheme leaves scheme empty, giving "://host".
        switch (uriScheme) {
          case "http":
          case "https":
            scheme = uriScheme;
            break;
          case "ws":
            scheme = "http";
            break;
          case "wss":
            scheme = "https";
            break;
        }
        if (uri.getPort() != -1) {
          return String.format("%s://%s:%s", scheme, uri.getHost(), uri.getPort());
        }
        return String.format("%s://%s", scheme, uri.getHost());
      }
      if (uri.getPort() != -1) {
        return String.format("%s://%s:%s", scheme, uri.getHost(), uri.getPort());
      }
      return String.format("%s://%s", scheme, uri.getHost());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Unable to set " + url + " as default origin header");
    }
  }
}
