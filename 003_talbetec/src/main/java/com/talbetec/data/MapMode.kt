/*
 * Map interaction modes: none, three drawing geometries, track and navigation.
 */
package com.talbetec.data

enum class MapMode { NONE, POINT, LINE, POLYGON, TRACK, NAVIGATION }
