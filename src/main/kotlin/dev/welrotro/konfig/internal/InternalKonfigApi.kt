package dev.welrotro.konfig.internal

/**
 * Marks declarations that are **internal** Konfig API. This API should not be used by consumers from the outside at all.
 * No compatibility guarantees are provided. It is recommended to report your use-case of internal API to the konfig developer.
 */
@RequiresOptIn("This is an internal Konfig API that should not be used from the outside. No compatibility guarantees are provided. It is recommended to report your use-case of internal API to the konfig developer.", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPEALIAS, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class InternalKonfigApi
