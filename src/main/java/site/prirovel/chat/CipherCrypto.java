/*
 * Generates and checks human-readable passkeys, derives an identity and session keys from them,
 * and seals JSON payloads with AES-GCM. A passkey is 16 random bytes in a Base32 alphabet. Its
 * normalized form yields a hashed locator and a PBKDF2 auth key, and `Identity` pairs these with a
 * fresh P-256 key pair. `sessionKey` runs ECDH with a peer's 65-byte public key and passes the
 * secret through HKDF salted with the auth key. The result is the AES key that `encrypt` and
 * `decrypt` use for one session. `sessionSafetyNumber` and `confirmationCode` turn hashes into
 * short digit strings for people to compare.
 */
package site.prirovel.chat;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class CipherCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Each character's index is its 5-bit value, so `indexOf` doubles as the decoder.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }
    /**
     * URL-safe, unpadded, single-line Base64, so results can sit in JSON and identifiers without
     * escaping.
     */
    static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    static byte[] unb64(String text) { return Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    /**
     * 12 random bytes always encode to exactly 16 Base64 characters, with no padding.
     */
    static String randomId() { byte[] bytes = new byte[12]; RANDOM.nextBytes(bytes); return b64(bytes); }

    /**
     * Feeds bytes into a bit accumulator and emits a character for every complete 5 bits, most
     * significant first; only the low `bits` bits of `value` matter.
     */
    static String encodeBase32(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int value = 0;
        int bits = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 255);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET.charAt((value >>> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // The remaining 1–4 bits are left-aligned into a final character with zero fill: 16 bytes
        // are 128 bits, giving 25 full characters plus one holding 3 bits.
        if (bits > 0) out.append(ALPHABET.charAt((value << (5 - bits)) & 31));
        return out.toString();
    }

    /**
     * Reverses `encodeBase32` after normalizing; trailing bits that do not fill a byte are
     * dropped, so 26 characters (130 bits) give back 16 bytes.
     */
    static byte[] decodeBase32(String text) {
        String clean = normalize(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value = 0;
        int bits = 0;
        for (int i = 0; i < clean.length(); i++) {
            int digit = ALPHABET.indexOf(clean.charAt(i));
            if (digit < 0) throw new IllegalArgumentException("Invalid Base32 character: " + clean.charAt(i));
            value = (value << 5) | digit;
            bits += 5;
            while (bits >= 8) {
                out.write((value >>> (bits - 8)) & 255);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    /**
     * 16 random bytes give a 26-character passkey; the raw bytes are zeroed once encoded.
     */
    static String passkey() { byte[] raw = new byte[16]; RANDOM.nextBytes(raw); String result = encodeBase32(raw); Arrays.fill(raw, (byte) 0); return result; }

    static String normalize(String text) {
        if (text == null) return "";
        // Strips whitespace and hyphens, uppercases, and maps the digits 0 and 1 to O and I, which
        // are absent from the alphabet; null gives an empty string.
        return text.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "").replace('0', 'O').replace('1', 'I');
    }

    /**
     * Only a 26-character normalized key is grouped, as 5-5-5-5-6 with hyphens; any other length
     * comes back normalized but ungrouped.
     */
    static String formatPasskey(String text) {
        String clean = normalize(text);
        if (clean.length() != 26) return clean;
        return clean.substring(0, 5) + "-" + clean.substring(5, 10) + "-" + clean.substring(10, 15)
                + "-" + clean.substring(15, 20) + "-" + clean.substring(20, 26);
    }

    static boolean valid(String text) {
        String clean = normalize(text);
        if (clean.length() != 26) return false;
        for (int i = 0; i < clean.length(); i++) if (ALPHABET.indexOf(clean.charAt(i)) < 0) return false;
        // The last character carries 3 data bits shifted left by 2, so a genuine passkey's final
        // index has its two low bits clear.
        return ALPHABET.indexOf(clean.charAt(25)) % 4 == 0;
    }

    /**
     * Sorting the two keys first makes both peers hash the same string whatever order they pass
     * them in.
     */
    static String sessionSafetyNumber(String sessionId, String first, String second) throws Exception {
        String firstKey = first.compareTo(second) < 0 ? first : second;
        String secondKey = first.compareTo(second) < 0 ? second : first;
        byte[] digest = sha256(utf8("prirovel/safety/v1/" + sessionId + "/" + firstKey + "/" + secondKey));
        // SHA-256 read as an unsigned integer has at most 78 decimal digits, so left-padding to 78
        // gives a fixed width.
        String number = new BigInteger(1, digest).toString();
        StringBuilder padded = new StringBuilder();
        for (int i = number.length(); i < 78; i++) padded.append('0');
        padded.append(number);
        StringBuilder result = new StringBuilder();
        // Only the first 60 of the 78 digits are shown, as twelve space-separated groups of five.
        for (int i = 0; i < 60; i += 5) {
            if (i > 0) result.append(' ');
            result.append(padded, i, i + 5);
        }
        return result.toString();
    }

    static String confirmationCode(String transcript) {
        try {
            byte[] raw = sha256(utf8("prirovel/check/v1/" + normalize(transcript)));
            // The first four digest bytes form an unsigned big-endian 32-bit value; `% 1_000_000`
            // and `%06d` make six digits, e.g. 42 gives "000-042".
            long value = ((((long) (raw[0] & 255)) << 24) | (((long) (raw[1] & 255)) << 16)
                    | (((long) (raw[2] & 255)) << 8) | (long) (raw[3] & 255)) & 0xffffffffL;
            String digits = String.format(Locale.US, "%06d", value % 1_000_000L);
            return digits.substring(0, 3) + "-" + digits.substring(3);
        } catch (Exception ignored) { return "000-000"; }
    }

    static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }
    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * HKDF-SHA256 extract, then a single expand block T(1) = HMAC(PRK, info || 0x01), so the
     * output is always 32 bytes.
     */
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info) throws Exception {
        byte[] prk = hmac(salt, ikm);
        byte[] t = hmac(prk, concat(info, new byte[]{1}));
        Arrays.fill(prk, (byte) 0);
        return t;
    }

    /**
     * PBKDF2-HMAC-SHA256 with 250,000 iterations and a 256-bit output; API 26 and later use the
     * platform factory, and earlier versions use the loop below.
     */
    private static byte[] authKey(String passkey, byte[] salt) throws Exception {
        if (Build.VERSION.SDK_INT >= 26) {
            PBEKeySpec spec = new PBEKeySpec(passkey.toCharArray(), salt, 250_000, 256);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } finally { spec.clearPassword(); }
        }
        byte[] password = utf8(passkey);
        // One 32-byte HMAC-SHA256 block covers the whole 256-bit key, so only block index 1
        // (big-endian) is computed.
        byte[] block = concat(salt, new byte[]{0,0,0,1});
        byte[] u = hmac(password, block);
        byte[] out = u.clone();
        for (int i = 1; i < 250_000; i++) {
            byte[] next = hmac(password, u);
            Arrays.fill(u, (byte) 0);
            u = next;
            // Each iteration's HMAC is XORed into the running result, following the PBKDF2 F
            // function.
            for (int j = 0; j < out.length; j++) out[j] ^= u[j];
        }
        Arrays.fill(password, (byte) 0); Arrays.fill(u, (byte) 0); Arrays.fill(block, (byte) 0);
        return out;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Right-aligns a `BigInteger` into 32 bytes: a 33-byte array with a sign byte copies from
     * offset 1, and a 31-byte array lands at offset 1 behind a zero.
     */
    private static byte[] fixed32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int source = Math.max(0, raw.length - 32);
        int destination = Math.max(0, 32 - raw.length);
        System.arraycopy(raw, source, out, destination, Math.min(32, raw.length));
        return out;
    }

    /**
     * Uncompressed SEC1 point encoding: 0x04, then X and Y, each 32 bytes.
     */
    private static byte[] publicBytes(ECPublicKey key) {
        byte[] x = fixed32(key.getW().getAffineX());
        byte[] y = fixed32(key.getW().getAffineY());
        byte[] out = new byte[65];
        out[0] = 4;
        System.arraycopy(x, 0, out, 1, 32);
        System.arraycopy(y, 0, out, 33, 32);
        return out;
    }

    /**
     * A random 12-byte IV per packet with a 128-bit tag; the session id is authenticated but not
     * encrypted, so it must match on decryption.
     */
    static JSONObject encrypt(byte[] key, String sessionId, JSONObject payload) throws Exception {
        byte[] iv = new byte[12]; RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(utf8("prirovel/packet/v1/" + sessionId));
        return new JSONObject().put("type", "packet").put("iv", b64(iv))
                .put("ciphertext", b64(cipher.doFinal(utf8(payload.toString()))));
    }

    /**
     * `doFinal` throws if the ciphertext, IV, key or session id differ from the ones used to seal,
     * so a mismatch never yields a payload.
     */
    static JSONObject decrypt(byte[] key, String sessionId, JSONObject packet) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, unb64(packet.getString("iv"))));
        cipher.updateAAD(utf8("prirovel/packet/v1/" + sessionId));
        return new JSONObject(new String(cipher.doFinal(unb64(packet.getString("ciphertext"))), StandardCharsets.UTF_8));
    }

    /**
     * `auth` is not final so `clear` can zero it; the locator and auth key depend only on the
     * passkey, while `pair` is new on each construction.
     */
    static final class Identity {
        final String locator; final KeyPair pair; final String publicKey; byte[] auth;
        Identity(String passkey) throws Exception {
            String normalized = normalize(passkey);
            locator = b64(sha256(utf8("prirovel/locator/v1/" + normalized)));
            // Salting with the locator ties the auth key to this passkey's locator.
            auth = authKey(normalized, utf8("prirovel/auth/v1/" + locator));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            pair = generator.generateKeyPair();
            publicKey = b64(publicBytes((ECPublicKey) pair.getPublic()));
        }
        String proof(String nonce) throws Exception { return b64(hmac(auth, utf8(nonce))); }
        /**
         * `MessageDigest.isEqual` compares the expected and supplied HMACs in time that does not
         * depend on where they differ.
         */
        boolean verify(String nonce, String proof) throws Exception { return MessageDigest.isEqual(hmac(auth, utf8(nonce)), unb64(proof)); }
        byte[] sessionKey(String peerPublicKey, String ownerPublicKey, String guestPublicKey) throws Exception {
            byte[] peer = unb64(peerPublicKey);
            // Only the 65-byte uncompressed form is accepted; anything else is rejected before key
            // agreement.
            if (peer.length != 65 || peer[0] != 4) throw new IllegalArgumentException("Invalid peer key");
            ECParameterSpec parameters = ((ECPublicKey) pair.getPublic()).getParams();
            // The peer point is rebuilt with this identity's own curve parameters, so both keys
            // share secp256r1.
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peer, 1, 33)), new BigInteger(1, Arrays.copyOfRange(peer, 33, 65)));
            ECPublicKey valid = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pair.getPrivate()); agreement.doPhase(valid, true);
            byte[] raw = agreement.generateSecret();
            // The auth key salts HKDF, and the info string binds the locator and both public keys,
            // the owner's first on both peers. Without the auth key, the ECDH secret alone does not
            // give the session key.
            byte[] key = hkdf(raw, auth, utf8("prirovel/session/v1/" + locator + "/" + ownerPublicKey + "/" + guestPublicKey));
            Arrays.fill(raw, (byte) 0); return key;
        }
        /**
         * Zeroes the auth key in place; later `proof`, `verify` or `sessionKey` calls would use
         * the zeroed bytes.
         */
        void clear() { Arrays.fill(auth, (byte) 0); }
    }
}
