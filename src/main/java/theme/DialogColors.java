/*
 * Returns fixed dark text colours through static calls: dark grey for labels and black for
 * buttons.
 */
package theme;

import android.graphics.Color;

/**
 * The text colours of the views the licence dialogs make themselves, for the app's light dialog
 * theme.
 */
public abstract class DialogColors {
    public static int labelText() {
        return Color.DKGRAY;
    }

    public static int buttonText() {
        return Color.BLACK;
    }
}
