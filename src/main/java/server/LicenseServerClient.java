/*
 * Carries every exchange with the licence server as one HTTP POST of an XML message. The public
 * key request goes out and comes back as plain XML. Every other request goes through exchange,
 * which posts it, requires an encrypted data and IV pair in the reply and decrypts it with the key
 * the caller gave. ReplyParser then reads the decrypted text into the reply type. Network failures
 * become ServerException 603 and unreadable replies 508. Error codes inside replies become
 * ServerResultException only where a method checks them.
 */
package server;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.XmlCryptoService;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.DeviceRequestBody;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.LicenseRequests;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.LicenseServerRequest;
import jp.co.ralbedor.cypherguardpdf.R;
import keys.PublicKeyInfo;
import logging.Logger;
import message.ServerResponse;
import model.ClientSpec;
import response.DeviceInfo;
import response.LicenseInfo;
import vallerex.support.MessageBundle;

/**
 * Sends the licence requests (LicenseRequests) to the licence server over HTTP(S) and reads its
 * replies (ReplyParser). The server's address is a setting: the string resource
 * license_server_url, unless the default shared preferences hold another under the same key.
 * A request's body is encrypted with the caller's random key, which the public key of the server
 * (PublicKeyManager) wraps; the reply, in the same envelope, is decrypted with that key.
 */
public class LicenseServerClient {
    /**
     * One shared client. It holds no other state, so every call reads the server address afresh.
     */
    private static final LicenseServerClient instance = new LicenseServerClient();

    public static LicenseServerClient getInstance() {
        return instance;
    }

    /**
     * The server's address, which keys the public keys it has sent.
     */
    public String getServerKey() {
        // Read on every post, so a changed preference takes effect on the next request.
        Context context = ValleRexManager.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("license_server_url", context.getString(R.string.license_server_url));
    }

    /**
     * Null when the server cannot be reached or its reply read.
     */
    public PublicKeyInfo getPublicKeyInfo() {
        try {
            // Posted through post, not exchange, so the reply is read as plain XML with no
            // decryption. Only ServerException is caught; it is logged with its code and turned
            // into null.
            return new ReplyParser(post(LicenseRequests.createEmptyResponse())).parse(new PublicKeyInfo());
        } catch (ServerException e) {
            Logger.error("LicenseServerClient", "public key: " + e.getErrorCode());
            return null;
        }
    }

    /**
     * The server's error for a code of its replies; null for 0.
     */
    public ServerResultException getResultException(int code) {
        // Only non-zero codes make an error, so callers can pass in a reply's code and throw the
        // result when it is not null.
        if (code == 0) {
            return null;
        }
        // The message comes from CA_ERROR, filled with the library version and the code as text.
        // The code itself is kept in the exception.
        return new ServerResultException(code, MessageBundle.getMessage("CA_ERROR", ValleRexManager.getVersion(),
                String.valueOf(code)));
    }

    public Service2 requestService(String serviceId, byte[] key) throws ServerException, ServerResultException {
        // Unlike requestLicenses, this method checks no reply error code. Service2 has no error
        // field, so the reply is read only for its id, name and key.
        String reply = exchange(LicenseRequests.requestService(serviceId, key), key);
        return reply == null ? null : new ReplyParser(reply).parse(new Service2());
    }

    /**
     * Null when the request cannot be made or its reply decrypted; a reply with an error code
     * throws it.
     */
    public LicenseInfo requestLicenses(String serviceId, byte[] key, String machineId, String revision, List items,
            Date date, boolean authBeforeIssue, String googlePlayDeviceId) throws ServerException, ServerResultException {
        // The same key goes to the request factory and to exchange, which decrypts the reply with
        // it.
        String reply = exchange(LicenseRequests.requestLicense(serviceId, key, machineId, revision, items, date,
                authBeforeIssue, googlePlayDeviceId), key);
        if (reply == null) {
            return null;
        }
        LicenseInfo info = new ReplyParser(reply).parse(new LicenseInfo());
        // Only the reply's top-level code is checked here; each License2 in items carries its own
        // errorCode for the caller to inspect. The throw never receives null, because
        // getResultException returns null only for 0.
        if (info.getErrorCode() != 0) {
            throw getResultException(info.getErrorCode());
        }
        return info;
    }

    /**
     * The decrypted reply, null when there is none.
     */
    public String confirmLicense(String serviceId, byte[] key, String machineId, List items, Date date,
            String clientSpecInfoGetId) throws ServerException, ServerResultException {
        // Returned as raw decrypted XML; the caller does the parsing.
        return exchange(LicenseRequests.requestConfirm(serviceId, key, machineId, items, date, clientSpecInfoGetId), key);
    }

    /**
     * The decrypted reply to the authurl request for the item's content, null when there is none.
     */
    public String requestReply(String serviceId, byte[] key, License2 item) throws ServerException, ServerResultException {
        return exchange(LicenseRequests.requestAuthUrl(serviceId, key, item), key);
    }

    public DeviceInfo requestDevice(String serviceId, byte[] key, ClientSpec device, DeviceRequestBody.CheckMode mode)
            throws ServerException, ServerResultException {
        String reply = exchange(LicenseRequests.requestDeviceId(serviceId, key, device, mode), key);
        // Error codes stay in the DeviceInfo, for the caller to test with hasError.
        return reply == null ? null : new ReplyParser(reply).parse(new DeviceInfo());
    }

    /**
     * Null when the request could not be encrypted (the factories return null then) or the reply
     * decrypted; a reply with no encrypted data fails.
     */
    private String exchange(ServerResponse request, byte[] key) throws ServerException {
        if (request == null) {
            return null;
        }
        // The outer reply is plain XML read into LicenseServerRequest, whose fields hold the
        // encrypted data and the IV.
        LicenseServerRequest reply = new ReplyParser(post(request)).parse(new LicenseServerRequest());
        // Both parts are needed to decrypt, so a reply missing either one fails with 508 instead
        // of returning null.
        if (reply.getEncryptedData() == null || reply.getIv() == null) {
            throw new ServerException(508, MessageBundle.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
        }
        // A one-element array used as an out parameter: decryptResponse stores the text in xml[0]
        // and reports success through its return value.
        String[] xml = new String[1];
        if (!new XmlCryptoService().decryptResponse(reply.getEncryptedData(), key, reply.getIv(), xml)) {
            // A failed decryption gives null, the same result as a request that was never made.
            return null;
        }
        return xml[0];
    }

    private String post(ServerResponse message) throws ServerException {
        try {
            // Opens a new connection on each call, to the address read now. A malformed address
            // throws MalformedURLException, an IOException, and so becomes 603.
            HttpURLConnection connection = (HttpURLConnection) new URL(getServerKey()).openConnection();
            // Allows at most 10 seconds to connect and 30 seconds for each read. A timeout is an
            // IOException and becomes 603.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // The body is written and its stream closed before the response code is asked for, so
            // the request is complete when the reply is awaited.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.toXml().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails with 603 before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ServerException(603, MessageBundle.getMessage("LI_LICSVR_INET_ERROR"));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; the buffer is
                // never empty, so read does not return 0 early.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The reply is decoded as UTF-8 whatever charset its headers name.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new ServerException(603, MessageBundle.getMessage("LI_LICSVR_INET_ERROR"), e);
        }
    }
}
