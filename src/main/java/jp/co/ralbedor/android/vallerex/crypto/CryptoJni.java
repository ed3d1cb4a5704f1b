/*
 * Exposes native cryptographic routines to Java: XML request and response encryption, RSA
 * public-key encryption, symmetric encryption, HMAC, Base64 and random bytes. Enum arguments are
 * passed as ordinal(), so the order of the constants must match what the native code expects. The
 * XML methods turn the native int result into a boolean.
 */
package jp.co.ralbedor.android.vallerex.crypto;

public class CryptoJni {

	// アルゴリズムの種類を示す
	public enum CryptoAlgorithm {
		/*! Key Length: 128 */
		eAES128,
		/*! Key Length: 256 */
		eAES256,
		/**
		 * The constants after the AES entries name hash and checksum algorithms; eSHA256 is sent
		 * to native code as ordinal 2.
		 */
		eSHA256,
		eCRC32,
		eSHA1   ,
		eSHA224 ,
	}

	// 暗号モードの種類を示す
	public enum CipherMode {
		/**
		 * The placeholder takes ordinal 0, so eAES_CBC is sent as 1 and eAES_ECB as 5.
		 */
		nothing,
		/*! AES CBC Mode */
		eAES_CBC,
		/*! AES CBC Mode With Ciphertext Stealing */
		eAES_CBC_CTS,
		/*! AES CBC Mode With PKCS7 Padding */
		eAES_CBC_PKCS7,
		/*! AES CFB Mode */
		eAES_CFB,
		/*! AES ECB Mode */
		eAES_ECB,

	}

	protected boolean decryptResponseXml( String data, byte[] key, byte[] iv, String[] uid )
	{
		// Only a native result of exactly 1 counts as success; any other value gives false.
		return ( decryptoResponseXMLJni(data, key, iv, uid ) == 1);
	}

	protected boolean encryptRequestXml( String data, byte[] publickey, byte[] iv, String[] pass )
	{
		return ( encryptoRequestXMLJni(data, publickey, iv, pass ) == 1);
	}

	public byte[] encryptWithPublicKey( String key, byte[] value )
	{
		return encryptoRSAPublicV2Jni(key, value);
	}

	public byte[] encryptData( CryptoAlgorithm algo, CipherMode mode, byte[] key, byte[] iv, byte[] dat )
	{
		// Both the algorithm and the mode reach native code as their ordinal numbers.
		return encryptoDataJni(algo.ordinal(), mode.ordinal(), key, iv, dat);
	}

	public byte[] createHmac( CryptoAlgorithm algo, byte[] key, byte[] dat )
	{
		return createHMACJni(algo.ordinal(), key, dat);
	}

	public byte[] encryptBase64( byte[] dat )
	{
		return encryptoBase64Jni(dat);
	}

	public byte[] createCryptoRandomBytes( int length ) {
		return createCRandomByteJni(length);
	}

	public byte[] createRandomBytes( int length ) {
		return createRandomByteJni(length);
	}

	private native byte[] encryptoRSAPublicV2Jni( String key, byte[] value );

	private native byte[] encryptoRSAPublicJni( byte[] key, byte[] value, int version );

	private native byte[] decryptoRSAPrivateJni( byte[] key, byte[] value, int version );

	private native byte[] encryptoDataJni( int algo, int mode, byte[] key, byte[] iv, byte[] dat );

	private native byte[] decryptoDataJni( int algo, int mode, byte[] key, byte[] iv, byte[] dat, int len );

	private native byte[] encryptoBase64Jni( byte[] dat );

	private native void setCRandomJni( long value );

	private native byte[] createCRandomByteJni( int length );

	private native byte[] createRandomByteJni( int length );

	private native void createCRandomDammyJni( int length, int count );

	private native byte[] createHMACJni( int algo, byte[] key, byte[] dat );

	private native int encryptoRequestXMLJni( String data, byte[] publickey, byte[] iv, String[] pass );

	private native int decryptoResponseXMLJni( String data, byte[] key, byte[] iv, String[] uid );
}
