package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import java.awt.Color

/**
 * Recuadro: fondo opcional + borde + sombra opcional + capillo. No incluye
 * posición ni tamaño.
 */
data class Recuadro(
    val fondo: Color? = null,              // color sólido o color inicial del degradado
    val fondo2: Color? = null,             // color final del degradado
    val direccion: DireccionDeDegradado = DireccionDeDegradado.VERTICAL,
    val opacidadFondo: Double = 1.0,       // 0..1
    val borde: Color? = null,              // null = sin borde
    val grosorBordeMm: Double = 0.3,
    val estiloBorde: EstiloDeBorde = EstiloDeBorde.CONTINUO,
    val radioMm: Double = 0.0,
    val sombra: Boolean = false,
    val encabezado: String = "",           // texto del capillo
    val colorEncabezado: Color = Color(46, 94, 58),     // fondo del capillo
    val colorTextoEncabezado: Color = Color.WHITE,
    val fuenteEncabezado: FuenteMapa = FuenteMapa(Familia.SANS, 8.0, true),
    val alineacionEncabezado: AlineacionH = AlineacionH.CENTRO
) {
    /** Aplica este recuadro a una caja. [alturaTambien] = si este recuadro pinta
     * el fondo; [alinearTambien] = si pinta el borde (color y grosor). Lo que no
     * pinta se conserva de [cajaAnterior]; el resto se toma siempre del recuadro. */
    fun aCaja(alturaTambien: Boolean, alinearTambien: Boolean, cajaAnterior: Caja): Caja = cajaAnterior.copy(
        fondo = if (alturaTambien) this.fondo else cajaAnterior.fondo,
        fondo2 = this.fondo2,
        direccion = this.direccion,
        opacidadFondo = this.opacidadFondo,
        borde = if (alinearTambien) this.borde else cajaAnterior.borde,
        grosorBordeMm = if (alinearTambien) this.grosorBordeMm else cajaAnterior.grosorBordeMm,
        estiloBorde = this.estiloBorde,
        radioMm = this.radioMm,
        sombra = this.sombra,
        encabezado = this.encabezado,
        colorEncabezado = this.colorEncabezado,
        colorTextoEncabezado = this.colorTextoEncabezado,
        fuenteEncabezado = this.fuenteEncabezado,
        alineacionEncabezado = this.alineacionEncabezado
    )

    /**
     * Defaults are read from c, so Recuadro.de(c) with no other arguments holds the same fourteen
     * styling values as c. Calling aCaja(true, true, c) on that result returns c with those values
     * unchanged. Passing one argument changes only that part: de(c, borde = null) keeps c's style
     * and drops the border. In aCaja, fondo2, direccion, opacidadFondo, estiloBorde and radioMm
     * always come from the recuadro, even when alturaTambien or alinearTambien is false. Only fondo,
     * borde and grosorBordeMm are kept from cajaAnterior in that case.
     */
    companion object {
        /** Arma el recuadro de una caja: sustituye los parámetros dados
         * (fondo, borde, grosor, estilo, radio) y mantiene de la caja el
         * degradado, la sombra y el capillo. */
        fun de(
            c: Caja,
            fondo: Color? = c.fondo,
            borde: Color? = c.borde,
            grosor: Double = c.grosorBordeMm,
            estilo: EstiloDeBorde = c.estiloBorde,
            radio: Double = c.radioMm
        ) = Recuadro(
            fondo = fondo,
            fondo2 = c.fondo2,
            direccion = c.direccion,
            opacidadFondo = c.opacidadFondo,
            borde = borde,
            grosorBordeMm = grosor,
            estiloBorde = estilo,
            radioMm = radio,
            sombra = c.sombra,
            // El capillo se copia de la caja.
            encabezado = c.encabezado,
            colorEncabezado = c.colorEncabezado,
            colorTextoEncabezado = c.colorTextoEncabezado,
            fuenteEncabezado = c.fuenteEncabezado,
            alineacionEncabezado = c.alineacionEncabezado
        )
    }
}
