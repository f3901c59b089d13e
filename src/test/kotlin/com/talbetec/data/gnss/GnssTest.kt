package com.talbetec.data.gnss

import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GnssTest {
    @Test
    fun `una GGA con su suma da la posicion y una suma equivocada se descarta`() {
        val lectura = LecturaDelReceptor()
        val gga = Ntrip.gga(14.6349, -90.5069, 1500.0, 0L)
        val p = assertNotNull(lectura.procesar(gga, 1_000L))
        assertEquals(14.6349, p.lat, 1e-6)
        assertEquals(-90.5069, p.lon, 1e-6)
        val rota = gga.substringBeforeLast('*') + "*00"
        assertNull(lectura.procesar(rota, 2_000L))
    }

    @Test
    fun `el cliente NTRIP pide el punto de montaje y entrega las correcciones del caster`() {
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { caster ->
            var peticion = ""
            var silencio = 0
            lateinit var enchufe: java.net.Socket
            thread(isDaemon = true) {
                caster.accept().use { s ->
                    val entrada = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                    peticion = generateSequence { entrada.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n")
                    s.getOutputStream().apply { write("ICY 200 OK\r\n".toByteArray()); write(byteArrayOf(0xD3.toByte(), 0, 1, 7)); flush() }
                    Thread.sleep(300)
                }
            }
            val recibido = java.io.ByteArrayOutputStream()
            val llegaron = CountDownLatch(1)
            lateinit var cliente: Ntrip.Cliente
            cliente = Ntrip.Cliente(
                Ntrip.Configuracion("127.0.0.1", caster.localPort, "BASE1", "ana", "clave", enviarPosicion = false),
                destino = { b, n -> silencio = enchufe.soTimeout; recibido.write(b, 0, n); llegaron.countDown(); cliente.detener() },
                posicion = { null },
                esperar = {},
                conectar = { java.net.Socket(it.servidor, it.puerto).also { s -> enchufe = s } },
            )
            val hilo = thread { cliente.correr() }
            assertTrue(llegaron.await(5, TimeUnit.SECONDS))
            hilo.join(5_000)
            assertTrue(peticion.startsWith("GET /BASE1 HTTP/1.0"), peticion)
            assertTrue("Authorization: Basic " in peticion)
            assertEquals(listOf(0xD3.toByte(), 0, 1, 7), recibido.toByteArray().toList())
            // Un caster que calla sin cerrar corta la lectura en vez de dejarla esperando siempre.
            assertTrue(silencio > 0, "sin tiempo de espera")
        }
    }

    @Test
    fun `la tabla de fuentes troceada de un caster NTRIP 2 da todos sus puntos de montaje`() {
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { caster ->
            thread(isDaemon = true) {
                caster.accept().use { s ->
                    val entrada = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                    generateSequence { entrada.readLine() }.takeWhile { it.isNotEmpty() }.count()
                    // La segunda línea STR empieza en un trozo y acaba en el siguiente.
                    val trozos = listOf("STR;BASE1;Guatemala;RTCM 3.2\r\nSTR;BA", "SE2;Escuintla;RTCM 3.2\r\nENDSOURCETABLE\r\n")
                    val cuerpo = trozos.joinToString("") { "%x\r\n%s\r\n".format(it.length, it) } + "0\r\n\r\n"
                    s.getOutputStream().apply {
                        write(("HTTP/1.1 200 OK\r\nContent-Type: gnss/sourcetable\r\nTransfer-Encoding: chunked\r\n\r\n" + cuerpo).toByteArray())
                        flush()
                    }
                }
            }
            val puntos = Ntrip.pedirTablaDeFuentes(
                Ntrip.Configuracion("127.0.0.1", caster.localPort, "", version2 = true),
            )
            assertEquals(listOf("BASE1", "BASE2"), puntos.map { it.nombre })
        }
    }
}
