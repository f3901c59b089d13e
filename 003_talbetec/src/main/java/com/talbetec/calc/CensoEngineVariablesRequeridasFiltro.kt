package com.talbetec.calc

/** True para nombres de función y las variables que el motor ya construye (D, H, PI). */
internal class CensoEngineVariablesRequeridasFiltro(private val funciones: Set<String>) : (String) -> Boolean {
    /**
     * Exact, case-sensitive match; tokens and function names must already be uppercase.
     */
    override fun invoke(t: String) = t in funciones || t == "D" || t == "H" || t == "PI"
}
