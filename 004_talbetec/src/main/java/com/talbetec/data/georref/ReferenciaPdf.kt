package com.talbetec.data.georref

/** Referencia indirecta `n G`. */
class ReferenciaPdf(val numero: Int, val generacion: Int) : ObjetoPdf()
