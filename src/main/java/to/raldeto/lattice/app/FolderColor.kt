/*
 * Six folder colours, each with a stored lowercase name, a capitalised label and a lookup that
 * turns any unknown name into GREY.
 */
package to.raldeto.lattice.app

import kotlinx.serialization.Serializable

/** The folder colours. */
@Serializable(with = FolderColorSerializer::class)
enum class FolderColor(val rawValue: String) {
  ORANGE("orange"), CYAN("cyan"), GREEN("green"), AMBER("amber"), RED("red"), GREY("grey");

  val label: String get() = rawValue.replaceFirstChar { it.uppercase() }

  companion object {
    fun lenient(raw: String): FolderColor = entries.firstOrNull { it.rawValue == raw } ?: GREY
  }
}
