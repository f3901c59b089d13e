package com.talbetec.data.georref

/** Array PDF: lista ordenada de objetos. */
class ArregloPdf(val elementos: List<ObjetoPdf>) : ObjetoPdf()
