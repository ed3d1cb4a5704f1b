package app.viewer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;

public class PermissionChecker {
    /**
     * Eagerly created single instance.
     */
    private static PermissionChecker instance = new PermissionChecker();

    private PermissionChecker(){
    }

    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * Check if you have permissions
     * @param context context
     * @return true: Permission obtained
     */
    public boolean hasPermission(Context context, String permission) {
        // Context.checkSelfPermission exists from API 23.
        return context.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Get the label of a permission group
     * @param permissionGroup Permission group name
     * @return Permission group label, or null if the group is not found
     */
    public String getPermissionGroupLabel(Context context, String permissionGroup) {

        String permissionGroupLabel;
        try {
            PackageManager pm = context.getPackageManager();
            // Null is returned only when the group name is unknown.
            PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);

            // The label may be the defining package's resource or a plain text, so the package
            // manager loads it.
            permissionGroupLabel = groupInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            permissionGroupLabel = null;
        }
        return permissionGroupLabel;
    }
}
