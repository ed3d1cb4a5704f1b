/*
 * Checks the XML that the licence and device request bodies build with toXml by comparing it with
 * fixed strings. Every LicenseRequestBody test goes through the body helper, which fixes the
 * server name, machine id and date, so the HEAD, SERVICE and MACHINE pieces are the same in every
 * issue and confirm request. The licence helper builds License2 entries from five fields, any of
 * which may be null or empty. The DeviceRequestBody test builds its bodies by hand, from an
 * app-defined device spec and an Android device spec, in validate and inquiry mode.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralbedor.android.vallerex.ValleRexManagerTest;
import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;
import model.AndroidClientSpec;
import model.AppClientSpec;
import server.License2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestBodyTest {
    /**
     * XML pieces shared by the expected strings; they follow the fixed values the body helper
     * sets, so changing either side breaks every comparison.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reqbody>";
    private static final String SERVICE = "<authid>YOUR_AUTH_ID</authid><serviceinfo><serviceid>S1</serviceid></serviceinfo>";
    /**
     * MACHINE must match the machine id and date set in body; the date is written as
     * year/month/day then hours:minutes:seconds.
     */
    private static final String MACHINE = "<uniquemachineid>M1</uniquemachineid><currentdate>2020/01/02 03:04:05</currentdate>";

    /**
     * Builds a licence from a content id and a policy id, then sets the licence id, user and
     * password; null and empty values are passed through as given, and the tests use them to see
     * which tags get left out.
     */
    private static License2 licence(String contentId, String policyId, String licenseId, String userId, String password) {
        License2 licence = new License2(contentId, policyId);
        licence.setLicenseId(licenseId);
        licence.setUserId(userId);
        licence.setPassword(password);
        return licence;
    }

    /**
     * Every licence request in these tests goes through here, so server S1, machine M1 and the
     * fixed date always appear in the output; the licences keep their argument order.
     */
    private static LicenseRequestBody body(LicenseRequestBody.RequestType type, License2... licences) {
        LicenseRequestBody body = new LicenseRequestBody(type);
        body.setServerName("S1");
        body.setLicenses(Arrays.asList(licences));
        body.setUniqueMachineId("M1");
        body.setCurrentDate(new Date(1577934245000L)); // 2020-01-02 03:04:05 GMT
        return body;
    }

    @Test
    public void anIssueNamesEachLicenceByItsIdElseByItsUser() {
        ValleRexManagerTest.activate();
        License2 first = licence("255", "7", "L-1", "u", "p");
        // The key pin fields are set by reflection on the first licence; the pin is written at the
        // very end of the request, after the user agent.
        ReflectionHelpers.setField(first, "publicKeySpki", "SPKI");
        ReflectionHelpers.setField(first, "publicKeyAlgorithm", "RSA");
        // Three licences show the naming rule. The first has a licence id, so it is named by that
        // id and its user and password are left out. The second has empty policy and licence ids,
        // so its user and password are sent instead, with & and < escaped as &amp; and &lt;. The
        // third has nulls and no user, so only its content id remains and its password is dropped.
        LicenseRequestBody body = body(LicenseRequestBody.RequestType.issue, first, licence("256", "", "", "a&b", "p<"),
                licence("257", null, null, null, "secret"));
        body.setDeviceIdRevision("R1");
        body.setAuthBeforeIssue(true);

        // Only the start and the end are compared, because the user agent in between depends on
        // the device the test runs on.
        String xml = body.toXml();
        assertTrue(xml, xml.startsWith(HEAD + SERVICE + "<reqtype>issue</reqtype>" + MACHINE
                + "<deviceidrevision>R1</deviceidrevision><licenses>"
                + "<license><contentid>255</contentid><policyid>7</policyid><licenseid>L-1</licenseid><authbeforeissue/></license>"
                + "<license><contentid>256</contentid><userid>a&amp;b</userid><password>p&lt;</password><authbeforeissue/></license>"
                + "<license><contentid>257</contentid><authbeforeissue/></license></licenses><useragent><app>"));
        assertTrue(xml, xml.endsWith("</useragent><publickeypin><algorithm>RSA</algorithm><spki>SPKI</spki></publickeypin></reqbody>"));

        // Turning authBeforeIssue off removes both the per-licence authbeforeissue tags and the
        // public key pin, so the pin goes with that flag; the Google Play device id is placed
        // right after the device id revision.
        body.setAuthBeforeIssue(false);
        body.setGooglePlayDeviceId("G1");
        xml = body.toXml();
        assertTrue(xml, xml.contains("<deviceidrevision>R1</deviceidrevision><googleplaydeviceid>G1</googleplaydeviceid><licenses>"));
        assertFalse(xml, xml.contains("authbeforeissue") || xml.contains("publickeypin"));
    }

    @Test
    public void aConfirmationNamesTheLicencesByContentAndLicenceId() {
        // A confirmation keeps only the content id and licence id of each licence, dropping
        // policy, user and password; the second licence shows that a null content id is left out
        // while an empty licence id is still written as an empty tag.
        LicenseRequestBody body = body(LicenseRequestBody.RequestType.confirm, licence("255", "7", "L1", "u", "p"),
                licence(null, null, "", null, null));
        body.setClientSpecInfoGetId("C1");
        // The client spec id comes after the licences, and a confirmation carries no user agent or
        // device id revision.
        assertEquals(HEAD + SERVICE + "<reqtype>confirm</reqtype>" + MACHINE
                + "<licenses><license><contentid>255</contentid><licenseid>L1</licenseid></license>"
                + "<license><licenseid></licenseid></license></licenses><clientspecinfogetid>C1</clientspecinfogetid></reqbody>",
                body.toXml());
    }

    @Test
    public void anAuthUrlRequestNamesOnlyTheFirstContent() {
        // An authurl request is sent as reqtype get and carries only the first licence's content
        // id: 256, all licence ids and the machine block are left out.
        LicenseRequestBody body = body(LicenseRequestBody.RequestType.authurl, licence("255", "7", "L1", null, null),
                licence("256", "7", "L2", null, null));
        assertEquals(HEAD + SERVICE + "<reqtype>get</reqtype><authurl><contentid>255</contentid></authurl></reqbody>",
                body.toXml());
    }

    @Test
    public void aDeviceValidationAddsTheIdAndRevisionToTheInquiry() {
        // The device's first constructor argument is what the expected XML reports as attribute
        // APP02, and its id is reported as APP01.
        AppDefinedDevice device = new AppDefinedDevice("SIM", "S1", "app", "1.0", "", "CypherGuard SDK", "1.0.0");
        device.setId("ID1");
        device.setAlias("A1");
        device.setDeviceId("D1");
        device.setRevision("R1");
        // Validate mode adds a validate block holding the device id and revision; the alias
        // follows the library block.
        DeviceRequestBody body = new DeviceRequestBody(DeviceRequestBody.CheckMode.validate);
        body.setServerName("S1");
        body.setDeviceInfo(new AppClientSpec(device));
        assertEquals(HEAD + "<reqtype>validate</reqtype><authid>YOUR_AUTH_ID</authid><serviceid>S1</serviceid>"
                + "<scheme>APP</scheme><app><name>app</name><versionname>1.0</versionname></app>"
                + "<library><name>CypherGuard SDK</name><version>1.0.0</version></library><alias>A1</alias>"
                + "<validate><deviceid>D1</deviceid><revision>R1</revision></validate>"
                + "<device><attribute><code>APP01</code><value>ID1</value></attribute>"
                + "<attribute><code>APP02</code><value>SIM</value></attribute></device></reqbody>", body.toXml());

        // The inquiry uses an Android device spec: its scheme is AND, its app part also has a
        // version number, and the first device attribute, AND01, carries the build's manufacturer,
        // so the expected text only goes that far.
        body = new DeviceRequestBody(DeviceRequestBody.CheckMode.inquiry);
        body.setServerName("S1");
        body.setDeviceInfo(new AndroidClientSpec(new AndroidDevice("S1", "app", "1.0", "1", "CypherGuard SDK", "1.0.0")));
        String xml = body.toXml();
        assertTrue(xml, xml.startsWith(HEAD + "<reqtype>inquiry</reqtype>"));
        assertTrue(xml, xml.contains("<scheme>AND</scheme><app><name>app</name><versionname>1.0</versionname>"
                + "<versionnumber>1</versionnumber></app><library><name>CypherGuard SDK</name><version>1.0.0</version>"
                + "</library><device><attribute><code>AND01</code><value>" + Build.MANUFACTURER + "</value></attribute>"));
        // Without validate mode there is no validate block.
        assertFalse(xml, xml.contains("<validate>"));
    }
}
