/*
 * Holds the app's fixed catalog of tests as TestInfo records, plus the display names of the
 * families they are grouped into. Each record pairs a string id with the copy shown for that test:
 * its name, a one-line description, the measure and unit, guide steps taken from L.Guide, an
 * explanation of the number, an optional typical range, a TestSection and a family id. Every
 * family id used in the catalog appears in families, so a caller can map an entry to a family
 * display name. Callers go through byId to resolve a stored or routed id back to its record.
 */
package to.raldeto.lattice.app

import to.raldeto.lattice.copy.L

/**
 * The tests, with the copy the app shows for each. Order is the catalog order.
 */
object TestCatalog {
    /**
     * Eighteen entries with distinct ids, grouped by section in the list: three Core, then three
     * New, nine Experimental and three Controls. Within a section, list order is what callers see
     * if they filter by section. Only the first five entries carry a typical range; the rest pass
     * null, so anything showing typical has to handle its absence. The two haptic entries share
     * steps and every text field except name, and differ in id so each hand keeps its own
     * estimate. Units are plain strings ("ms", "items", "pp", "%") rather than a type, so
     * unit-based formatting matches on these exact spellings.
     */
    val all: List<TestInfo> = listOf(
        TestInfo(
            id = "sifi",
            name = "Binding",
            what = "How close in time two clicks must be for your senses to tie them to a single flash.",
            measure = "Binding window",
            unit = "ms",
            steps = L.Guide.Sifi.steps,
            number = "Binding window, in ms: the click gap at which one flash looks " +
                "like two half the time. Lower means a tighter window. It settles after about " +
                "5 rounds.",
            typical = "Most untrained adults land around 60–120 ms; some are below 40 or above 150.",
            section = TestSection.Core,
            family = "timing",
        ),
        TestInfo(
            id = "enum",
            name = "Count",
            what = "How many things you can count from a glance too short to look twice.",
            measure = "Count span",
            unit = "items",
            steps = L.Guide.Enum.steps,
            number = "Count span, in items: the number of dots you count exactly right " +
                "70% of the time. Higher means more items. It rises over your first rounds with " +
                "practice and settles after about 8.",
            typical = "Most untrained adults land around 4–6 items.",
            section = TestSection.Core,
            family = "capacity",
        ),
        TestInfo(
            id = "blink",
            name = "Blink",
            what = "How often a second target slips past right after you\u2019ve spotted a first one.",
            measure = "Blink depth",
            unit = "pp",
            steps = L.Guide.Blink.steps,
            number = "Blink depth, in percentage points: how much less often the second " +
                "number is caught at a short gap than at a long one, counting only trials where " +
                "the first was right. Lower means a shallower blink. It needs about 10 rounds to " +
                "settle.",
            typical = "Most untrained adults land around 20–40 pp.",
            section = TestSection.Core,
            family = "attention",
        ),
        TestInfo(
            id = "hold",
            name = "Hold",
            what = "How many items you can keep in mind across a one-second pause.",
            measure = "Items held",
            unit = "items",
            steps = L.Guide.Hold.steps,
            number = "Items held, in items: how many squares you keep in mind across the " +
                "pause. Higher means more items. It settles after about 6 rounds.",
            typical = "Adults typically hold 3–4 items.",
            section = TestSection.New,
            family = "capacity",
        ),
        TestInfo(
            id = "inspect",
            name = "Inspect",
            what = "How briefly a simple shape must be shown for you to judge it.",
            measure = "Inspection time",
            unit = "ms",
            steps = L.Guide.Inspect.steps,
            number = "Inspection time, in ms: the display time at which you pick the " +
                "longer line 80% of the time. Lower means faster. It settles after about 6 rounds.",
            typical = "Adults usually need about 40–100 ms.",
            section = TestSection.New,
            family = "timing",
        ),
        TestInfo(
            id = "osm",
            name = "Mask",
            what = "How long lingering dots around a briefly seen ring can be before its gap can\u2019t be read.",
            measure = "Mask \u00b7 masking time",
            unit = "ms",
            steps = L.Guide.Osm.steps,
            number = "Masking time, in ms: how long the dots can linger while the gap is " +
                "still read right 75% of the time. It settles after about 8 rounds.",
            typical = null,
            section = TestSection.New,
            family = "attention",
        ),
        TestInfo(
            id = "haptic-left",
            name = "Pulse \u00b7 left hand",
            what = "The shortest gap at which you feel two vibration pulses as two, for each hand.",
            measure = "Pulse window",
            unit = "ms",
            steps = L.Guide.Pulse.steps,
            number = "Pulse window, in ms: the gap at which two pulses are felt as two " +
                "half the time. Lower means finer. Each hand has its own estimate. Experimental: " +
                "treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "touch",
        ),
        TestInfo(
            id = "haptic-right",
            name = "Pulse \u00b7 right hand",
            what = "The shortest gap at which you feel two vibration pulses as two, for each hand.",
            measure = "Pulse window",
            unit = "ms",
            steps = L.Guide.Pulse.steps,
            number = "Pulse window, in ms: the gap at which two pulses are felt as two " +
                "half the time. Lower means finer. Each hand has its own estimate. Experimental: " +
                "treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "touch",
        ),
        TestInfo(
            id = "order",
            name = "Order",
            what = "How far apart a low and a high tone must start for you to tell which came first.",
            measure = "Order threshold",
            unit = "ms",
            steps = L.Guide.Order.steps,
            number = "Order threshold, in ms. Lower means finer. Experimental: treat it " +
                "as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "timing",
        ),
        TestInfo(
            id = "pace",
            name = "Pace",
            what = "The smallest difference between two short intervals you can hear.",
            measure = "Pace threshold",
            unit = "%",
            steps = L.Guide.Pace.steps,
            number = "Pace threshold, in % of a 300 ms interval (ms shown too). Lower " +
                "means finer. Experimental: treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "timing",
        ),
        TestInfo(
            id = "beat",
            name = "Beat",
            what = "How small a late click in a steady beat you can notice.",
            measure = "Beat threshold",
            unit = "%",
            steps = L.Guide.Beat.steps,
            number = "Beat threshold, in % of a 500 ms beat. Lower means finer. " +
                "Experimental: treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "timing",
        ),
        TestInfo(
            id = "merge",
            name = "Merge",
            what = "How long two quick flashes of dots still merge into one picture.",
            measure = "Integration window",
            unit = "ms",
            steps = L.Guide.Merge.steps,
            number = "Integration window, in ms. Neither direction is better; it depends " +
                "on the screen type too. Experimental: treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "timing",
        ),
        TestInfo(
            id = "trace",
            name = "Trace",
            what = "How long a brief glance stays readable after it\u2019s gone.",
            measure = "Trace delay",
            unit = "ms",
            steps = L.Guide.Trace.steps,
            number = "Trace delay, in ms. Neither direction is better; it depends on the " +
                "screen type too. Experimental: treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "capacity",
        ),
        TestInfo(
            id = "bind",
            name = "Bind",
            what = "How much harder it is to notice two colors swapping between shapes than a new color appearing.",
            measure = "Bind \u00b7 binding cost",
            unit = "pp",
            steps = L.Guide.Bind.steps,
            number = "Binding cost, in percentage points. Neither direction is better. " +
                "It shows two hit rates until about 10 rounds, then the cost. Experimental: treat " +
                "it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "capacity",
        ),
        TestInfo(
            id = "sync",
            name = "Sync",
            what = "How steadily you can tap along with a beat, and keep it when the clicks stop.",
            measure = "Sync \u00b7 steadiness",
            unit = "ms",
            steps = L.Guide.Sync.steps,
            number = "Steadiness, in ms: the spread of your taps. Lower means steadier. " +
                "Experimental: treat it as provisional.",
            typical = null,
            section = TestSection.Experimental,
            family = "timing",
        ),
        TestInfo(
            id = "srt",
            name = "Tap check",
            what = "How quickly you tap when a circle appears. A control, not a score: it shows how alert you are today.",
            measure = "Reaction time",
            unit = "ms",
            steps = L.Guide.Srt.steps,
            number = "Tap check, in ms: your median time from circle to tap, and how many " +
                "taps were slow. Touch screens add some delay of their own, so compare it only on " +
                "the same phone.",
            typical = null,
            section = TestSection.Controls,
            family = "controls",
        ),
        TestInfo(
            id = "gap",
            name = "Gap",
            what = "The shortest silence you can hear between two sounds. A hearing control, not a score.",
            measure = "Hearing control \u00b7 gap threshold",
            unit = "ms",
            steps = L.Guide.Gap.steps,
            number = "Gap threshold, in ms: the silence heard as a gap half the time. It " +
                "is there to tell a change in hearing from a change elsewhere.",
            typical = null,
            section = TestSection.Controls,
            family = "controls",
        ),
        TestInfo(
            id = "flicker",
            name = "Flicker",
            what = "The shortest dark gap you can see between two flashes. A visual control, not a score.",
            measure = "Visual control \u00b7 flicker threshold",
            unit = "ms",
            steps = L.Guide.Flicker.steps,
            number = "Flicker threshold, in ms: the dark gap seen as two flashes half " +
                "the time, to within one frame of this screen. It is there to tell a change in the " +
                "eye from a change elsewhere.",
            typical = null,
            section = TestSection.Controls,
            family = "controls",
        ),
    )

    /**
     * The test families: an id and its display name.
     */
    val families: List<Pair<String, String>> = listOf(
        "timing" to "Timing",
        "capacity" to "Capacity",
        "attention" to "Attention",
        "touch" to "Touch",
        "controls" to "Controls",
    )

    /**
     * A linear scan of all by exact string equality, returning the first match or null. Since ids
     * are distinct, the first match is the only one. For example, byId("haptic-right") gives the
     * eighth entry, while byId("haptic") and byId("") give null because there is no prefix or
     * partial matching.
     */
    fun byId(id: String): TestInfo? = all.firstOrNull { it.id == id }
}
