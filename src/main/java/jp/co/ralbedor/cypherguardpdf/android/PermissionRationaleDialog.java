/*
 * A non-cancelable dialog fragment explains why denied permissions are needed and, when OK is
 * pressed, asks the host activity to request them again with REQUEST_CODE. findMissingPermissions
 * builds the denied list, and only WRITE_EXTERNAL_STORAGE is checked. newInstance stores that list
 * in the fragment arguments, onCreate reads it back into deniedPermissions, and onCreateDialog
 * builds the message from it. The outcome arrives in the activity's onRequestPermissionsResult
 * with this request code.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.viewer.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * パーミッション要求時の根拠ダイアログ
 */
public class PermissionRationaleDialog extends DialogFragment {

    /**
     * リクエストコード。
     */
    public static final int REQUEST_CODE = 1;

    /**
     * 拒否されたパーミッション。
     */
    protected String [] deniedPermissions;

    /**
     * ダイアログ表示メッセージを組み立てる。
     */
    private String buildMessage(Context context) {
        // builder holds the full message, while permissions collects the group labels for the
        // footer.
        final StringBuilder builder = new StringBuilder();
        final StringBuilder permissions = new StringBuilder();
        
        builder.append(getString(R.string.text_alert_message_permissions))
               .append("\n\n");
        
        // Only WRITE_EXTERNAL_STORAGE produces a section; any other entries in the array are
        // skipped.
        for (String permission : this.deniedPermissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                final StringBuilder group = new StringBuilder();
                // The storage group label in square brackets serves both as the section heading
                // and as the footer entry.
                group.append('[')
                     .append(PermissionChecker.getInstance().getPermissionGroupLabel(context, Manifest.permission_group.STORAGE))
                     .append(']');
                builder.append(group.toString())
                       .append('\n')
                       .append(getString(R.string.desc_permission_WRITE_EXTERNAL_STORAGE))
                       .append("\n\n");

                // A leading space goes in before the first label and a space after each one, so a
                // single label L becomes " [L] ".
                if (permissions.length() == 0)
                    permissions.append(' ');
                permissions.append(group.toString())
                           .append(' ');
            }
        }
        // The footer resource takes the joined labels as its single format argument; this is an
        // empty string when no permission matched.
        builder.append(getString(R.string.text_alert_footer_permissions, permissions.toString()));
        
        return builder.toString();
    }

    /**
     * 拒否されたパーミッションを調べる。
     * @param context コンテキスト。
     * @return 拒否されたパーミッションが格納された文字列配列。
     */
    public static String [] findMissingPermissions(Context context) {
        final List<String> deniedPermissions = new ArrayList<>();

        final PermissionChecker permissionChecker = PermissionChecker.getInstance();

        if (!permissionChecker.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Returns an empty array when the storage permission is already granted.
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    public static PermissionRationaleDialog newInstance(final String [] deniedPermissions) {
        final PermissionRationaleDialog dialog = new PermissionRationaleDialog();

        final Bundle arg = new Bundle(1);
        // This key must match the one read back in onCreate; keeping the list in the arguments
        // lets it survive re-creation of the fragment.
        arg.putStringArray("denied_permissions", deniedPermissions);
        
        dialog.setArguments(arg);
        
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Read in onCreate so the field is set before onCreateDialog builds the message from it.
        this.deniedPermissions = (String[])args.get("denied_permissions");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Because the dialog is not cancelable, it closes only through the OK button.
        setCancelable(false);
        
        return new AlertDialog.Builder(getActivity())
                              .setTitle(R.string.text_alert_title_permissions)
                              .setMessage(buildMessage(activity))
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Uses the activity captured when the dialog was built;
                                      // REQUEST_CODE lets that activity match the permission
                                      // result to this request.
                                      activity.requestPermissions(deniedPermissions,
                                                                  REQUEST_CODE);
                                  }
                              })
                              .create();
    }
}
