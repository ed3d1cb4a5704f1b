/*
 * Checks MonitorData, both the error report it builds as JSON and its network availability flag.
 * The first test fills a report from a licence, an error detail and two AR entries, lets
 * MonitorManager.sendError stamp it with an error code, then parses toJson and checks which keys
 * are present and which are left out. The second test drives the connectivity callbacks registered
 * with the shadow ConnectivityManager and watches isAvailableNetwork follow them.
 */
package jp.co.ralbedor.android.vallerex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import jp.co.ralbedor.android.vallerex.ValleRexManagerTest;
import jp.co.ralbedor.android.vallerex.license.model.License;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorDataTest {
    @Test
    public void aReportGroupsWhatItHasAndLeavesOutWhatItLacks() throws Exception {
        // The content id is not a number and no first issue date is set, so both keys are expected
        // to be missing from content_info rather than written empty.
        License license = new License();
        license.setLicenseId("L-1");
        license.setPolicyId("7");
        license.setContentId("not a number");
        // The end date is given in milliseconds and comes out in content_info as an ISO-style time
        // with a +0000 offset.
        license.setEndContractDate(1577934245000L);
        MonitorData data = new MonitorData();
        data.setContentInfo(license);
        data.setErrorDetailInfo("JEDLMCEA07");
        // An entry with an empty AR code is dropped whole; the second entry keeps only its code,
        // because its empty internal code and null message are left out, so the list holds just
        // one object with ar_error_code E1.
        data.addARMonitorData("", "I0", "no code: left out");
        data.addARMonitorData("E1", "", null);
        // sendError writes the code into data, as error_code 1241 below shows; no internal code is
        // set, so error_internal_code is absent.
        MonitorManager.sendError(1241, data);

        JSONObject json = new JSONObject(data.toJson());
        JSONObject content = json.getJSONObject("content_info");
        assertEquals("L1", content.getString("license_id"));
        assertEquals("7", content.getString("policy_id"));
        assertEquals("2020-01-02T03:04:05+0000", content.getString("end_contract_date"));
        assertFalse(content.has("content_id"));
        assertFalse(content.has("first_issue_date"));

        JSONObject error = json.getJSONObject("error_info");
        assertEquals("1241", error.getString("error_code"));
        assertEquals("JEDLMCEA07", error.getString("error_detail_info"));
        assertFalse(error.has("error_internal_code"));
        JSONArray arErrors = json.getJSONObject("ar_error_info").getJSONArray("ar_error_list");
        assertEquals(1, arErrors.length());
        assertEquals("{\"ar_error_code\":\"E1\"}", arErrors.getJSONObject(0).toString());

        assertEquals("Android", json.getJSONObject("device_info").getString("platform"));
        assertEquals("CypherGuard", json.getJSONObject("library_info").getString("library_name"));
        // occurred_at is the time the report is made, so only the length of its format is
        // compared, not its value.
        assertEquals(json.getString("occurred_at").length(), "2020-01-02T03:04:05+0000".length());
    }

    @Test
    public void aLostNetworkIsNoLongerAvailable() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and activation come first so that network callbacks are registered on the
        // shadow ConnectivityManager; the loops below call every one of them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ValleRexManagerTest.activate();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A Wi-Fi network is registered together with its capabilities so the callbacks can look
        // them up.
        Network wifi = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        assertTrue(MonitorData.isAvailableNetwork());
        // Losing the same network turns availability off again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        assertFalse(MonitorData.isAvailableNetwork());
    }
}
