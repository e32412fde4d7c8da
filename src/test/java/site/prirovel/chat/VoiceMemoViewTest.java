/*
 * Tests VoiceMemoView.sampleRate, which is expected to give the rate of a voice memo WAV, or 0
 * when the memo is refused. The tests build a well-formed header and then change one field at a
 * time to check which rules reject it. They cover the rate range, the format fields, the
 * consistency of the size fields, and limits on length and byte count.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMemoViewTest {
    /** A mono 16-bit PCM WAV of this many frames, with the header fields that sampleRate checks. */
    private static ByteBuffer wav(int rate, int frames) {
        // A 44-byte header plus 2 bytes per mono 16-bit frame; wav(8000, 100) is 244 bytes, with
        // 236 at offset 4, 16000 as the byte rate and 200 as the data size.
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0, 0x46464952).putInt(4, frames * 2 + 36).putInt(8, 0x45564157).putInt(12, 0x20746d66)
                .putInt(16, 16).putShort(20, (short) 1).putShort(22, (short) 1).putInt(24, rate).putInt(28, rate * 2)
                .putShort(32, (short) 2).putShort(34, (short) 16).putInt(36, 0x61746164).putInt(40, frames * 2);
        // The absolute puts leave the position at 0, and array() returns the whole backing array,
        // so tests can chain further puts on the result.
        return wav;
    }

    @Test public void acceptsOnlyMonoSixteenBitPcmWithConsistentHeaderFields() {
        assertEquals(8000, VoiceMemoView.sampleRate(wav(8000, 8000).array()));
        assertEquals(48000, VoiceMemoView.sampleRate(wav(48000, 100).array()));
        // Rates just outside 8000 to 48000 give 0.
        assertEquals(0, VoiceMemoView.sampleRate(wav(7999, 100).array()));
        assertEquals(0, VoiceMemoView.sampleRate(wav(48001, 100).array()));
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 100).putShort(22, (short) 2).array()));
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 100).putShort(34, (short) 8).array()));
        // A byte rate of 8000 where 8000 Hz × 2 bytes needs 16000 must be refused.
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 100).putInt(28, 8000).array()));
        // The declared data size of 202 exceeds the 200 bytes present.
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 100).putInt(40, 202).array()));
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 100).putInt(4, 200).array()));
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 100).putInt(36, 0).array()));
    }

    @Test public void limitsLengthToThirtySecondsAndFiveHundredTwelveKiB() {
        assertEquals(8000, VoiceMemoView.sampleRate(wav(8000, 240_000).array()));
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 240_001).array()));
        // 262,123 frames make 524,246 data bytes plus 44 header bytes, 524,290 in all, two bytes
        // over 512 KiB (524,288), while at 16000 Hz they last only about 16.4 s, so only the byte
        // limit rejects this memo.
        assertEquals(0, VoiceMemoView.sampleRate(wav(16000, 262_123).array()));
        // A memo with no frames, and a null array, both give 0.
        assertEquals(0, VoiceMemoView.sampleRate(wav(8000, 0).array()));
        assertEquals(0, VoiceMemoView.sampleRate(null));
    }
}
