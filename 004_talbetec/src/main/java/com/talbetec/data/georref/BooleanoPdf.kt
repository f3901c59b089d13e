package com.talbetec.data.georref

/** Booleano PDF. */
class BooleanoPdf(val valor: Boolean) : ObjetoPdf()
