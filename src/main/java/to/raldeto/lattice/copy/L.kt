/*
 * Holds every piece of user-facing English text as constants grouped into nested singleton
 * objects, one per screen or feature: account linking, setup, results, history, per-mode screens
 * and the method guide. Callers read a value by its path, such as L.Modes.Blink.instructions, and
 * nothing here computes anything or keeps state. Most entries are const val Strings, which Kotlin
 * inlines at each place that uses them. The few lists, and the maps in Methods.sections, are plain
 * vals built when their enclosing object is first accessed. Many numbers are restated in several
 * objects: thresholds, key letters, round counts and typical ranges. A change to one of them
 * usually needs the same change wherever else it appears.
 */
package to.raldeto.lattice.copy

/** UI copy, English, in one place. */
object L {
    /**
     * Text for linking an optional account. One route sends a six-digit email code (sendCode,
     * codeSent, code, verify, resend, resent). The other uses a password (password, signIn).
     * useCode and usePassword are the labels that switch between the two routes.
     */
    object Account {
        /**
         * The digit count also appears in codeSent and useCode, and it has to match the length of
         * code the verify step accepts. Change all three together.
         */
        const val code = "6-digit code"
        /**
         * The conditional wording means the same text fits whether or not the address has an
         * account. The ten-minute lifetime is a promise made to the user, so edit it whenever the
         * code lifetime changes. Each concatenated piece ends with a space; without it, the joined
         * sentences run together.
         */
        const val codeSent =
            "If that email has an Atlashub.example account, a 6-digit code is on its way. " +
                "It expires in 10 minutes."
        const val codeTitle = "Enter the code"
        /**
         * Lists everything that can leave the phone: email and sign-in when linking, per-round
         * results and per-sitting estimates when the copy is on, and card picture, video and
         * numbers for a share link. It also lists what exports carry. privacy, why, keepCopyNote,
         * Share.linkNote and Info.privacyPoints repeat parts of these claims, so keep all of them
         * in agreement.
         */
        const val consent =
            "Your results stay on this phone unless you export or share them, or choose to keep " +
                "a copy on your Atlashub.example account. Linking an account is optional: it sends " +
                "your email and sign-in to atlashub.example and keeps them on this phone. With an " +
                "account you can turn on a copy of each round’s result and each sitting’s estimate, " +
                "and a share link uploads the card’s picture, video and numbers to an address anyone " +
                "with the link can open. Both are off until you choose them, and both can be removed. " +
                "Exports include your session notes and your phone’s model, system version and " +
                "display measurements."
        /**
         * Promises a retry after the next round rather than right away. copyWorking is the
         * in-progress label shown before this result is known.
         */
        const val copyFailed =
            "Not copied yet: can’t reach atlashub.example. It will try again after your next round."
        const val copyWorking = "Copying…"
        const val differentEmail = "Use a different email"
        const val email = "Email"
        /**
         * Names two things that stop working after sign-in expires: sharing links and keeping the
         * account copy current. These are the same two features that keepCopy and Share.link
         * offer.
         */
        const val expired =
            "Your sign-in expired. Link again to share links and keep the copy on your account up to date."
        const val failed = "That didn’t work. Check your details and try again."
        const val keepCopy = "Keep a copy on my account"
        /**
         * Names what the copy does not send (single answers, timing records, notes), to contrast
         * with the per-round and per-sitting summaries it does send. The "Lattice Rounds page"
         * wording must match what the account site shows.
         */
        const val keepCopyNote =
            "Sends each round’s result and each sitting’s estimate to atlashub.example, where you " +
                "can see them on your account’s Lattice Rounds page. Single answers, timing records " +
                "and your notes stay on this phone."
        /**
         * link is the call to action and title heads the screen. linked and notLinked below are
         * the two status words for the same state.
         */
        const val link = "Link your account"
        const val linkNotPublic = "Not public yet"
        const val linkOpen = "Open"
        const val linkRemove = "Remove"
        const val linked = "Linked"
        const val links = "Shared links"
        /**
         * Points the user to the Progress screen and its "Share your progress" entry. That text is
         * Progress.share and Share.title, so if either heading changes, change this pointer too.
         */
        const val linksEmpty = "No links yet. Make one from Progress, under Share your progress."
        const val linksFailed = "Your links couldn’t be loaded. Check your connection and try again."
        /**
         * States who can open a link and what removing it takes down. linkRemove is the button
         * that triggers this, and Share.linkNote repeats the same promise from the sharing side.
         */
        const val linksNote =
            "Anyone who has a link can open it. Removing a link takes down its page, picture and video."
        /**
         * Governs whether a first name goes on shared output. why explains this as one of the
         * reasons to link an account.
         */
        const val nameOnCard = "Show my first name on what I share"
        const val noAccount = "Accounts are made on atlashub.example, not in this app."
        const val noEmail = "No email? Check your spam folder. It can take a minute to arrive."
        const val notLinked = "Not linked"
        const val password = "Password"
        /**
         * Short form of consent, shown near the link controls. The closing sentence refers to the
         * keepCopy switch as "the copy below", so it assumes that switch is placed after this
         * text.
         */
        const val privacy =
            "Linking sends your email and sign-in to atlashub.example and keeps them on this phone. " +
                "Round results are sent only if you turn on the copy below or share a link."
        const val removeCopy = "Remove the copy from my account"
        /**
         * A confirmation question for removeCopy. It answers the worry that removal also deletes
         * local data by saying the phone keeps its own results.
         */
        const val removeCopyConfirm =
            "Remove every result this app copied to your account? This phone keeps its own."
        const val resend = "Send a new code"
        /**
         * Tells the user that asking again may make earlier codes fail. A user who enters an older
         * code after tapping resend gets the generic failed message instead.
         */
        const val resent = "A new code is on its way. Earlier codes may stop working."
        const val sendCode = "Send code"
        const val signIn = "Sign in"
        const val signOut = "Sign out"
        /**
         * States that signing out leaves remote data in place. Removing links and the copy are
         * separate actions: linkRemove and removeCopy.
         */
        const val signOutNote =
            "Signing out leaves your shared links and any copy on your account in place."
        const val title = "Atlashub.example account"
        const val unreachable = "Can’t reach atlashub.example. Check your connection and try again."
        const val useCode = "Email me a 6-digit code instead"
        const val usePassword = "Use a password instead"
        const val verify = "Verify"
        const val verifying = "Verifying…"
        /**
         * Gives the three reasons to link: a name on shares, share links, and an optional copy.
         * They match nameOnCard, links and keepCopy.
         */
        const val why =
            "Optional. Linking signs this phone in to your Atlashub.example account, so your first " +
                "name can go on what you share, you can share a link, and you can choose to keep a " +
                "copy of your results there. Unless you choose that, your results stay on this phone."
    }

    /** Canonical button labels: one string per action so buttons can't drift
     *  between surfaces. */
    object Common {
        /**
         * Generic navigation labels. Result.home and Home.settings hold their own copies of
         * similar words rather than pointing here.
         */
        const val back = "Back"
        const val cancel = "Cancel"
        const val close = "Close"
    }

    /** Answer pad labels and key hints. */
    object Pads {
        /**
         * Labels for answer pads and the prompts above them. firstNumber and secondNumber are the
         * two Blink prompts, and traceDigit is the single Trace prompt.
         */
        const val secondNumber = "Second number?"
        const val firstNumber = "First number?"
        const val traceDigit = "Which digit was marked?"
        /**
         * The format is key, middle dot, key, middle dot, arrow. The same keys are spelled out in
         * Round.keysHint, Modes.Flicker.keysHint, Modes.Gap.keysHint and Modes.Pace.keysHint, so a
         * key change needs all of these updated.
         */
        const val hintOne = "1 · F · ←"
        const val hintTwo = "2 · J · →"
        const val twoFlashes = "Two flashes"
        const val oneFlash = "One flash"
        /**
         * Matches Modes.Inspect.keysHint: F or the left arrow picks left, and J or the right arrow
         * picks right.
         */
        const val hintLeft = "F · ←"
        const val hintRight = "J · →"
        /**
         * These two hints match the Hold and Bind keysHints: S, F or the left arrow means same,
         * and D, J or the right arrow means different or changed. The hint lists the letter key
         * first, then the shared F or J key, then the arrow.
         */
        const val hintDifferent = "D · J · →"
        const val hintSame = "S · F · ←"
        const val same = "Same"
        const val different = "Different"
        const val left = "Left"
        const val right = "Right"
        /**
         * Full answer labels for the Inspect choice. inspectGroup below is the question that heads
         * this pair of pads.
         */
        const val leftLonger = "Left line longer"
        const val rightLonger = "Right line longer"
        /**
         * The ...Group entries are questions that head a set of pads. inspectGroup, paceGroup,
         * sifiGroup, soundGroup, orderGroup, maskGroup, holdGroup and countGroup each pair with
         * one task's answers.
         */
        const val inspectGroup = "Which line was longer"
        /**
         * Matches Modes.Order.keysHint: L or the left arrow means low first, and H or the right
         * arrow means high first.
         */
        const val hintHigh = "H · →"
        const val hintLow = "L · ←"
        /**
         * A lowercase fragment with no leading or trailing space. Whatever text it is joined to
         * has to supply the spacing.
         */
        const val longer = "longer"
        const val paceGroup = "Which interval was longer"
        /**
         * The pad that matches the "?" choice named in the Count, Blink and Trace keysHints.
         */
        const val didntSee = "Didn’t see"
        /**
         * Four directions for the Mask task. They match Modes.Osm.keysHint, which offers the arrow
         * keys or W A S D, one key per direction.
         */
        const val gapUp = "Gap up"
        const val gapRight = "Gap right"
        const val gapDown = "Gap down"
        const val gapLeft = "Gap left"
        const val sifiGroup = "How many flashes"
        /**
         * The sound counterpart of sifiGroup, used where sounds rather than flashes are counted,
         * as in the Gap task.
         */
        const val soundGroup = "How many sounds"
        const val twoSounds = "Two sounds"
        /**
         * A singular and plural pair, like flash and flashes below. The right word depends on the
         * count: 1 sound, 2 sounds.
         */
        const val sound = "sound"
        const val sounds = "sounds"
        const val oneSound = "One sound"
        const val orderGroup = "Which tone came first"
        const val maskGroup = "Direction of the gap"
        const val holdGroup = "Same or different"
        const val countGroup = "How many dots"
        /**
         * Instruction for the tap check. Modes.Srt.instructions and Guide.Srt.steps describe the
         * same appearing circle.
         */
        const val tapAnywhere = "Tap anywhere when the circle appears"
        const val flash = "flash"
        const val flashes = "flashes"
    }

    /**
     * Short explanation of the app shown near Home. title is identical to Guide.how, so the two
     * headings read the same.
     */
    object Purpose {
        const val title = "How it works"
        const val homeLine = "Each test gives you a number in real units. It sharpens with every round you play."
        const val startHere = "Start here"
        /**
         * A List rather than const val, because Kotlin allows const only for primitives and
         * String. The list is built when Purpose is first accessed. The 30 seconds matches
         * Home.play, and the three named units match the unit fields in Modes: ms, items and pp.
         */
        val points = listOf(
            "Play a 30-second test of perception or timing.",
            "Get your result in real units: milliseconds, items, percentage points.",
            "Play again over days. The range narrows, and you can see whether the number moves.",
        )
    }

    /**
     * Headings for the about screen. methods holds the same text as Methods.title and
     * Methods.link.
     */
    object Info {
        const val title = "About and methods"
        const val about = "About Lattice Rounds"
        const val methods = "How the measures work"
        const val privacy = "Your results and privacy"
        /**
         * Four privacy statements. The third quotes Account.keepCopy word for word inside
         * typographic quotes, so renaming that switch means editing this quote as well.
         */
        val privacyPoints = listOf(
            "Your results are yours. They are kept on this phone and are not used for anything: no advertising, no analytics, no tracking, and nobody reads them.",
            "Nothing is sent anywhere unless you choose it. Export hands you a file. A shared picture or video goes only where you send it.",
            "An Atlashub.example account is optional. Linking sends your email and sign-in. Results go to the account only if you turn on “Keep a copy on my account”, or share a link, which puts that one card at an address anyone with the link can open. You can remove both.",
            "These are research measures of perception and attention. They are not medical tests and do not assess any condition.",
        )
    }

    /**
     * Text for the first-run consent step. accept is the single button that confirms it.
     */
    object Consent {
        const val title = "Before you start"
        const val accept = "I understand"
        /**
         * Three paragraphs: what the tasks measure, where data is kept, and a flashing-image
         * warning. The first paragraph names one clause per task in Modes, so adding or removing a
         * mode means adding or removing its clause here.
         */
        val paragraphs =
            listOf(
                "Lattice Rounds runs short perception tasks and estimates a few standard " +
                    "psychophysical measures: how tightly your hearing and vision bind events " +
                    "in time, how many items you can take in from a brief glance or hold in " +
                    "mind for a second, how briefly a shape must be shown to judge it, how " +
                    "reliably you notice a second target in a fast stream, which of two tones " +
                    "came first, which of two short intervals was longer, which click in a " +
                    "steady beat came late, how long two flashed patterns still merge into " +
                    "one, how long a brief glance stays readable, whether a set of colored " +
                    "shapes changed, how steadily you can tap along with a beat, how short a " +
                    "silence you can hear between two sounds, how short a dark gap you can " +
                    "see between two flashes, how long lingering dots can follow a brief ring " +
                    "before its gap can’t be read, and how quickly you tap when a circle " +
                    "appears. These are research measures of perception and attention. They " +
                    "are not medical tests and do not assess your health, intelligence, or " +
                    "any condition. Results vary with alertness, caffeine, sleep, lighting, " +
                    "screen, and practice.",
                "All data stays on this device unless you export it. We store no name or " +
                    "email. Exports include your session notes and your browser’s device " +
                    "string.",
                "Some tasks flash letters and noise patterns rapidly. If you are sensitive " +
                    "to flashing images, do not use this app.",
            )
    }

    /**
     * Text for the methods page. title and link hold the same text, one for the page heading and
     * one for the entry that opens it.
     */
    object Methods {
        const val title = "How the measures work"
        const val link = "How the measures work"
        /**
         * Refers to the Signal Lock bar, whose meaning is spelled out in Result.lockTitle. It also
         * refers to the session notes and tap check, which are the controls Home offers.
         */
        const val intro =
            "Lattice Rounds is a research tool for personal measurement. Each task is " +
                "a short, standard psychophysical procedure. Every number is an estimate " +
                "with a credible range; it sharpens as rounds pool, and the Signal Lock " +
                "bar shows how narrow the range has become. Results move with " +
                "alertness, caffeine, sleep, lighting, the screen and the sound " +
                "output you use, and practice; the session notes and the tap check are " +
                "there to tell those apart."

        /**
         * A List of Map<String, String>. All eight maps have exactly the keys "title" and "text".
         * Map lookup returns a nullable String, so a misspelled key gives null at run time rather
         * than a compile error. The percentages here (70% for Count, 80% for Inspection, 75% for
         * Masking) also appear in Modes and Guide.
         */
        val sections =
            listOf(
                mapOf(
                    "title" to "Binding window (ms)",
                    "text" to "One quick flash with one or two clicks. With two clicks, many people see two " +
                        "flashes when there was one: the sound-induced flash illusion. The binding window is the " +
                        "click gap at the middle of the curve that describes how often that happens; lower means " +
                        "sound and sight are kept apart over shorter gaps. Check trials with one flash and one " +
                        "click, and with two real flashes, keep the estimate honest.",
                ),
                mapOf(
                    "title" to "Count span (items)",
                    "text" to "Dots shown for a twentieth of a second, then covered by noise. The count span is " +
                        "the number of dots counted exactly right 70% of the time: enumeration, including the " +
                        "small range people count at a glance (subitizing). Higher is larger.",
                ),
                mapOf(
                    "title" to "Blink depth (percentage points)",
                    "text" to "A fast stream of letters with two numbers in it. The second number is often missed " +
                        "when it comes soon after the first: the attentional blink. Blink depth is how much less " +
                        "often the second number is reported at a short gap than at a long one, counting only " +
                        "trials where the first was right. It needs about 10 rounds to settle.",
                ),
                mapOf(
                    "title" to "Items held (items)",
                    "text" to "Colored squares shown briefly, then, after a second, shown again with either no " +
                        "change or one square in a new color: change detection. Items held is the number of " +
                        "squares kept in mind across that second, from where accuracy starts to fall as arrays " +
                        "grow. Adults typically hold three to four.",
                ),
                mapOf(
                    "title" to "Inspection time (ms)",
                    "text" to "Two joined lines, one clearly longer, shown for a few frames and then covered. " +
                        "Inspection time is the display time at which the longer line is picked 80% of the time. " +
                        "Answering speed does not matter; only how briefly the lines were shown.",
                ),
                mapOf(
                    "title" to "Masking time (ms)",
                    "text" to "Eight rings flash, one marked by four dots that may linger after the rings vanish. " +
                        "Lingering dots make the marked ring hard to read even though they never cover it: " +
                        "object-substitution masking. Masking time is how long the dots can linger before the " +
                        "gap is identified 75% of the time; lower means the ring is read through a shorter mask.",
                ),
                mapOf(
                    "title" to "Experimental measures: Order, Pace, Beat, Merge, Trace, Bind, Sync",
                    "text" to "Seven experimental measures extend the timing and capacity tasks: Order measures " +
                        "the shortest onset gap at which you can tell whether a low or high tone came first (ms). " +
                        "Pace measures the smallest proportional difference between two click-marked intervals you " +
                        "can tell apart (%). Beat measures how small a late click in a five-click beat you can " +
                        "spot (%). Merge measures the blank gap over which two half-grids of dots still integrate " +
                        "to reveal the missing spot (ms). Trace measures how long after a brief array of digits a " +
                        "bar cue still lets you read the marked digit (ms). Bind measures the binding cost in " +
                        "percentage points between spotting a new feature and spotting two swapped colors across " +
                        "shapes (pp). Sync measures how steadily your taps align with a beat and keep the " +
                        "interval after the clicks stop (ms).",
                ),
                mapOf(
                    "title" to "Controls: tap check, gap threshold, flicker threshold",
                    "text" to "Three short checks that are not scores. The tap check measures simple reaction " +
                        "time and marks sessions where alertness changed. The gap threshold (hearing control) is " +
                        "the shortest silence heard between two sounds; the flicker threshold (visual control) is " +
                        "the shortest dark gap seen between two flashes. If a measure moves while its control and " +
                        "the tap check stay put, the change is worth replicating; if everything moves together, " +
                        "it is more likely the state of the day or the device.",
                ),
            )

        /**
         * Shares its medical disclaimer with Info.privacyPoints and Share.cardDisclaimer. Its note
         * on reference data matches History.noNorms.
         */
        const val closing =
            "These are research measures of perception and attention. They are not medical tests " +
                "and do not assess health or any condition. Comparisons between labeled sessions " +
                "use only those sessions’ rounds; whether a change is reliable needs reference " +
                "data that this app does not have yet."
    }

    /**
     * Text for the device setup flow. continue_, retry, skip and done are the step buttons shared
     * by the nested objects below.
     */
    object Setup {
        const val title = "Device setup"
        /**
         * `continue` is a hard keyword in Kotlin, so it cannot be used as a bare name. The
         * trailing underscore makes it a legal identifier.
         */
        const val continue_ = "Continue"
        const val retry = "Try again"
        const val skip = "Skip"
        const val done = "Done"

        /**
         * Three answers to the sound-output question. bluetoothWarning pairs with the bluetooth
         * choice. highLatencyWarning is worded for a reported delay without assuming Bluetooth is
         * in use.
         */
        object AudioPath {
            const val heading = "Sound output"
            const val question = "How is sound playing?"
            const val speaker = "Speaker"
            const val wired = "Wired headphones"
            const val bluetooth = "Bluetooth"
            const val bluetoothWarning =
                "Bluetooth adds a variable delay between sound and screen. The binding " +
                    "round still works, but results will be noisier. Wired or speaker is better."
            const val highLatencyWarning =
                "This sound output reports a long delay. If you are using Bluetooth, wired " +
                    "or speaker is better."
        }

        /**
         * Text for the display-rate check. Errors.refreshStalled is the message for when this
         * check cannot finish.
         */
        object Refresh {
            const val heading = "Display check"
            const val checking = "Checking your display…"
        }

        object Panel {
            const val heading = "Screen type"
            /**
             * The question names "Don’t know" inline, and that must match unknown below exactly,
             * including the typographic apostrophe.
             */
            const val question = "Is this screen OLED or LCD? If you don’t know, choose Don’t know."
            const val oled = "OLED"
            const val lcd = "LCD"
            const val unknown = "Don’t know"
        }

        /**
         * Four states: the reason to go fullscreen, the button, the confirmation in ok, and
         * unavailable. unavailable lets the rounds go ahead anyway.
         */
        object Fullscreen {
            const val heading = "Fullscreen"
            const val ok = "Fullscreen is on."
            const val reason = "Go fullscreen so nothing else moves on the screen."
            const val unavailable =
                "This browser does not allow fullscreen here. Rounds will still run; " +
                    "keep the browser bars hidden if you can."
            const val button = "Go fullscreen"
        }

        object Brightness {
            const val heading = "Brightness"
            const val reason =
                "Set brightness to maximum and turn off auto-brightness and night mode. " +
                    "Can you see every step in this strip?"
            const val yes = "Yes, every step"
            const val no = "No"
            const val advice = "Raise the brightness, turn off night mode or blue-light filters, and look again."
        }

        object Distance {
            const val heading = "Distance"
            /**
             * Two alternative instructions for phone and laptop. The laptop distance is half again
             * the phone's arm's length.
             */
            const val phone = "Hold the phone at arm’s length, screen centered at eye level."
            const val laptop = "Sit about an arm and a half from the laptop screen."
            const val confirm = "Confirm"
        }

        object Audio {
            const val heading = "Sound check"
            /**
             * The count of three clicks also appears in question. notRunning names the button by
             * its exact text, "Play clicks", which is play, so keep all three in step.
             */
            const val reason = "Tap to play three clicks."
            const val play = "Play clicks"
            const val question = "Did you hear three clicks?"
            const val yes = "Yes"
            const val no = "No, try again"
            const val notRunning = "Sound is blocked. Check the silent switch and volume, then tap Play clicks again."
            /**
             * Names the Binding round, whose mode name is Modes.Sifi.name. Renaming that mode
             * means editing this sentence too.
             */
            const val noWebAudio = "This browser cannot play precisely timed sound. The Binding round needs it."
            const val level = "Click level"
            /**
             * levelHint says the level stays the same across rounds. It is the only explanation
             * offered for the level control.
             */
            const val levelHint = "Set a comfortable level. It stays the same for every round."
        }
    }

    /**
     * Celebration text. The three eyebrows pick among a locked range, a personal best, and a value
     * beyond the typical range.
     */
    object Wow {
        const val lockedEyebrow = "Locked in"
        /**
         * "As narrow as this measure is designed to get" is the same phrase Result.lockTitle uses
         * for the 80% mark, so the two describe one threshold.
         */
        const val locked =
            "Locked in: your range is now as narrow as this measure is designed to get."
        const val eyebrowBest = "Your best yet"
        const val eyebrowTypical = "Beyond the typical range"

        /**
         * Personal-best lines for ten modes. Each follows the same "Wow — your …" pattern with a
         * direction word that fits its measure: tightest, biggest, shallowest, most, fastest,
         * steadiest or finest.
         */
        object Best {
            const val sifi = "Wow — your tightest binding window yet."
            const val enum_ = "Wow — your biggest count span yet."
            const val blink = "Wow — your shallowest blink yet."
            const val hold = "Wow — the most items you’ve held yet."
            const val inspect = "Wow — your fastest inspection time yet."
            const val sync = "Wow — your steadiest tapping yet."
            const val order = "Wow — your finest order threshold yet."
            const val pace = "Wow — your finest pace threshold yet."
            const val beat = "Wow — your finest beat threshold yet."
            const val pulse = "Wow — your finest pulse window yet."
        }

        /**
         * Beyond-typical lines exist for five modes only. Their ranges repeat Guide's typical
         * text: 60–120 ms for Sifi, 4–6 items for Enum, 20–40 pp for Blink, 3–4 items for Hold and
         * 40–100 ms for Inspect. Edit both places together.
         */
        object Typical {
            const val sifi = "Wow — your binding window is tighter than most untrained adults show (about 60–120 ms)."
            const val enum_ = "Wow — you count more at a glance than most untrained adults (about 4–6 items)."
            const val blink = "Wow — your blink is shallower than most untrained adults show (about 20–40 pp)."
            const val hold = "Wow — you hold more than most adults (about 3–4 items)."
            /**
             * For a lower-is-better measure, beating the range means a time below 40 ms, the low
             * end of 40–100 ms.
             */
            const val inspect = "Wow — you’re really fast at this: quicker than the 40–100 ms most adults need."
        }
    }

    object Welcome {
        const val title = "Lattice Rounds"
        /**
         * Summarizes four of the measures in one sentence, plus the "sharpen with more rounds"
         * idea that Methods.intro states in full.
         */
        const val line =
            "Thirty-second rounds that measure how tightly your senses bind, how much " +
                "you can take in at a glance or hold in mind, how readily a target " +
                "reaches awareness, and how fast you can tap. Results sharpen the more " +
                "rounds you play."
        const val start = "Start"
    }

    object Shell {
        /**
         * These two name regions of the layout rather than actions. The remaining entries are the
         * destinations of the navigation.
         */
        const val workspace = "Workspace bar"
        const val nav = "Primary navigation"
        const val home = "Home"
        const val tests = "Tests"
        const val newSession = "New session"
        const val history = "History"
        const val settings = "Settings"
        const val methods = "Methods"
    }

    object Today {
        const val title = "Today"
        const val week = "This week"
        const val upNext = "Up next"
        const val seeProgress = "Progress"
        const val allTests = "All tests"
        /**
         * Refers to the Tests area by the same word as Shell.tests and Folders.title. If that word
         * changes, change it here too.
         */
        const val favoritesEmpty = "Star a test in Tests and it stays here, one tap from a round."
    }

    object Home {
        const val title = "Your measures"
        const val session = "Session"
        const val notes = "Session notes"
        const val noteText = "Note (included in exports)"
        /**
         * The ten seconds matches tapCheckRun, "Run (10 s)", and the Srt mode is the check being
         * run.
         */
        const val tapCheckPrompt = "Run a 10-second tap check to anchor today’s session."
        const val tapCheckNever = "No tap check yet"
        const val tapCheckRun = "Run (10 s)"
        const val settings = "Settings"
        const val history = "History"
        const val newSession = "Start new session"

        // Weak-illusion result card.
        const val weakIllusionCard = "Flash illusion weak for you — Count is your primary measure"
        /**
         * weakIllusionCard is the short card form of this message. Settings.clearWeakIllusion is
         * the label that undoes the setting this message announces.
         */
        const val weakIllusion =
            "The flash illusion barely occurs for you — that’s normal for about one " +
                "in five people. Count will be your main measure; Binding stays available."

        // Tap step.
        const val runTapCheck = "Run tap check"

        // Device change notice.
        const val deviceChanged = "Different device than your earlier sessions — results may not line up."

        // Labeled sessions.
        const val tLabel = "Session label"
        const val labelSection = "Label"
        const val notesSection = "Notes"
        const val tapSection = "Tap check"

        // The play zone.
        const val controls = "Controls"
        /**
         * Says controls are never scored and serve to tell a passing state from a real change.
         * Methods' controls section explains this in full.
         */
        const val controlsSub = "Never scored · tell state from change"
        const val moreMeasures = "More measures"
        const val moreSub = "Further measures"
        /**
         * Replaces moreSub while the newer modes are still waiting on timing checks. newChip marks
         * those modes.
         */
        const val moreSubPending = "New until their timing checks pass"
        const val newChip = "New"
        const val primaryChip = "Primary"
        /**
         * Holds the same text as Folders.Tags.experimental. pilotMeasures and pilotSub head the
         * group that these chips mark.
         */
        const val pilotChip = "Experimental"
        const val pilotMeasures = "Experimental measures"
        const val pilotSub = "Modes O–U · awaiting validation"

        /** Direction words by mode key. */
        object Direction {
            /**
             * One direction phrase per measure, telling which way is better: lower for Binding and
             * Blink, higher for Count. The Guide number texts state the same directions.
             */
            const val sifi = "lower = tighter"
            const val enum_ = "higher = more items"
            const val blink = "lower = shallower"
        }

        /**
         * The 30 seconds matches Result.refine and Purpose.points. Round.practice is the 10-second
         * counterpart.
         */
        const val play = "Play (30 s)"
        /**
         * The minimum of two rounds for a first estimate is stated only here. Keep it in step with
         * however many rounds the estimate actually needs.
         */
        const val noEstimate = "No estimate yet — play 2 rounds"
        const val notYetAvailable = "Coming in a later build"
        const val runSetup = "Run setup"

        // Session-note chip labels.
        const val noteCaffeine = "Caffeine in last 2 h"
        const val noteSleep = "Slept poorly"
        const val noteExercise = "Just exercised"

        /** Session label captions. */
        object TLabels {
            /**
             * Five session labels, with none as the unlabeled choice. History.compareNeedLabels
             * lists the other four by name (Baseline, Mid, Post, Follow-up), so it must change if
             * any caption here changes.
             */
            const val none = "None"
            const val baseline = "Baseline"
            const val mid = "Mid"
            const val post = "Post"
            const val followup = "Follow-up"
        }
        const val setupNeeded = "Finish device setup before playing."
    }

    object History {
        const val title = "History"
        /**
         * The band is the credible range that Methods.intro mentions, and Signal Lock measures how
         * narrow it is.
         */
        const val chartSub = "Pooled estimate at the end of each session. The band is the credible range."
        const val tableTitle = "Sessions"
        const val roundLog = "Round log"
        const val stateCol = "State"
        /**
         * Column headers for the sessions table and the round log. lock and tapRt hold the Signal
         * Lock and tap-check values for each session.
         */
        object Cols {
            const val date = "Date"
            const val label = "Label"
            const val estimate = "Estimate"
            const val rounds = "Rounds"
            const val lock = "Lock"
            const val tapRt = "Tap RT"
            const val round = "Round"
            const val thisRound = "This round"
            const val notes = "Notes"
            const val counted = "Counted"
        }
        /**
         * Four change verdicts, written as lowercase phrases. TagNote gives the longer explanation
         * for the ambiguous and candidate cases, and noTap for a missing tap check.
         */
        object Tags {
            const val state_shift = "state shift"
            const val candidate_change = "candidate change"
            const val insufficient = "not enough to tell"
            const val no_change = "no change"
        }
        const val yes = "yes"
        /**
         * Short forms of the Home note chips for table cells. noteText labels a free-text note.
         */
        const val noteExercise = "exercise"
        const val noteCaffeine = "caffeine"
        const val noteSleep = "poor sleep"
        const val noteText = "note"

        // Compare sessions.
        const val compareTitle = "Compare sessions"
        const val compareEarlier = "Earlier"
        const val compareLater = "Later"
        /**
         * Says each side of a comparison draws only on its own sessions. This matches the wording
         * in Methods.closing.
         */
        const val compareRangeNote =
            "Each side uses only its own sessions’ rounds. The range reflects " +
                "measurement noise within those sessions only."
        const val compareNeedLabels =
            "Label sessions on Home (Baseline, Mid, Post, Follow-up) to compare two of them."
        /**
         * Shown wherever a change can't be judged against norms. It repeats the reason
         * Methods.closing gives.
         */
        const val noNorms = "Not enough reference data to judge the reliability of this change."
        /**
         * Chart titles for Binding, Bind and Count. The other modes keep their accuracyTitle or
         * ratesTitle inside their own Modes object.
         */
        const val ratesTitle = "Two flashes reported, by click gap"
        const val bindTrialsTitle = "Answered “changed”, by trial kind"
        const val accuracyTitle = "Counted exactly, by number of dots"

        // Method panel.
        const val methods = "Methods"
        /**
         * Intro for the Binding method panel. methodsIntroEnum reads its span at 70%, matching
         * Methods and Guide.Enum. methodsIntroBlink describes depth as the gap between two rates.
         */
        const val methodsIntro =
            "How the current Binding estimate is computed: a recency-weighted fit of how " +
                "often two flashes were reported at each click gap."
        const val methodsIntroEnum =
            "How the current Count estimate is computed: a recency-weighted fit of how " +
                "often each number of dots was counted exactly; the span is where that " +
                "reaches 70%."
        const val methodsIntroBlink =
            "How the current Blink estimate is computed: recency-weighted rates of " +
                "getting the second number right after getting the first, at short and " +
                "long gaps; the depth is the difference."

        /**
         * Row labels for method panels. "per logit" is the stimulus change per unit of log-odds:
         * going from 50% (logit 0) to about 73% (logit 1) moves the stimulus by one slope. With a
         * slope of 20 ms per logit, that is 20 ms.
         */
        object MethodsRows {
            const val midpoint = "Curve midpoint (items)"
            const val slope = "Slope (ms per logit)"
            const val lockAnchor = "Signal Lock"
            /**
             * Gives the Binding estimate in words. halfNotReached is the text used in its place
             * when the rate stays below 50%.
             */
            const val half = "Gap where two flashes are reported half the time"
            const val halfNotReached = "not reached (the illusion stays below 50%)"
            const val unweighted = "Unweighted estimate"
            const val device = "Display"
            const val blocks = "Valid blocks pooled"
            /**
             * The per-round weight set by Settings.decay. Settings.decayHint says a value of 1.00
             * counts every round equally.
             */
            const val decay = "Recency weight per round"
            const val midpointPct = "Curve midpoint (%)"
            const val slopePct = "Slope (% per logit)"
            const val upperAfc = "Accuracy at easy levels (upper asymptote)"
            const val plateau = "Asymptotic floor"
            const val midpointMs = "Curve midpoint (ms)"
            const val slopeItems = "Slope (items per logit)"
            const val spanCurve = "Span from the median curve (older method)"
            const val effN = "Effective trials"
            const val mae = "Mean absolute error (items)"
            const val signed = "Signed error (items)"
            const val upper = "Illusion rate at short gaps (upper asymptote)"
            const val upperControl = "Two reported at wide gaps (upper asymptote)"
            /**
             * The three Blink rates. Depth is pLong minus pShort: 85% and 55% give 30 pp, inside
             * the 20–40 pp typical range. pT1 is the condition the other two rest on.
             */
            const val pT1 = "First number right"
            const val pShort = "Second number right, short gap"
            const val pLong = "Second number right, long gap"
            const val accZero = "Accuracy at 0 ms delay"
            const val upperEnum = "Accuracy for small counts (upper asymptote)"
        }

        /**
         * Longer notes for the change tags. candidate asks for a second session because a single
         * session with stable reaction time is not enough on its own.
         */
        object TagNote {
            const val ambiguous =
                "Reaction time moved a little; ambiguous."
            const val candidate =
                "Reaction time was stable. A change like this needs a second session to confirm."
            const val noTap = "No tap check in this session or the baseline session."
        }

        /**
         * Each tag starts with a space so it can be appended straight after a label: "Count" +
         * beginnerTag gives "Count (beginner)". Removing the space would run the words together.
         */
        const val beginnerTag = " (beginner)"
        const val practiceTag = " (practice)"
        const val warmUpTag = " (warm-up)"
    }

    object Settings {
        const val title = "Settings"
        const val debugOn = "Debug overlay on"
        const val debugOff = "Debug overlay off"
        const val decay = "Recency decay"
        /**
         * Explains decay, the same setting shown as MethodsRows.decay. rebuilt is the confirmation
         * after estimates are recomputed with a new value.
         */
        const val decayHint = "How much each earlier round counts in the pooled estimate. 1.00 counts all rounds equally."
        const val rebuilt = "Estimates recomputed."
        const val rerunSetup = "Re-run device setup"
        const val about = "About"
        const val advanced = "Advanced"
        const val export = "Export data"
        const val exportJson = "Export JSON"
        const val exportCsv = "Export CSV"
        const val reset = "Reset profile"
        /**
         * A two-step confirmation: the second question is asked only after the first is confirmed,
         * and it warns that deletion can't be undone.
         */
        const val resetConfirm1 = "Delete all rounds and results on this device?"
        const val resetConfirm2 = "This cannot be undone. Delete everything?"
        /**
         * The setting is worded as warm-up rounds. History.warmUpTag marks those rounds, and
         * burnInHint says the change affects future rounds only.
         */
        const val burnIn = "Warm-up rounds per mode"
        const val burnInHint = "Applies to rounds played from now on."
        const val storageMemory =
            "Storage is unavailable in this browser mode; results will be lost when the page closes."
        /**
         * Clears the state announced by Home.weakIllusion.
         */
        const val clearWeakIllusion = "Clear the weak-illusion setting"
        const val import_ = "Import JSON"
    }

    object Share {
        const val period = "Period"
        const val feature = "Measure to feature"
        /**
         * making and linking are progress labels. Their outcomes are video and failed, and link
         * and linkFailed.
         */
        const val making = "Making the video…"
        const val video = "Share video"
        const val picture = "Share picture"
        const val link = "Share a link"
        const val linking = "Making the link…"
        /**
         * Directs the user to Settings, where the Account strings live. The account name matches
         * Account.title.
         */
        const val linkNeedsAccount = "To share a link, link your Atlashub.example account in Settings."
        const val linkNote =
            "A link puts this picture, the video and the numbers on the card on " +
                "atlashub.example, where anyone who has the link can see them. You can remove " +
                "it in Settings."
        /**
         * The failure texts form a fallback chain. A failed link suggests the video, and a failed
         * video (failed below) suggests the picture.
         */
        const val linkFailed = "The link couldn’t be made. Check your connection, or share the video instead."
        const val failed =
            "The video couldn’t be made. Try the picture instead."
        /**
         * Empty state for sharing. It asks for counted rounds, so warm-up and practice rounds are
         * not enough on their own.
         */
        const val nothing =
            "Play a few counted rounds first; then there is something to share."
        const val onDevice =
            "The picture and video are made on this phone. " +
                "Nothing leaves it until you choose where to share."
        const val title = "Share your progress"
        /**
         * Card text. cardRounds and cardDays are lowercase fragments that follow a number, as in
         * "12 rounds". cardMonth and cardWeek pair with Progress.month and week.
         */
        const val cardNow = "Now"
        const val cardRounds = "rounds"
        const val cardSingle = "single round"
        const val cardDays = "days played"
        const val cardBest = "Best round"
        const val cardMonth = "My month"
        const val cardWeek = "My week"
        const val cardFooter = "Measured with Lattice Rounds"
        /**
         * The site shown on the card. It matches the domain named throughout Account.
         */
        const val cardSite = "atlashub.example"
        const val cardDisclaimer =
            "A research measure of perception. Not a medical test."
    }

    object Errors {
        /**
         * Shown when the Setup.Refresh check stalls. It asks the user to keep the window visible,
         * which the check needs in order to finish.
         */
        const val refreshStalled =
            "The display check didn’t finish because the screen stopped updating. " +
                "Keep this window visible and try again."
    }

    object Result {
        const val roundComplete = "Round complete"
        const val signalLock = "Signal Lock"
        /**
         * Two lengths of the same message for when a single round has too few valid trials. The
         * short form ends in a dash in place of a number.
         */
        const val thisRoundNone = "This round alone: not enough valid trials for an estimate"
        const val thisRoundNoneShort = "This round alone: —"
        /**
         * Defines the 80% mark. Wow.locked celebrates reaching it, in the same words.
         */
        const val lockTitle =
            "Signal Lock shows how narrow the range is. " +
                "At the mark (80%) it is as narrow as this measure is designed to get; " +
                "it is a readout, not a target."
        const val refine = "Refine (30 s)"
        const val tryAgain = "Try again"
        const val switchMode = "Switch mode"
        const val home = "Home"

        /**
         * edgeFloor and edgeCeiling report answers stuck at the shortest or longest gap. Both are
         * worded in terms of gaps.
         */
        const val edgeFloor =
            "Your answers sat at the shortest gap for several trials."
        const val edgeCeiling =
            "Your answers sat at the longest gap for several trials."
        /**
         * The two Binding check failures match the check trials in the Binding section of Methods:
         * one flash with one click tests bias, and two real flashes test sensitivity.
         */
        const val biasFail =
            "You reported two flashes when only one was shown with one click. " +
                "Try to report only what you see."
        const val sensitivityFail =
            "Two real flashes were hard to see. Check brightness and distance."

        /**
         * The Count check, which fails when four dots are hard to count.
         */
        const val sanityFail =
            "Four dots were hard to count. Check brightness and distance."
        const val earlyPresses =
            "Some answers came too soon and were ignored. " +
                "Wait until the display has finished before answering."
        /**
         * The invalid... messages all say why a round was not counted. invalidAbort matches
         * Round.abortConfirm, which warns that a stopped round won't count.
         */
        const val invalidAudio =
            "Sound stopped during the round, so it wasn’t counted. " +
                "Check the silent switch and try again."
        const val invalidTiming =
            "This round had timing hiccups and wasn’t counted. " +
                "Close other apps and try again."
        const val invalidNoAnswer =
            "Several trials ended before an answer came in, so this round wasn’t counted. " +
                "Answer each trial within a few seconds of it ending."
        /**
         * The practice variant reruns rather than discards, and it names pads and keys as the ways
         * to answer.
         */
        const val invalidNoAnswerPractice =
            "No answer came in during practice, so it will run again. " +
                "After each trial, tap a pad or use the keys shown."
        const val invalidAbort = "Round stopped — not counted."

        const val newBest = "New best"
        /**
         * Uses the same "outside the earlier range" idea that Progress.rangeNote defines. It asks
         * for another round to confirm.
         */
        const val outsideRange = "Outside your previous range — play another round to confirm."

        // Round summary page.
        const val practiceTitle = "Practice complete"
    }

    object Round {
        const val go = "Go"
        const val preparing = "Getting ready…"
        const val keepGoing = "Keep going"
        const val abort = "Stop round"
        const val stop = "Stop"
        /**
         * Confirms abort before Result.invalidAbort is shown. It repeats that the round won't be
         * counted.
         */
        const val abortConfirm = "Stop this round? It won’t be counted."
        /**
         * The 10 seconds contrasts with the 30-second counted round. practiceDone tells the user
         * the next round counts.
         */
        const val practice = "Practice (10 s)"
        const val failed = "Something went wrong at the end of that round, so it wasn’t counted. Try again."
        const val practiceDone = "Practice done. The next round counts."
        /**
         * The Binding key hint, identical to Modes.Flicker.keysHint and spelled out from
         * Pads.hintOne and hintTwo.
         */
        const val keysHint = "On a keyboard: 1, F or ← for one flash; 2, J or → for two."
        const val tapToEnableSound = "Tap to enable sound"
    }

    /** Per-mode strings. */
    object Modes {
        /** Strings for the SIFI mode screens. */
        object Sifi {
            /**
             * The name "Binding" is also used in Setup.Audio.noWebAudio, History.methodsIntro and
             * Home.weakIllusion. Rename those too if this changes.
             */
            const val name = "Binding"
            const val measure = "Binding window"
            const val noteOne = "One flash"
            const val noteTwo = "Two flashes"
            const val instructions =
                "You’ll see a quick flash below the cross and hear one or two clicks. " +
                    "Tap how many flashes you saw — 1 or 2. Go by what you see, not what you hear. " +
                    "Keep your eyes on the cross."
            const val unit = "ms"
        }

        /** Strings for the Enum (Count) mode screens. */
        object Enum {
            /**
             * The name "Count" is also used in Home.weakIllusion and History.methodsIntroEnum.
             */
            const val name = "Count"
            const val measure = "Count span"
            const val instructions =
                "Dots will appear for a split second, then noise. Tap how many dots there were. " +
                    "Keep your eyes on the cross; don’t try to move them."
            const val unit = "items"
            /**
             * The keys cover answers from 3 to 11, with 0 standing for 10 and = for 11, and ? maps
             * to Pads.didntSee. If the answer range changes, this hint must change with it.
             */
            const val keysHint = "On a keyboard: 3–9, 0 for 10, = for 11, ? if you didn’t see."
            /** Beginner practice rounds: outside the estimate. */
            const val beginnerIntro =
                "Bigger dots, fewer of them, and more time before the noise, with the " +
                    "answer after each one. Good for learning the task; it doesn’t change " +
                    "your Count span."
            const val beginnerTitle = "Beginner round"
            const val beginnerNote = "Beginner rounds don’t count toward your Count span."
            const val beginner = "Beginner: bigger dots, longer look"
            const val beginnerAgain = "Beginner again"
            const val tryStandard = "Try standard"
            const val beginnerDone =
                "Practice round done. Play another beginner round, or try a standard one " +
                    "when the dots feel easy to count."
        }

        /** Strings for the Blink mode screens. */
        object Blink {
            const val name = "Blink"
            const val measure = "Blink depth"
            const val unit = "pp"
            /**
             * Here the space sits at the start of each next piece rather than the end of the
             * previous one. Either works, but dropping it joins the sentences together.
             */
            const val instructions =
                "Letters will flash by quickly. Two of them are numbers." +
                    " When the stream ends, tap the first number, then the second." +
                    " If you’re not sure, choose “?”."
            const val keysHint = "On a keyboard: 2–9, ? if you’re not sure."
            /**
             * The round is rejected when the first number is missed in more than half the trials.
             * Blink depth is computed only from trials where the first number was right.
             */
            const val t1Fail =
                "The first number was missed in more than half the trials, so this round wasn’t counted." +
                    " Keep your eyes on the centre and watch for the digits."
            /**
             * The ten-round figure also appears in Methods and Guide.Blink.
             */
            const val earlyNoData =
                "Blink depth needs about 10 rounds to settle."
        }

        /** Strings for the Hold (working memory) mode. */
        object Hold {
            const val name = "Hold"
            const val measure = "Items held"
            const val unit = "items"
            const val instructions =
                "Colored squares appear for a moment and disappear. A second later they come back. " +
                    "Tap Same if every square kept its color, or Different if one changed. " +
                    "Keep your eyes on the cross."
            /**
             * Matches Pads.hintSame and hintDifferent. Bind.keysHint uses the same keys for same
             * and changed.
             */
            const val keysHint = "On a keyboard: S, F or ← for same; D, J or → for different."
            const val practiceSame = "They were the same"
            const val practiceChanged = "One square changed color"
            const val catchFail =
                "A single square was hard to judge, so this round wasn’t counted." +
                    " Check brightness and distance, and keep your eyes on the cross."
            /**
             * Relates the two Hold numbers: the span at 75% is about twice the items held. Holding
             * 3 items gives a span of about 6 squares, which Rows.span labels.
             */
            const val methodsIntro =
                "How the current Hold estimate is computed: a recency-weighted fit of how often " +
                    "a change (or no change) was judged correctly at each number of squares. " +
                    "Items held is the number of squares kept in mind, read from where accuracy " +
                    "starts to fall; the span is where it falls to 75% (about twice the items held)."
            const val accuracyTitle = "Judged correctly, by number of squares"

            object Rows {
                const val cowan = "Items held, Cowan’s K"
                const val span = "Span: squares judged right 75% of the time"
                const val upper = "Accuracy for small arrays (upper asymptote)"
            }
        }

        /** Strings for the Inspect (inspection time) mode. */
        object Inspect {
            const val name = "Inspect"
            const val measure = "Inspection time"
            const val unit = "ms"

            const val instructions =
                "Two lines hang from a bar for a split second, then noise covers them." +
                    " Tap the side whose line was longer." +
                    " There’s no need to hurry: what is measured is how briefly the lines can be" +
                    " shown, not how fast you tap. Keep your eyes on the cross."
            const val practiceLeft = "Left was longer"
            const val practiceRight = "Right was longer"
            const val keysHint = "On a keyboard: F or ← for left; J or → for right."
            /**
             * The check uses long, easy displays. A round fails if even these are hard to judge.
             */
            const val catchFail =
                "The long, easy displays were hard to judge, so this round wasn’t counted." +
                    " Check brightness and distance."
            /**
             * Reads the threshold at 80%, matching Methods and Guide.Inspect. Rows holds this
             * panel's row labels.
             */
            const val methodsIntro =
                "How the current Inspect estimate is computed: a recency-weighted fit of how often " +
                    "the longer line was picked at each display time; the inspection time is where " +
                    "that reaches 80%."
            const val accuracyTitle = "Longer line picked, by display time"
            object Rows {
                const val midpoint = "Curve midpoint (ms)"
                const val slope = "Slope (ms per logit)"
                const val upper = "Accuracy at long display times (upper asymptote)"
            }
        }

        /** Strings for the Order (temporal order judgment) mode. */
        object Order {
            const val name = "Order"
            const val measure = "Order threshold"
            const val unit = "ms"
            const val instructions =
                "You’ll hear a low tone and a high tone, one starting a moment before the other. " +
                    "Tap which one came first."
            const val keysHint = "On a keyboard: L or ← for low first; H or → for high first."
            const val lowFirst = "Low first"
            const val highFirst = "High first"
            const val practiceLow = "The low tone came first"
            const val practiceHigh = "The high tone came first"
            /**
             * Reads the threshold at 75%. The result is in ms of onset gap, matching unit.
             */
            const val methodsIntro =
                "How the current order threshold is computed: a recency-weighted fit of how often " +
                    "the first tone was named correctly at each onset gap; the threshold is where " +
                    "that reaches 75%."
            const val accuracyTitle = "Order named correctly, by onset gap"
            const val checkFail =
                "Tones far apart in time were hard to order, so this round wasn’t counted." +
                    " Check volume and your headphones."
        }

        /** Strings for the Pace (interval discrimination) mode. */
        object Pace {
            const val name = "Pace"
            const val measure = "Pace threshold"
            const val unit = "%"
            const val instructions =
                "You’ll hear two short intervals, each marked by two clicks. " +
                    "Tap which interval was longer, the first or the second."
            /**
             * Uses the same keys as the one-versus-two flash hints, with first in place of one and
             * second in place of two.
             */
            const val keysHint = "On a keyboard: 1, F or ← for first; 2, J or → for second."
            const val first = "First"
            const val second = "Second"
            const val longer = "longer"
            const val practiceFirst = "The first interval was longer"
            const val practiceSecond = "The second interval was longer"
            /**
             * Expresses the threshold as a share of 300 ms: 10% means a 30 ms difference.
             * Guide.Pace shows the ms value next to the percentage.
             */
            const val methodsIntro =
                "How the current interval discrimination is computed: a recency-weighted fit of how " +
                    "often the longer interval was picked at each difference; the number is the " +
                    "difference, as a percentage of 300 ms, picked correctly 75% of the time."
            const val accuracyTitle = "Longer interval picked, by difference"
            /**
             * orderBias and saidSecond label checks of whether answers lean toward the first or
             * second position.
             */
            const val orderBias = "Accuracy when the longer interval came first / second"
            const val saidSecond = "Answered “second longer”"
            const val checkFail =
                "Clearly different intervals were hard to tell apart, so this round wasn’t counted." +
                    " Check volume and your headphones."
        }

        /** Strings for the Beat (rhythm sensitivity) mode. */
        object Beat {
            const val name = "Beat"
            const val measure = "Beat threshold"
            const val unit = "%"
            /**
             * Five clicks give four gaps, but only the 2nd, 3rd and 4th are offered, matching
             * keysHint. With three choices, chance is one in three.
             */
            const val instructions =
                "Five clicks in a steady beat — except one that comes late. " +
                    "Which gap was off: the 2nd, 3rd or 4th?"
            const val keysHint = "On a keyboard: 2, 3 or 4."
            const val group = "Which gap was off"
            /**
             * Expresses the threshold as a share of the 500 ms beat: 4% means a click 20 ms late.
             */
            const val methodsIntro =
                "How the current beat threshold is computed: a recency-weighted fit of how often " +
                    "the late gap was found at each delay; the threshold is the delay, as a " +
                    "percentage of the 500 ms beat, found 75% of the time."
            const val accuracyTitle = "Late gap found, by how late"
            const val checkFail =
                "A clearly late click was hard to place, so this round wasn’t counted." +
                    " Check volume and your headphones."
        }

        /** Strings for the Merge (temporal integration) mode. */
        object Merge {
            const val name = "Merge"
            const val measure = "Integration window"
            const val unit = "ms"
            const val instructions =
                "Two quick flashes of dots make one picture with a single hole. " +
                    "The answer is the one ring that never lit up in either flash: tap it. " +
                    "Sometimes the flashes won’t merge and you’ll see several holes; " +
                    "that’s expected, so pick your best guess."
            /**
             * Names only mouse or trackpad, since gridGroup asks for a spot in a grid rather than
             * one of a few keys.
             */
            const val keysHint = "Use the mouse or trackpad to pick the empty spot."
            const val gridGroup = "Pick the empty spot"
            /**
             * The same text as Trace.panelMismatch. Both compare screen type and display rate
             * against the baseline session.
             */
            const val panelMismatch =
                "Different screen type or display rate from the baseline session — not compared."
            const val practiceReveal = "The hole was here"

            /**
             * The window is where accuracy falls to 75% as the blank gap grows. checkFail covers
             * the case where even no gap gives a poor score.
             */
            const val methodsIntro =
                "How the current integration window is computed: a recency-weighted fit of how " +
                    "often the empty spot was found at each blank gap between the two patterns; " +
                    "the window is the gap where that falls to 75%."
            const val accuracyTitle = "Empty spot found, by blank gap"
            const val checkFail =
                "The single hole was hard to find even when both flashes came together, " +
                    "so this round wasn’t counted. Check brightness and distance."
        }

        /** Strings for the Trace (iconic memory, experimental) mode. */
        object Trace {
            const val name = "Trace"
            const val measure = "Trace delay"
            const val unit = "ms"
            /**
             * Eight digits, answered with the same 2–9 and ? keys as Blink.
             */
            const val instructions =
                "Eight digits flash briefly. A moment later a bar marks where one of them was. " +
                    "Tap that digit. If you’re not sure, choose “?”."
            const val keysHint = "On a keyboard: 2–9, ? if you’re not sure."
            const val panelMismatch =
                "Different screen type or display rate from the baseline session — not compared."

            /**
             * The duration is where reading falls to 75% as the delay grows. Guide.Trace says
             * neither direction is better.
             */
            const val methodsIntro =
                "How the current trace duration is computed: a recency-weighted fit of how often " +
                    "the marked digit was read at each delay before the bar; the duration is the " +
                    "delay where that falls to 75%."
            const val accuracyTitle = "Marked digit read, by delay"
            const val checkFail =
                "The marked digit was hard to read even right away, so this round wasn’t counted. " +
                    "Check brightness and distance."
        }

        /** Strings for the Mask (object-substitution masking) mode. */
        object Osm {
            const val name = "Mask"
            /**
             * The "mode · measure" form with a middle dot is shared by Bind, Sync, Flicker and
             * Gap.
             */
            const val measure = "Mask · masking time"
            const val unit = "ms"
            const val instructions =
                "Eight rings will flash, one marked by four dots. Tap the direction of that ring’s gap."
            /**
             * One key per gap direction, matching the four Pads.gap labels.
             */
            const val keysHint = "On a keyboard: the arrow keys, or W A S D."

            /**
             * Threshold at 75%, matching Methods and Guide.Osm. checkFail refers to rings with no
             * lingering mask.
             */
            const val methodsIntro =
                "How the current masking time is computed: a recency-weighted fit of how often the " +
                    "marked ring’s gap was identified at each trail; the masking time is how long " +
                    "the dots could linger after the rings before the gap was identified 75% of " +
                    "the time."
            const val accuracyTitle = "Gap identified, by how long the dots lingered"
            const val checkFail = "Rings without a lingering mask were hard to read. Check brightness and distance."
            object Rows {
                const val midpoint = "Curve midpoint (ms)"
                const val slope = "Slope (ms per logit)"
                const val upper = "Accuracy with no lingering dots (upper asymptote)"
            }
        }

        /** Strings for the Bind (feature binding cost, experimental) mode. */
        object Bind {
            const val name = "Bind"
            const val measure = "Bind · binding cost"
            const val unit = "pp"

            const val instructions =
                "Four colored shapes appear, vanish, and return. Did anything change?"
            const val keysHint =
                "On a keyboard: S, F or ← for same; D, J or → for changed."
            const val same = "Same"
            const val changed = "Changed"
            const val practiceSwap = "Two items swapped colors"
            const val practiceFeature = "One item changed"
            const val practiceSame = "They were the same"
            /**
             * Two checks reject a round: checkFail for single-shape trials, and biasFail for
             * answering "changed" too often when nothing changed.
             */
            const val checkFail =
                "A single shape was hard to judge, so this round wasn’t counted." +
                    " Check brightness and distance, and keep your eyes on the cross."
            const val biasFail =
                "“Changed” was answered too often when nothing changed, so this round wasn’t counted." +
                    " Answer “changed” only when you saw a change."
            /**
             * Cost is hitFeature minus hitSwap: spotting 80% of new features and 55% of swaps
             * gives 25 pp. Rows labels the three rates, and falseAlarm is the bias check's rate.
             */
            const val methodsIntro =
                "How the current binding cost is computed: how often a change was spotted when one " +
                    "item got a new color or shape, minus how often it was spotted when two items " +
                    "swapped colors (the colors and shapes on screen stay the same, so only which " +
                    "color went with which shape changed). Recent rounds count more."
            /**
             * Until about ten rounds, Guide.Bind says the two hit rates are shown in place of the
             * cost.
             */
            const val earlyNoData = "Binding cost needs about 10 rounds to settle."

            object Rows {
                const val falseAlarm = "“Changed” when nothing changed"
                const val hitFeature = "New color or shape spotted"
                const val hitSwap = "Swap spotted"
            }
        }

        /** Strings for the Sync (sensorimotor synchronization, experimental) mode. */
        object Sync {
            const val name = "Sync"
            const val measure = "Sync · steadiness"
            const val unit = "ms"
            /**
             * Twelve continuation taps, the same count as in Guide.Sync.steps.
             */
            const val instructions =
                "Tap along with the clicks. When they stop, keep the beat for twelve more taps."
            const val keysHint = "On a keyboard: Space. A keyboard is steadier than a touchscreen."
            const val prompt = "Tap with the clicks, and keep the beat when they stop"
            const val practiceNote = "When the clicks stop, keep the same beat going."
            /**
             * blocksFail covers missed or doubled beats, and blocksFailShort covers too few taps
             * on the beat. Both reject the round.
             */
            const val blocksFail = "Too many beats were missed or tapped twice, so this round wasn’t counted."
            const val inputMismatch =
                "Different device or input method from the baseline session — not compared."
            const val blocksFailShort =
                "Too few taps landed on the beat, so this round wasn’t counted."

            /**
             * The score is the spread of tap-to-click timing. The continuation part is split into
             * the two components that Rows names, clock and motor.
             */
            const val methodsIntro =
                "How the current tapping steadiness is computed: the spread (standard deviation) " +
                    "of tap-to-click timing while tapping with the clicks, recency-weighted across " +
                    "rounds. The continuation taps, made after the clicks stop, are split into " +
                    "timekeeping and motor parts."
            object Rows {
                const val meanAsync = "Mean tap-to-click offset"
                const val drift = "Continuation drift (ms per interval)"
                const val clock = "Timekeeping part (SD)"
                const val motor = "Motor part (SD)"
                const val iti = "Continuation interval"
            }
        }

        /** Strings for the Flicker (visual control sensitivity) mode. */
        object Flicker {
            const val name = "Flicker"
            const val measure = "Visual control · flicker threshold"
            const val unit = "ms"
            const val instructions =
                "You’ll see a quick flash below the cross — one flash, or two with a tiny dark gap " +
                    "between. Tap how many you saw."
            const val keysHint = "On a keyboard: 1, F or ← for one flash; 2, J or → for two."
            const val practiceOne = "One flash"
            const val practiceTwo = "Two flashes"
            const val ratesTitle = "Two flashes reported, by dark gap"
            /**
             * The threshold is the midpoint, where two flashes are reported half the time, as
             * Guide.Flicker states.
             */
            const val methodsIntro =
                "How the current flicker threshold is computed: a recency-weighted fit of how often " +
                    "two flashes were reported at each dark gap; the threshold is the curve’s midpoint."
            const val biasFail =
                "You reported two flashes when one was shown. Try to report only what you see."
            const val sensitivityFail =
                "Two clearly separate flashes were hard to tell apart. Check brightness and distance."
            const val mismatch = "Different display rate from the baseline session — not compared."
            /**
             * At 60 Hz one frame lasts about 16.7 ms (1000 / 60). Gaps can only step by whole
             * frames, which is why Guide.Flicker gives the threshold "to within one frame".
             */
            const val coarseNote =
                "On a 60 Hz display this control is coarse; it still shows large changes."
        }

        /** Strings for the Gap (hearing control sensitivity) mode. */
        object Gap {
            const val name = "Gap"
            const val measure = "Hearing control · gap threshold"
            const val unit = "ms"
            const val instructions =
                "You’ll hear a short sound — one burst, or two with a tiny silence between. " +
                    "Tap how many you heard."
            const val keysHint = "On a keyboard: 1, F or ← for one sound; 2, J or → for two."
            const val practiceOne = "One sound"
            const val practiceTwo = "Two sounds"
            const val ratesTitle = "Two sounds reported, by gap"
            /**
             * Uses the same midpoint rule as Flicker. mismatch compares the audio path rather than
             * the display.
             */
            const val methodsIntro =
                "How the current gap threshold is computed: a recency-weighted fit of how often " +
                    "two sounds were reported at each silent gap; the threshold is the curve’s midpoint."
            const val biasFail =
                "You reported two sounds when one was played. Try to report only what you hear."
            const val sensitivityFail =
                "Two clearly separate sounds were hard to tell apart. Check volume and your headphones."
            const val mismatch = "Different audio path from the baseline session — not compared."
        }

        /** Strings for the tap check (simple reaction time) mode. */
        object Srt {
            const val name = "Tap check"
            const val measure = "Reaction time"
            const val unit = "ms"
            const val instructions = "When the circle appears, tap as fast as you can. Don’t tap early."
            const val keysHint = "On a keyboard: Space."
            const val runAgain = "Run again"
            const val stale = "Run again to anchor this session"
            /**
             * tooFew and tooManyEarly both throw away the check, one for missing taps and one for
             * early ones. stale asks the user to run again.
             */
            const val tooFew =
                "Too few taps were recorded, so this check wasn’t kept. Try again when you’re ready."
            const val tooManyEarly =
                "Too many early taps — the check was stopped. Try again when you’re ready."
        }
    }

    object Progress {
        const val title = "Progress"
        const val week = "Week"
        const val month = "Month"
        const val eyebrowWeek = "Last 7 days"
        const val eyebrowMonth = "Last 30 days"
        const val notEnough = "Not enough rounds to compare yet"
        const val measuresTitle = "Your measures"
        const val empty = "No counted rounds in this period yet. Play a round and it shows up here."
        const val daysTitle = "Days played"
        /**
         * A change needs no overlap between ranges. With an earlier range of 50–70, a new range of
         * 72–80 gives movedHigher, while 65–75 overlaps and gives steady.
         */
        const val rangeNote = "A change counts only when the new range sits fully outside the earlier one."
        const val share = "Share your progress"

        const val steady = "Steady: inside your earlier range"
        const val movedHigher = "Higher than your earlier range"
        const val movedLower = "Lower than your earlier range"
        const val noNumber = "No estimate yet"
        const val bestRound = "Best round"
        /**
         * Explains why bestRound is shown apart from the pooled estimate.
         */
        const val bestNote = "A single round is rougher than the pooled number."
        const val bySession = "By session"
    }

    /** Test folders. */
    object Folders {
        const val title = "Tests"
        const val browseIntro = "Every test, in folders or one by one. Star the ones you come back to."
        const val viewAll = "All tests"
        const val viewFolders = "Folders"
        const val favorites = "Favorites"
        const val favoritesMeta = "The tests you starred"
        const val recent = "Recently tried"
        const val recentMeta = "Last 30 days"
        const val fresh = "New to you"
        const val notTried = "Not tried yet"
        /**
         * auto and mine label the two kinds of folder. deleteNote says deleting either kind leaves
         * tests and results in place.
         */
        const val auto = "Auto folder"
        const val mine = "Folder"

        const val tests = "Tests"
        const val play = "Play"
        const val remove = "Remove from this folder"
        const val addToFolder = "Add to folder…"
        const val addTests = "Add tests"

        const val newFolder = "New folder"
        const val newShort = "+ New"
        const val create = "Create folder"
        const val name = "Folder name"
        const val color = "Color"
        const val edit = "Edit"
        const val save = "Save"
        const val done = "Done"
        const val delete = "Delete folder"
        const val deleteNote = "Deleting a folder never deletes tests or results."
        const val restore = "Restore the starting folders"
        const val gone = "This folder no longer exists."

        const val empty = "This folder is empty. Add tests to it."
        const val emptyShort = "Empty"

        /**
         * Six suggested folder names as a List, not const, since const allows only primitives and
         * String.
         */
        val suggestions = listOf("Morning", "Evening", "Daily", "Quick check", "Sound", "Vision")

        const val favorite = "Add to favorites"
        const val unfavorite = "Remove from favorites"

        /**
         * Five starting folder names. restore is the action that brings them back.
         */
        object Defaults {
            const val attention = "Attention"
            const val capacity = "Capacity"
            const val controls = "Controls"
            const val timing = "Timing"
            const val touch = "Touch"
        }

        /** Inline tags on tests. */
        object Tags {
            const val control = "Control"
            const val experimental = "Experimental"
            /**
             * Holds the same text as Home.newChip, and experimental holds the same text as
             * Home.pilotChip.
             */
            const val newMode = "New"
        }
    }

    /** Method guide: what you do, and what your number means. */
    object Guide {
        /**
         * Section headings for each guide entry. Every entry below has what, a three-item steps
         * list and number. Only Sifi, Enum, Blink, Hold and Inspect also have typical.
         */
        const val how = "How it works"
        const val number = "Your number"
        const val typical = "Typical"

        object Bind {
            const val what = "How much harder it is to notice two colors swapping between shapes than a new color appearing."
            val steps = listOf(
                "Four colored shapes appear, then vanish.",
                "They return, sometimes with a change.",
                "Tap whether anything changed.",
            )
            /**
             * Says a direction-free measure shows two hit rates until about ten rounds. This
             * matches Modes.Bind.earlyNoData.
             */
            const val number = "Binding cost, in percentage points. Neither direction is better. " +
                "It shows two hit rates until about 10 rounds, then the cost. " +
                "Experimental: treat it as provisional."
        }

        object Sync {
            const val what = "How steadily you can tap along with a beat, and keep it when the clicks stop."
            val steps = listOf(
                "Clicks play in a steady beat. Tap along with them.",
                "When they stop, keep the beat for twelve more taps.",
                "Tap anywhere on the screen.",
            )
            const val number = "Steadiness, in ms: the spread of your taps. Lower means steadier. " +
                "Experimental: treat it as provisional."
        }

        object Flicker {
            const val what =
                "The shortest dark gap you can see between two flashes. A visual " +
                    "control, not a score."
            val steps = listOf(
                "Keep your eyes on the cross.",
                "A quick flash appears below it: one flash, or two " +
                    "with a tiny dark gap between.",
                "Tap how many you saw.",
            )
            /**
             * One frame sets the precision, as in Modes.Flicker.coarseNote.
             */
            const val number =
                "Flicker threshold, in ms: the dark gap seen as two flashes half the " +
                    "time, to within one frame of this screen. It is there to tell a " +
                    "change in the eye from a change elsewhere."
        }

        object Gap {
            const val what =
                "The shortest silence you can hear between two sounds. A hearing " +
                    "control, not a score."
            val steps = listOf(
                "Use the same headphones each time.",
                "You hear one short burst of sound, or two with a tiny " +
                    "silence between.",
                "Tap how many you heard.",
            )
            const val number =
                "Gap threshold, in ms: the silence heard as a gap half the time. " +
                    "It is there to tell a change in hearing from a change elsewhere."
        }

        object Sifi {
            const val what = "How close in time two clicks must be for your senses to tie them to a single flash."
            val steps = listOf(
                "Keep your eyes on the cross.",
                "A quick flash appears below it, with one or two clicks.",
                "Tap 1 or 2 for the flashes you saw. Go by what you see, not what you hear.",
            )
            const val typical =
                "Most untrained adults land around 60–120 ms; some are below 40 or above 150."
            /**
             * Binding settles after about 5 rounds. The other settle counts are 8 for Count, 10
             * for Blink, 6 for Hold and Inspect, and 8 for Mask.
             */
            const val number =
                "Binding window, in ms: the click gap at which one flash looks like two " +
                    "half the time. Lower means a tighter window. It settles after " +
                    "about 5 rounds."
        }

        object Enum {
            const val what = "How many things you can count from a glance too short to look twice."
            val steps = listOf(
                "Keep your eyes on the cross.",
                "Dots flash for a twentieth of a second, then noise covers them.",
                "Tap how many dots there were, or ? if you didn’t see.",
            )
            const val typical = "Most untrained adults land around 4–6 items."
            const val number = "Count span, in items: the number of dots you count exactly right 70% " +
                "of the time. Higher means more items. It rises over your first " +
                "rounds with practice and settles after about 8."
        }

        object Blink {
            const val what = "How often a second target slips past right after you’ve spotted a first one."
            val steps = listOf(
                "Letters flash by, one every tenth of a second.",
                "Two of them are numbers.",
                "When the stream ends, tap the first number, then the second, or ? if you’re not sure.",
            )
            const val typical = "Most untrained adults land around 20–40 pp."
            /**
             * The direction and the ten rounds match Modes.Blink.earlyNoData and
             * Home.Direction.blink.
             */
            const val number = "Blink depth, in percentage points: how much less often the second " +
                "number is caught at a short gap than at a long one, counting only trials " +
                "where the first was right. Lower means a shallower blink. It needs about " +
                "10 rounds to settle."
        }

        object Hold {
            const val what = "How many items you can keep in mind across a one-second pause."
            val steps = listOf(
                "Keep your eyes on the cross.",
                "Colored squares appear for a moment, then vanish.",
                "A second later they return. Tap Same if nothing changed, or Different if one square changed color.",
            )
            const val typical = "Adults typically hold 3–4 items."
            const val number = "Items held, in items: how many squares you keep in mind across the " +
                "pause. Higher means more items. It settles after about 6 rounds."
        }

        object Inspect {
            const val what = "How briefly a simple shape must be shown for you to judge it."
            val steps = listOf(
                "Keep your eyes on the cross.",
                "Two joined lines appear for a split second, then noise covers them.",
                "Tap the side whose line was longer. Take your time: how fast you tap " +
                    "doesn’t count.",
            )
            const val typical = "Adults usually need about 40–100 ms."
            const val number = "Inspection time, in ms: the display time at which you pick the longer " +
                "line 80% of the time. Lower means faster. It settles after about 6 " +
                "rounds."
        }

        object Srt {
            const val what = "How quickly you tap when a circle appears. A control, not a score: it shows how alert you are today."
            val steps = listOf(
                "Keep your eyes on the middle of the screen.",
                "After a short, random wait, a circle appears.",
                "Tap anywhere as fast as you can. Don’t tap early.",
            )
            /**
             * The median is used for the tap check, and slow taps are counted on their own. The
             * same-phone advice follows from touch-screen delay.
             */
            const val number = "Tap check, in ms: your median time from circle to tap, and how many " +
                "taps were slow. Touch screens add some delay of their own, so " +
                "compare it only on the same phone."
        }

        object Order {
            const val what = "How far apart a low and a high tone must start for you to tell which came first."
            val steps = listOf(
                "Listen with the same sound output each time.",
                "A low tone and a high tone play, one starting a moment before the other.",
                "Tap which one came first.",
            )
            const val number = "Order threshold, in ms. Lower means finer. Experimental: " +
                "treat it as provisional."
        }

        object Pace {
            const val what = "The smallest difference between two short intervals you can hear."
            val steps = listOf(
                "Two intervals play, each marked by two clicks.",
                "One is a little longer than the other.",
                "Tap which was longer, the first or the second.",
            )
            /**
             * Same 300 ms base as Modes.Pace.methodsIntro: 10% is 30 ms.
             */
            const val number = "Pace threshold, in % of a 300 ms interval (ms shown too). Lower " +
                "means finer. Experimental: treat it as provisional."
        }

        object Beat {
            const val what = "How small a late click in a steady beat you can notice."
            val steps = listOf(
                "Five clicks play in a steady beat.",
                "One of the gaps is a little late.",
                "Tap which gap was off: the 2nd, 3rd or 4th.",
            )
            /**
             * Same 500 ms base as Modes.Beat.methodsIntro: 4% is 20 ms.
             */
            const val number = "Beat threshold, in % of a 500 ms beat. Lower means finer. " +
                "Experimental: treat it as provisional."
        }

        object Pulse {
            const val what = "The shortest gap at which you feel two vibration pulses as two, for each hand."
            val steps = listOf(
                "Wear headphones: soft noise plays so you can’t hear the buzz.",
                "Hold the phone in one hand. It buzzes once or twice.",
                "With your other hand, tap how many pulses you felt.",
            )
            /**
             * Each hand has its own estimate, and the midpoint rule is the same as for Gap and
             * Flicker.
             */
            const val number = "Pulse window, in ms: the gap at which two pulses are felt as two " +
                "half the time. Lower means finer. Each hand has its own estimate. " +
                "Experimental: treat it as provisional."
        }

        object Merge {
            const val what = "How long two quick flashes of dots still merge into one picture."
            val steps = listOf(
                "Keep your eyes on the middle of the grid.",
                "Two quick flashes of dots make one picture with a single hole.",
                "Tap the ring that never lit up in either flash. If you see several holes, pick your best guess.",
            )
            /**
             * Merge and Trace both say neither direction is better and that screen type matters,
             * like the panelMismatch texts in Modes.
             */
            const val number = "Integration window, in ms. Neither direction is better; it depends " +
                "on the screen type too. Experimental: treat it as provisional."
        }

        object Trace {
            const val what = "How long a brief glance stays readable after it’s gone."
            val steps = listOf(
                "Eight digits flash briefly.",
                "A moment later a bar marks where one of them was.",
                "Tap that digit, or ? if you’re not sure.",
            )
            const val number = "Trace delay, in ms. Neither direction is better; it depends on the " +
                "screen type too. Experimental: treat it as provisional."
        }

        object Osm {
            const val what = "How long lingering dots around a briefly seen ring can be before its gap can’t be read."
            val steps = listOf(
                "Keep your eyes on the cross.",
                "Eight rings flash. Four dots mark one of them and may " +
                    "linger after the rings vanish.",
                "Tap the direction of the marked ring’s gap.",
            )
            /**
             * The 75% reading matches Methods and Modes.Osm.methodsIntro.
             */
            const val number = "Masking time, in ms: how long the dots can linger while the gap is " +
                "still read right 75% of the time. It settles after about 8 rounds."
        }
    }
}
