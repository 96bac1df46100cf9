/*
 * Exercises the config registry end to end: each test registers its own data class with a path,
 * current version, default and migration through config, then checks what loadConfig and
 * saveConfig return and the exact text left on disk. Files sit in a JUnit temporary folder, except
 * in the bare-name case, which writes to the working folder and deletes the file in a finally
 * block.
 */
package dev.welrotro.konfig.config

import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

@Serializable data class First(val name: String = "first")
@Serializable data class Saved(val count: Int)
@Serializable data class Migrated(val count: Int)
@Serializable data class Reset(val count: Int)
@Serializable data class NotJson(val count: Int)
@Serializable data class Bare(val count: Int)
@Serializable class Unregistered

class ConfigTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `first load creates the file and its folders with the default`() {
        val path = dir.resolve("a/b/first.json")
        // encodeDefaults = true is what puts name into the asserted text, since "first" equals the
        // field's default and would otherwise be left out.
        config(path, 1, First(), { encodeDefaults = true }) { _, _ -> null }

        assertEquals(First(), loadConfig<First>())
        assertEquals("""{"version":1,"config":{"name":"first"}}""", path.readText())
    }

    @Test
    fun `saved values load back`() {
        val path = dir.resolve("saved.json")
        config(path, 2, Saved(0)) { _, _ -> null }

        saveConfig(Saved(5))
        assertEquals(Saved(5), loadConfig<Saved>())
        // The saved file wraps the value with the version registered here, 2.
        assertEquals("""{"version":2,"config":{"count":5}}""", path.readText())
    }

    @Test
    fun `a file that no longer decodes goes through the migration`() {
        val path = dir.resolve("migrated.json")
        val seen = mutableListOf<Pair<String, Int?>>()
        // Records each call's input for the final assertion and returns null when there is no
        // integer "old" field.
        config(path, 2, Migrated(0)) { json, previousVersion ->
            seen += json.toString() to previousVersion
            json.jsonObject["old"]?.jsonPrimitive?.int?.let(::Migrated)
        }

        // Version 1 with field old fails to decode as Migrated, so the migration gets the inner
        // config {"old":3} with 1, and the file is rewritten at version 2.
        path.writeText("""{"version":1,"config":{"old":3}}""")
        assertEquals(Migrated(3), loadConfig<Migrated>())
        assertEquals("""{"version":2,"config":{"count":3}}""", path.readText())

        // Without the version wrapper, the whole document reaches the migration with null as the
        // previous version.
        path.writeText("""{"old":4}""")
        assertEquals(Migrated(4), loadConfig<Migrated>())

        // The migration finds no "old" key and returns null, so the default Migrated(0) loads.
        path.writeText("""{"version":1,"config":{}}""")
        assertEquals(Migrated(0), loadConfig<Migrated>())

        assertEquals(listOf("""{"old":3}""" to 1, """{"old":4}""" to null, "{}" to 1), seen)
    }

    @Test
    fun `an undecodable file at the current version is reset to the default`() {
        val path = dir.resolve("reset.json")
        // The migration would give Reset(1), yet the default 7 is expected: at the current version
        // the migration result is not used.
        config(path, 1, Reset(7)) { _, _ -> Reset(1) }

        path.writeText("""{"version":1,"config":{"count":"many"}}""")
        assertEquals(Reset(7), loadConfig<Reset>())
        assertEquals("""{"version":1,"config":{"count":7}}""", path.readText())
    }

    @Test
    fun `a class never registered is refused`() {
        assertFailsWith<IllegalArgumentException> { loadConfig<Unregistered>() }
        assertFailsWith<IllegalArgumentException> { saveConfig(Unregistered()) }
    }

    @Test
    fun `text that is not a JSON object throws out of loadConfig`() {
        val path = dir.resolve("not-json.json")
        config(path, 1, NotJson(0)) { _, _ -> NotJson(1) }

        // "[1]" is valid JSON but not an object; only some exception is required.
        path.writeText("[1]")
        assertFails { loadConfig<NotJson>() }
    }

    @Test
    fun `a bare file name is created in the working folder`() {
        val path = Path.of("konfig-bare-test.json")
        config(path, 1, Bare(3)) { _, _ -> null }
        try {
            assertEquals(Bare(3), loadConfig<Bare>())
        } finally {
            path.deleteIfExists()
        }
    }
}
