package com.talbetec.calc

/** Mayúsculas del nombre de función. */
internal object CensoEngineVariablesRequeridasUpper : (MatchResult) -> String {
    /**
     * The whole match is uppercased, so later comparisons must use uppercase names.
     */
    override fun invoke(m: MatchResult) = m.value.uppercase()
}
