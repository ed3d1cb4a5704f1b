package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;

import java.util.Observable;
import java.util.Observer;

/**
 * The launcher: hosts the recent files, documents and guide sections.
 */
public class MainActivity extends Activity implements Observer {

    /**
     * The sections; RecentFiles also filters its entries by the first two.
     */
    public enum HandleListType {
        RECENT_ITEMS, DOCUMENTS, GUIDE
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
