/*
 * Pairs a cue category with the text to present for it.
 */
package com.talbetec.data

data class NavigationCue(
    val kind: NavigationCueKind,
    val text: String,
)
