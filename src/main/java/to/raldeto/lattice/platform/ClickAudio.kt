package to.raldeto.lattice.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.util.Log
import kotlinx.coroutines.delay
import to.raldeto.lattice.engine.AudioPath
import kotlin.math.sqrt

// Scheduled, gain-staged audio over one long-lived low-latency AudioTrack. Sounds
// are placed at frame positions anchored to getTimestamp; the writer loop is only
// the pump that mixes the pending ramped signals into each block and moves them
// to the DAC.
object ClickAudio {
    // What to play. A Sound names the signal; schedule() places a list of them as
    // ONE group.
    sealed interface Sound {
        data object Click : Sound
        data class Tone(val hz: Double, val durationMs: Double, val rampMs: Double, val amplitude: Double) : Sound
        data class Burst(val durationMs: Double, val rampMs: Double) : Sound
    }

    private class Item(val startFrame: Long, val samples: FloatArray, val gain: Float)

    private val lock = Any()
    private val pending = ArrayList<Item>()

    @Volatile private var running = false
    private var track: AudioTrack? = null
    private var writer: Thread? = null
    private var generation = 0               // bumps on every start(): a Mark across a stop
                                             // /start is "disturbed"
    private var burstFrames = 192            // frames per write block (OUTPUT_FRAMES_PER_BUFFER,
                                             // 192 when unreported or out of range)
    private var appContext: Context? = null
    private var focus: AudioFocusRequest? = null

    // The sync clock: estimates of the host time (ns) at which frame 0 of the
    // stream played, from getTimestamp. Scheduling in frame coordinates anchored
    // to these lets a host-time click land on time. Filled by the writer loop,
    // read by schedule*().
    private val zeros = ArrayDeque<Double>()
    private var written = 0L
    var sampleRate = 48000.0
        private set
    private var underruns = 0
    private var bufferFrames = 0

    // Master click gain (0…1), applied to every item when it is scheduled.
    @Volatile var userGain = 0.5f

    /** Click envelope: duration and ramp of Sound.Click. */
    const val clickMs = 10.0
    const val clickRampMs = 1.0

    /**
     * Needs at least 5 zero-time estimates, the same threshold zeroNs() uses.
     */
    val isRunning: Boolean get() = running && clockReady

    // Convergence has two faces: enough samples, AND a settled clock (sample
    // stddev < 1 ms over the last 8).
    private val clockSteady: Boolean
        get() = synchronized(lock) {
            if (zeros.size < 8) return@synchronized false
            val tail = zeros.toList().takeLast(8)
            val mean = tail.average()
            // Divide by n − 1 = 7 for the sample deviation. 1,000,000 ns is 1 ms.
            val sd = sqrt(tail.sumOf { (it - mean) * (it - mean) } / 7.0)
            sd < 1_000_000.0
        }

    private val clockReady: Boolean get() = synchronized(lock) { zeros.size >= 5 }

    // Median, not mean: a single spiked getTimestamp read would drag the mean
    // and throw a host-time click early or late.
    private fun zeroNs(): Double? = synchronized(lock) {
        // With an even count this takes the upper of the two middle values.
        if (zeros.size < 5) null else zeros.sorted()[zeros.size / 2]
    }

    // Sample standard deviation of the zero-time estimates, in ms.
    val clockJitterMs: Double
        get() = synchronized(lock) {
            if (zeros.size < 2) return@synchronized 0.0
            val mean = zeros.average()
            sqrt(zeros.sumOf { (it - mean) * (it - mean) } / (zeros.size - 1)) / 1e6
        }

    /** How far ahead of "now" sound written right now will play. 0 while not yet measured. */
    val outputLatencyMs: Double
        get() {
            val z = zeroNs() ?: return 0.0
            // Frame 0's host time plus the written frames as ns, minus now. This is how far ahead
            // the next written frame will play.
            return (z + synchronized(lock) { written } * 1e9 / sampleRate - System.nanoTime()) / 1e6
        }

    val ioBufferMs: Double get() = burstFrames / sampleRate * 1000.0

    // lifecycle — awaited until the clock is steady (or 2 s pass). Ref-counted:
    // the writer stops only when the last claim releases.
    private var users = 0

    suspend fun activate(context: Context): Boolean {
        appContext = context.applicationContext
        // A writer that failed left its track and focus behind: stop() gives them back first.
        synchronized(this) { users++; if (!running) { stop(); start(context.applicationContext) } }
        var waited = 0
        // Polls in 20 ms steps and gives up at 2 s even if the clock never settled. Callers rely
        // on the return value.
        while (!isRunning || !clockSteady) { delay(20); waited += 20; if (waited >= 2000) break }
        if (isRunning) Log.i("Lattice",
            "audio clock ready after ${waited} ms: write lead %.1f ms, timestamp spread %.3f ms, route $route"
                .format(outputLatencyMs, clockJitterMs))
        else Log.w("Lattice", "audio: no usable output timestamps after ${waited} ms")
        return isRunning
    }

    fun release() {
        // Extra releases never push the count below 0.
        synchronized(this) { users = (users - 1).coerceAtLeast(0); if (users == 0) stop() }
    }

    private fun start(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            ?.toDoubleOrNull()?.takeIf { it > 0 } ?: 48000.0
        burstFrames = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            ?.toIntOrNull()?.takeIf { it in 32..4096 } ?: 192
        // Synthesized tables depend on sampleRate, which was just re-read.
        cache.clear()   // rates can change between sessions: never serve a stale table

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sampleRate.toInt())
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // at least the reported minimum, and at least four blocks of float frames
        val minBytes = AudioTrack.getMinBufferSize(sampleRate.toInt(),
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(attrs).setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setBufferSizeInBytes(maxOf(minBytes, burstFrames * 4 * 4))
            .build()
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs).build()
        am.requestAudioFocus(focusRequest)
        focus = focusRequest

        // Reset under the lock so schedule*() never sees old frames against the new track.
        synchronized(lock) { pending.clear(); zeros.clear(); written = 0; underruns = 0; bufferFrames = t.bufferSizeInFrames }
        track = t
        // Any Mark taken before this start now compares as disturbed.
        generation++
        running = true
        t.play()

        val thread = Thread({ writeLoop(t) }, "lattice-audio")
        thread.start()
        writer = thread
        Log.i("Lattice", "audio: ${sampleRate.toInt()} Hz, block $burstFrames frames, buffer ${t.bufferSizeInFrames} frames, " +
            "low-latency=${t.performanceMode == AudioTrack.PERFORMANCE_MODE_LOW_LATENCY}")
    }

    private fun stop() {
        running = false
        val t = track; track = null
        // The writer sees running = false after its current write. The wait is bounded at 500 ms.
        writer?.join(500); writer = null
        // Teardown errors are ignored so focus is still abandoned and state cleared.
        try { t?.pause(); t?.flush(); t?.release() } catch (_: Exception) {}
        val c = appContext
        focus?.let { (c?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.abandonAudioFocusRequest(it) }
        focus = null
        synchronized(lock) { pending.clear(); zeros.clear() }
    }

    private fun writeLoop(t: AudioTrack) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // The block size is fixed for this thread's lifetime, even if burstFrames changes later.
        val block = burstFrames
        val out = FloatArray(block)
        val ts = AudioTimestamp()
        var lastKnownPos = -1L; var tsAt = 0L
        while (running) {
            val frame0: Long
            synchronized(lock) {
                frame0 = written
                // clear, then mix every pending item that overlaps this block
                out.fill(0f)
                val it = pending.iterator()
                while (it.hasNext()) {
                    val u = it.next()
                    val uEnd = u.startFrame + u.samples.size
                    // Items wholly behind this block are dropped. One that straddles blocks is
                    // mixed part by part across consecutive blocks.
                    if (uEnd <= frame0) { it.remove(); continue }   // stale item: never replayed
                    // Clamp to the overlap of the item and this block so both array indexes stay
                    // in range.
                    val s0 = maxOf(u.startFrame, frame0)
                    val s1 = minOf(uEnd, frame0 + block)
                    for (g in s0 until s1)
                        out[(g - frame0).toInt()] += u.samples[(g - u.startFrame).toInt()] * u.gain
                }
            }
            val wrote = t.write(out, 0, out.size, AudioTrack.WRITE_BLOCKING)
            // A negative result ends the writer. isRunning then reads false until the next
            // start().
            if (wrote < 0) { Log.e("Lattice", "audio: write failed ($wrote)"); running = false; return }
            // Advance by the frames actually accepted, so scheduling stays in the stream's own
            // frame coordinates.
            synchronized(lock) { written = frame0 + wrote }

            // Poll timestamps every 30 ms until the window of 15 estimates is full,
            // then every 500 ms.
            val nowT = System.nanoTime()
            val full = synchronized(lock) { zeros.size >= 15 }
            if (nowT - tsAt >= if (full) 500_000_000L else 30_000_000L) {
                // Position 0 or an unchanged position would add a duplicate or meaningless
                // estimate, so both are skipped.
                if (t.getTimestamp(ts) && ts.framePosition > 0 && ts.framePosition != lastKnownPos) {
                    lastKnownPos = ts.framePosition
                    // Host time of frame 0, found by walking back from the timestamp. A timestamp
                    // at framePosition 48000 at 48000 Hz subtracts 1e9 ns from its nanoTime.
                    val z = ts.nanoTime - ts.framePosition * 1e9 / sampleRate
                    synchronized(lock) {
                        zeros.addLast(z)
                        while (zeros.size > 15) zeros.removeFirst()
                    }
                }
                val ur = t.underrunCount
                synchronized(lock) { underruns = ur }
                tsAt = nowT
            }
        }
    }

    class Mark internal constructor(internal val underruns: Int, internal val zeroNs: Double, internal val generation: Int)

    fun disturbedSince(m: Mark): Boolean {
        val now = mark()
        // a restart or an underrun in between, or a missing observation on either
        // side, counts as disturbed
        if (now.generation != m.generation || now.underruns != m.underruns
            || m.zeroNs.isNaN() || now.zeroNs.isNaN()) return true
        // otherwise only a zero-time drift beyond 1 ms does
        return kotlin.math.abs(now.zeroNs - m.zeroNs) > 1_000_000
    }
    fun mark(): Mark = synchronized(lock) {
        // NaN stands for "fewer than 5 estimates", and disturbedSince treats it as disturbed.
        Mark(underruns, if (zeros.size >= 5) zeros.sorted()[zeros.size / 2] else Double.NaN, generation)
    }

    // Route truth: what the OS actually routed the track to. Without a routed
    // device, the present outputs decide, Bluetooth before wired before speaker.
    val route: AudioPath
        get() {
            // A routed device, when present, decides alone. The device list is only a fallback.
            track?.routedDevice?.let { return pathOf(it.type) }
            val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return AudioPath.UNKNOWN
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
            devices.firstOrNull { pathOf(it) == AudioPath.BLUETOOTH }?.let { return pathOf(it) }
            devices.firstOrNull { pathOf(it) == AudioPath.WIRED }?.let { return pathOf(it) }
            devices.firstOrNull { pathOf(it) == AudioPath.SPEAKER }?.let { return pathOf(it) }
            return AudioPath.UNKNOWN
        }

    private fun pathOf(type: Int): AudioPath = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_HEARING_AID, AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLE_BROADCAST -> AudioPath.BLUETOOTH

        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_AUX_LINE, AudioDeviceInfo.TYPE_USB_HEADSET -> AudioPath.WIRED

        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> AudioPath.SPEAKER

        else -> AudioPath.UNKNOWN
    }

    val headphones: Boolean get() = route == AudioPath.WIRED || route == AudioPath.BLUETOOTH

    class Scheduled(val perfMs: List<Double>, val hostSeconds: List<Double>)

    // One entry per Sound, synthesized once per session.
    private val cache = HashMap<Sound, FloatArray>()

    /**
     * Data-class equality means equal parameters share one table.
     */
    fun samples(s: Sound): FloatArray = synchronized(cache) {
        cache.getOrPut(s) {
            when (s) {
                Sound.Click -> Sounds.click(sampleRate, clickMs, clickRampMs)
                is Sound.Tone -> Sounds.tone(sampleRate, s.hz, s.durationMs, s.rampMs, s.amplitude)
                is Sound.Burst -> Sounds.burst(sampleRate, s.durationMs, s.rampMs)
            }
        }
    }

    // Any offset may carry a Sound. The whole list is one group: it lands, or
    // nothing does when the first frame is too close to the write position.
    fun schedule(firstAtMs: Double, items: List<Pair<Double, Sound>>, minLeadMs: Double = 5.0): Scheduled? {
        if (!running || items.isEmpty()) return null
        val z = zeroNs() ?: return null
        // Host time in ms to ns, minus the zero time, scaled to frames and rounded to nearest. At
        // 48000 Hz, a target 100 ms after frame 0 played gives 0.1 × 48000 = frame 4800.
        val start = Math.floor((firstAtMs * 1_000_000.0 - z) * sampleRate / 1e9 + 0.5).toLong()
        // Offsets are rounded to whole frames, and samples are synthesized outside the sample lock
        // so the writer is not held up.
        val units = items.map { (offMs, s) -> Math.floor(offMs / 1000.0 * sampleRate + 0.5).toLong() to samples(s) }
        // Read once so every item in the group shares one gain.
        val gain = userGain
        synchronized(lock) {
            // The group must start past the already-written frames plus one block and minLeadMs.
            // At 48000 Hz with 5 ms that is written + 192 + 240. Otherwise nothing is added, which
            // keeps the group atomic.
            if (start < written + burstFrames + (minLeadMs / 1000.0 * sampleRate).toLong()) return null
            for ((off, samples) in units) pending.add(Item(start + off, samples, gain))
        }
        val firstMs = (z + start * 1e9 / sampleRate) / 1e6
        val perf = units.map { it.first / sampleRate * 1000.0 + firstMs }
        // Seconds of stream time counted from frame 0, not host clock time.
        val sec = units.map { (it.first + start) / sampleRate }
        return Scheduled(perf, sec)
    }

    /** Plays three clicks 300 ms apart through a real track. True = all scheduled. */
    suspend fun playCheck(context: Context): Boolean {
        // The claim is given back even when the caller is cancelled while this waits.
        try {
            if (!activate(context)) return false
            // Plays at least 200 ms out, so the clicks clear the minimum lead.
            val start = System.nanoTime() / 1e6 + (outputLatencyMs + 60.0).coerceAtLeast(200.0)
            val ok = scheduleClicks(start, listOf(0.0, 300.0, 600.0)) != null
            delay(1200)
            return ok
        } finally { release() }
    }

    /** Group-atomic: whole group lands or nothing does. */
    fun scheduleClicks(firstAtMs: Double, offsetsMs: List<Double>, minLeadMs: Double = 5.0): Scheduled? =
        schedule(firstAtMs, offsetsMs.map { it to Sound.Click }, minLeadMs)
}
