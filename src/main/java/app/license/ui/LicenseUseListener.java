/*
 * Lets the owner of a licence be told to start using it or to release it.
 */
package app.license.ui;

import jp.co.ralbedor.android.vallerex.license.model.License;

public interface LicenseUseListener {
	public void release();

	public void startUse(License license);
}
