/*
 * Comparator for TestFolder; equal sortOrder values compare as zero, so stable sorts keep their
 * order.
 */
package to.raldeto.lattice.screens

import to.raldeto.lattice.app.TestFolder
import kotlin.comparisons.compareValues

// Orders folders by ascending sortOrder.
internal class SortOrderComparator : Comparator<TestFolder> {
    override fun compare(a: TestFolder, b: TestFolder) = compareValues(a.sortOrder, b.sortOrder)
}
