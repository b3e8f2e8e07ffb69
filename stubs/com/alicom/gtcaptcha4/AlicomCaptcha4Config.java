// Plain stand-in for the Alicom captcha SDK (com.alicom.gtcaptcha4): the captcha configuration and
// its Builder; it only keeps what the app sets.
package com.alicom.gtcaptcha4;

public class AlicomCaptcha4Config {
  public final boolean debug;

  AlicomCaptcha4Config(boolean debug) {
    this.debug = debug;
  }

  public static class Builder {
    private boolean debug;

    public Builder setDebug(boolean debug) {
      this.debug = debug;
      return this;
    }

    public AlicomCaptcha4Config build() {
      return new AlicomCaptcha4Config(debug);
    }
  }
}
