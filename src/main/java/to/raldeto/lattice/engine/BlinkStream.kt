/*
 * One generated stream with both target positions, their lag and the target symbols.
 */
package to.raldeto.lattice.engine

data class BlinkStream(
    val stream: List<String>,
    val t1Pos: Int,
    val t2Pos: Int,
    val lag: Int,
    val lagClass: String,
    val t1: String,
    val t2: String
)
