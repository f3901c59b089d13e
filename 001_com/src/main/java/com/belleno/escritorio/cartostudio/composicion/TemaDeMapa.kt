package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import java.awt.Color

// ═══════════════════════════════════════════════════════════════════════
//  LOS TEMAS — cada uno trae su diseño completo
//
//  Cada tema reúne colores, tipografía, estilo de norte, estilo de barra
//  y el CUADRO de impresión (dónde van el título y la leyenda).
// ═══════════════════════════════════════════════════════════════════════

data class TemaDeMapa(
    val clave: String,
    val nombre: String,
    val descripcion: String,
    /** Clave del cuadro de impresión (título y leyenda en el papel). */
    val cuadro: String,
    val letraTitulo: Familia,
    val letraTexto: Familia,
    /** Tinta base del tema. */
    val tinta: Color,
    /** Color del título. */
    val colorTitulo: Color,
    /** Acento del tema. */
    val acento: Color,
    /** Papel/tinte de fondo del cuadro. */
    val claro: Color,
    /** Borde (encuadre) del área del mapa en el papel. */
    val bordeDelMapa: Color,
    val grosorBordeDelMapa: Double,
    val norte: EstiloDeNorte,
    val barra: EstiloDeBarra,
    /** Si los títulos van en mayúsculas. */
    val titulosEnMayusculas: Boolean = false,
)
