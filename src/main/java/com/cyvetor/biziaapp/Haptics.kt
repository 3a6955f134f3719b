/*
 * Plays a short vibration chosen by HapticType, and does nothing when there is no vibrator service
 * or no vibrator hardware.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** A short vibration for each HapticType. */
fun performHaptic(context: Context, type: HapticType) {
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    if (!vibrator.hasVibrator()) return
    val effect = when (type) {
        HapticType.LIGHT -> VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE)
        // Timings alternate off and on in milliseconds, so this is two 20 ms pulses 60 ms apart;
        // -1 plays the waveform once.
        HapticType.SUCCESS -> VibrationEffect.createWaveform(longArrayOf(0, 20, 60, 20), -1)
        HapticType.ERROR -> VibrationEffect.createWaveform(longArrayOf(0, 60, 80, 60), -1)
        HapticType.HEAVY -> VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE)
    }
    vibrator.vibrate(effect)
}
