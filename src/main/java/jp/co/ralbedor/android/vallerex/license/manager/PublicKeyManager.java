/*
 * Supplies the license server's public key as bytes and caches verified key information per server
 * key. On a cache miss, getPublicKey fetches the key information from LicenseServerClient.
 * verifySignature then checks the version string, joins the fields in a fixed order and has native
 * code check an RSA/SHA-256 signature over them. Only key information that passes these checks is
 * cached; a failure throws ServerResultException with code 212, 213 or 603.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import keys.PublicKeyInfo;
import server.LicenseServerClient;
import server.ServerResultException;
import vallerex.support.MessageBundle;
import vallerex.support.TextUtils2;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * 公開鍵を管理するクラス。
 */
public class PublicKeyManager {
    /**
     * 公開鍵マップ<br>
     * key : サーバーキー<br>
     * value : 公開鍵情報
     */
    private static Map keyCache;

    private static PublicKeyManager instance = new PublicKeyManager();

    private PublicKeyManager() {
        keyCache = new HashMap();
    }

    /**
     * インスタンスを取得する。
     * 
     * @return PublicKeyManager
     */
    public static PublicKeyManager getInstance() {
        return instance;
    }

    /**
     * 公開鍵情報を検証する。
     * 
     * @param publicKeyInfo
     *            公開鍵情報
     * @throws ServerResultException
     *             検証対象のバージョンが互換性のないバージョンの場合、または公開鍵情報が破損していた場合
     */
    private static void verifySignature(PublicKeyInfo publicKeyInfo) throws ServerResultException {

        // The version is checked before the signature; any other version string, compared
        // case-insensitively, fails with 212 without calling native code.
        if (!"megalodon".equalsIgnoreCase(publicKeyInfo.getVersion())) {
            // バージョンが互換性が無い場合
            String message = MessageBundle.getMessage("CA_ERROR", ValleRexManager.getVersion(),
                    String.valueOf(212));
            throw new ServerResultException(212, message);
        }
        // Signed data is the ten fields joined by NUL characters in exactly this order, ending
        // with the version and no trailing separator. Reordering fields or changing the separator
        // makes every valid signature fail with 213.
        StringBuilder sb = new StringBuilder();
        sb.append(publicKeyInfo.getKeyId());
        sb.append('\0');
        sb.append(publicKeyInfo.getIssuer());
        sb.append('\0');
        sb.append(publicKeyInfo.getSubject());
        sb.append('\0');
        sb.append(publicKeyInfo.getPublicKey());
        sb.append('\0');
        sb.append(publicKeyInfo.getAlgorithm());
        sb.append('\0');
        sb.append(publicKeyInfo.getNotBefore());
        sb.append('\0');
        sb.append(publicKeyInfo.getNotAfter());
        sb.append('\0');
        sb.append(publicKeyInfo.getKeyType());
        sb.append('\0');
        sb.append(publicKeyInfo.getKeyUsage());
        sb.append('\0');
        sb.append(publicKeyInfo.getVersion());

        int result = 0;
        try {
            // The signature arrives as hex text and is converted to raw bytes; the data is encoded
            // as UTF-8.
            result = verifyRsaSha256SignatureJni(sb.toString().getBytes("UTF-8"),
                    TextUtils2.fromHex(publicKeyInfo.getSignature()));
        } catch (UnsupportedEncodingException e) {
            throw new ServerResultException(603,
                    MessageBundle.getMessage("LI_LICSVR_INET_ERROR"), e);
        }
        // Only a native result of exactly 1 counts as verified; 0, negative or any other value is
        // treated as corrupted key information.
        if (result != 1) {
            // 公開鍵情報が破損している場合
            String message = MessageBundle.getMessage("CA_ERROR", ValleRexManager.getVersion(),
                    String.valueOf(213));
            throw new ServerResultException(213, message);
        }
    }

    /**
     * RSAのパラメータであるsignatureを使ってSHA256のダイジェストを計算し比較する。
     * 
     * @param data
     *            署名対象データ
     * @param sig
     *            電子署名
     * @return 1 : 成功（データの整合性が確認された）<br>
     *         それ以外 : 失敗
     */
    private static native int verifyRsaSha256SignatureJni(byte[] data, byte[] sig);

    /**
     * 公開鍵を取得する。
     * 
     * @return 公開鍵。取得できない場合はnull
     * @throws ServerResultException
     *             検証対象のバージョンが互換性のないバージョンの場合、または公開鍵情報が破損していた場合
     */
    public byte[] getPublicKey() throws ServerResultException {

        LicenseServerClient lsc = LicenseServerClient.getInstance();
        // The cache key is the client's current server key, so switching servers triggers a new
        // fetch and verification.
        if (keyCache.containsKey(lsc.getServerKey())) {
            // キャッシュ済みの公開鍵情報を使用
            PublicKeyInfo key = (PublicKeyInfo) keyCache.get(lsc.getServerKey());
            return TextUtils2.fromHex(key.getPublicKey());

        } else {

            PublicKeyInfo pki = lsc.getPublicKeyInfo();
            // A null result is returned without caching, so the next call asks the server again.
            if (pki == null || pki.getPublicKey() == null) {
                // サーバーから公開鍵を取得できない場合
                return null;
            }

            // サーバーから取得した公開鍵を検証
            verifySignature(pki);
            keyCache.put(lsc.getServerKey(), pki);
            return TextUtils2.fromHex(pki.getPublicKey());
        }
    }

}
