/*
 * DeviceProfile whose reported package can differ from the running one: an override given at
 * construction wins, otherwise one specific package name is mapped to another and every other name
 * passes through.
 */
package vallerex.support;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

public class AliasDeviceProfile extends DeviceProfile {
  private String packageOverride = null;

  public AliasDeviceProfile(String packageOverride) {
    this.packageOverride = packageOverride;
  }

  public AliasDeviceProfile() {
  }

  @Override
  public String getPackageName() {
    // A null override, as left by the no-argument constructor, falls through to the context
    // lookup.
    if (packageOverride != null) {
      return packageOverride;
    }
    String packageName = ValleRexManager.getContext().getPackageName();
    if ("com.dmm.app.dmmbooks_google_play".equals(packageName)) {
      return "com.dmm.app.dmmbooks";
    } else {
      return packageName;
    }
  }
}
