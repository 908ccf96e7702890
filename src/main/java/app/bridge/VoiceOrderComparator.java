/*
 * Chains sort keys for Voice objects. Mode 0 applies VoiceQualityComparator, then lower latency
 * first. Any other mode applies a wrapped VoiceOrderComparator, then the voice name, with a null
 * name before a non-null one. Wrapping a mode-0 instance in another mode gives quality, then
 * latency, then name.
 */
package app.bridge;

import android.speech.tts.Voice;

import java.util.Comparator;

public final class VoiceOrderComparator implements Comparator {
    public final int mode;
    public final Comparator delegate;

    public VoiceOrderComparator(Comparator comparator, int mode) {
        this.mode = mode;
        this.delegate = comparator;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result = 0;
        switch (this.mode) {
            case 0:
                // In mode 0 the delegate must be a VoiceQualityComparator; in other modes it must
                // be a VoiceOrderComparator. Otherwise the cast throws ClassCastException.
                int compare = ((VoiceQualityComparator) this.delegate).compare(first, second);
                if (compare != 0) {
                    return compare;
                }
                Integer firstLatency = Integer.valueOf(((Voice) first).getLatency());
                Integer secondLatency = Integer.valueOf(((Voice) second).getLatency());
                // != compares boxed references, so it only shortcuts the check; compareTo still
                // returns 0 for equal values. For example, latency 200 against 300 gives a
                // negative result, so the faster voice sorts first.
                return firstLatency != secondLatency ? firstLatency.compareTo(secondLatency) : 0;
            default:
                int previous = ((VoiceOrderComparator) this.delegate).compare(first, second);
                if (previous != 0) {
                    return previous;
                }
                String name = ((Voice) first).getName();
                String otherName = ((Voice) second).getName();
                // == matches the same reference or two nulls. Different strings with equal content
                // still reach compareTo and give 0.
                if (name == otherName) {
                    result = 0;
                } else if (name == null) {
                    result = -1;
                } else if (otherName == null) {
                    result = 1;
                } else {
                    result = name.compareTo(otherName);
                }
                return result;
        }
    }
}
