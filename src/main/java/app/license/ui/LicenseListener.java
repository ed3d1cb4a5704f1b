/*
 * Notified when a license lookup finds nothing or delivers a License.
 */
package app.license.ui;

import jp.co.ralbedor.android.vallerex.license.model.License;

public interface LicenseListener {
	public void onNotFound();

	public void onLicenseReceived(License license);
}
