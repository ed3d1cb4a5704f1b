/*
 * Stores the licence dialogs' texts and links in one flat map, keyed by value name, dialog type
 * and language. Each public setter or getter pairs a fixed value name with the private set or get,
 * and get walks the type and language fallbacks in a fixed order.
 */
package app.license.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The texts and links a capsule sets for the licence dialogs, by dialog type and language. A
 * dialog's value is its own type's, else the default type's (_default), else the one common to all
 * (_common); in the device's language, else in the default one (_default). Null when none is set.
 */
public class DialogConfig {
	/**
	 * Keys join name, type and language with slashes, e.g. "dialogtitle/userid/en".
	 */
	private final Map<String, String> values = new HashMap<String, String>();

	private void set(final String name, final String value, final String type, final String lang) {
		// A later set with the same name, type and language replaces the earlier value.
		values.put(name + '/' + type + '/' + lang, value);
	}

	/**
	 * Tries six keys, type before language: for type userid on an English device it tries
	 * userid/en, userid/_default, _default/en, _default/_default, _common/en, then
	 * _common/_default, and returns the first value found.
	 */
	private String get(final String name, final String type) {
		for (final String t : new String[] { type, "_default", "_common" }) {
			// The device language is read on every call, so a locale change counts from the next
			// lookup.
			for (final String lang : new String[] { Locale.getDefault().getLanguage(), "_default" }) {
				final String value = values.get(name + '/' + t + '/' + lang);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Each setter's name string must match its getter's below, or values set here are never found.
	 */
	public void setDialogTitle(final String value, final String type, final String lang) {
		set("dialogtitle", value, type, lang);
	}

	public void setPurchaseCaption(final String value, final String type, final String lang) {
		set("purchasecaption", value, type, lang);
	}

	public void setSupportCaption(final String value, final String type, final String lang) {
		set("supportcaption", value, type, lang);
	}

	public void setAuthMessage(final String value, final String type, final String lang) {
		set("authmessage", value, type, lang);
	}

	public void setLicenseIdLabel(final String value, final String type, final String lang) {
		set("licenseid", value, type, lang);
	}

	public void setUserIdLabel(final String value, final String type, final String lang) {
		set("userid", value, type, lang);
	}

	public void setPasswordLabel(final String value, final String type, final String lang) {
		set("password", value, type, lang);
	}

	public void setPurchaseUrl(final String value, final String type, final String lang) {
		set("purchaseurl", value, type, lang);
	}

	public void setSupportUrl(final String value, final String type, final String lang) {
		set("supporturl", value, type, lang);
	}

	/**
	 * The type passed here is the asking dialog's key, such as licenseid, userid or
	 * useridpassword.
	 */
	public String getDialogTitle(final String type) {
		return get("dialogtitle", type);
	}

	public String getPurchaseCaption(final String type) {
		return get("purchasecaption", type);
	}

	public String getSupportCaption(final String type) {
		return get("supportcaption", type);
	}

	public String getAuthMessage(final String type) {
		return get("authmessage", type);
	}

	public String getLicenseIdLabel(final String type) {
		return get("licenseid", type);
	}

	public String getUserIdLabel(final String type) {
		return get("userid", type);
	}

	public String getPasswordLabel(final String type) {
		return get("password", type);
	}

	public String getPurchaseUrl(final String type) {
		return get("purchaseurl", type);
	}

	public String getSupportUrl(final String type) {
		return get("supporturl", type);
	}
}
