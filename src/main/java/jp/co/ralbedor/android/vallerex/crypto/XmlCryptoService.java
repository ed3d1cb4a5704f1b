/*
 * A thin wrapper that creates a new CryptoJni for each call. encryptRequest passes the public key
 * from PublicKeyManager in the iv argument position.
 */
package jp.co.ralbedor.android.vallerex.crypto;

import server.ServerResultException;

import jp.co.ralbedor.android.vallerex.license.manager.PublicKeyManager;

public class XmlCryptoService {

	public boolean decryptResponse(String data, byte[] key, String iv, String[] uid) {
		CryptoJni xmlCryptJni = new CryptoJni();
		// getBytes() uses the platform default charset.
		return xmlCryptJni.decryptResponseXml(data, key, iv.getBytes(),
				uid);
	}

	public boolean encryptRequest(String data, byte[] publickey, String[] pass) throws ServerResultException {
		CryptoJni xmlCryptJni = new CryptoJni();
		return xmlCryptJni.encryptRequestXml(data, publickey,
				PublicKeyManager.getInstance().getPublicKey(), pass);
	}
}
