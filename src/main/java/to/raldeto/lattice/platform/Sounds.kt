package to.raldeto.lattice.platform

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

/**
 * Deterministic synthesized sound buffers: the same parameters always give
 * the same samples (noise is a fixed-seed xorshift32).
 */
object Sounds {
    // Math.round-style half-up rounding; kotlin.math.round rounds half to even.
    private fun jsRound(x: Double): Double = floor(x + 0.5)

    private class Noise {
        // Fixed seed, so every new Noise replays the same sequence; a zero seed would stay zero
        // forever.
        private var s = 0x9E3779B9.toInt()

        // xorshift32, read as an unsigned 32-bit value and mapped to [-1, 1).
        fun next(): Double {
            var x = s
            x = x xor (x shl 13)
            x = x xor (x ushr 17)
            x = x xor (x shl 5)
            s = x
            // Unsigned value over 2^32 is in [0, 1); times 2 minus 1 gives [-1, 1).
            return (x.toUInt().toDouble() / 4294967296.0) * 2 - 1
        }
    }

    /**
     * At least one sample, so tiny durations never give an empty buffer; 10 ms at 44100 Hz gives
     * 441.
     */
    private fun count(ms: Double, sampleRate: Double): Int =
        max(1, jsRound(ms / 1000 * sampleRate).toInt())

    /** Noise with linear fade-in and fade-out ramps. */
    fun click(sampleRate: Double, durationMs: Double, rampMs: Double): FloatArray {
        val n = count(durationMs, sampleRate)
        val r = count(rampMs, sampleRate)
        // A fresh Noise per call restarts the sequence, so equal arguments give equal samples.
        val noise = Noise()
        return FloatArray(n) { i ->
            val env = when {
                // The first matching branch wins, so with n=441 and r=44 the envelope is 0 at both
                // i=0 and i=440.
                i < r -> i.toDouble() / r
                i < n - r -> 1.0
                else -> (n - 1 - i).toDouble() / r
            }
            (noise.next() * env).toFloat()
        }
    }

    /** Noise with cosine-shaped fade-in and fade-out ramps. */
    fun burst(sampleRate: Double, durationMs: Double, rampMs: Double): FloatArray {
        val n = count(durationMs, sampleRate)
        val r = count(rampMs, sampleRate)
        val noise = Noise()
        return FloatArray(n) { i ->
            val t = minOf(i, n - 1 - i)
            // t is the distance to the nearer end, so both ramps mirror and rise from 0 at t=0
            // toward 1 at t=r.
            val env = if (t < r) 0.5 - 0.5 * cos(PI * t / r) else 1.0
            (noise.next() * env).toFloat()
        }
    }

    /** A sine tone at [hz] with cosine-shaped fade-in and fade-out ramps. */
    fun tone(
        sampleRate: Double, hz: Double,
        durationMs: Double, rampMs: Double, amplitude: Double,
    ): FloatArray {
        val n = count(durationMs, sampleRate)
        val r = count(rampMs, sampleRate)
        return FloatArray(n) { i ->
            val t = minOf(i, n - 1 - i)
            val env = if (t < r) 0.5 - 0.5 * cos(PI * t / r) else 1.0
            (amplitude * env * sin(2 * PI * hz * i / sampleRate)).toFloat()
        }
    }
}
