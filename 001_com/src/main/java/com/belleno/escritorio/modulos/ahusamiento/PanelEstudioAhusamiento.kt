package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Resultados
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.StemSectionEngine
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * El panel de UN estudio: la lista de arboles apeados y sus volumenes
 * medidos, mas los numeros de cada arbol para revisar a ojo.
 *
 * No hay formulario: los datos se editan en "Datos del estudio" y cada
 * arbol se levanta aparte. Aqui solo se mira.
 */
internal class PanelEstudioAhusamiento(
    alEditar: () -> Unit,
    alNuevoArbol: () -> Unit,
    alImportar: () -> Unit,
    alEjemplo: () -> Unit,
    private val alQuitarEjemplo: () -> Unit,
    alCalcular: () -> Unit,
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    /**
     * Only the id is kept, never the study itself. Every read looks it up again in
     * InventariosAhusamiento.lista, so a study removed from that list makes this panel see
     * nothing.
     */
    private var idAbierto: String? = null

    private val botonEjemplo = botonAhusamiento(
        texto = "Árboles de ejemplo",
        ayuda = "Treinta árboles de demostración, para ver el módulo funcionando",
        accion = {
            // Con apagador: un clic sobre un estudio que ya los tiene los quita.
            if (tieneEjemplo()) alQuitarEjemplo() else alEjemplo()
        },
    )

    /**
     * The label text is only a hint. The click action calls tieneEjemplo() at click time, so it
     * does the right thing even if the label has not been refreshed yet.
     */
    init {
        add(
            barra(
                botonAhusamiento(
                    "Datos del estudio",
                    "Nombre, nota, corteza, troza, punta y tocón",
                    alEditar,
                ),
                botonAhusamiento("Apear un árbol", "Mide un árbol nuevo rodaja a rodaja", alNuevoArbol),
                botonAhusamiento("Importar seccionamiento", "Lee un archivo de Excel, CSV, TXT o DBF", alImportar),
                botonEjemplo,
                botonAhusamiento("Curva y ecuación", "Ajusta el perfil del fuste y saca la ecuación de volumen", alCalcular),
            ),
            BorderLayout.NORTH,
        )
        add(lienzo, BorderLayout.CENTER)
    }

    private fun tieneEjemplo(): Boolean =
        estudioAbierto()?.let { AhusamientoDeEjemplo.hayEjemplo(it.arboles) } ?: false

    fun mostrar(estudio: EstudioAhusamiento) {
        idAbierto = estudio.id
        refrescar()
    }

    /**
     * The canvas is not cleared here. After this, refrescar does nothing until mostrar opens
     * another study.
     */
    fun olvidar() { idAbierto = null }

    /**
     * Returns null when nothing is open or when the open id is no longer in the list.
     */
    fun estudioAbierto(): EstudioAhusamiento? {
        val id = idAbierto ?: return null
        return InventariosAhusamiento.lista.firstOrNull { it.id == id }
    }

    fun refrescar() {
        // With no open study this returns without clearing the canvas, so whatever was drawn last
        // stays on screen.
        val estudio = estudioAbierto() ?: return
        val datos = estudio.datos
        val res = InventariosAhusamiento.calcular(estudio)

        // El boton dice lo que ahora mismo HAY en el estudio.
        val conEjemplo = AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)
        botonEjemplo.text = if (conEjemplo) "Quitar los árboles de ejemplo" else "Árboles de ejemplo"
        botonEjemplo.toolTipText = if (conEjemplo)
            "Borra del estudio los árboles de demostración y deja los medidos en campo"
        else
            "Añade treinta árboles de demostración, para ver el módulo funcionando"
        lienzo.limpiar()

        lienzo.seccion(EtiquetasAhusamiento.nombre(estudio), estudio.nota.ifBlank { null })
        lienzo.indicadores(
            "Árboles apeados" to estudio.arboles.size.toString(),
            "Rodajas medidas" to datos.nSecciones.toString(),
            "Volumen medido" to "%.4f m3".format(res.volumenMedidoTotal),
            "Medición" to if (datos.conCorteza) "Con corteza" else "Sin corteza",
        )

        // Si hay árboles de juguete, se avisa de entrada y con el boton a la
        // vista: los numeros de abajo están contaminados por ellos.
        if (AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)) {
            // The count shown comes from the "EJ-" prefix on the id, while hayEjemplo decides
            // whether the warning appears at all.
            val cuantos = estudio.arboles.count { it.id.startsWith("EJ-") }
            lienzo.aviso(
                "Este estudio tiene $cuantos ÁRBOLES DE DEMOSTRACIÓN, con el prefijo " +
                    "EJ-. No fueron medidos en campo: " +
                    "los números de abajo están contaminados por ellos. Quítalos antes de " +
                    "entregar nada.",
                Resultados.Nivel.ERROR,
            )
            lienzo.acciones(
                botonAhusamiento(
                    "Quitar los $cuantos árboles de ejemplo",
                    "Los borra del estudio y deja intactos los medidos en campo",
                    alQuitarEjemplo,
                ),
            )
        }

        // El crudo, no la ecuacion: lo que se guarda es la medicion hecha en
        // el monte, y a partir de ella todo se recalcula.
        lienzo.nota(
            "Lo que se guarda aquí es el DATO CRUDO: cada altura con su diámetro. La curva y la " +
                "ecuación se recalculan cuando haga falta; las mediciones, no: para volver a " +
                "tomarlas habría que apear otro árbol.",
        )

        // El control de calidad de la medicion: rodajas sospechosas, con lo
        // que se esperaba en su lugar. Solo avisan, no se corrige nada.
        if (res.nSospechas > 0) {
            lienzo.aviso(
                "Hay ${res.nSospechas} rodajas que conviene volver a mirar, en ${res.sospechas.size} " +
                    "árboles. Están marcadas en amarillo en la lista de la izquierda. No se corrige " +
                    "nada solo: un fuste puede tener una horqueta o un tumor de verdad, y eso lo " +
                    "decide quien tuvo el árbol delante.",
                Resultados.Nivel.AVISO,
            )

            val encabezados = listOf(
                "Árbol", "Altura (m)", "Diámetro (cm)", "Esperado (cm)", "Motivo", "Sugerencia",
            )
            // Rows follow the study's own tree order. A tree with no suspicions adds no rows,
            // because a missing entry becomes an empty list.
            val filas = estudio.arboles.flatMap { arbol ->
                res.sospechas[arbol.id].orEmpty().map { s ->
                    listOf<Any?>(
                        arbol.id,
                        s.alturaM,
                        s.diametroCm,
                        s.esperadoCm,
                        motivoEnPalabras(s.motivo),
                        if (s.pareceUnDigitoDeMas) {
                            "Parece un dígito de más"
                        } else if (s.pareceUnDigitoDeMenos) {
                            "Parece una coma fuera de sitio"
                        } else {
                            ""
                        },
                    )
                }
            }
            // Keys are zero-based column indices into encabezados: 1 is Altura, 2 is Diámetro and
            // 3 is Esperado.
            lienzo.tabla(encabezados, filas, decimales = mapOf(1 to 2, 2 to 1, 3 to 1))
        }

        // Se le cuenta al estudio lo que le falta para la curva y la ecuacion.
        val faltanSecciones = datos.faltanSecciones()
        val faltanArboles = InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)
        // Both shortfalls share one warning with one line each. Nothing is shown when neither
        // shortfall is positive.
        if (faltanSecciones > 0 || faltanArboles > 0) {
            val lineas = buildList {
                if (faltanSecciones > 0) add(
                    "Para la CURVA del fuste faltan $faltanSecciones rodajas " +
                        "${if (datos.conCorteza) "con" else "sin"} corteza. El mínimo son " +
                        "60.",
                )
                if (faltanArboles > 0) add(
                    "Para la ECUACIÓN DE VOLUMEN faltan $faltanArboles árboles con volumen " +
                        "medido. El mínimo son 20, " +
                        "porque se elige la forma por validación dejando uno fuera y con menos " +
                        "no hay con que validar.",
                )
            }
            lienzo.aviso(lineas.joinToString("\n"), Resultados.Nivel.AVISO)
        }

        if (estudio.arboles.isNotEmpty()) {
            // El volumen medido por Smalian. NO es una ecuacion: es la cifra de
            // la que se parte para ajustar la que si lo sea.
            val encabezados = listOf(
                "Árbol", "Especie", "DAP (cm)", "Altura (m)", "Rodajas",
                "Hasta (m)", "Volumen (m3)", "d6 (cm)", "Revisar",
            )
            // This table is sorted by id, unlike the suspicion table above.
            val filas = estudio.arboles.sortedBy { it.id }.map { a ->
                val v = StemSectionEngine.volumenPorSecciones(a, datos.conCorteza)
                // El cociente de forma a 6 m por el DAP da el d6 interpolado.
                // Si el árbol no llega a 6 m, sale vacío.
                val d6 = StemSectionEngine.cocienteDeForma(a, 6.0, datos.conCorteza)
                // The order must match the nine headers. As an example, a form quotient of 0.8
                // with a DAP of 30 cm gives a d6 of 24 cm.
                listOf<Any?>(
                    a.id,
                    nombreDeEspecie(a),
                    a.dapCm,
                    a.alturaTotalM,
                    a.secciones.count { it.conCorteza == datos.conCorteza },
                    a.secciones.maxOfOrNull { it.alturaM },
                    v?.volumenM3,
                    d6?.let { q -> q * a.dapCm },
                    res.sospechas[a.id]?.size?.takeIf { it > 0 }?.toString() ?: "",
                )
            }
            // Keys are zero-based: 2 DAP, 3 Altura, 5 Hasta, 6 Volumen, 7 d6.
            val alineacion = mapOf(2 to 1, 3 to 1, 5 to 2, 6 to 5, 7 to 1)

            // La fila de abajo es la prueba de las cuentas: suma, no calcula.
            val totalCortezas = estudio.arboles.sumOf { a ->
                a.secciones.count { it.conCorteza == datos.conCorteza }
            }
            // Nine cells, one under each header. Sections are counted only for the study's bark
            // mode, the same as in the rows. The volume total is res.volumenMedidoTotal, the same
            // figure as the indicator at the top.
            val filaTotal = listOf<Any?>(
                "TOTAL", "", null, null, totalCortezas, null,
                res.volumenMedidoTotal, null, "",
            )

            lienzo.tabla(encabezados, filas, decimales = alineacion, totales = filaTotal)

            lienzo.nota(
                "El volumen de esta tabla es el MEDIDO por Smalian entre rodajas, con cono en la " +
                    "punta. No interviene ninguna ecuación: es contra estos números contra lo que " +
                    "después se ajusta la ecuación de volumen.",
            )
            lienzo.nota(
                "La columna d6 es el diámetro del fuste a 6 m, interpolado del propio " +
                    "seccionamiento. Es la tercera variable de las formas que mejor predicen el " +
                    "volumen: describe la FORMA del fuste, que el DAP y la altura por si solos no " +
                    "dicen. Los árboles que no llegan a 6 m la dejan vacía y no compiten por esas " +
                    "formas, en vez de rellenarse con un valor supuesto.",
            )
        }

        lienzo.nota(
            "Aprovechamiento configurado: trozas de %.2f m, punta mínima %.1f cm, tocón a %.2f m. ".format(
                datos.largoTrozaM,
                datos.diametroMinimoCm,
                datos.alturaToconM,
            ) +
                "Se cambia en Datos del estudio y afecta a los surtidos, no al volumen medido.",
        )
        lienzo.alPrincipio()
    }
}
