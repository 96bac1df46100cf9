/*
 * Registers typed JSON config files in a shared list and loads or saves them by their Kotlin
 * class. A type must be registered with config before loadConfig or saveConfig, which take the
 * first matching entry and throw otherwise. Loading creates a missing file holding the default,
 * decodes an existing one through a version-wrapping Konfig serializer, and sends any decode
 * failure to handleException, which migrates or resets and writes the result back.
 */
@file:OptIn(InternalKonfigApi::class)

package dev.welrotro.konfig.config

import dev.welrotro.konfig.internal.InternalKonfigApi
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Registering a type twice leaves the later entry unreachable, since lookups take the first match.
 */
@InternalKonfigApi
@PublishedApi
internal var configFiles: MutableList<ConfigFile<*>> = mutableListOf()

inline fun <reified T : Any> config(
    path: Path, currentVersion: Int, defaultConfig: T, noinline jsonBuilder: JsonBuilder.() -> Unit = {},
    noinline migration: (json: JsonElement, previousVersion: Int?) -> T?
) {
    val json = Json { jsonBuilder() }
    configFiles.add(ConfigFile(T::class, ConfigSettings(path, currentVersion, migration), defaultConfig, json))
}

inline fun <reified T : Any> loadConfig(): T {
    @Suppress("UNCHECKED_CAST") val configFile = configFiles.firstOrNull { it.type == T::class } as? ConfigFile<T>
    if (configFile == null) throw IllegalArgumentException("No config for class ${T::class.simpleName} found!")
    val json = configFile.json
    val defaultInstance = configFile.defaultInstance
    val path = configFile.settings.path

    // A just-created file already holds the default, so it is returned without reading.
    return if (path.initializedFile(defaultInstance)) defaultInstance
    else {
        val fileText = path.readText()
        try {
            json.decodeFromString(Konfig.serializer(serializer<T>()), fileText).config
        } catch (e: Throwable) {
            handleException(json, fileText, configFile)
        }
    }
}

inline fun <reified T : Any> saveConfig(config: T) {
    @Suppress("UNCHECKED_CAST") val file = configFiles.firstOrNull { it.type == T::class } as? ConfigFile<T>
    if (file == null) throw IllegalArgumentException("No config for class ${T::class.simpleName} found!")

    val path = file.settings.path
    // Each save records the current version beside the value, which later loads compare against.
    path.writeText(file.json.encodeToString(Konfig.serializer(serializer()), Konfig(file.settings.currentVersion, config)))
}

/**
 * Creates the config file with the default instance if it doesn't exist yet.
 * Returns true if the file was newly created.
 */
@InternalKonfigApi
inline fun <reified T : Any> Path.initializedFile(defaultInstance: T) = if (!this.exists()) {
    // parent is null for a bare file name, so no directories are created then.
    this.parent?.createDirectories()
    this.createFile()

    // saveConfig looks up the registered path for T and writes there, not necessarily to this
    // receiver.
    saveConfig(defaultInstance)
    true
} else false

/**
 * Migrates a config whose version differs from the current one, otherwise resets it to the default instance.
 */
@InternalKonfigApi
inline fun <reified T : Any> handleException(
    json: Json, fileText: String, configFile: ConfigFile<T>,
): T {
    // Malformed JSON, or a top level that is not an object, throws here and escapes loadConfig.
    val jsonFile = json.parseToJsonElement(fileText)
    val previousVersion = jsonFile.jsonObject["version"]?.jsonPrimitive?.intOrNull
    if (previousVersion == null || previousVersion != configFile.settings.currentVersion) {
        val migration = configFile.settings.migration
        // With stored version 1 and current 2, migration receives the inner config object and 1;
        // with no readable version it receives the whole document and null.
        val migrationJson = if (previousVersion == null) jsonFile else jsonFile.jsonObject["config"] ?: jsonFile

        // A null migration result falls back to the default, which is still saved.
        val migratedConfig = migration(migrationJson, previousVersion) as? T ?: configFile.defaultInstance
        saveConfig(migratedConfig)
        return migratedConfig
    }

    // Same version but undecodable, so the file is overwritten with the default.
    return configFile.defaultInstance.also(::saveConfig)
}
