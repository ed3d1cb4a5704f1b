package shadows.drm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;

/**
 * Stand-in for the native crypto of CryptoJni: hashes, HMACs and random bytes are the JDK's
 * (java.security, javax.crypto). Algorithms arrive as CryptoAlgorithm ordinals. The request and
 * response XML ciphers are the licence server's protocol, whose keys cannot be had: they fail.
 */
@Implements(CryptoJni.class)
public class ShadowCryptoJni {
    private static final SecureRandom secureRandom = new SecureRandom();
    private static final Random random = new Random();

    private static String digestName(int algo) {
        switch (CryptoJni.CryptoAlgorithm.values()[algo]) {
            case eSHA256:
                return "SHA-256";
            case eSHA1:
                return "SHA-1";
            case eSHA224:
                return "SHA-224";
            default:
                return null;
        }
    }

    /**
     * The hash algorithms digest the data (mode nothing); null for an algorithm with no JDK digest.
     */
    @Implementation
    protected byte[] encryptoDataJni(int algo, int mode, byte[] key, byte[] iv, byte[] dat) {
        String name = digestName(algo);
        try {
            return name == null ? null : MessageDigest.getInstance(name).digest(dat);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    protected byte[] createHMACJni(int algo, byte[] key, byte[] dat) {
        String name = digestName(algo);
        if (name == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("Hmac" + name.replace("-", ""));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(dat);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    protected byte[] createCRandomByteJni(int length) {
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    @Implementation
    protected byte[] createRandomByteJni(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    @Implementation
    protected int encryptoRequestXMLJni(String data, byte[] publickey, byte[] iv, String[] pass) {
        return 0;
    }

    @Implementation
    protected int decryptoResponseXMLJni(String data, byte[] key, byte[] iv, String[] uid) {
        return 0;
    }
}
