package com.talbetec.data.georref

/** Imagen de ancho × alto con sus píxeles en ARGB. */
class ImagenArgb(val ancho: Int, val alto: Int, val pixeles: IntArray)
