/*
 * Resolves a localized string on Android by finding the key as a field of the generated R.string
 * class and reading that resource through the current activity.
 */
package net.dorroria.ccps.i18n;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class AndroidI18NFactory extends I18NFactory {

	private static final Logger LOG = LoggerFactory.IMPL;

	@Override
	protected final String _getI18NString(String key) {
		try {
			int stringId = R.string.class.getField(key).getInt(null);
			return ActivityRegistry.getCurrentInstance().getString(stringId);
		} catch (Throwable e) {
			LOG.error(AndroidI18NFactory.class, "Unable to retrieve I18N string for key '" + key + "'", e);
		}
		// Any failure, such as a key with no matching field, is logged, and the key itself is
		// returned as the display text.
		return key;
	}
}
