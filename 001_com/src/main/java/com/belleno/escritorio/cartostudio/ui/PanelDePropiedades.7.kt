package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeNorte
import com.belleno.escritorio.cartostudio.composicion.ModoDeNorte
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.Color
import javax.swing.JPanel

class PanelDePropiedades(
    private val estudio: Estudio,
    private val acciones: Acciones,
) : JPanel() {

    private fun norte(f: Ficha, e: Elemento.Norte) {
        f.titulo("Norte")
        f.combo("Diseño", EstiloDeNorte.entries, e.estilo, { it.nombreDeEstilo }) { estilo ->
            (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(estilo = estilo), "est:${e.id}") }
        }
        f.combo("Apunta al", ModoDeNorte.entries, e.modo, { it.nombreDeModo }) { modo ->
            (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(modo = modo), "modo:${e.id}") }
        }
        val (giro, conv) = DibujanteDePagina.giroDelNorte(estudio.composicion, e)
        f.nota(Idiomas.conValores("Convergencia de meridianos en el centro del mapa: %s°. El norte verdadero se gira %s° respecto a la cuadrícula.",
            Ficha.formato(conv, 3), Ficha.formato(-giro, 3)))
        // Clearing a colour falls back to Tema.TINTA, and clearing the light colour falls back to
        // white.
        f.color("Color", e.color) { c -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(color = c ?: Tema.TINTA), "col:${e.id}") } }
        f.color("Color claro", e.colorClaro) { c -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(colorClaro = c ?: Color.WHITE), "cla:${e.id}") } }
        f.fuente("Letra", e.fuente) { fu: FuenteMapa -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(fuente = fu), "fu:${e.id}") } }
        marcoAsociado(f, e.marcoId) { id -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(marcoId = id), "mar:${e.id}") } }
    }

    private fun imagen(f: Ficha, e: Elemento.Imagen) {
        f.titulo("Imagen")
        f.nota(e.archivo.ifBlank { Idiomas.t("Sin archivo.") })
        f.botones("Elegir archivo" to {
            val ruta = acciones.elegirImagen(e.archivo)
            // The panel is rebuilt so the note above shows the new file path.
            if (ruta != null) (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(archivo = ruta), "arc:${e.id}"); reconstruir() }
        })
        f.casilla("Mantener la proporción", e.mantenerProporcion) { v -> (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(mantenerProporcion = v), "pro:${e.id}") } }
        f.casilla("Es el logo (se conserva en las plantillas)", e.esLogo) { v -> (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(esLogo = v), "logo:${e.id}") } }
        // Opacity is edited as a whole percent from 5 to 100, for example 0.35 shows as 35 and 35
        // saves back as 0.35; toInt truncates fractions.
        f.deslizador("Opacidad (%)", (e.opacidad * 100).toInt(), 5, 100) { v -> (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(opacidad = v / 100.0), "op:${e.id}") } }
    }

}
