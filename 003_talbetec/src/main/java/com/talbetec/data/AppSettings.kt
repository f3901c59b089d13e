/*
 * Holds the app's user preferences as one immutable value in which every field has a default, so a
 * no-argument constructor call gives a complete configuration.
 */
package com.talbetec.data

/**
 * Being a data class, one setting is changed by making a new instance with copy, for example
 * copy(gpsThresholdMetros = 10).
 */
data class AppSettings(
    val language: String = "auto",
    val regionDefecto: String = "",
    val oficinaDefecto: String = "Oficina central",
    val tecnicoDefecto: String = "Técnico forestal",
    val gpsThresholdMetros: Int = 5,
    val gpsAveragingCount: Int = 5,
    val claudeApiKey: String = "",
    val defaultCrs: String = "AUTO:UTM",
    val altoContraste: Boolean = false,
    val brilloMaximo: Boolean = false,
    val modoAhorroGps: Boolean = false
)
