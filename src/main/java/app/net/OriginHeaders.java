package app.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

public final class OriginHeaders {

  public static final String normalizeOrigin(OriginHeaders originHeaders, String url) {
    originHeaders.getClass();
    try {
      URI uri = new URI(url);
      String str = uri.getScheme();
      String scheme = "";
      if (str != null) {
        switch (str.hashCode()) {
          case 3213448:
            if (str.equals("http")) {
              scheme = uri.getScheme();
            }
            break;
          case 3804:
            if (str.equals("ws")) {
              scheme = "http";
            }
            break;
          case 99617003:
            if (str.equals("https")) {
              scheme = uri.getScheme();
            }
            break;
          case 118039:
            if (str.equals("wss")) {
              scheme = "https";
            }
            break;
        }
        if (uri.getPort() != -1) {
          return String.format(
              "%s://%s:%s", Arrays.copyOf(new Object[] {scheme, uri.getHost(), uri.getPort()}, 3));
        }
        return String.format("%s://%s", Arrays.copyOf(new Object[] {scheme, uri.getHost()}, 2));
      }
      if (uri.getPort() != -1) {
        return String.format(
            "%s://%s:%s", Arrays.copyOf(new Object[] {scheme, uri.getHost(), uri.getPort()}, 3));
      }
      return String.format("%s://%s", Arrays.copyOf(new Object[] {scheme, uri.getHost()}, 2));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Unable to set " + url + " as default origin header");
    }
  }
}
