/*
 * Checks SecurityPolicy's packet rules on hand-built JSON: the message timer, the protocol and
 * sender check, the shape of media ids, and the replay window's sliding acceptance of sequence
 * numbers.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyTest {
    @Test public void messageBurnTakesOnlyTheOfferedIntegerTimers() throws Exception {
        assertEquals(30, SecurityPolicy.messageBurn(new JSONObject().put("ttl", 30)));
        assertEquals(0, SecurityPolicy.messageBurn(new JSONObject().put("ttl", 0)));
        assertEquals(3600, SecurityPolicy.messageBurn(new JSONObject().put("ttl", 3600)));
        // 45 is not an offered timer and the string "30" is not an integer, so both fall back to
        // 300, as a missing ttl does.
        assertEquals(300, SecurityPolicy.messageBurn(new JSONObject().put("ttl", 45)));
        assertEquals(300, SecurityPolicy.messageBurn(new JSONObject().put("ttl", "30")));
        assertEquals(300, SecurityPolicy.messageBurn(new JSONObject()));
    }

    @Test public void authenticatedNeedsProtocolFourAsAnIntegerFromTheSender() throws Exception {
        assertTrue(SecurityPolicy.authenticated(new JSONObject().put("protocol", 4).put("sender", "k"), "k"));
        // Only an int 4 passes. The string "4", the double 4.0 and protocol 3 are refused, and so
        // are a sender other than the expected key and a null expected key.
        assertFalse(SecurityPolicy.authenticated(new JSONObject().put("protocol", "4").put("sender", "k"), "k"));
        assertFalse(SecurityPolicy.authenticated(new JSONObject().put("protocol", 4.0).put("sender", "k"), "k"));
        assertFalse(SecurityPolicy.authenticated(new JSONObject().put("protocol", 3).put("sender", "k"), "k"));
        assertFalse(SecurityPolicy.authenticated(new JSONObject().put("protocol", 4).put("sender", "k"), "other"));
        assertFalse(SecurityPolicy.authenticated(new JSONObject().put("protocol", 4), null));
    }

    @Test public void mediaIdsAreSixteenUrlSafeCharacters() {
        assertTrue(SecurityPolicy.validMediaId(CipherCrypto.randomId()));
        assertFalse(SecurityPolicy.validMediaId("abc"));
        // abc is too short, and '+' is not a URL-safe character.
        assertFalse(SecurityPolicy.validMediaId("abcdefghijklmno+"));
        assertFalse(SecurityPolicy.validMediaId(null));
    }

    @Test public void replayWindowRefusesRepeatsOldValuesAndLongJumps() {
        SecurityPolicy.ReplayWindow window = new SecurityPolicy.ReplayWindow();
        // 0 is refused, and so is 4097 as a first value. 1000 then opens the window.
        assertFalse(window.accept(0));
        assertFalse(window.accept(4097));
        assertTrue(window.accept(1000));
        assertFalse(window.accept(1000));
        // 745 is 255 below the top of 1000 and fits. 744 is 256 below and is too old.
        assertTrue(window.accept(745));
        assertFalse(window.accept(744));
        // 5096 is 4096 above 1000 and is accepted as the new top. 9193 is 4097 above it and is too
        // far.
        assertTrue(window.accept(5096));
        assertFalse(window.accept(9193));
    }
}
