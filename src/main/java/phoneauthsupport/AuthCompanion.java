package phoneauthsupport;

/**
 * PhoneAuthModule's companion (PhoneAuthModule.Companion); it holds nothing.
 */
public final class AuthCompanion {
}
