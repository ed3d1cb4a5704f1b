/*
 * Lists license entries and opens the matching license when one is tapped. Three fixed entries
 * open dialogs from LicenseDialogFactory. A fourth entry is added only when isServiceAvailable
 * passes, and it starts OssLicenseListActivity. List positions are tied to the order in which
 * entries are added. The action bar's Up button returns to the parent screen.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralbedor.cypherguardpdf.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * 法律／法令等アクティビティクラス
 */
public class LawInformationActivity extends Activity {

	/**
	 *  サービスが利用可能か否か判断する。
	 *
	 * @return 利用可能な場合は true、そうでない場合は false
	 */
	private boolean isServiceAvailable() {

		// サービスが利用可能か否か判断する。
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
			// 利用不可能
			return false;
		}

		// バージョンを調べる。
		if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 10010000) {
			// バージョンが低いため利用不可能
			return false;
		}

		// Reached only when Google Play services reports SUCCESS and the version constant is at
		// least 10010000.
		return true;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// レイアウトを読み込みます。
    	setContentView(R.layout.law_activity);

    	// The add order fixes each entry's position in the click switch below. Position 3 exists
    	// only when the service entry is appended.
    	List<String> elements = new ArrayList<>();

    	elements.add(getString(R.string.license_openssl));
    	elements.add(getString(R.string.license_pdfium));
    	elements.add(getString(R.string.license_material_design_icons));

		if (isServiceAvailable()) {
			// サービスが利用可能な場合は、項目を追加します。
			elements.add(getString(R.string.license_irights_information_service));
		}

	   	// ListViewを作成します。
    	ListView listView = findViewById(R.id.listview);

    	// Rows use the spinner_list_item layout. The list is copied into an array for the adapter.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinner_list_item, elements.toArray(new String[0]));
		listView.setAdapter(adapter);

		// リスナを設定します。
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				final String FRAGMENT_TAG = "openSourceLicenseDialogFragment";
				// Only one dialog with this tag may be shown at a time, so rapid taps cannot stack
				// dialogs. A showing dialog also blocks opening the activity entry.
				if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) != null) {
					// 既に何らかのダイアログ表示中の場合は、ここで終了します。
					return;
				}

				// The positions must match the add order in onCreate. Inserting an entry means
				// renumbering these cases.
				switch (position) {
				case 0:
					LicenseDialogFactory.newInstance("openssl").show(getFragmentManager(), FRAGMENT_TAG);
					break;
				case 1:
					LicenseDialogFactory.newInstance("pdfium").show(getFragmentManager(), FRAGMENT_TAG);
					break;
				case 2:
					LicenseDialogFactory.newInstance("material_design_icons").show(getFragmentManager(), FRAGMENT_TAG);
					break;
				case 3:
					// サービスが利用可能、かつ追加した項目が選択された場合
					Intent intent = new Intent(LawInformationActivity.this, OssLicenseListActivity.class);
					// SINGLE_TOP reuses the license list activity if it is already on top instead
					// of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}
			}
        });

    	// Assumes the activity theme provides an action bar. A null here would throw.
    	ActionBar actionBar = getActionBar();
    	// ヘッダーUPを有効にします。
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	// タイトルを設定します。
    	actionBar.setTitle(R.string.manual_menu_open_source_license);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                // ヘッダーUPの場合、親画面へ遷移します。
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        // Items other than Up go to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }
}
