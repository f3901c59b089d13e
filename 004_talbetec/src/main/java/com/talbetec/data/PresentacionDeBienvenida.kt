package com.talbetec.data

/**
 * Qué pantalla de bienvenida toca mostrar; NINGUNA cuando no toca ninguna.
 */
enum class PresentacionDeBienvenida { NINGUNA, NUEVA, EXISTENTE, PREMIUM }
