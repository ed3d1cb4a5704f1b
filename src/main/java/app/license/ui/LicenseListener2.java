package app.license.ui;

import jp.co.ralbedor.android.vallerex.license.model.License;

public interface LicenseListener2 {
	public void release();

	public void startUse(License license);
}
