/*
 * Owner and guest MainActivity screens from TwoRooms go through the room's main flows. These are
 * creating a room and handling its secret, approving and refusing a join, refusing a malformed
 * secret, and delivering text with typing and new-message notices. They also cover leaving, ending
 * the room, a dropped guest reconnecting, and waiting while the Tor route is down. Each test
 * starts from both entry screens and uses later to move the main looper's clock where the app acts
 * on timers.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomTest extends TwoRooms {
    /**
     * What the Room secret dialog shows before Reveal and again after Hide.
     */
    private static final String HIDDEN = "•••• •••• •••• •••• •••• ••";

    @Test public void createShowsTheRoomAndItsSecret() {
        tap(owner, "Create Private Room");
        await(() -> shows(owner, "Room is ready"));
        tap(owner, "Room secret");
        assertTrue(texts(dialog()).contains(HIDDEN));
        tapInDialog("Reveal");
        // The revealed secret is the dialog's second text, in 5-5-5-5-6 groups of base32
        // characters.
        String secret = texts(dialog()).get(1);
        assertTrue(secret, secret.matches("[A-Z2-7]{5}(-[A-Z2-7]{5}){3}-[A-Z2-7]{6}") && CipherCrypto.valid(secret));
        assertTrue(texts(dialog()).contains(CipherCrypto.confirmationCode(secret)));
        tapInDialog("Copy");
        ClipboardManager clipboard = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the secret on the clipboard without hyphens. After 30 s of clock time it is
        // replaced with an empty text.
        assertEquals(secret.replace("-", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        later(30);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapInDialog("Hide");
        assertTrue(texts(dialog()).contains(HIDDEN));
    }

    @Test public void joinIsApprovedByTheOwner() {
        joinedRoom();
        assertTrue(field(owner).isEnabled() && field(guest).isEnabled());
    }

    @Test public void declinedJoinReturnsTheGuestWithTheRelaysMessage() {
        requestJoin(create());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> shows(guest, "The room owner declined your request") && shows(guest, "Join Private Room"));
    }

    @Test public void malformedSecretIsRefusedBeforeAnythingIsSent() {
        field(guest).setText("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY2");
        tap(guest, "Join Private Room");
        assertTrue(shows(guest, "Enter a valid 26-character room secret."));
        // The relay saw no connection, so the secret was checked before any network step.
        assertEquals(0, relay.connections());
    }

    @Test public void textReachesThePeerAndIsMarkedDelivered() {
        joinedRoom();
        later(3); // typing notices go out at most once per 2.5 s of the clock
        field(guest).setText("hello there");
        await(() -> shows(owner, "Guest is typing…"));
        tapIcon(guest, "Send message");
        // ✓✓ on the guest's side marks delivery, and sending also ends the owner's typing notice.
        await(() -> shows(owner, "hello there") && shows(guest, "✓✓") && !shows(owner, "Guest is typing…"));

        for (int i = 1; i <= 30; i++) {
            field(guest).setText("line " + i);
            tapIcon(guest, "Send message");
        }
        await(() -> shows(owner, "line 30"));
        later(1);
        // Scrolling the owner's list to the top moves the owner away from the newest line, so the
        // next message raises the new-messages notice instead of scrolling.
        AppStart.first(owner.getWindow().getDecorView(), ScrollView.class, view -> true).scrollTo(0, 0);
        field(guest).setText("while reading");
        tapIcon(guest, "Send message");
        await(() -> shows(owner, "while reading") && shows(owner, "↓ New messages"));
    }

    @Test public void leavingTellsTheOwner() {
        joinedRoom();
        // Menu item 3 leaves the room.
        roomMenu(guest, 3);
        await(() -> shows(owner, "Other person left — previous messages cleared") && shows(guest, "You left the room"));
        assertFalse(field(owner).isEnabled());
    }

    @Test public void endingTheRoomReturnsTheGuest() {
        joinedRoom();
        // Item 4 asks to end the room, and confirming sends both people back to the entry screen.
        roomMenu(owner, 4);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shows(guest, "Room ended") && shows(guest, "Join Private Room") && shows(owner, "Join Private Room"));
    }

    @Test public void droppedGuestReconnectsAndAsksAgain() {
        joinedRoom();
        relay.dropGuests();
        await(() -> shows(guest, "Connection lost — reconnecting…"));
        // Three seconds on the clock let the guest reconnect and ask again.
        later(3);
        await(TwoRooms::ownerAsked);
    }

    @Test public void roomWaitsWhileThePrivateRouteIsDown() {
        create();
        // Destroying the Tor service takes the private route down and the room waits. Recreating
        // it makes TorTransport ready, and after time passes the room waits for a peer again.
        device.tor.get().onDestroy();
        await(() -> shows(owner, "Waiting for private connection…"));
        device.tor.get().onCreate();
        await(() -> TorTransport.isReady());
        later(3);
        await(() -> shows(owner, "Waiting for another person"));
    }
}
