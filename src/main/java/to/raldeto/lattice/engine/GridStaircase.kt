/*
 * Runs an adaptive up-down staircase over a fixed grid of levels by moving a position index. Each
 * update call takes one yes/no response and may move the index. It also records reversals and
 * tracks how long the index stays at a grid edge. reversalMean averages recent reversal levels.
 */
package to.raldeto.lattice.engine

class GridStaircase(val cfg: StaircaseConfig) {
    var index: Int
        private set
    private var consecutiveNo = 0
    private var consecutiveYes = 0
    /**
     * Value of the last nonzero move, or 0 before any move, so the first move never counts as a
     * reversal.
     */
    private var lastMoveDir = 0
    private val _reversals = mutableListOf<Double>()
    /// consecutive trials at a boundary (floor OR ceiling). Reset when off the edge.
    var edgeRunLength = 0
        private set

    val reversals: List<Double> get() = _reversals

    init {
        require(cfg.grid.isNotEmpty()) { "empty grid" }
        index = clampInt(cfg.startIndex.toDouble(), 0, cfg.grid.size - 1)
    }

    val current: Double get() = cfg.grid[index].toDouble()

    val atFloor: Boolean get() = index == 0
    val atCeiling: Boolean get() = index == cfg.grid.size - 1

    fun update(yes: Boolean) {
        var move = 0
        if (yes) {
            consecutiveYes += 1
            consecutiveNo = 0
            if (consecutiveYes >= cfg.yesCount) {
                move = cfg.yesStep
                consecutiveYes = 0
            }
        } else {
            consecutiveNo += 1
            consecutiveYes = 0
            if (consecutiveNo >= cfg.noCount) {
                move = -cfg.yesStep
                consecutiveNo = 0
            }
        }
        if (move != 0) {
            if (lastMoveDir != 0 && move != lastMoveDir) {
                // The stored level is the one before this move is applied.
                _reversals.add(current)
            }
            lastMoveDir = move
            val step = if (_reversals.size >= cfg.reversalsToShrink) cfg.finalStepSize
                       else cfg.initialStepSize
            // Example: index 3, move 1 and step 2 give index 5, kept within 0 and the last grid
            // index.
            index = clampInt((index + move * step).toDouble(), 0, cfg.grid.size - 1)
        }
        // edge-run counter: floor OR ceiling
        edgeRunLength = if (atFloor || atCeiling) edgeRunLength + 1 else 0
    }

    fun reversalMean(n: Int = 4): Double? {
        if (_reversals.isEmpty()) return null
        // Takes at most n of the latest reversals, and fewer when fewer exist.
        val tail = _reversals.takeLast(n)
        return tail.sum() / tail.size
    }
}
