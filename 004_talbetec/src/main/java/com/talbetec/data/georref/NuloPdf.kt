package com.talbetec.data.georref

/** Objeto nulo del PDF. */
object NuloPdf : ObjetoPdf()
