package com.talbetec.data.georref

/**
 * Descripción mínima de un flujo (stream) de un PDF: su diccionario y la posición
 * donde empiezan sus datos.
 */
class FlujoPdf(val diccionario: DiccionarioPdf, val inicioDatos: Long) : ObjetoPdf()
