/*
 * Static checks applied to decoded chat messages: a burn time limited to four allowed values, an
 * exact protocol-version and sender match, a 16-character media id pattern, and a window over
 * sequence numbers that rejects replays. Only ReplayWindow keeps state, and each instance tracks
 * one sequence of numbers on its own.
 */
package site.prirovel.chat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class SecurityPolicy {
    static final int DEFAULT_BURN_SECONDS = 300, PROTOCOL_VERSION = 4;

    static int messageBurn(JSONObject message) {
        // A missing or non-Integer ttl falls back to 300 seconds, and an Integer is still
        // normalized by burnSeconds.
        Object ttl = message.opt("ttl");
        return ttl instanceof Integer ? burnSeconds((Integer) ttl) : DEFAULT_BURN_SECONDS;
    }

    static boolean authenticated(JSONObject message, String sender) {
        // The instanceof check rejects a protocol sent as a string such as "4", which optInt alone
        // would coerce to 4.
        return message != null && message.opt("protocol") instanceof Integer
                && message.optInt("protocol", -1) == PROTOCOL_VERSION
                && sender != null && sender.equals(message.optString("sender"));
    }

    static boolean validMediaId(String id) {
        return id != null && id.matches("^[A-Za-z0-9_-]{16}$");
    }

    static int burnSeconds(int value) {
        // Any other value, e.g. 45 or -1, becomes 300.
        return value == 0 || value == 30 || value == DEFAULT_BURN_SECONDS || value == 3600
                ? value : DEFAULT_BURN_SECONDS;
    }

    // Rejects repeated sequence numbers, numbers too far behind the highest seen and too large jumps ahead.
    static final class ReplayWindow {
        private static final long WINDOW = 256, MAX_JUMP = WINDOW * 16;
        private long highest;
        private final Set<Long> seen = new HashSet<>();

        boolean accept(long value) {
            // Example: with highest at 1000, 744 is rejected (<= 1000-256) and 5097 is rejected (>
            // 1000+4096), while unseen values from 745 to 5096 pass; with highest at 0, 1 to 4096
            // pass.
            if (value < 1 || value > Integer.MAX_VALUE || value > highest + MAX_JUMP
                    || value <= highest - WINDOW || seen.contains(value)) return false;
            highest = Math.max(highest, value);
            seen.add(value);
            // Because values at or below highest-256 are already rejected, pruning keeps seen to
            // at most 256 entries.
            seen.removeIf(old -> old <= highest - WINDOW);
            return true;
        }
    }
}
