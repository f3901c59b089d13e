package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Un escenario mixto: una situación expresada en pocas palabras, junto con
 * las expresiones que la reconocen y una respuesta que la conecta con los
 * términos técnicos.
 *
 * El emparejamiento va por **conjuntos de expresiones** ([claves]):
 * - basta cumplir UNO de los conjuntos para activar el escenario;
 * - dentro de cada conjunto, exigen TODAS sus expresiones a la vez.
 *
 * @property preguntas una o varias formas de pedirlo, para que sirva de ejemplo.
 * @property claves conjuntos de expresiones (formales y coloquiales)
 *   alternativos; cada conjunto exige todas sus expresiones.
 * @property respuesta explicación que cruza vocabulario vulgar y técnico.
 * @property seguir términos para profundizar.
 */
data class Escenario(
    val id: String,
    val preguntas: List<String>,
    val claves: List<List<String>>,
    val nivel: Nivel,
    val respuesta: String,
    val seguir: List<String> = emptyList(),
)
