/*
 * Holds the app's Compose-observable state (profile, sessions, rounds, trials and setup), loads
 * each from Store when built, and writes the whole document back after each change. Navigation
 * state decides which screen shows, starting at Welcome, then Setup, then Home as consent and
 * setup are completed. Recording a round goes through record, which appends the round and its
 * trials, ensures and patches the current session, retags sessions, updates the profile's pooled
 * cache and flags, and keeps a LastResult. statusLine, period and resultCard then read those lists
 * and the cache to build display text, and resultCard uses LastResult only for the round just
 * recorded. Session membership depends on the local calendar date and a two-hour idle window.
 */
package to.raldeto.lattice.app

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.engine.AudioClockMethod
import to.raldeto.lattice.engine.AudioPath
import to.raldeto.lattice.engine.DeviceInfo
import to.raldeto.lattice.engine.DisplayMeasure
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.EnumRoundSummary
import to.raldeto.lattice.engine.FinalizedRound
import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.engine.PanelType
import to.raldeto.lattice.engine.PooledEstimate
import to.raldeto.lattice.engine.ProfileRecord
import to.raldeto.lattice.engine.ProfileSettings
import to.raldeto.lattice.engine.RoundRecord
import to.raldeto.lattice.engine.SessionNotes
import to.raldeto.lattice.engine.SessionRecord
import to.raldeto.lattice.engine.SifiRoundSummary
import to.raldeto.lattice.engine.SyncRoundSummary
import to.raldeto.lattice.engine.TLabel
import to.raldeto.lattice.engine.ThresholdRoundSummary
import to.raldeto.lattice.engine.TrendChange
import to.raldeto.lattice.engine.TrialRecord
import to.raldeto.lattice.engine.TwoEventRoundSummary
import to.raldeto.lattice.engine.bind
import to.raldeto.lattice.engine.blink
import to.raldeto.lattice.engine.roundDepth
import to.raldeto.lattice.engine.engineMode
import to.raldeto.lattice.engine.enumeration
import to.raldeto.lattice.engine.srt
import to.raldeto.lattice.engine.hashString
import to.raldeto.lattice.engine.isNewBest
import to.raldeto.lattice.engine.isoNow
import to.raldeto.lattice.engine.isoString
import to.raldeto.lattice.engine.jsRound
import to.raldeto.lattice.engine.outsidePreviousRange
import to.raldeto.lattice.engine.progressSummary
import to.raldeto.lattice.engine.retagAll
import to.raldeto.lattice.engine.sessionScopedEstimate
import to.raldeto.lattice.platform.AppChannel
import to.raldeto.lattice.platform.ClickAudio
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.platform.Store
import to.raldeto.lattice.trial.runnerFor

/**
 * App state + persistence: one stored document per kind, saved after every
 * record and every setting change.
 */
class AppModel(private val activity: Activity) {
    /**
     * Each document lives under a fixed key ("profile", "sessions", "rounds", "trials", "setup"),
     * and every save here writes the whole value, not a change.
     */
    private val store = Store(activity)
    /**
     * MainScope runs launched work on the main dispatcher, so measureDisplay assigns Compose state
     * from the main thread.
     */
    private val scope = MainScope()
    /**
     * Private preferences file holding progressDays; it is also handed to TestFolders.
     */
    private val prefs = activity.getSharedPreferences("lattice", Context.MODE_PRIVATE)

    /**
     * Loaded synchronously while the model is built. It is null until consent is accepted or after
     * resetProfile. Only this class writes it, and each write is paired with a save under
     * "profile".
     */
    var profile: ProfileRecord? by mutableStateOf(store.load(ProfileRecord.serializer(), "profile"))
        private set
    /**
     * Holds sessions of every profile, and readers filter by profile id. It is empty when nothing
     * is stored.
     */
    var sessions: List<SessionRecord> by mutableStateOf(
        store.load(ListSerializer(SessionRecord.serializer()), "sessions") ?: emptyList()
    )
        private set
    /**
     * Rounds of every profile, appended in recording order by record; rounds(of) narrows them to
     * the current profile and one mode.
     */
    var rounds: List<RoundRecord> by mutableStateOf(
        store.load(ListSerializer(RoundRecord.serializer()), "rounds") ?: emptyList()
    )
        private set
    /**
     * Trials are appended together with their round and saved right after the rounds in record.
     */
    var trials: List<TrialRecord> by mutableStateOf(
        store.load(ListSerializer(TrialRecord.serializer()), "trials") ?: emptyList()
    )
        private set
    /**
     * Null until finishSetup runs; whether it is set decides if the start route skips Setup.
     */
    var setup: SetupState? by mutableStateOf(store.load(SetupState.serializer(), "setup"))
        private set
    /**
     * Keeps favorites and the folder trail; the trail set by open is where goBack returns.
     */
    val folders = TestFolders(store, prefs)

    /**
     * Restores the stored click gain into the process-wide ClickAudio at construction, before any
     * sound check or round.
     */
    init { setup?.let { ClickAudio.userGain = it.audioGain.toFloat() } }

    /**
     * Evaluated once from what was loaded: no profile gives Welcome, a profile without setup gives
     * Setup, and both give Home.
     */
    var route: Route by mutableStateOf(
        when {
            profile == null -> Route.Welcome
            setup == null -> Route.Setup
            else -> Route.Home
        }
    )
    var tab: Tab by mutableStateOf(Tab.Home)
    /**
     * Text for the intro screen; goHome, open and goBack's folder case clear it.
     */
    var introMessage: String? by mutableStateOf(null)
    /** Latest display refresh measurement. */
    var displayMeasure: DisplayClock.Measure? by mutableStateOf(null)
        private set

    /**
     * Defaults to 7 days when the preference was never written.
     */
    var progressDays by mutableStateOf(prefs.getInt("progressDays", 7))
        private set
    /** Measure whose progress detail is shown, if any. */
    var progressDetail: ModeId? by mutableStateOf(null)

    /** When set, every test asks for a practice round again. */
    var forcePractice = false

    /**
     * Context of the latest recorded round only; each record call replaces it and resetProfile
     * clears it.
     */
    private var lastResult: LastResult? = null

    /**
     * Favorites keep their saved order, and any id missing from availableTestIds is dropped.
     */
    val favorites: List<String>
        get() {
            val available = availableTestIds
            return folders.organization.favorites.filter { it in available }
        }

    val consentParagraphs: List<String> get() = L.Consent.paragraphs
    /**
     * Keeps the first and fourth shared privacy points and puts an Android-specific line between
     * them; because it reads indexes 0 and 3, the source list needs at least four entries.
     */
    val privacyPoints: List<String>
        get() {
            val original = L.Info.privacyPoints
            return listOf(original[0], "This Android build has no network access at all: nothing leaves the phone.", original[3])
        }

    // --- primitives -----------------------------------------------------

    fun acceptConsent() {
        // Creation and update share one timestamp. The id is a random UUID, with default settings,
        // the weak-illusion flag off and an empty pooled cache.
        val now = isoNow()
        val record = ProfileRecord(
            UUID.randomUUID().toString(),
            now, now,
            AppChannel.appVersion,
            null,
            ProfileSettings.default,
            ProfileRecord.Flags(false),
            ProfileRecord.Cache(emptyMap()),
        )
        profile = record
        store.save(ProfileRecord.serializer(), record, "profile")
        route = Route.Setup
    }

    /** Measures the display refresh in the background. */
    fun measureDisplay() { scope.launch { displayMeasure = DisplayClock.measureRefresh(activity) } }
    /**
     * Suspending counterpart of measureDisplay: it waits for the measurement, stores it in
     * displayMeasure and returns it to the caller.
     */
    suspend fun measuredDisplay(): DisplayClock.Measure =
        DisplayClock.measureRefresh(activity).also { displayMeasure = it }

    /** Plays the sound-check click at the given gain. */
    suspend fun playSoundCheck(gain: Double): Boolean {
        // The gain goes into the shared ClickAudio before playing, so it stays in effect for later
        // clicks even if setup is never finished; only finishSetup persists it.
        ClickAudio.userGain = gain.toFloat()
        return ClickAudio.playCheck(activity)
    }

    fun resetProfile() {
        // Store.wipe clears the stored documents, then the in-memory lists are dropped so the UI
        // restarts at Welcome; setup and folders keep their in-memory values.
        store.wipe()
        profile = null; sessions = emptyList(); rounds = emptyList(); trials = emptyList(); lastResult = null
        route = Route.Welcome
    }

    fun finishSetup(s: SetupState) {
        setup = s
        ClickAudio.userGain = s.audioGain.toFloat()
        store.save(SetupState.serializer(), s, "setup")
        route = Route.Home
    }

    fun goHome() { introMessage = null; folders.trail = null; route = Route.Home }
    /**
     * An empty from string is treated as no folder, so goBack from that intro goes home.
     */
    fun open(testId: String, from: String? = null) {
        introMessage = null
        folders.trail = from?.takeIf { it.isNotEmpty() }
        route = Route.Intro(testId)
    }
    fun goBack() {
        val trail = folders.trail
        val current = route
        // Only the intro screen returns to a folder; any other route, or an intro opened without a
        // folder, goes home.
        if (current is Route.Intro && trail != null) {
            introMessage = null
            route = Route.Folder(trail)
        } else {
            goHome()
        }
    }

    /**
     * Null for ids ModeId does not recognise, which callers treat as unavailable or as no data.
     */
    private fun mode(testId: String) = ModeId.fromRawValue(testId)

    fun isAvailable(testId: String): Boolean {
        val id = mode(testId)
        // A test is playable only when its id parses and both an engine mode and a trial runner
        // exist for it.
        return id != null && engineMode(id) != null && runnerFor(id) != null
    }
    fun toggleFavorite(testId: String) {
        folders.toggleFavorite(testId)
    }

    /** The most recently tried non-control test; before any, sIFi (or Count
     *  once the flash illusion is known to be weak). */
    val nextTest: TestInfo
        get() {
            // Picks the available, non-control test with the largest lastTried value. With none,
            // the weak-illusion flag chooses "enum" over "sifi", and if the catalog lacks that id
            // its first entry is used.
            val tried = lastTried
            val recent = availableTestIds
                .filter { tried[it] != null && TestCatalog.byId(it)?.isControl == false }
                .maxByOrNull { tried.getValue(it) }
            val id = recent ?: if (profile?.flags?.sifiWeakIllusion == true) "enum" else "sifi"
            return TestCatalog.byId(id) ?: TestCatalog.all.first()
        }
    /**
     * Reads the profile's cached pooled estimate under the mode's raw value; null without a
     * profile.
     */
    fun pooled(m: ModeId): PooledEstimate? = profile?.cache?.pooled?.get(m.rawValue)
    /**
     * Only the current profile's rounds; with no profile, the id is compared against null.
     */
    fun rounds(of: ModeId): List<RoundRecord> =
        rounds.filter { it.mode == of && it.profileId == profile?.id }
    fun trials(of: ModeId): List<TrialRecord> =
        trials.filter { it.mode == of && it.profileId == profile?.id }
    /**
     * Counted rounds are valid and not practice, and only these move a mode out of burn-in.
     */
    private fun validCounted(m: ModeId) = rounds(m).count { it.valid && !it.isPractice }
    /**
     * Burn-in lasts until the counted rounds reach the engine mode's burnInRounds for the profile
     * settings, or 2 when the mode has no engine. Example: with a threshold of 2 and one counted
     * round, 1 < 2, so the mode is still in burn-in.
     */
    fun inBurnIn(m: ModeId): Boolean =
        validCounted(m) < ((engineMode(m)?.burnInRounds(profile?.settings ?: ProfileSettings.default)) ?: 2)
    /**
     * True when the id parses and the profile cache holds an estimate for that mode.
     */
    fun hasPooled(testId: String) = mode(testId)?.let { pooled(it) } != null
    /** Refresh rate recorded with the profile's latest round. */
    val latestRoundRefreshHz: Double?
        get() = rounds.filter { it.profileId == profile?.id }.maxByOrNull { it.startedAt }?.device?.refreshHz
    /** True once any valid, non-practice round exists. */
    val hasCountedRound: Boolean
        get() = rounds.any { it.valid && !it.isPractice }
    /** Count starts with a beginner round while it has only practice rounds. */
    fun beginnerFirst(testId: String): Boolean =
        testId == "enum" && rounds(ModeId.ENUM).all { it.isPractice }
    /** Practice is needed until a round other than a failed practice exists,
     *  or whenever practice is forced. */
    fun needsPractice(testId: String): Boolean {
        // Forced practice wins over any round history.
        if (forcePractice) return true
        val m = mode(testId) ?: return false
        // True only when every round of the mode is a failed practice, which includes having no
        // rounds. Example: a single invalid practice round gives true, while a single valid
        // practice round or any non-practice round gives false.
        return rounds(m).none { !it.isPractice || it.valid }
    }
    fun statusLine(testId: String): String {
        // Order matters: an unknown id and an unavailable test get the same text, while a known
        // mode missing from the catalog gets an empty string.
        val m = mode(testId) ?: return "Coming in a later build"
        val info = TestCatalog.byId(testId) ?: return ""
        if (!isAvailable(testId)) return "Coming in a later build"
        if (m == ModeId.SRT) {
            // The tap check reads the control result of the latest session, not the pooled cache.
            val control = session?.control
            val median = control?.medianRtMs
            return if (control != null && median != null) {
                Copy.tapCardLine(jsRound(median).toInt(), control.lapses)
            } else "No tap check yet"
        }
        val pool = pooled(m)
        return when {
            // With no pool, or a pool with zero valid rounds, lastTried separates a test never
            // played from one played without an estimate yet.
            pool == null || pool.validRounds < 1 -> {
                if (lastTried[testId] == null) "Not tried yet" else "No estimate yet — play 2 rounds"
            }
            // Blink and Bind show a number only once settled.
            (m == ModeId.BLINK || m == ModeId.BIND) && pool.extras["settled"] != 1.0 ->
                Copy.roundsPooled(pool.validRounds)
            else -> {
                // The median and both ci80 bounds go through fmtValue with the test's unit.
                val median = fmtValue(pool.median, info.unit)
                "$median ${info.unit} · ${Copy.range(fmtValue(pool.ci80[0], info.unit), fmtValue(pool.ci80[1], info.unit))}"
            }
        }
    }

    // --- sessions --------------------------------------------------------

    private fun localDate() = LocalDate.now().toString()

    /**
     * Latest session of the current profile by startedAt. It may be stale, so callers that need
     * the live session use ensureSession.
     */
    val session: SessionRecord?
        get() = sessions.filter { it.profileId == profile?.id }.maxByOrNull { it.startedAt }

    /** Current session, or a new one. */
    fun ensureSession(): SessionRecord? {
        // Without a profile no session is created.
        val p = profile ?: return null
        val now = Instant.now()
        val s = session
        // A current session is returned unchanged and is not saved again.
        if (s != null && sessionIsCurrent(s, now)) return s
        // An empty session from today is reused, restarted at now.
        val reuse = if (s != null && s.roundIds.isEmpty() && s.date == localDate())
            s.copy(startedAt = isoString(now)) else null
        val fresh = reuse ?: SessionRecord(
            id = UUID.randomUUID().toString(),
            profileId = p.id,
            date = localDate(),
            startedAt = isoString(now),
            tLabel = null,
            notes = SessionNotes(),
            lastRoundAt = null,
            device = null,
            pooledAtEnd = emptyMap(),
            control = null,
            roundIds = emptyList(),
        )
        // Reused and new sessions are both saved here, so ensureSession can write to storage even
        // when no round is recorded.
        put(fresh)
        return fresh
    }

    /** Same calendar day and at most two hours since the last activity. */
    private fun sessionIsCurrent(s: SessionRecord, now: Instant): Boolean {
        // Because the date is compared as a local date string, a session ends at local midnight
        // even within two hours.
        if (s.date != localDate()) return false
        // Activity time is the last round's end, or the start when no round exists; an unparsable
        // timestamp makes the session stale.
        val last = runCatching { Instant.parse(s.lastRoundAt ?: s.startedAt) }.getOrNull()
            ?: return false
        // 7200 seconds is the two-hour window. Example: a last round 1 h 59 min ago keeps the
        // session, while 2 h 1 min ago starts another.
        return Duration.between(last, now).seconds <= 7200
    }

    private fun put(s: SessionRecord) {
        // Replacing by id keeps the list order, and an unknown id is appended at the end.
        sessions = if (sessions.any { it.id == s.id }) {
            sessions.map { if (it.id == s.id) s else it }
        } else sessions + s
        store.save(ListSerializer(SessionRecord.serializer()), sessions, "sessions")
    }

    fun setLabel(l: TLabel?) {
        // Setting a label may first create or restart a session.
        val s = ensureSession() ?: return
        put(s.copy(tLabel = l))
    }

    fun setNotes(n: SessionNotes) {
        val s = ensureSession() ?: return
        put(s.copy(notes = n))
    }

    // --- recording -------------------------------------------------------

    /** Appends the round and its trials, updates the session and the pooled
     *  cache, and keeps the result for the result card. */
    fun record(
        fin: FinalizedRound,
        mode: EngineMode,
        newTrials: List<TrialRecord>,
        burnInIndex: Int,
        burnInTotal: Int,
        earlyPresses: Int,
    ) {
        // Recording needs a profile and a session; without either, the round is dropped unsaved.
        val p = profile ?: return
        var s = ensureSession() ?: return
        val m = fin.round.mode
        // The estimate is taken before this round is added, so LastResult can compare before and
        // after.
        val before = pooled(m)
        // Rounds and trials are appended and saved before the session work, because
        // sessionScopedEstimate below reads them through rounds(m) and trials(m) and must see this
        // round.
        rounds = rounds + fin.round
        trials = trials + newTrials
        store.save(ListSerializer(RoundRecord.serializer()), rounds, "rounds")
        store.save(ListSerializer(TrialRecord.serializer()), trials, "trials")

        val pooledAfter = fin.pooled
        // A round feeds the pooled cache only when it is valid, not practice, and the engine
        // produced an estimate.
        val counts = fin.round.valid && !fin.round.isPractice && pooledAfter != null
        // Every round, counted or not, joins the session and moves its lastRoundAt, which extends
        // the two-hour window. The session's device is taken once, from its first round.
        s = s.copy(
            roundIds = s.roundIds + fin.round.id,
            lastRoundAt = fin.round.endedAt,
            device = s.device ?: fin.round.device,
        )
        if (counts && pooledAfter != null) {
            // pooledAtEnd keeps one estimate per mode key, and the newest overwrites the earlier
            // one.
            s = s.copy(pooledAtEnd = s.pooledAtEnd + (m.rawValue to pooledAfter))
            sessionScopedEstimate(mode, s.id, rounds(m), trials(m))
                ?.let { s = s.copy(sessionScoped = s.sessionScoped.orEmpty() + (m.rawValue to it)) }
        }
        // The engine mode may patch the session further; null means no change.
        s = mode.sessionPatch(fin.round, s) ?: s
        put(s)
        // Retagging runs after put, so retagAll sees the session with this round included.
        retag()

        var record = p
        if (counts && pooledAfter != null) {
            // Only this mode's cache entry is replaced; other modes keep theirs.
            record = record.copy(cache = ProfileRecord.Cache(p.cache.pooled + (m.rawValue to pooledAfter)))
        }
        val flagNext = fin.profileFlags
        // The weak-illusion flag can be switched on here but is never switched off.
        if (flagNext != null && flagNext.sifiWeakIllusion) {
            record = record.copy(flags = ProfileRecord.Flags(sifiWeakIllusion = true))
        }
        // In-memory profile and stored profile are updated together.
        profile = record
        store.save(ProfileRecord.serializer(), record, "profile")

        // pooledAfter falls back to the earlier estimate when the round did not count, so the card
        // shows the unchanged pool.
        lastResult = LastResult(
            round = fin.round,
            pooledBefore = before,
            pooledAfter = if (counts) pooledAfter else before,
            burnInIndex = burnInIndex, burnInTotal = burnInTotal, earlyPresses = earlyPresses,
            // Only a new weak-illusion determination shows the explanation.
            weakIllusionNew = !p.flags.sifiWeakIllusion && fin.weakIllusion,
        )
    }

    private fun retag() {
        // Only the current profile's sessions and rounds are passed in, and retagAll returns just
        // the sessions it changed.
        val pid = profile?.id ?: return
        val mine = sessions.filter { it.profileId == pid }
        val changed = retagAll(mine, rounds.filter { it.profileId == pid })
        if (changed.isNotEmpty()) {
            // Changed sessions replace stored ones by id; nothing is saved when none changed.
            sessions = sessions.map { s -> changed.firstOrNull { it.id == s.id } ?: s }
            store.save(ListSerializer(SessionRecord.serializer()), sessions, "sessions")
        }
    }

    // --- result card content ---------------------------------------------

    fun deviceInfo(refresh: DisplayClock.Measure): DeviceInfo {
        // Display metrics supply the pixel sizes and density used for the viewport fields below.
        val metrics = activity.resources.displayMetrics
        val audioRunning = ClickAudio.isRunning
        // A user-agent style string built from the OS release, API level, maker, model and app
        // version.
        val ua = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}); " +
            "${Build.MANUFACTURER} ${Build.MODEL}; LatticeRounds ${AppChannel.appVersion}"
        // Viewport in density-independent units. Example: 1080 px at density 2.625 gives about
        // 411.4.
        val width = metrics.widthPixels.toDouble() / metrics.density
        val height = metrics.heightPixels.toDouble() / metrics.density
        val setupNow = setup
        // The panel type comes from the setup answer; no setup, or any other string, maps to
        // UNKNOWN.
        val panel = when (setupNow?.panelType) {
            "oled" -> PanelType.OLED
            "lcd" -> PanelType.LCD
            else -> PanelType.UNKNOWN
        }
        // The device hash combines user agent, viewport and density, and hashString's value is
        // shown as unsigned hexadecimal. The audio rate and latency fields are filled only while
        // ClickAudio is running, and the clock method follows the same check.
        return DeviceInfo(
            userAgent = ua,
            deviceHash = hashString("$ua|${width}x$height|${metrics.density}").toUInt().toString(16),
            refreshHz = refresh.hz,
            refreshRaw = refresh.raw,
            refreshUnusual = refresh.unusual,
            frameMs = refresh.frameMs,
            viewportW = width,
            viewportH = height,
            dpr = metrics.density.toDouble(),
            fullscreen = true,
            audioSampleRate = if (audioRunning) ClickAudio.sampleRate else null,
            audioBaseLatencyMs = if (audioRunning) ClickAudio.ioBufferMs else null,
            audioOutputLatencyMs = if (audioRunning) ClickAudio.outputLatencyMs else null,
            audioClockMethod = if (audioRunning) AudioClockMethod.OUTPUT_TIMESTAMP else AudioClockMethod.NONE,
            audioPath = measuredPath(),
            audioGain = setupNow?.audioGain,
            panelType = panel,
            display = DisplayMeasure(
                refresh.maxFps.toDouble(),
                refresh.frameMs,
                refresh.nominalMs,
                refresh.jitterMs,
                refresh.samples,
                refresh.belowMax,
            ),
        )
    }

    /** Measured audio route when known; otherwise the path chosen in setup. */
    private fun measuredPath(): AudioPath {
        // A measured route wins; the setup answer is used only when ClickAudio reports UNKNOWN.
        val route = ClickAudio.route
        if (route != AudioPath.UNKNOWN) return route
        return when (setup?.audioPath) {
            "speaker" -> AudioPath.SPEAKER
            "wired" -> AudioPath.WIRED
            "bluetooth" -> AudioPath.BLUETOOTH
            else -> AudioPath.UNKNOWN
        }
    }

    /** Persisted so the setting survives restarts. */
    fun showProgressDays(days: Int) {
        progressDays = days
        // apply() writes the preference asynchronously while the state changes at once.
        prefs.edit().putInt("progressDays", days).apply()
    }

    // --- progress --------------------------------------------------------

    val week: WeekSummary get() = period(7).days

    /**
     * Builds progress for the given number of days from the current profile's sessions and rounds,
     * using today's local date and the weak-illusion flag.
     */
    fun period(days: Int): PeriodSummary {
        val pid = profile?.id
        val ss = sessions.filter { it.profileId == pid }
        val rs = rounds.filter { it.profileId == pid }
        val today = localDate()
        val weak = profile?.flags?.sifiWeakIllusion == true
        val summary = progressSummary(ss, rs, today, days, weak)
        // played is true for each day with at least one round.
        val weekSummary = WeekSummary(
            played = summary.days.map { it.played > 0 },
            labels = if (days == 7) summary.days.map {
                // Weekday labels exist only for the seven-day view, as narrow names in the default
                // locale; other lengths get an empty list.
                LocalDate.parse(it.date).dayOfWeek.getDisplayName(
                    TextStyle.NARROW, Locale.getDefault(),
                )
            } else emptyList(),
            activeDays = summary.activeDays,
            countedRounds = summary.countedRounds,
        )
        // Short month and day in the default locale, used for best-round dates.
        val fmtDate = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault())
        // Trends for modes missing from the catalog are dropped from the rows.
        val measures = summary.trends.mapNotNull { t ->
            val info = TestCatalog.byId(t.mode.rawValue) ?: return@mapNotNull null
            val start = t.start
            val latest = t.latest
            val status = when {
                // Comparison text needs both a start and a latest point and a change other than
                // NotEnough.
                start == null || latest == null || t.change is TrendChange.NotEnough ->
                    "Not enough rounds to compare yet"
                else -> {
                    val first = fmtValue(start.estimate.median, info.unit)
                    val last = fmtValue(latest.estimate.median, info.unit)
                    val base = Copy.fromTo(first, last, info.unit)
                    if (t.change is TrendChange.Moved) {
                        // Direction compares the latest and start medians, so equal medians read
                        // as Higher.
                        val dir = if (latest.estimate.median < start.estimate.median) "Lower" else "Higher"
                        "$base · $dir than your earlier range"
                    } else "$base · Steady: inside your earlier range"
                }
            }
            val points = t.points.map { it.estimate.median }.toMutableList()
            // The series starts at the starting point when it isn't one of the points.
            start?.takeIf { it !in t.points }?.let { points.add(0, it.estimate.median) }
            MeasureRow(
                testId = info.id,
                name = info.name,
                measure = info.measure,
                value = latest?.let { "${fmtValue(it.estimate.median, info.unit)} ${info.unit}" },
                line = status,
                rounds = t.countedRounds,
                control = info.isControl,
                best = t.best?.let {
                    // A best date that fails to parse is shown as it was stored.
                    Copy.bestRoundLine(
                        fmtValue(it.value, info.unit), info.unit,
                        runCatching { LocalDate.parse(it.date).format(fmtDate) }.getOrDefault(it.date),
                    )
                },
                series = points,
            )
        }
        return PeriodSummary(weekSummary, measures)
    }

    /**
     * Builds the result-screen text for a stored round; returns null when the round or its catalog
     * entry is missing.
     */
    fun resultCard(roundId: String): ResultCard? {
        val r = rounds.firstOrNull { it.id == roundId } ?: return null
        val info = TestCatalog.byId(r.mode.rawValue) ?: return null
        // LastResult applies only to the round just recorded; an older round opened later has no
        // pooledBefore, warm-up position or early-press count.
        val last = lastResult?.takeIf { it.round.id == roundId }

        val status = if (r.isPractice) "Practice complete" else "Round complete"
        val counted = r.valid && !r.isPractice
        val invalidBody = if (r.valid) null else invalidNote(r)
        val unit = info.unit
        // Tap checks and beginner rounds return early with their own card shapes.
        if (r.mode == ModeId.SRT) return tapCard(r, info)
        // A beginner round shows no value, range, chips or counting; its message and caption
        // appear only when the round was valid.
        if (r.variant == "beginner") return ResultCard(
            info.id, "Beginner round", "Round complete",
            null, unit, null, null,
            emptyList(),
            listOfNotNull(invalidBody),
            false,
            message = if (invalidBody == null) "Practice round done. Play another beginner round, or try a standard one when the dots feel easy to count." else "",
            captions = if (invalidBody == null) listOf("Beginner rounds don’t count toward your Count span.") else emptyList(),
            beginnerActions = true,
        )

        val fmt = { v: Double -> fmtValue(v, unit) }
        // Blink and Bind give delayed feedback: numbers only once settled.
        val delayedFeedback = r.mode == ModeId.BLINK || r.mode == ModeId.BIND
        // Practice rounds never show a pooled value; otherwise the after-estimate from LastResult
        // is used, or else the current cache.
        val pooledNow: PooledEstimate? = when {
            r.isPractice -> null
            else -> last?.pooledAfter ?: pooled(r.mode)
        }
        val pooledBefore = last?.pooledBefore
        val weakIllusion = profile?.flags?.sifiWeakIllusion == true
        var value: String? = null; var rangeText: String? = null; var lock: Int? = null
        var syncNote: String? = null; var detail: String? = null
        var newBest: String? = null
        var standout: Standout? = null
        val chips = mutableListOf<String>()
        val footnotes = mutableListOf<String>()
        val notes = mutableListOf<String>()

        // An invalid round shows only its explanation, and chips, value, standouts and advice are
        // all skipped.
        if (invalidBody != null) {
            notes.add(invalidBody)
        } else if (!delayedFeedback) {
            if (pooledNow != null) {
                value = fmt(pooledNow.median)
                // The range text may get a mode-specific suffix from rangeNote, joined by " · ".
                rangeText = Copy.range(fmt(pooledNow.ci80[0]), fmt(pooledNow.ci80[1])) +
                    (rangeNote(r, pooledNow)?.let { " · $it" } ?: "")
                syncNote = if (r.mode == ModeId.SYNC)
                    pooledNow.extras["meanAsync"]?.let { Copy.syncMeanAsyncLine(it) } else null
            } else if (!r.isPractice) {
                footnotes.add("No estimate yet — play 2 rounds")
            }
            // The warm-up footnote needs LastResult's burn-in position, so a round opened later
            // loses it.
            if (counted && r.burnIn && last != null) footnotes.add(Copy.warmUp(last.burnInIndex, last.burnInTotal))
            // The lock is shown only on a counted round after burn-in.
            lock = if (counted && !r.burnIn && pooledNow != null) pooledNow.lock else null
            if (!r.isPractice) {
                // Non-practice rounds get this round's own value or a dash, then the check results
                // when there are any, then the pooled round count.
                chips.add(roundAlone(r)?.let { Copy.thisRoundShort(fmt(it), unit) } ?: "This round alone: —")
                honesty(r)?.let { chips.add(it) }
                pooledNow?.let { chips.add(Copy.pooledShort(it.validRounds)) }
            }
            // A failed sanity check (not a missing one) suppresses standouts and bests.
            val sanityFailed = r.summary?.enumeration?.sanityCorrect?.wrappedValue == false
            // Standout and New best exclude each other: New best is set only when no standout was
            // picked, and control tests never get it.
            if (counted && !sanityFailed && pooledNow != null) {
                standout = Standout.pick(r.mode, pooledBefore, pooledNow, !r.burnIn, weakIllusion, info.isControl)
            }
            if (counted && !info.isControl && !sanityFailed && pooledNow != null &&
                isNewBest(pooledBefore, pooledNow, r.mode, !r.burnIn) && standout == null) {
                newBest = "New best"
            }

            // Counts every round of the round's session, counted or not.
            val roundsInSession = sessions.firstOrNull { it.id == r.sessionId }?.roundIds?.size ?: 0
            // Only the first matching note is added, so the order sets the priority: new
            // weak-illusion notice, out-of-range warning, more than 3 early presses, coarse 60 Hz
            // Flicker, then the tap-check nudge on every fourth round of a session (4, 8, 12…).
            when {
                last?.weakIllusionNew == true -> notes.add(
                    "The flash illusion barely occurs for you — that’s normal for about one in five people. " +
                        "Count will be your main measure; Binding stays available.",
                )
                counted && pooledBefore != null && pooledNow != null &&
                    outsidePreviousRange(pooledBefore, pooledNow) ->
                    notes.add("Outside your previous range — play another round to confirm.")
                (last?.earlyPresses ?: 0) > 3 -> notes.add(
                    "Some answers came too soon and were ignored. Wait until the display has finished before answering.",
                )
                // The refresh rate is rounded to whole Hz, and the note shows only while the pool
                // has at most one valid round.
                r.mode == ModeId.FLICKER && counted && jsRound(r.device.refreshHz).toInt() == 60 &&
                    (pooledNow?.validRounds ?: 0) <= 1 ->
                    notes.add("On a 60 Hz display this control is coarse; it still shows large changes.")
                roundsInSession > 0 && roundsInSession % 4 == 0 ->
                    notes.add("Run a 10-second tap check to anchor today’s session.")
            }
        } else {
            // Delayed modes show numbers only when the pool's "settled" extra equals exactly 1.0.
            val settled = pooledNow?.extras?.get("settled") == 1.0
            if (pooledNow != null && settled) {
                value = fmt(pooledNow.median)
                rangeText = Copy.range(fmt(pooledNow.ci80[0]), fmt(pooledNow.ci80[1]))
            } else {
                // Before settling, the pooled extras give early percentages; a practice round
                // without a pool gets an empty detail.
                detail = if (pooledNow != null) {
                    if (r.mode == ModeId.BLINK) Copy.blinkEarly(pct(pooledNow, "pShort"), pct(pooledNow, "pLong"))
                    else Copy.bindEarly(pct(pooledNow, "pHitFeature"), pct(pooledNow, "pHitSwap"))
                } else if (!r.isPractice) {
                    if (r.mode == ModeId.BLINK) "Blink depth needs about 10 rounds to settle."
                    else "Binding cost needs about 10 rounds to settle."
                } else ""
            }
            if (counted && r.burnIn && last != null) footnotes.add(Copy.warmUp(last.burnInIndex, last.burnInTotal))
            // Same lock rule as the immediate branch, taken from the pool whether or not it has
            // settled.
            lock = if (counted && !r.burnIn) pooledNow?.lock else null
            if (!r.isPractice) {
                chips.addAll(settlingChips(r))
                pooledNow?.let { chips.add(Copy.pooledShort(it.validRounds)) }
            }
            // Weak illusion is passed as false for these modes.
            if (counted && pooledNow != null) {
                standout = Standout.pick(r.mode, pooledBefore, pooledNow, !r.burnIn, false, info.isControl)
            }
            // New best for Blink needs both the previous and the new pool settled; Bind never gets
            // one.
            if (r.mode == ModeId.BLINK && counted && pooledNow != null && settled &&
                pooledBefore?.extras?.get("settled") == 1.0 &&
                isNewBest(pooledBefore, pooledNow, ModeId.BLINK, !r.burnIn) && standout == null) {
                newBest = "New best"
            }
            // The settled out-of-range warning takes precedence over the early-press note.
            if (counted && pooledNow != null && settled && pooledBefore != null &&
                outsidePreviousRange(pooledBefore, pooledNow)) {
                notes.add("Outside your previous range — play another round to confirm.")
            } else if ((last?.earlyPresses ?: 0) > 3) {
                notes.add(
                    "Some answers came too soon and were ignored. Wait until the display has finished before answering.",
                )
            }
        }

        // lockExplained is set only for immediate-feedback modes that show a lock.
        return ResultCard(
            info.id, info.measure, status,
            value, unit, rangeText, lock,
            chips, notes, counted, syncNote,
            detail,
            captions = footnotes,
            headline = newBest, standout = standout?.let { it.eyebrow to it.line },
            lockExplained = !delayedFeedback && lock != null,
            control = info.isControl,
        )
    }

    /** Whole-percent value of an extras entry, 0 when missing. */
    private fun pct(pooled: PooledEstimate?, key: String): Int =
        jsRound(100.0 * (pooled?.extras?.get(key) ?: 0.0)).toInt()

    /** Tap check card: no value, range or lock; early taps as a footnote. */
    private fun tapCard(r: RoundRecord, info: TestInfo): ResultCard {
        // Text priority: stopped for false starts, too few taps, any other invalid reason, then
        // the median line. The chosen text is the message when the check is valid and a note when
        // it is not.
        val srt = r.summary?.srt
        val aborted = "aborted:false-starts" in r.invalidReasons
        val median = srt?.medianRtMs
        val copy = when {
            aborted -> "Too many early taps — the check was stopped. Try again when you’re ready."
            "too-few" in r.invalidReasons -> "Too few taps were recorded, so this check wasn’t kept. Try again when you’re ready."
            !r.valid -> invalidNote(r)
            srt != null && median != null -> Copy.tapCardLine(jsRound(median).toInt(), srt.lapses)
            else -> null
        }
        // The early-tap count becomes a caption only when the check was not aborted, has a summary
        // and had at least one false start.
        return ResultCard(
            info.id, "Tap check", "Round complete",
            null, info.unit, null, null,
            emptyList(), if (!r.valid && copy != null) listOf(copy) else emptyList(),
            r.valid,
            message = if (r.valid) copy else null,
            captions = if (aborted || srt == null || srt.falseStarts <= 0) emptyList()
                else listOf(Copy.tapEarlyTaps(srt.falseStarts)),
            tapActions = true,
        )
    }

    /**
     * Each summary type supplies its own per-round figure; any other type gives null, and the chip
     * then shows a dash.
     */
    private fun roundAlone(r: RoundRecord): Double? {
        val s = r.summary
        return when (s) {
            is ThresholdRoundSummary -> s.roundMedian
            is EnumRoundSummary -> s.roundSpanMedian
            is TwoEventRoundSummary -> s.roundThetaMedian
            is SyncRoundSummary -> s.asyncSdMs
            is SifiRoundSummary -> s.roundThetaMedian
            else -> null
        }
    }

    /** One honesty chip for the round's checks. */
    private fun honesty(r: RoundRecord): String? {
        // Checks are summed per summary type, and types with no catch trials give no chip. Sync
        // always reports its blocks and missed beats.
        val s = r.summary
        return when (s) {
            is ThresholdRoundSummary ->
                if (s.catchTrials.n > 0) Copy.checks(s.catchTrials.correct, s.catchTrials.n) else null
            is EnumRoundSummary ->
                if (s.trials > 0) Copy.exactCount(s.correct, s.trials) else null
            is TwoEventRoundSummary -> {
                val n = s.catchSingle.n + s.catchWide.n
                if (n > 0) Copy.checks(s.catchSingle.correct + s.catchWide.correct, n) else null
            }
            is SyncRoundSummary ->
                Copy.syncBlocks(s.blocksValid, s.blocks, s.missedBeats)
            is SifiRoundSummary -> {
                val n = s.catch1F1B.n + s.catch2F2B.n
                if (n > 0) Copy.checks(s.catch1F1B.correct + s.catch2F2B.correct, n) else null
            }
            else -> null
        }
    }

    /**
     * Flicker shows the device frame time to one decimal, e.g. 16.666 as "16.7". Pace and Beat add
     * a rounded ms equivalent only when the pool has that extra.
     */
    private fun rangeNote(r: RoundRecord, p: PooledEstimate): String? = when (r.mode) {
        ModeId.FLICKER -> Copy.flickerFrameNote(String.format("%.1f", r.device.frameMs))
        ModeId.PACE -> p.extras["msEquivalent"]?.let { Copy.paceMsEquivalent(jsRound(it).toInt().toString()) }
        ModeId.BEAT -> p.extras["msEquivalent"]?.let { Copy.beatMsEquivalent(jsRound(it).toInt().toString()) }
        else -> null
    }

    /** Per-round chips for Blink and Bind. */
    private fun settlingChips(r: RoundRecord): List<String> {
        // Blink data takes priority; when present, the bind part is not read.
        val s = r.summary ?: return emptyList()
        s.blink?.let {
            // This round's depth comes only from its own trials and is shown as a whole
            // percentage, e.g. 0.234 as "23".
            val alone = roundDepth(trials.filter { t -> t.roundId == r.id })
            val thisRound = alone?.let { d ->
                Copy.blinkThisRoundRough(jsRound(100.0 * d).toInt().toString())
            } ?: "This round alone: —"
            return listOf(thisRound, Copy.blinkFirstRight(it.t1.correct, it.t1.n))
        }
        s.bind?.let {
            return listOf(Copy.bindHonesty(it.feature.hits, it.feature.n, it.swap.hits, it.swap.n, it.checkCorrect))
        }
        return emptyList()
    }

    /**
     * The first matching reason wins, so aborts come before missing answers, mode-specific catch
     * failures before generic ones, and the timing text covers any reason not listed.
     */
    private fun invalidNote(r: RoundRecord): String {
        val reasons = r.invalidReasons
        val mode = r.mode
        fun has(reason: String) = reason in reasons
        // Any of these check or catch reasons marks a failed catch for the mode-specific lines
        // further down.
        val catchFailed = has("check-acute") || has("check") || has("catch-acute") || has("catch")
        return when {
            has("aborted:audio") -> "Sound stopped during the round, so it wasn’t counted. Check the silent switch and try again."
            reasons.any { it.startsWith("aborted") } -> "Round stopped — not counted."
            has("no-answer") -> if (r.isPractice)
                "No answer came in during practice, so it will run again. After each trial, tap a pad or use the keys shown."
            else
                "Several trials ended before an answer came in, so this round wasn’t counted. Answer each trial within a few seconds of it ending."
            mode == ModeId.SYNC && has("blocks") ->
                "Too many beats were missed or tapped twice, so this round wasn’t counted."
            mode == ModeId.BIND && (has("catch-bias") || has("catch:bias")) ->
                "“Changed” was answered too often when nothing changed, so this round wasn’t counted. Answer “changed” only when you saw a change."
            mode == ModeId.BIND && (has("check-acute") || has("check")) ->
                "A single shape was hard to judge, so this round wasn’t counted. Check brightness and distance, and keep your eyes on the cross."
            mode == ModeId.GAP && (has("catch:bias") || has("rolling:bias")) ->
                "You reported two sounds when one was played. Try to report only what you hear."
            mode == ModeId.GAP && (has("catch:sensitivity") || has("rolling:sensitivity")) ->
                "Two clearly separate sounds were hard to tell apart. Check volume and your headphones."
            mode == ModeId.FLICKER && (has("catch:bias") || has("rolling:bias")) ->
                "You reported two flashes when one was shown. Try to report only what you see."
            mode == ModeId.FLICKER && (has("catch:sensitivity") || has("rolling:sensitivity")) ->
                "Two clearly separate flashes were hard to tell apart. Check brightness and distance."
            // Reached only when no mode-specific line above matched; both the colon and the hyphen
            // spellings count here.
            has("catch:bias") || has("catch-bias") -> "You reported two flashes when only one was shown with one click. Try to report only what you see."
            has("catch:sensitivity") || has("catch-sensitivity") -> "Two real flashes were hard to see. Check brightness and distance."
            has("sanity") -> "Four dots were hard to count. Check brightness and distance."
            catchFailed && mode == ModeId.ORDER -> "Tones far apart in time were hard to order, so this round wasn’t counted. Check volume and your headphones."
            catchFailed && mode == ModeId.PACE -> "Clearly different intervals were hard to tell apart, so this round wasn’t counted. Check volume and your headphones."
            catchFailed && mode == ModeId.BEAT -> "A clearly late click was hard to place, so this round wasn’t counted. Check volume and your headphones."
            catchFailed && mode == ModeId.MERGE -> "The single hole was hard to find even when both flashes came together, so this round wasn’t counted. Check brightness and distance."
            catchFailed && mode == ModeId.TRACE -> "The marked digit was hard to read even right away, so this round wasn’t counted. Check brightness and distance."
            has("check-acute") || has("check") -> "Rings without a lingering mask were hard to read. Check brightness and distance."
            has("catch-acute") || has("catch") -> if (mode == ModeId.INSPECT) "The long, easy displays were hard to judge, so this round wasn’t counted. Check brightness and distance."
            else "A single square was hard to judge, so this round wasn’t counted. Check brightness and distance, and keep your eyes on the cross."
            has("t1-rate") -> "The first number was missed in more than half the trials, so this round wasn’t counted. Keep your eyes on the centre and watch for the digits."
            else -> "This round had timing hiccups and wasn’t counted. Close other apps and try again."
        }
    }

    /**
     * fmtValue: "pp" multiplies by 100 and rounds (0.123 gives "12"); "%" and "items" keep one
     * decimal in the default locale (4.26 gives "4.3"); any other unit rounds to a whole number.
     */
    companion object {
        /** Unit-appropriate number. */
        fun fmtValue(v: Double, unit: String): String = when (unit) {
            "pp" -> jsRound(v * 100).toInt().toString()
            "%", "items" -> String.format("%.1f", v)
            else -> jsRound(v).toInt().toString()
        }
    }

    /**
     * Carries a round's context from record to resultCard; weakIllusionNew defaults to false.
     */
    private data class LastResult(
        val round: RoundRecord,
        val pooledBefore: PooledEstimate?,
        val pooledAfter: PooledEstimate?,
        val burnInIndex: Int,
        val burnInTotal: Int,
        val earlyPresses: Int,
        val weakIllusionNew: Boolean = false,
    )
}
