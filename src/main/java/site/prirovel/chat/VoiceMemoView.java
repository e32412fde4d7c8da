/*
 * Shows a play button, seek bar and time label for one in-memory WAV voice memo and plays it
 * through a static-mode AudioTrack. The constructor validates the bytes with sampleRate(), and
 * when it returns 0 the controls are disabled and audio stays null. toggle() builds the track
 * lazily from the bytes after offset 44 and starts a main-thread tick that copies the playback
 * head into position every 100 ms. The seek listener, tick and releaseTrack() all share position,
 * counted in frames.
 */
package site.prirovel.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.function.Predicate;

final class VoiceMemoView extends LinearLayout {
    private final int rate, frames;
    private final ChatIconButton toggle;
    private final SeekBar seek;
    private final TextView time;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Predicate<VoiceMemoView> beforePlay;
    private byte[] audio;
    private AudioTrack track;
    private int position;

    VoiceMemoView(Context context, byte[] wav, Predicate<VoiceMemoView> beforePlay) {
        super(context);
        this.beforePlay = beforePlay;
        rate = sampleRate(wav);
        // One frame is one 16-bit mono sample, so a 16044-byte file at 8000 Hz holds 8000 frames,
        // one second.
        frames = rate == 0 ? 0 : (wav.length - 44) / 2;
        audio = rate == 0 ? null : wav;
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumWidth(dp(210));

        toggle = new ChatIconButton(context, "play", "Play voice memo", 0xFF8BD8BD);
        toggle.setEnabled(rate != 0);
        addView(toggle, new LayoutParams(dp(44), dp(44)));

        seek = new SeekBar(context);
        seek.setMax(frames);
        seek.setEnabled(rate != 0);
        seek.setContentDescription("Seek voice memo");
        seek.setProgressTintList(ColorStateList.valueOf(0xFF38B28E));
        seek.setThumbTintList(ColorStateList.valueOf(0xFF8BD8BD));
        addView(seek, new LayoutParams(0, dp(44), 1f));

        time = new TextView(context);
        time.setTextColor(0xFFC9D1CC);
        time.setTextSize(11);
        addView(time, new LayoutParams(dp(38), LayoutParams.WRAP_CONTENT));
        updateProgress();

        toggle.setOnClickListener(view -> toggle());
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;
                position = progress;
                if (track != null) {
                    boolean wasPlaying = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                    track.pause();
                    // Clamped to frames-1 so dragging fully right (progress == frames) stays
                    // inside the written buffer.
                    track.setPlaybackHeadPosition(Math.min(position, Math.max(0, frames - 1)));
                    if (wasPlaying) track.play();
                }
                updateProgress();
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    // Sample rate of a mono 16-bit PCM WAV of at most 30 seconds, or 0 if the data is not one.
    static int sampleRate(byte[] wav) {
        // The 512 KiB cap bounds work before parsing; 46 bytes is the header plus one sample.
        if (wav == null || wav.length < 46 || wav.length > 512 * 1024) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157
                || buffer.getInt(12) != 0x20746d66 || buffer.getInt(16) != 16
                || buffer.getShort(20) != 1 || buffer.getShort(22) != 1
                || buffer.getShort(32) != 2 || buffer.getShort(34) != 16
                || buffer.getInt(36) != 0x61746164 || buffer.getInt(40) != wav.length - 44
                || buffer.getInt(4) != wav.length - 8 || (wav.length - 44) % 2 != 0) return 0;
        int sample = buffer.getInt(24);
        // For mono 16-bit data the byte rate must be twice the sample rate, e.g. 32000 at 16000
        // Hz.
        if (sample < 8000 || sample > 48000 || buffer.getInt(28) != sample * 2) return 0;
        // At most 30 seconds: at 8000 Hz, up to 240000 frames (480000 data bytes) pass.
        return (wav.length - 44) / 2 <= sample * 30 ? sample : 0;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void updateProgress() {
        seek.setProgress(position);
        // At position 0 the label shows the total length, e.g. 96000 frames at 16000 Hz gives
        // 0:06.
        int shown = position > 0 ? position : frames;
        // rate is 0 only for rejected data, where frames is also 0, so the label reads 0:00.
        int rateValue = rate == 0 ? 1 : rate;
        int seconds = shown / rateValue;
        time.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    private void toggle() {
        // beforePlay is consulted for pause clicks too, and a false result leaves everything
        // unchanged.
        if (audio == null || !beforePlay.test(this)) return;
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
            handler.removeCallbacks(tick);
            toggle.icon("play", "Play voice memo");
            return;
        }
        try {
            // Pausing keeps the track, so resuming continues from the paused head.
            if (track == null) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(rate)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(audio.length - 44)
                        .setTransferMode(AudioTrack.MODE_STATIC).build();
                // A short write goes to the catch, which releases the partly built track.
                if (track.write(audio, 44, audio.length - 44) != audio.length - 44) throw new IllegalStateException("Incomplete audio");
                // A position at the end, e.g. after dragging fully right, restarts from 0.
                if (position >= frames) position = 0;
                track.setPlaybackHeadPosition(position);
            }
            track.play();
            toggle.icon("pause", "Pause voice memo");
            // Removing first keeps at most one tick chain scheduled.
            handler.removeCallbacks(tick);
            handler.post(tick);
        } catch (RuntimeException ignored) {
            // Any runtime failure drops the track and resets the icon instead of propagating.
            releaseTrack();
        }
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            if (track == null) return;
            position = Math.min(frames, track.getPlaybackHeadPosition());
            updateProgress();
            // The end releases and rewinds; otherwise the tick reposts only while playing, so a
            // pause ends the chain.
            if (position >= frames) { releaseTrack(); position = 0; updateProgress(); }
            else if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) handler.postDelayed(this, 100);
        }
    };

    void releaseTrack() {
        handler.removeCallbacks(tick);
        if (track != null) {
            try {
                // Saves the head so a later play resumes here; a failing stop() is ignored so
                // release() still runs.
                position = Math.min(frames, track.getPlaybackHeadPosition());
                track.stop();
            } catch (RuntimeException ignored) {}
            track.release();
            track = null;
        }
        toggle.icon("play", "Play voice memo");
    }

    /**
     * With audio null, toggle() returns at once, so the view cannot play again.
     */
    void dispose() { releaseTrack(); audio = null; toggle.setEnabled(false); seek.setEnabled(false); }
}
