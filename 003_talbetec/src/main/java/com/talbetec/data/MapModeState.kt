/*
 * Holds the map mode and a track-recording flag. Each change returns a new copy, and the derived
 * properties decide which controls show.
 */
package com.talbetec.data

data class MapModeState(
    val activeMode: MapMode = MapMode.NONE,
    val isTrackRecording: Boolean = false
) {
    fun setActiveMode(nuevo: MapMode): MapModeState =
        copy(activeMode = nuevo)

    fun startRecording(): MapModeState =
        copy(isTrackRecording = true)

    fun stopRecording(): MapModeState =
        copy(isTrackRecording = false)

    /**
     * Recording keeps the track controls visible after leaving TRACK mode. NAVIGATION hides them
     * even while recording.
     */
    val trackUiVisible: Boolean
        get() = activeMode != MapMode.NAVIGATION && (activeMode == MapMode.TRACK || isTrackRecording)

    val navigationUiVisible: Boolean get() = activeMode == MapMode.NAVIGATION

    /**
     * Null for every mode except POINT, LINE and POLYGON.
     */
    val dibujoActivo: MapMode?
        get() = when (activeMode) {
            MapMode.POINT, MapMode.LINE, MapMode.POLYGON -> activeMode
            else -> null
        }

    fun botonMarcado(boton: MapMode): Boolean = boton == activeMode
}
