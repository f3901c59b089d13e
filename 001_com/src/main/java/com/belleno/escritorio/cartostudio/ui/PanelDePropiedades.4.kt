package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionH
import com.belleno.escritorio.cartostudio.composicion.AlineacionV
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.TipoDeTexto
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import javax.swing.JPanel

class PanelDePropiedades(
    private val estudio: Estudio,
    private val acciones: Acciones,
) : JPanel() {

    // ---- texto --------------------------------------------------------

    /**
     * Controles de un [Elemento.Texto] sobre una [Ficha]. Cada cambio
     * llama a [cambiar] con una clave que lleva el id del elemento.
     */
    private fun texto(f: Ficha, e: Elemento.Texto) {
        f.titulo("Texto")
        f.botones(
            "Editar en la hoja" to { acciones.editarEnLaHoja(e.id) },
        )
        val texto = f.area("Texto (admite variables)", e.texto, filas = 4) {
            (actual(e.id) as? Elemento.Texto)?.let { nuevo ->
                cambiar(nuevo.copy(texto = it), "txt:${e.id}")
            }
        }
        f.botones("Insertar variable" to { insertarVariable(texto) })
        // Line breaks become spaces so that the resolved preview fits on one line.
        f.nota(Idiomas.t("Se ve así:") + " ${estudio.resolver(e.texto).replace('\n', ' ')}")
        f.combo(
            "Uso del texto", TipoDeTexto.entries, e.tipo,
            { etiquetaDeTipo(it) },
        ) { nuevo ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(tipo = nuevo), "tipo:${e.id}")
            }
        }
        f.fuente("Letra", e.fuente) { nueva ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(fuente = nueva), "fu:${e.id}")
            }
        }
        f.color("Color del texto", e.color) { color ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(color = color ?: Tema.TINTA), "col:${e.id}")
            }
        }
        f.combo(
            "Alineación", AlineacionH.entries, e.alineacion,
            { etiquetaDeAlineacion(it) },
        ) { nueva ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(alineacion = nueva), "al:${e.id}")
            }
        }
        f.combo(
            "Alineación vertical", AlineacionV.entries,
            e.alineacionVertical, { etiquetaDeAlineacionVertical(it) },
        ) { nueva ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(alineacionVertical = nueva), "av:${e.id}")
            }
        }
        f.color(
            "Halo de las letras", e.halo, permiteQuitar = true,
        ) { color ->
            (actual(e.id) as? Elemento.Texto)?.let {
                // The halo may be removed, so a null color is stored as is, unlike the text color,
                // which falls back to Tema.TINTA.
                cambiar(it.copy(halo = color), "halo:${e.id}")
            }
        }
        f.numero("Margen (mm)", e.margenMm, 1) { mm ->
            (actual(e.id) as? Elemento.Texto)?.let {
                // The margin is clamped to 0–30 mm, so 45 is stored as 30 and -2 as 0.
                cambiar(it.copy(margenMm = mm.coerceIn(0.0, 30.0)), "mar:${e.id}")
            }
        }
        f.numero("Interlineado", e.interlineado, 2) { mult ->
            (actual(e.id) as? Elemento.Texto)?.let {
                // The line spacing multiplier is clamped to 0.8–3.0, so 5 is stored as 3.0.
                cambiar(it.copy(interlineado = mult.coerceIn(0.8, 3.0)), "int:${e.id}")
            }
        }
        f.casilla("Todo en mayúsculas", e.mayusculas) { si ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(mayusculas = si), "may:${e.id}")
            }
        }
        f.casilla(
            "Reducir la letra si no cabe",
            e.ajustarLetra,
            "El texto nunca se corta: la letra baja lo justo, hasta la mitad",
        ) { si ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(ajustarLetra = si), "aju:${e.id}")
            }
        }
        f.casilla(
            "Quitar las líneas sin datos",
            e.soloLineasConDatos,
            "Una línea cuyas variables están vacías no se imprime",
        ) { si ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(soloLineasConDatos = si), "sld:${e.id}")
            }
        }
        f.botones(
            "Ajustar el alto al texto" to {
                (actual(e.id) as? Elemento.Texto)?.let { t ->
                    val alto = DibujanteDePagina.altoNecesario(estudio.composicion, t)
                    // This goes straight to estudio.cambiarElemento, without a key, and sets the
                    // height that DibujanteDePagina.altoNecesario computes from the current text.
                    estudio.cambiarElemento(t.copy(altoMm = alto))
                }
            },
        )
    }
}
