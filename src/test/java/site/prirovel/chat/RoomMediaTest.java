/*
 * Two MainActivity screens, owner and guest, joined through TwoRooms, test the room's media and
 * privacy features end to end. The features are a picked photo opening on the peer, a voice memo
 * playing and seeking, a refused microphone, message timers, the shared safety code, and locking
 * the chat behind the screen lock. Picker and credential screens are answered through
 * Robolectric's started-activity shadows, the microphone through ShadowAudioRecord, and time
 * through the main looper's clock.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RoomMediaTest extends TwoRooms {
    /**
     * Serves content for uri, taps the attach icon and checks that a GET_CONTENT picker was
     * launched. It then answers the picker with uri, as if the user had chosen that file.
     */
    private void pick(Uri uri, byte[] content) {
        shadowOf(owner.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        tapIcon(owner, "Attach a photo");
        Intent picker = shadowOf(owner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(owner).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Native graphics mode makes Android's bitmap code work on the real JPEG bytes written below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void photoReachesThePeerAndOpensInThePreview() throws Exception {
        joinedRoom();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // Two flat halves of color, 160 pixels each, give the encoder a simple image that is not
        // blank.
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, x < 160 ? 0x38B28E : 0xF43F5E);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        pick(Uri.parse("content://photos/1"), jpeg.toByteArray());
        await(() -> described(guest.getWindow().getDecorView(), "View shared photo") != null);
        described(guest.getWindow().getDecorView(), "View shared photo").performClick();
        // Clicking the thumbnail on the guest's side opens a dialog holding a view described as
        // Shared photo.
        assertNotNull(described(dialog().getWindow().getDecorView(), "Shared photo"));

        // Bytes that are not an image make the owner report that the photo could not be prepared.
        pick(Uri.parse("content://photos/2"), "not a photo".getBytes(StandardCharsets.UTF_8));
        await(() -> shows(owner, "Could not prepare photo."));
    }

    @Test public void voiceMemoReachesThePeerAndPlays() {
        joinedRoom();
        shadowOf(owner.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger left = new AtomicInteger(48_000); // 3 s of 8 kHz 16-bit samples
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Returns at most the bytes still left, then 0 once all are used, so the recording
                // ends at exactly 3 s. Each buffer is filled with a simple repeating pattern.
                int read = Math.min(size, Math.max(0, left.get()));
                for (int i = 0; i < read; i++) data[offset + i] = (byte) (i * 7);
                left.addAndGet(-read);
                return read;
            }
        });
        tapIcon(owner, "Record a voice message");
        // Waiting for every sample to be read and for the recording indicator ensures the full 3 s
        // is captured before Send.
        await(() -> left.get() == 0 && shows(owner, "● Recording"));
        tapIcon(owner, "Send voice recording");
        await(() -> described(guest.getWindow().getDecorView(), "Play voice memo") != null);
        // The guest shows the memo's length of 3 s as 0:03.
        assertTrue(AppStart.texts(guest).contains("0:03"));
        tapIcon(guest, "Play voice memo");
        tapIcon(guest, "Pause voice memo");
        // After Play and then Pause, the button is described as Play voice memo again.
        assertNotNull(described(guest.getWindow().getDecorView(), "Play voice memo"));
        // Drags the seek bar as a finger would, from its start to 70% of its track.
        SeekBar seek = AppStart.first(guest.getWindow().getDecorView(), SeekBar.class, view -> true);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands at x = 1, near the start. MOVE and UP land at the left padding plus 70%
            // of the track width between the paddings, which SeekBar maps to 70% of its range.
            float x = action == MotionEvent.ACTION_DOWN ? 1 : seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.7f;
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seek.getHeight() / 2f, 0));
        }
        // 2.1 s shows as 0:02, and the label no longer reads the 0:03 total.
        assertTrue(AppStart.texts(guest).contains("0:02") && !AppStart.texts(guest).contains("0:03")); // 70% of 3 s
    }

    @Test public void refusedMicrophoneIsExplained() {
        joinedRoom();
        tapIcon(owner, "Record a voice message");
        // The denied RECORD_AUDIO result is delivered directly, as the permission dialog would
        // deliver it.
        owner.onRequestPermissionsResult(12, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows(owner, "Microphone permission is needed for voice memos."));
    }

    @Test public void messagesClearAfterTheChosenTime() {
        joinedRoom();
        tap(owner, "◷  Clears after 5m");
        // The timer menu's first item sets 30s in place of the 5m default.
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        assertTrue(shows(owner, "◷  Clears after 30s"));
        field(owner).setText("gone soon");
        tapIcon(owner, "Send message");
        await(() -> shows(guest, "gone soon") && shows(guest, "◷ 30s"));
        tap(owner, "◷  Clears after 30s");
        // Item 3 sets a different timer, one under which "kept" is still shown after the 30 s
        // below.
        shadowOf((AlertDialog) dialog()).clickOnItem(3);
        field(owner).setText("kept");
        tapIcon(owner, "Send message");
        await(() -> shows(guest, "kept"));
        // 30 s on the looper clock clears the 30s message from both screens, but not "kept".
        later(30);
        assertFalse(shows(owner, "gone soon") || shows(guest, "gone soon"));
        assertTrue(shows(owner, "kept") && shows(guest, "kept"));
    }

    @Test public void bothSidesSeeTheSameSafetyCodeAndAKeyChangeIsAnnounced() {
        joinedRoom();
        tap(owner, "Verify keys");
        // The dialog message starts with the 71-character code: twelve 5-digit groups and eleven
        // spaces.
        String code = shadowOf((AlertDialog) dialog()).getMessage().toString().substring(0, 71);
        assertTrue(code, code.matches("\\d{5}( \\d{5}){11}"));
        tap(guest, "Verify keys");
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().startsWith(code));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shows(guest, "✓ Verified"));
        // Dropping guests makes the guest reconnect, and the announcement replaces the verified
        // mark.
        relay.dropGuests();
        await(() -> shows(guest, "Encryption keys changed. Compare the new safety code.") && !shows(guest, "✓ Verified"));
    }

    @Test public void lockedChatUnlocksWithTheScreenLock() {
        joinedRoom();
        // Menu item 2 locks the chat. While the device is not secure, Unlock chat opens it without
        // asking for a credential.
        roomMenu(owner, 2);
        assertTrue(shows(owner, "Conversation locked"));
        tap(owner, "Unlock chat");
        assertFalse(shows(owner, "Conversation locked"));

        // With a secure device, pausing the activity locks the chat again, and unlocking needs the
        // device credential. A cancelled result keeps it locked, while an OK result opens it.
        shadowOf((KeyguardManager) owner.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        device.started.get(0).pause();
        assertTrue(shows(owner, "Conversation locked"));
        tap(owner, "Unlock chat");
        Intent credential = shadowOf(owner).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        shadowOf(owner).receiveResult(credential, Activity.RESULT_CANCELED, null);
        assertTrue(shows(owner, "Conversation locked"));
        tap(owner, "Unlock chat");
        shadowOf(owner).receiveResult(shadowOf(owner).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(shows(owner, "Conversation locked"));
    }
}
