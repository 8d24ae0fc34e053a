package com.brilelio.jjlp.record;

import android.media.MediaRecorder;
import android.os.Build;

/**
 * Selects the microphone input used when the app mixes microphone and internal
 * audio itself.
 *
 * <p>The HUAWEI FOA-AL00 on API 31 uses {@code VOICE_COMMUNICATION}; every other
 * device uses {@code MIC}.</p>
 */
final class MixedMicrophoneSource {

    private MixedMicrophoneSource() {
    }

    /**
     * Manufacturer is compared case-insensitively, model case-sensitively, and only API 31
     * matches. The same model on other API levels gets MIC.
     */
    static int select(String manufacturer, String model, int sdkInt) {
        if (sdkInt == Build.VERSION_CODES.S
                && "HUAWEI".equalsIgnoreCase(manufacturer)
                && "FOA-AL00".equals(model)) {
            return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        return MediaRecorder.AudioSource.MIC;
    }
}
