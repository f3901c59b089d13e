/*
 * Defines exactly two severity levels, ERROR and ADVERTENCIA, with no behavior.
 */
package com.talbetec.data.importer

enum class Severidad { ERROR, ADVERTENCIA }
