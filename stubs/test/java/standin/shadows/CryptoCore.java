/*
 * Stand-in for the crypto core of the native library "ccc" (com.torvanix.library.CCC), which is not to be had:
 * the key, wrapping, encryption and signature formats that ShadowCCC's natives use, done with JDK primitives.
 * The stand-in server uses it too (random challenges, SHA-256, signature checks).
 *
 * Formats:
 *  - sealed box (blobs, messages, keys under a symmetric key): iv(12) || AES-GCM ciphertext with 128-bit tag;
 *    the AES key is the raw key (16, 24 or 32 bytes).
 *  - password-locked secret (PPK, NPK, password backup): salt(16) || sealed box under
 *    PBKDF2WithHmacSHA256(password, salt, 10000 iterations, 256 bits).
 *  - certificate: PEM text of the X.509 SubjectPublicKeyInfo of an EC P-256 public key (64-character lines).
 *  - encrypted private key: a sealed box of the key's PKCS#8 bytes.
 *  - key wrapped for a certificate: 0x01 || ephemeral P-256 public point (65 bytes, uncompressed) || sealed box
 *    under SHA-256(ECDH secret || ephemeral point).
 *  - key wrapped under a symmetric key: 0x02 || sealed box under that key.
 *  - signature: SHA256withECDSA, ASN.1 DER.
 */
package standin.shadows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoCore {

    private static final byte WRAPPED_FOR_CERTIFICATE = 1;
    private static final byte WRAPPED_UNDER_KEY = 2;

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int SALT_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int POINT_LENGTH = 65;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ECParameterSpec P256 = p256();

    private CryptoCore() {
    }

    /** A new random 256-bit symmetric key. */
    public static byte[] newKey() {
        return randomBytes(32);
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    // ---- sealed boxes (AES-GCM) ----

    public static byte[] seal(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = randomBytes(IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain);
        return concat(iv, sealed);
    }

    /** Opens a sealed box; a wrong key or altered data fails with AEADBadTagException. */
    public static byte[] open(byte[] key, byte[] sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("sealed data too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
        return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
    }

    // ---- password-locked secrets ----

    public static byte[] lockWithPassword(byte[] secret, String password) throws GeneralSecurityException {
        byte[] salt = randomBytes(SALT_LENGTH);
        return concat(salt, seal(passwordKey(password, salt), secret));
    }

    /** Opens a password-locked secret; a wrong password fails with AEADBadTagException. */
    public static byte[] unlockWithPassword(byte[] locked, String password) throws GeneralSecurityException {
        if (locked == null || locked.length <= SALT_LENGTH) {
            throw new GeneralSecurityException("locked data too short");
        }
        byte[] salt = Arrays.copyOf(locked, SALT_LENGTH);
        return open(passwordKey(password, salt), Arrays.copyOfRange(locked, SALT_LENGTH, locked.length));
    }

    private static byte[] passwordKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    // ---- EC P-256 keys and certificates ----

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    /** The certificate (PEM public key) of a public key. */
    public static String certificate(PublicKey publicKey) {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(publicKey.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /** The public key of a certificate (PEM text, as a String's bytes). */
    public static ECPublicKey publicKey(byte[] certificate) throws GeneralSecurityException {
        if (certificate == null) {
            throw new GeneralSecurityException("no certificate");
        }
        String pem = new String(certificate, StandardCharsets.UTF_8);
        int begin = pem.indexOf("-----BEGIN PUBLIC KEY-----");
        int end = pem.indexOf("-----END PUBLIC KEY-----");
        if (begin < 0 || end < begin) {
            throw new GeneralSecurityException("not a PEM public key");
        }
        String body = pem.substring(begin + "-----BEGIN PUBLIC KEY-----".length(), end).replaceAll("\\s", "");
        byte[] der;
        try {
            der = Base64.getDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("bad base64 in certificate", e);
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        if (!(key instanceof ECPublicKey) || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new GeneralSecurityException("not a P-256 key");
        }
        return (ECPublicKey) key;
    }

    public static ECPrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** The public key that belongs to a private key: d times the generator of P-256. */
    public static ECPublicKey publicKeyOf(ECPrivateKey privateKey) throws GeneralSecurityException {
        ECPoint point = multiply(P256.getGenerator(), privateKey.getS());
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, P256));
    }

    // ---- signatures ----

    public static byte[] sign(PrivateKey privateKey, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey, RANDOM);
        signature.update(data);
        return signature.sign();
    }

    public static boolean verify(byte[] certificate, byte[] data, byte[] signatureBytes) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey(certificate));
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // ---- key wrapping ----

    /** Wraps a secret so that only the holder of the certificate's private key can unwrap it (ECDH P-256 + AES-GCM). */
    public static byte[] wrapForCertificate(byte[] secret, byte[] certificate) throws GeneralSecurityException {
        ECPublicKey recipient = publicKey(certificate);
        KeyPair ephemeral = newKeyPair();
        byte[] point = encodePoint(((ECPublicKey) ephemeral.getPublic()).getW());
        byte[] kek = sharedKey(ephemeral.getPrivate(), recipient, point);
        return concat(new byte[]{WRAPPED_FOR_CERTIFICATE}, point, seal(kek, secret));
    }

    public static byte[] unwrapWithPrivateKey(byte[] wrapped, PrivateKey privateKey) throws GeneralSecurityException {
        if (!isWrappedForCertificate(wrapped)) {
            throw new GeneralSecurityException("not wrapped for a certificate");
        }
        byte[] point = Arrays.copyOfRange(wrapped, 1, 1 + POINT_LENGTH);
        ECPublicKey ephemeral = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(decodePoint(point), P256));
        byte[] kek = sharedKey(privateKey, ephemeral, point);
        return open(kek, Arrays.copyOfRange(wrapped, 1 + POINT_LENGTH, wrapped.length));
    }

    public static byte[] wrapUnderKey(byte[] secret, byte[] key) throws GeneralSecurityException {
        return concat(new byte[]{WRAPPED_UNDER_KEY}, seal(key, secret));
    }

    public static byte[] unwrapUnderKey(byte[] wrapped, byte[] key) throws GeneralSecurityException {
        if (!isWrappedUnderKey(wrapped)) {
            throw new GeneralSecurityException("not wrapped under a symmetric key");
        }
        return open(key, Arrays.copyOfRange(wrapped, 1, wrapped.length));
    }

    public static boolean isWrappedForCertificate(byte[] wrapped) {
        return wrapped != null && wrapped.length > 1 + POINT_LENGTH + IV_LENGTH && wrapped[0] == WRAPPED_FOR_CERTIFICATE;
    }

    public static boolean isWrappedUnderKey(byte[] wrapped) {
        return wrapped != null && wrapped.length > 1 + IV_LENGTH && wrapped[0] == WRAPPED_UNDER_KEY;
    }

    /** True for raw symmetric key material (an AES key length) as opposed to a wrapped key. */
    public static boolean isRawKey(byte[] key) {
        return key != null && (key.length == 16 || key.length == 24 || key.length == 32);
    }

    private static byte[] sharedKey(PrivateKey privateKey, PublicKey publicKey, byte[] ephemeralPoint) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(agreement.generateSecret());
        sha256.update(ephemeralPoint);
        return sha256.digest();
    }

    // ---- hashes ----

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 over the DER public key of a certificate, in lowercase hex (64 characters). */
    public static String fingerprint(byte[] certificate) throws GeneralSecurityException {
        return hex(sha256(publicKey(certificate).getEncoded()));
    }

    /** The short hash of a certificate: the first 6 hex characters of its fingerprint. */
    public static String shortHash(byte[] certificate) throws GeneralSecurityException {
        return fingerprint(certificate).substring(0, 6);
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return text.toString();
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    // ---- P-256 point arithmetic (affine), for publicKeyOf ----

    private static ECParameterSpec p256() {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ECPoint multiply(ECPoint point, BigInteger scalar) {
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int bit = scalar.bitLength() - 1; bit >= 0; bit--) {
            result = add(result, result);
            if (scalar.testBit(bit)) {
                result = add(result, point);
            }
        }
        return result;
    }

    private static ECPoint add(ECPoint a, ECPoint b) {
        if (a.equals(ECPoint.POINT_INFINITY)) {
            return b;
        }
        if (b.equals(ECPoint.POINT_INFINITY)) {
            return a;
        }
        BigInteger p = ((ECFieldFp) P256.getCurve().getField()).getP();
        BigInteger lambda;
        if (a.getAffineX().equals(b.getAffineX())) {
            if (!a.getAffineY().equals(b.getAffineY()) || a.getAffineY().signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            BigInteger x = a.getAffineX();
            lambda = x.multiply(x).multiply(BigInteger.valueOf(3)).add(P256.getCurve().getA())
                    .multiply(a.getAffineY().shiftLeft(1).modInverse(p)).mod(p);
        } else {
            lambda = b.getAffineY().subtract(a.getAffineY())
                    .multiply(b.getAffineX().subtract(a.getAffineX()).modInverse(p)).mod(p);
        }
        BigInteger x = lambda.multiply(lambda).subtract(a.getAffineX()).subtract(b.getAffineX()).mod(p);
        BigInteger y = lambda.multiply(a.getAffineX().subtract(x)).subtract(a.getAffineY()).mod(p);
        return new ECPoint(x, y);
    }

    private static byte[] encodePoint(ECPoint point) {
        return concat(new byte[]{4}, fixed32(point.getAffineX()), fixed32(point.getAffineY()));
    }

    private static ECPoint decodePoint(byte[] encoded) throws GeneralSecurityException {
        if (encoded.length != POINT_LENGTH || encoded[0] != 4) {
            throw new GeneralSecurityException("bad ephemeral point");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33)), new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65)));
    }

    private static byte[] fixed32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == 32) {
            return bytes;
        }
        byte[] fixed = new byte[32];
        if (bytes.length > 32) {
            System.arraycopy(bytes, bytes.length - 32, fixed, 0, 32);
        } else {
            System.arraycopy(bytes, 0, fixed, 32 - bytes.length, bytes.length);
        }
        return fixed;
    }
}
