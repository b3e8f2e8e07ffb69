package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;

/**
 * Gives the app package the signers a device would report for it: by default the test signing
 * certificate (src/test/resources/signing/app-signing.cer, DER, self-signed), whose SHA-256 is the
 * fingerprint shipped in assets/sgb-phone-auth.json.
 */
public final class AppSigning {
  private AppSigning() {}

  public static Signature certificate() throws Exception {
    try (InputStream in = AppSigning.class.getResourceAsStream("/signing/app-signing.cer")) {
      return new Signature(in.readAllBytes());
    }
  }

  /** Signs the app package with these signers (signatures and signingInfo, as the flags ask). */
  public static void sign(Context app, Signature... signers) {
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    SigningInfo signingInfo = new SigningInfo();
    shadowOf(signingInfo).setSignatures(signers);
    info.signatures = signers;
    info.signingInfo = signingInfo;
  }
}
