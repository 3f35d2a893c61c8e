/*
 * Writes a FolderColor as its lowercase raw string and reads it back through FolderColor.lenient,
 * so a stored name outside the entries, for example "purple", decodes as GREY instead of failing.
 */
package to.raldeto.lattice.app

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Lenient wire decoding: unknown colour names load as GREY. */
object FolderColorSerializer : KSerializer<FolderColor> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("FolderColor", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: FolderColor) = encoder.encodeString(value.rawValue)
  override fun deserialize(decoder: Decoder): FolderColor = FolderColor.lenient(decoder.decodeString())
}
