package alipaysupport;

/**
 * AlipayModule's companion (AlipayModule.Companion); it holds nothing.
 */
public final class AlipayCompanion {
}
