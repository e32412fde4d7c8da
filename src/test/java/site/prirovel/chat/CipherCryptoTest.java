/*
 * Unit checks of CipherCrypto's static helpers and its Identity type. They cover base32 passkeys
 * and how they are normalized, validated and formatted, the safety number and confirmation code
 * derived from them, and the path from proof to session key to packet encryption between two
 * identities built from one passkey. Each test makes its own inputs, so none depends on another's
 * state.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherCryptoTest {
    @Test public void passkeyRoundTripsThroughBase32() {
        String passkey = CipherCrypto.passkey();
        byte[] raw = CipherCrypto.decodeBase32(passkey);
        assertEquals(16, raw.length);
        assertEquals(passkey, CipherCrypto.encodeBase32(raw));
        assertTrue(CipherCrypto.valid(passkey));
        // The base32 alphabet is A–Z and 2–7, so '8' makes decoding throw instead of being
        // skipped.
        assertThrows(IllegalArgumentException.class, () -> CipherCrypto.decodeBase32("AB8"));
    }

    @Test public void normalizeValidAndFormatFollowTheSecretsRules() {
        // Normalizing drops the hyphen, space and tab, upper-cases the letters and reads 0 as O
        // and 1 as I, so "ab-0 1\tc" becomes ABOIC.
        assertEquals("ABOIC", CipherCrypto.normalize("ab-0 1\tc"));
        String passkey = CipherCrypto.encodeBase32(new byte[16]);
        assertTrue(CipherCrypto.valid(passkey.toLowerCase()));
        // The last character holds 3 data bits and 2 zero bits: B (index 1) can't end a secret.
        assertFalse(CipherCrypto.valid(passkey.substring(0, 25) + "B"));
        // E is index 4, binary 00100, and its two low bits are zero, so it may end a secret.
        assertTrue(CipherCrypto.valid(passkey.substring(0, 25) + "E"));
        // 25 characters are refused, because a secret is exactly 26.
        assertFalse(CipherCrypto.valid(passkey.substring(1)));
        // This is still 26 characters long, but '8' is not a base32 character.
        assertFalse(CipherCrypto.valid(passkey.substring(0, 24) + "8A"));
        // Formatting groups the 26 characters as four fives and a final six, joined by hyphens.
        // Input that is not 26 characters after normalizing, like a-b-c, comes back normalized but
        // ungrouped.
        assertEquals("AAAAA-AAAAA-AAAAA-AAAAA-AAAAAA", CipherCrypto.formatPasskey(passkey));
        assertEquals("ABC", CipherCrypto.formatPasskey("a-b-c"));
    }

    @Test public void safetyNumberIsTheSameFromBothSides() throws Exception {
        String number = CipherCrypto.sessionSafetyNumber("room", "keyA", "keyB");
        // Swapping the two public keys gives the same number, so both peers read one value
        // whatever their role. A different room name changes it.
        assertEquals(number, CipherCrypto.sessionSafetyNumber("room", "keyB", "keyA"));
        // Twelve groups of five digits, 60 digits in all, separated by single spaces.
        assertTrue(number, number.matches("\\d{5}( \\d{5}){11}"));
        assertNotEquals(number, CipherCrypto.sessionSafetyNumber("other", "keyA", "keyB"));
    }

    @Test public void identitiesOfOneSecretProveAndAgreeOnTheSessionKey() throws Exception {
        String passkey = CipherCrypto.passkey();
        CipherCrypto.Identity owner = new CipherCrypto.Identity(passkey), guest = new CipherCrypto.Identity(passkey);
        assertEquals(owner.locator, guest.locator);
        assertTrue(owner.verify("join|x", guest.proof("join|x")));
        assertFalse(owner.verify("join|y", guest.proof("join|x")));
        assertFalse(new CipherCrypto.Identity(CipherCrypto.passkey()).verify("join|x", guest.proof("join|x")));
        // Each side passes the other's key first and then the same owner-then-guest pair, so both
        // derive one key. A 65-byte value in place of the peer key is refused with
        // IllegalArgumentException.
        byte[] ownerKey = owner.sessionKey(guest.publicKey, owner.publicKey, guest.publicKey);
        byte[] guestKey = guest.sessionKey(owner.publicKey, owner.publicKey, guest.publicKey);
        assertArrayEquals(ownerKey, guestKey);
        assertThrows(IllegalArgumentException.class, () -> owner.sessionKey(CipherCrypto.b64(new byte[65]), "a", "b"));

        // A packet is bound to both the key and the locator: decrypting it under another locator,
        // or with a key the sender did not use, throws.
        JSONObject packet = CipherCrypto.encrypt(ownerKey, owner.locator, new JSONObject().put("text", "hi"));
        assertEquals("hi", CipherCrypto.decrypt(guestKey, guest.locator, packet).getString("text"));
        assertThrows(Exception.class, () -> CipherCrypto.decrypt(guestKey, "another room", packet));
        assertThrows(Exception.class, () -> CipherCrypto.decrypt(new byte[32], guest.locator, packet));
    }

    @Test public void confirmationCodeIgnoresFormatting() {
        String passkey = CipherCrypto.passkey();
        String code = CipherCrypto.confirmationCode(passkey);
        assertTrue(code.matches("\\d{3}-\\d{3}"));
        // The code comes from the normalized passkey, so the hyphenated lower-case form gives the
        // same two groups of three digits.
        assertEquals(code, CipherCrypto.confirmationCode(CipherCrypto.formatPasskey(passkey).toLowerCase()));
    }
}
