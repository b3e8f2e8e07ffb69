// Plain stand-in for the Aliyun number sign-in SDK (com.mobile.auth.gatewayauth): the sign-in page
// configuration and its Builder. It only keeps what the app sets (in values, by setter name); no
// page is drawn from it.
package com.mobile.auth.gatewayauth;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthUIConfig {
  public final Map<String, Object> values;

  AuthUIConfig(Map<String, Object> values) {
    this.values = values;
  }

  @Override
  public String toString() {
    return "AuthUIConfig" + values;
  }

  /**
   * This stub's Builder offers only the setters below, and each one only records its value under
   * the setter's name, whereas the SDK's Builder has many more page settings.
   */
  public static class Builder {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private Builder put(String name, Object... value) {
      values.put(name, value.length == 1 ? value[0] : Arrays.asList(value));
      return this;
    }

    public AuthUIConfig create() {
      return new AuthUIConfig(new LinkedHashMap<>(values));
    }

    public Builder setNavHidden(boolean v) { return put("navHidden", v); }
    public Builder setNavText(String v) { return put("navText", v); }
    public Builder setNavColor(int v) { return put("navColor", v); }
    public Builder setNavTextColor(int v) { return put("navTextColor", v); }
    public Builder setNavReturnImgPath(String v) { return put("navReturnImgPath", v); }
    public Builder setNavReturnImgWidth(int v) { return put("navReturnImgWidth", v); }
    public Builder setNavReturnImgHeight(int v) { return put("navReturnImgHeight", v); }
    public Builder setStatusBarColor(int v) { return put("statusBarColor", v); }
    public Builder setStatusBarUIFlag(int v) { return put("statusBarUIFlag", v); }
    public Builder setWebNavColor(int v) { return put("webNavColor", v); }
    public Builder setWebNavTextColor(int v) { return put("webNavTextColor", v); }
    public Builder setWebViewStatusBarColor(int v) { return put("webViewStatusBarColor", v); }
    public Builder setWebNavReturnImgPath(String v) { return put("webNavReturnImgPath", v); }
    public Builder setPageBackgroundPath(String v) { return put("pageBackgroundPath", v); }
    public Builder setBottomNavColor(int v) { return put("bottomNavColor", v); }
    public Builder setLogoImgPath(String v) { return put("logoImgPath", v); }
    public Builder setLogoWidth(int v) { return put("logoWidth", v); }
    public Builder setLogoHeight(int v) { return put("logoHeight", v); }
    public Builder setNumberColor(int v) { return put("numberColor", v); }
    public Builder setNumberSize(int v) { return put("numberSize", v); }
    public Builder setSloganText(String v) { return put("sloganText", v); }
    public Builder setSloganTextColor(int v) { return put("sloganTextColor", v); }
    public Builder setSloganTextSize(int v) { return put("sloganTextSize", v); }
    public Builder setLogBtnText(String v) { return put("logBtnText", v); }
    public Builder setLogBtnTextColor(int v) { return put("logBtnTextColor", v); }
    public Builder setLogBtnBackgroundPath(String v) { return put("logBtnBackgroundPath", v); }
    public Builder setSwitchAccTextColor(int v) { return put("switchAccTextColor", v); }
    public Builder setAppPrivacyColor(int base, int protocol) { return put("appPrivacyColor", base, protocol); }
    public Builder setPrivacyState(boolean v) { return put("privacyState", v); }
    public Builder setCheckboxHidden(boolean v) { return put("checkboxHidden", v); }
    public Builder setPrivacyBefore(String v) { return put("privacyBefore", v); }
    public Builder setAppPrivacyOne(String name, String url) { return put("appPrivacyOne", name, url); }
    public Builder setAppPrivacyTwo(String name, String url) { return put("appPrivacyTwo", name, url); }
  }
}
