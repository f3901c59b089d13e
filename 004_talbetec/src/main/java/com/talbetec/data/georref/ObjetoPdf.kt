package com.talbetec.data.georref

/**
 * Los objetos base del PDF.
 */
sealed class ObjetoPdf
