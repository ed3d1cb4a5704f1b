/*
 * Holds each field of the key reply as a string exactly as received; nothing here parses the
 * dates, decodes the key or checks the signature. The fields are package-private, so only code in
 * the keys package can fill them, and each getter returns null for a field left unset.
 */
package keys;

/**
 * The licence server's public key as the server sends it, with the fields its signature covers.
 * Its fields are filled as the reply is parsed.
 */
public class PublicKeyInfo {
    String keyId;
    String issuer;
    String subject;
    String publicKey;
    String algorithm;
    String notBefore;
    String notAfter;
    String keyType;
    String keyUsage;
    String version;
    String signature;

    public String getKeyId() {
        return keyId;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKeyUsage() {
        return keyUsage;
    }

    public String getVersion() {
        return version;
    }

    public String getSignature() {
        return signature;
    }
}
