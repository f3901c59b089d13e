package com.talbetec.data.squareplot

import com.talbetec.data.importer.TabularSource

// Joins the text runs of one shared-string item and unescapes the result.
private object SharedStringDecoder : (MatchResult) -> String {
    override fun invoke(itemMatch: MatchResult): String {
        // Runs are concatenated with no separator before unescaping; an item with no t elements
        // yields an empty string.
        return itemMatch.groupValues[1]
            .let { item -> TabularSource.desescapar(Regex("<t[^>]*>([\\s\\S]*?)</t>").findAll(item).joinToString("", transform = TextGroupExtractor)) }
    }
}
