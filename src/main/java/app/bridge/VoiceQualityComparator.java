/*
 * Orders Voice objects by getQuality in descending order, by comparing the second voice's quality
 * against the first's.
 */
package app.bridge;

import android.speech.tts.Voice;

import java.util.Comparator;

public final class VoiceQualityComparator implements Comparator {
    // Higher quality sorts first.
    @Override
    public final int compare(Object first, Object second) {
        Integer secondQuality = Integer.valueOf(((Voice) second).getQuality());
        Integer firstQuality = Integer.valueOf(((Voice) first).getQuality());
        // The reference check is only a shortcut. For example, with qualities 400 (first) and 300
        // (second), 300.compareTo(400) is negative, so the first voice sorts earlier.
        if (secondQuality == firstQuality) {
            return 0;
        }
        return secondQuality.compareTo(firstQuality);
    }
}
