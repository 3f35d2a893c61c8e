// STAND-IN FOR THE AUDIO DEVICE (not product code). Robolectric's ShadowAudioTrack takes no
// float writes (native_write_float returns 0 at once) and reports no output timestamps, so under
// Robolectric platform/ClickAudio could neither pace its writer nor anchor clicks. This shadow
// plays the written frames at the track's sample rate on System.nanoTime(): a blocking write waits
// until the track's buffer has room, and the playback head, the output timestamps and the underrun
// count all come from that one clock. No sound is produced.
// Registered through robolectric.properties: shadows=to.raldeto.lattice.stubs.AudioDeviceShadow
package to.raldeto.lattice.stubs

import android.media.AudioTrack
import kotlin.math.floor
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioDeviceShadow : ShadowAudioTrack() {
    @RealObject private lateinit var real: AudioTrack

    private val lock = Object()
    private var written = 0L          // frames accepted
    private var played = 0.0          // frames gone to the "DAC"
    private var playing = false
    private var released = false
    private var starved = false
    private var underruns = 0
    private var lastNs = 0L

    private val rate get() = real.sampleRate.toDouble()
    private val channels get() = maxOf(1, real.channelCount)

    // Moves the head on by the time since the last look, never past the written frames.
    private fun advance(now: Long) {
        if (playing) {
            val due = (now - lastNs) * rate / 1e9
            val avail = written - played
            if (due >= avail) {
                if (due > avail && written > 0 && !starved) { underruns++; starved = true }
                played = written.toDouble()
            } else played += due
        }
        lastNs = now
    }

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frames = size / channels
        var done = 0
        synchronized(lock) {
            while (!released) {
                advance(System.nanoTime())
                val room = real.bufferSizeInFrames - (written - played.toLong())
                val n = min(frames - done.toLong(), maxOf(0L, room)).toInt()
                if (n > 0) { written += n; done += n; starved = false }
                if (done == frames || !blocking) break
                // Sleep until the frames still missing have room, or a state change wakes us.
                val waitNs = if (playing) ((frames - done) * 1e9 / rate).toLong().coerceAtLeast(100_000L) else 10_000_000L
                lock.wait(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
            }
            if (released && done == 0) return AudioTrack.ERROR_DEAD_OBJECT
        }
        return done * channels
    }

    /** The last frame that played and the host time at which it did. */
    @Implementation
    protected fun native_get_timestamp(longArray: LongArray): Int = synchronized(lock) {
        val now = System.nanoTime()
        advance(now)
        if (played < 1.0) return AudioTrack.ERROR
        val frame = floor(played)
        longArray[0] = frame.toLong()
        longArray[1] = now - ((played - frame) * 1e9 / rate).toLong()
        AudioTrack.SUCCESS
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = synchronized(lock) {
        advance(System.nanoTime()); played.toInt()
    }

    @Implementation
    protected fun native_get_underrun_count(): Int = synchronized(lock) { underruns }

    @Implementation
    protected fun native_start() = synchronized(lock) { advance(System.nanoTime()); playing = true; lock.notifyAll() }

    @Implementation
    protected fun native_pause() = synchronized(lock) { advance(System.nanoTime()); playing = false; lock.notifyAll() }

    @Implementation
    protected fun native_stop() = synchronized(lock) { advance(System.nanoTime()); playing = false; lock.notifyAll() }

    @Implementation
    override fun flush() {
        super.flush()
        synchronized(lock) { written = 0; played = 0.0; starved = false }
    }

    @Implementation
    fun native_release() = synchronized(lock) { released = true; playing = false; lock.notifyAll() }
}
