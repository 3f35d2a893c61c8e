package to.raldeto.lattice.app

data class TestInfo(
  val id: String,
  val name: String,
  /** What it measures. */
  val measure: String,
  /** The unit for this measure. */
  val unit: String,
  val what: String,
  val steps: List<String>,
  val number: String,
  /** Null for tests that have no typical length. */
  val typical: String?,
  val section: TestSection,
  val family: String,
) {
  /**
   * Core tests carry no tag. Every other section shows its own label.
   */
  val tag: String?
    get() = when (section) {
      TestSection.Core -> null
      TestSection.New -> "New"
      TestSection.Experimental -> "Experimental"
      TestSection.Controls -> "Control"
    }

  val isControl: Boolean get() = section == TestSection.Controls
}
