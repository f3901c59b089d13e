/*
 * Gathers the tool-icon path pieces behind two kinds of entry point. Each trazar extension builds
 * one Trazo object from its scale arguments and runs it on the receiver, so pieces land in a path
 * the caller owns and can be stacked on one path. The functions at the end instead return a new
 * path made by armarTrazado. Grid coordinates are multiplied by k, and escalarX mirrors x about 9
 * when izq is false.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Piezas de los íconos de herramienta de [IconoHerramientaDibujo], sobre la cuadrícula de 18 unidades. */
internal object PiezasDeIconoHerramienta {
    /** El trazado que arma [figura]. */
    fun armarTrazado(figura: (Path2D.Double) -> Unit): Path2D.Double = Path2D.Double().also(figura)

    /** [x] escalada por [k]; sin [izq], reflejada sobre el eje vertical del ícono. */
    fun escalarX(izq: Boolean, k: Double, x: Double): Double = if (izq) x * k else (18 - x) * k
}

/** Trazado armado con [figura] sobre el propio [Path2D.Double]. */
internal fun buildPath(figura: Path2D.Double.() -> Unit): Path2D.Double = Path2D.Double().apply(figura)

internal fun Path2D.Double.trazarPuntero(k: Double) = TrazoPuntero(k)(this)
/**
 * Builds a new TrazoNorteMitadDerecha for k and runs it on this path, appending one closed
 * triangle; calling it twice appends a second copy.
 */
internal fun Path2D.Double.trazarNorteMitadDerecha(k: Double) = TrazoNorteMitadDerecha(k)(this)
/**
 * Shares the tip (9, 1) and inner point (9, 12.5) with the right half, so both on one path meet
 * along x = 9.
 */
internal fun Path2D.Double.trazarNorteMitadIzquierda(k: Double) = TrazoNorteMitadIzquierda(k)(this)
internal fun Path2D.Double.trazarMontanas(k: Double) = TrazoMontanas(k)(this)
internal fun Path2D.Double.trazarMapaPlegado(k: Double) = TrazoMapaPlegado(k)(this)
internal fun Path2D.Double.trazarMapa(k: Double) = TrazoMapa(k)(this)
internal fun Path2D.Double.trazarBandeja(k: Double) = TrazoBandeja(k)(this)
internal fun Path2D.Double.trazarPuntaArriba(k: Double) = TrazoPuntaArriba(k)(this)
internal fun Path2D.Double.trazarCurva(k: Double) = TrazoCurva(k)(this)
internal fun Path2D.Double.trazarPuntaIzquierda(k: Double) = TrazoPuntaIzquierda(k)(this)
internal fun Path2D.Double.trazarRayo(k: Double) = TrazoRayo(k)(this)
internal fun Path2D.Double.trazarEscuadra(k: Double) = TrazoEscuadra(k)(this)
internal fun Path2D.Double.trazarNube(k: Double) = TrazoNube(k)(this)
internal fun Path2D.Double.trazarDocumento(k: Double) = TrazoDocumento(k)(this)
/**
 * Its open fold ends at (11, 2) and (14, 5), the cut corner of trazarDocumento and
 * trazarDocumentoNuevo at the same k.
 */
internal fun Path2D.Double.trazarPliegueDocumento(k: Double) = TrazoPliegueDocumento(k)(this)
internal fun Path2D.Double.trazarDocumentoNuevo(k: Double) = TrazoDocumentoNuevo(k)(this)
internal fun Path2D.Double.trazarCurvaEnS(k: Double) = TrazoCurvaEnS(k)(this)
internal fun Path2D.Double.trazarRayoChico(k: Double) = TrazoRayoChico(k)(this)
internal fun Path2D.Double.trazarBote(k: Double) = TrazoBote(k)(this)
internal fun Path2D.Double.trazarAsaBote(k: Double) = TrazoAsaBote(k)(this)
internal fun Path2D.Double.trazarGota(k: Double) = TrazoGota(k)(this)
/**
 * The papelera pieces meet on y = 5: lid from x 3 to 15, handle feet at 7 and 11, body top at 4.5
 * and 13.5; each starts with moveTo, so call order does not move them.
 */
internal fun Path2D.Double.trazarTapaPapelera(k: Double) = TrazoTapaPapelera(k)(this)
internal fun Path2D.Double.trazarAsaPapelera(k: Double) = TrazoAsaPapelera(k)(this)
internal fun Path2D.Double.trazarCuerpoPapelera(k: Double) = TrazoCuerpoPapelera(k)(this)
internal fun Path2D.Double.trazarRayaPapelera(k: Double) = TrazoRayaPapelera(k)(this)
internal fun Path2D.Double.trazarVistaMapa(k: Double) = TrazoVistaMapa(k)(this)
internal fun Path2D.Double.trazarPlieguesVistaMapa(k: Double) = TrazoPlieguesVistaMapa(k)(this)
/**
 * Same segment, (9, 8) to (9, 13.5), as trazarRayaPapelera.
 */
internal fun Path2D.Double.trazarAstaDeI(k: Double) = TrazoAstaDeI(k)(this)
internal fun Path2D.Double.trazarRegla(k: Double) = TrazoRegla(k)(this)
internal fun Path2D.Double.trazarMarcaValidacion(k: Double) = TrazoMarcaValidacion(k)(this)
internal fun Path2D.Double.trazarPunteroChico(k: Double) = TrazoPunteroChico(k)(this)
internal fun Path2D.Double.trazarRellenoLazo(k: Double) = TrazoRellenoLazo(k)(this)
internal fun Path2D.Double.trazarContornoLazo(k: Double) = TrazoContornoLazo(k)(this)
internal fun Path2D.Double.trazarEmbudo(k: Double) = TrazoEmbudo(k)(this)
internal fun Path2D.Double.trazarMarcador(k: Double) = TrazoMarcador(k)(this)
internal fun Path2D.Double.trazarPuntaAlfiler(k: Double) = TrazoPuntaAlfiler(k)(this)
internal fun Path2D.Double.trazarTrianguloRecto(k: Double) = TrazoTrianguloRecto(k)(this)
/**
 * Arguments go x, k, y as in TrazoDestello; x and y are grid units, scaled by k inside.
 */
internal fun Path2D.Double.trazarDestello(x: Double, k: Double, y: Double) = TrazoDestello(x, k, y)(this)
/**
 * d moves the tick along x + y = 14; d = 4 gives (4, 10) to (5.6, 8.4), times k.
 */
internal fun Path2D.Double.trazarMarcaRegla(d: Double, k: Double) = TrazoMarcaRegla(d, k)(this)
/**
 * With equal k and izq, this shaft and the chevron on the next line meet at grid (3, 9); izq false
 * mirrors that point to x 15.
 */
internal fun Path2D.Double.trazarAstaFlecha(k: Double, izq: Boolean) = TrazoAstaFlecha(k, izq)(this)
internal fun Path2D.Double.trazarPuntaFlecha(k: Double, izq: Boolean) = TrazoPuntaFlecha(k, izq)(this)

/**
 * These return a new path each call, so unlike the trazar extensions their results never share a
 * path.
 */
internal fun trianguloArriba(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoTrianguloArriba(k))
internal fun trianguloAbajo(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoTrianguloAbajo(k))
internal fun trianguloIzquierda(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoTrianguloIzquierda(k))
internal fun trianguloDerecha(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoTrianguloDerecha(k))
internal fun esquinaSuperiorIzquierda(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoEsquinaSuperiorIzquierda(k))
internal fun esquinaSuperiorDerecha(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoEsquinaSuperiorDerecha(k))
internal fun esquinaInferiorDerecha(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoEsquinaInferiorDerecha(k))
internal fun esquinaInferiorIzquierda(k: Double): Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoEsquinaInferiorIzquierda(k))
