/*
 * Builds the dialog config for a capsule and always returns a config object, which stays empty
 * when nothing can be read.
 */
package app.license.ui;

import content.ContentInfo;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import logging.Logger;

/**
 * Reads the licence dialogs' texts and links from the ui elements of the capsule's licence server
 * info (its service info string 4), as ConfigXmlHandler reads them. A capsule with no such info,
 * or info that is no XML, sets none.
 */
public abstract class DialogConfigLoader {
	public static DialogConfig load(final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo) {
		final DialogConfig config = new DialogConfig();
		// A null capsule info is handled like a capsule without info string 4.
		final String xml = capsuleInfo != null ? capsuleInfo.getInfoStringWithId(4) : null;
		if (xml == null) {
			return config;
		}
		try {
			new ConfigXmlHandler(config).parse(xml);
		} catch (final Exception e) {
			Logger.debug("DialogConfigLoader", "no dialog config: " + e.getMessage());
		}
		return config;
	}
}
