/*
 * Static lookup of localized strings by key, delegated to IMPL, which must be set before any call.
 */
package net.dorroria.ccps.i18n;

public abstract class I18NFactory {
	public static I18NFactory IMPL;

	public static String getI18NString(String key) {
		return IMPL._getI18NString(key);
	}

	protected abstract String _getI18NString(String key);
}
