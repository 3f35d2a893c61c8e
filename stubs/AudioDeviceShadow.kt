// STAND-IN FOR THE AUDIO DEVICE (not product code). Robolectric's ShadowAudioTrack takes no
// float writes (native_write_float returns 0 at once) and reports no output timestamps, so under
// Robolectric platform/ClickAudio could neither pace its writer nor anchor clicks. This shadow
// plays the written frames at the track's sample rate on Robolectric's clock (System.nanoTime()):
// a blocking write waits until the track's buffer has room, and the playback head, the output
// timestamps and the underrun count all come from that one clock. The clock moves in jumps (a
// test steps it), so the head follows it through the clock's advance listener: it plays the time
// passed in pieces no longer than what is buffered and, between pieces, lets a live writer refill
// the buffer (waiting at most 200 ms of real time for it), as a DAC whose writer keeps up with
// the time passing. No sound is produced.
// Registered through robolectric.properties: shadows=to.raldeto.lattice.stubs.AudioDeviceShadow
package to.raldeto.lattice.stubs

import android.media.AudioTrack
import java.lang.reflect.Proxy
import java.time.Instant
import kotlin.math.floor
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPausedSystemClock

@Implements(AudioTrack::class)
class AudioDeviceShadow : ShadowAudioTrack() {
    @RealObject private lateinit var real: AudioTrack

    private val lock = Object()
    private var written = 0L          // frames accepted
    private var played = 0.0          // frames gone to the "DAC"
    private var playing = false
    private var released = false
    private var starved = false
    private var stalled = false       // the writer let a refill time out; no waiting until it writes
    private var underruns = 0
    private var lastNs = 0L           // the clock time the head has been played up to

    private val rate get() = real.sampleRate.toDouble()
    private val channels get() = maxOf(1, real.channelCount)
    private val room get() = real.bufferSizeInFrames - (written - played.toLong())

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

    // The clock moved on (Robolectric tells its listeners on the thread that moved it): play the
    // time passed, each piece at most what is buffered, after the writer has filled the buffer.
    private fun clockMoved() = synchronized(lock) {
        val now = System.nanoTime()
        while (lastNs < now) {
            val until = Instant.now().plusMillis(200) // real time: System.nanoTime() is the shadow clock
            while (playing && !released && !stalled && room > 0) {
                val left = until.toEpochMilli() - Instant.now().toEpochMilli()
                if (left <= 0) stalled = true else lock.wait(left)
            }
            val buffered = ((written - played) * 1e9 / rate).toLong()
            advance(if (playing && !stalled && buffered > 0) min(now, lastNs + buffered) else now)
            lock.notifyAll()
        }
    }

    // ShadowPausedSystemClock.addListener and its Listener are package-private.
    private val listenerType = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock\$Listener")
    private val listener: Any by lazy {
        Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { self, m, args ->
            when (m.name) {
                "onClockAdvanced" -> { clockMoved(); null }
                "equals" -> self === args[0]
                "hashCode" -> System.identityHashCode(self)
                else -> "AudioDeviceShadow listener"
            }
        }
    }

    private var listening = false

    private fun listen(on: Boolean) {
        if (listening == on) return
        listening = on
        ShadowPausedSystemClock::class.java.getDeclaredMethod(if (on) "addListener" else "removeListener", listenerType)
            .apply { isAccessible = true }.invoke(null, listener)
    }

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frames = size / channels
        var done = 0
        synchronized(lock) {
            while (!released) {
                val n = min(frames - done.toLong(), maxOf(0L, room)).toInt()
                if (n > 0) { written += n; done += n; starved = false; stalled = false; lock.notifyAll() }
                if (done == frames || !blocking) break
                lock.wait() // until the head moves on, or a state change
            }
            if (released && done == 0) return AudioTrack.ERROR_DEAD_OBJECT
        }
        return done * channels
    }

    /** The last frame that played and the host time at which it did. */
    @Implementation
    protected fun native_get_timestamp(longArray: LongArray): Int = synchronized(lock) {
        if (played < 1.0) return AudioTrack.ERROR
        val frame = floor(played)
        longArray[0] = frame.toLong()
        longArray[1] = lastNs - ((played - frame) * 1e9 / rate).toLong()
        AudioTrack.SUCCESS
    }

    @Implementation
    protected fun native_get_underrun_count(): Int = synchronized(lock) { underruns }

    @Implementation
    protected fun native_start() {
        synchronized(lock) { advance(System.nanoTime()); playing = true; lock.notifyAll() }
        listen(true)
    }

    @Implementation
    protected fun native_pause() = synchronized(lock) { advance(System.nanoTime()); playing = false; lock.notifyAll() }

    @Implementation
    protected fun native_stop() = synchronized(lock) { advance(System.nanoTime()); playing = false; lock.notifyAll() }

    @Implementation
    override fun flush() {
        super.flush()
        synchronized(lock) { written = 0; played = 0.0; starved = false; lock.notifyAll() }
    }

    @Implementation
    fun native_release() {
        synchronized(lock) { released = true; playing = false; lock.notifyAll() }
        listen(false)
    }
}
