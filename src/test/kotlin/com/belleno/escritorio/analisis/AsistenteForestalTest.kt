/*
 * Tests how the assistant keeps state across turns. A concept answer sets the topic that a
 * follow-up continues, and "mas simple" lowers the level to BASICO. An ambiguous word gets an
 * ACLARACION that the next reply settles by number or ordinal. The last test queries
 * BaseDeConocimiento directly.
 */
package com.belleno.escritorio.analisis

import com.belleno.escritorio.analisis.AsistenteForestal.Tipo
import com.belleno.escritorio.analisis.conocimiento.BaseDeConocimiento
import com.belleno.escritorio.analisis.conocimiento.saber.Nivel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AsistenteForestalTest {
    @Test
    fun `un concepto se explica, se sigue por sus angulos y una lectura ambigua se aclara`() {
        // One instance is reused because the follow-up, the level and the clarification all depend
        // on earlier replies.
        val a = AsistenteForestal()
        val r = a.responder("shapefile")!!
        assertEquals(Tipo.CONCEPTO to "shapefile", r.tipo to r.conceptoId)
        assertTrue(r.texto.startsWith("Shapefile y otros formatos vectoriales: Los formatos en que viajan"))

        // Los errores de la entrada de geomática llegan por su campo `anti`.
        val errores = a.responder("y los errores?")!!
        assertEquals(Tipo.SEGUIMIENTO, errores.tipo)
        assertTrue("Enviar un shapefile sin el .prj" in errores.texto, errores.texto)

        a.responder("mas simple")
        assertEquals(Nivel.BASICO, a.nivel)

        assertEquals(Tipo.ACLARACION, a.responder("densidad")!!.tipo)
        // "2" picks the second reading offered for densidad, expected to be densidad_madera.
        assertEquals("densidad_madera", a.responder("2")!!.conceptoId)
    }

    @Test
    fun `la cuarta lectura de una palabra ambigua se elige por su ordinal`() {
        // A fresh assistant, so no earlier topic or level affects the clarification.
        val a = AsistenteForestal()
        assertEquals(Tipo.ACLARACION, a.responder("densidad")!!.tipo)
        assertEquals("indice_densidad_rodal", a.responder("el cuarto")?.conceptoId)
    }

    @Test
    fun `la base de conocimiento encuentra la pagina del modulo y sus herramientas`() {
        // first() throws if the search finds nothing, so an empty result fails here.
        val censo = BaseDeConocimiento.buscar("inventario por censo").first()
        assertEquals("censo", censo.id)
        assertTrue("Borrar inventario" in censo.comoTexto())
        assertTrue("censo.borrar" in censo.ordenesCitadas())
    }
}
