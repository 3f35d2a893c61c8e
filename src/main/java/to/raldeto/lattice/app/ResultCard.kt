package to.raldeto.lattice.app

/** The "finished test" view: what the result screen draws, no more. */
data class ResultCard(
    val testId: String,
    val measure: String,
    val heading: String,
    val value: String?,
    val unit: String,
    val range: String?,
    val lock: Int?,
    val facts: List<String>,
    val notes: List<String>,
    val counted: Boolean,
    val valueCaption: String? = null,
    val message: String? = null,
    val headline: String? = null,
    val captions: List<String> = emptyList(),
    val tapActions: Boolean = false,
    val tag: String? = null,
    val standout: Pair<String, String>? = null,
    val lockExplained: Boolean = false,
    val control: Boolean = false,
    val beginnerActions: Boolean = false,
)
