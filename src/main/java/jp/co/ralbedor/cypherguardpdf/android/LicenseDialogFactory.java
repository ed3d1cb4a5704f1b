/*
 * Shows one third-party license notice in a dialog that can't be cancelled. newInstance stores a
 * section key in the fragment arguments. onCreateDialog reads the key back and maps it to a title
 * string and a raw text resource. It splits that text into lines, and a RecyclerView adapter shows
 * each line as its own TextView. The list is inflated with a context themed by the
 * alertDialogTheme attribute when that attribute resolves. Back and search keys are consumed, so
 * only the OK button closes the dialog, and onStart stretches the window to the full screen width.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseDialogFactory extends DialogFragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Reads the whole raw resource with readLine, which strips "\n", "\r" or "\r\n", and then
     * appends "\n" after every line. So "a\r\nb" comes back as "a\nb\n", and a non-empty result
     * always ends with a newline.
     */
    private String readRawResource(int resourceId) throws IOException {
        StringBuilder content = new StringBuilder();

        InputStream ins = null;
        BufferedReader in = null;
        try {
            ins = getResources().openRawResource(resourceId);
            in = new BufferedReader(new InputStreamReader(ins));
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line + "\n");
            }
        } finally {
            // Both the reader and the stream are closed in finally, so the resource is released
            // even when readLine throws partway through.
            if (in != null)
                in.close();
            if (ins != null)
                ins.close();
        }
        return content.toString();
    }

    /**
     * Only "openssl", "pdfium" and "material_design_icons" map to a resource. Any other key, null
     * included, throws IllegalStateException, and an IOException from reading is rethrown
     * unchecked, so onCreateDialog fails instead of showing an empty dialog.
     */
    private String getLicenseText(String section) {
        try {
            if ("openssl".equals(section))
                return readRawResource(R.raw.notices_openssl);
            else if ("pdfium".equals(section))
                return readRawResource(R.raw.notices_pdfium);
            else if ("material_design_icons".equals(section))
                return readRawResource(R.raw.notices_material_design_icons);
            throw new IllegalStateException("Unknown license.");
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Must accept the same three keys as getLicenseText, because onCreateDialog calls both for one
     * section, and a key added to only one of them still throws.
     */
    private String getLicenseTitle(String section) {
        if ("openssl".equals(section))
            return getString(R.string.licenses_section_openssl);
        else if ("pdfium".equals(section))
            return getString(R.string.licenses_section_pdfium);
        else if ("material_design_icons".equals(section))
            return getString(R.string.licenses_section_material_design_icons);
        throw new IllegalStateException("Unknown license.");
    }

    private RecyclerView createRecyclerView(Context themeContext) {
        // The layout is inflated with a null parent and cast directly, so its root element must be
        // a RecyclerView.
        RecyclerView view = (RecyclerView) LayoutInflater.from(themeContext).inflate(R.layout.cg_licence_dialog_content, null);
        view.setHasFixedSize(true);
        view.setLayoutManager(new LinearLayoutManager(themeContext));
        return view;
    }

    /**
     * resourceId stays 0 when the attribute doesn't resolve to a resource. In that case the
     * activity context is returned unchanged, and the list uses the activity's own theme.
     */
    private Context createThemedContext(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        int themeId = typedValue.resourceId;
        if (themeId != 0) {
            return new ContextThemeWrapper(context, themeId);
        } else return context;
    }

    /**
     * The key travels in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static LicenseDialogFactory newInstance(String section) {
        LicenseDialogFactory dialog = new LicenseDialogFactory();
        Bundle args = new Bundle();
        args.putString("license", section);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments returns null for a fragment built without newInstance, and this line would
        // then throw.
        String section = getArguments().getString("license");
        String title = getLicenseTitle(section);
        String text = getLicenseText(section);
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        Context themeContext = createThemedContext(activity);
        RecyclerView view = createRecyclerView(themeContext);
        // The adapter and the rows it creates share the themed context, so row text picks up the
        // dialog theme.
        view.setAdapter(new LicenseAdapter(themeContext, text));
        builder.setView(view);
        // Cancelling is turned off on both the fragment and the builder. Together with the key
        // listener below, this leaves the OK button as the only way to close the dialog.
        setCancelable(false);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes back and search key events so they can't close the
                // dialog; every other key falls through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is set here rather than in onCreateDialog because the window takes its final
        // layout once the dialog is started; the height still wraps the list.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Each line of the notice becomes one row; the lines array is fixed at construction, which is
     * why the view is marked fixed-size.
     */
    private static final class LicenseAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final String[] lines;

        public LicenseAdapter(Context context, String text) {
            this.context = context;
            // String.split drops trailing empty strings, so the newline appended after the last
            // line adds no blank row, while blank lines in the middle stay as empty rows. Empty
            // text still gives one empty row, because "".split("\n") is [""].
            this.lines = text.split("\n");
        }

        @Override
        public int getItemCount() {
            return lines.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(lines[position]);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract; each
            // row is a bare TextView with no layout params of its own.
            TextView view = new TextView(context);
            return new RecyclerView.ViewHolder(view) {
            };
        }
    }
}
