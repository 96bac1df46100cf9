package dev.welrotro.konfig.config

import dev.welrotro.konfig.internal.InternalKonfigApi
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A registered config file: the class it holds, its settings, its default instance and the [Json] it is read with.
 */
@InternalKonfigApi
class ConfigFile<T : Any>(val type: KClass<T>, val settings: ConfigSettings<T>, val defaultInstance: T, val json: Json)

/**
 * Where a config file lies, its current version and the migration for files of another version.
 */
@InternalKonfigApi
class ConfigSettings<T>(
    val path: Path, val currentVersion: Int, val migration: (json: JsonElement, previousVersion: Int?) -> T?
)

/**
 * The whole document of a config file: its version and the config itself.
 */
@Serializable
@PublishedApi
internal class Konfig<T>(val version: Int, val config: T)
