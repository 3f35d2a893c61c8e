package to.raldeto.lattice.platform

import android.content.Context
import kotlinx.serialization.KSerializer
import to.raldeto.lattice.engine.latticeJson
import java.io.File

/**
 * JSON read/write with corruption quarantine: load returns the entity if the
 * file parses, null if absent, and quarantines an unreadable file (renaming
 * it with a .unreadable-<epoch> suffix). Saves go through a temporary file
 * that is renamed into place, with a copy-then-delete fallback.
 */
class Store(context: Context) {
    /** Homed under LatticeRounds/ in the app's private files directory. */
    private val dir: File = File(context.filesDir, "LatticeRounds").apply { mkdirs() }

    fun <T> load(serializer: KSerializer<T>, name: String): T? {
        val f = File(dir, "$name.json")
        // An absent file is not quarantined; only a present file that fails to parse is renamed.
        if (!f.exists()) return null
        return try {
            // Any exception, including a read failure, leads to quarantine.
            latticeJson.decodeFromString(serializer, f.readText())
        } catch (e: Exception) {
            // A partial/garbled write is quarantined (renamed), not swallowed
            // or flowed back as real data.
            f.renameTo(File(dir, "$name.unreadable-${System.currentTimeMillis()}.json"))
            null
        }
    }

    fun <T> save(serializer: KSerializer<T>, value: T, name: String) {
        val data = latticeJson.encodeToString(serializer, value)
        val tmp = File(dir, "$name.json.tmp")
        // Writing the temporary file first leaves the previous file intact if this write fails
        // partway.
        tmp.writeText(data)
        val dest = File(dir, "$name.json")
        // renameTo reports failure by returning false, so the fallback copies the contents and
        // then removes the temporary file.
        if (!tmp.renameTo(dest)) {
            dest.writeText(tmp.readText())
            tmp.delete()
        }
    }

    fun delete(name: String) {
        File(dir, "$name.json").delete()
    }

    /** Removes every dataset file (profile/sessions/rounds/trials), not .unreadable-* quarantine artifacts. */
    fun wipe() {
        // These names must match those passed to save, or wipe leaves their files behind.
        listOf("profile", "sessions", "rounds", "trials").forEach { delete(it) }
    }
}
