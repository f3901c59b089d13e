/*
 * Enumerates three destination formats: DECIMAL, GRADOS_MINUTOS_SEGUNDOS and UTM.
 */
package com.talbetec.data

enum class DestinationFormat { DECIMAL, GRADOS_MINUTOS_SEGUNDOS, UTM }
