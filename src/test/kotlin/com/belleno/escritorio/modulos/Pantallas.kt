package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import java.awt.Container
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.swing.JTable
import javax.swing.SwingUtilities

/** Un componente y todo lo que lleva dentro. */
internal fun todos(c: Component): List<Component> =
    listOf(c) + ((c as? Container)?.components?.flatMap { todos(it) } ?: emptyList())

/** Una tabla dBase III con campos de texto (C) o numéricos (N). */
internal fun dbf(archivo: File, campos: List<Pair<String, Char>>, vararg filas: List<String>) {
    val ancho = 20
    val cabecera = 32 + 32 * campos.size + 1
    val b = ByteBuffer.allocate(cabecera + filas.size * (1 + ancho * campos.size) + 1).order(ByteOrder.LITTLE_ENDIAN)
    b.put(3).put(126).put(1).put(1).putInt(filas.size).putShort(cabecera.toShort()).putShort((1 + ancho * campos.size).toShort())
    b.position(32)
    for ((nombre, tipo) in campos) {
        val d = ByteArray(32)
        nombre.toByteArray().copyInto(d)
        d[11] = tipo.code.toByte(); d[16] = ancho.toByte(); d[17] = if (tipo == 'N') 4 else 0
        b.put(d)
    }
    b.put(0x0D)
    for (f in filas) {
        b.put(' '.code.toByte())
        f.forEachIndexed { i, v -> b.put((if (campos[i].second == 'N') v.padStart(ancho) else v.padEnd(ancho)).toByteArray()) }
    }
    b.put(0x1A)
    archivo.writeBytes(b.array())
}

/** Espera hasta 15 s a que [listo] se cumpla, dejando correr la cola de la ventana. */
internal fun esperar(listo: () -> Boolean) {
    val hasta = System.currentTimeMillis() + 15_000
    while (!listo() && System.currentTimeMillis() < hasta) {
        Thread.sleep(50)
        SwingUtilities.invokeAndWait { }
    }
}

/** Pulsa el botón de [c] que lleva [texto] en el idioma vigente. */
internal fun pulsar(c: Component, texto: String) =
    todos(c).filterIsInstance<Boton>().first { it.text == Idiomas.t(texto) }.doClick()

/** Las filas de cada tabla que hay dentro de [c], como texto. */
internal fun filas(c: Component): List<List<List<String>>> = todos(c).filterIsInstance<JTable>().map { t ->
    (0 until t.rowCount).map { i -> (0 until t.columnCount).map { t.model.getValueAt(i, it)?.toString().orEmpty() } }
}
