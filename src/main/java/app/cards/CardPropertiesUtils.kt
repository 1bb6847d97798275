/*
 * Adds the card category under "moe_card_category", then adds every metadata entry, to an
 * analytics properties builder.
 */
package app.cards

import analytics.PropertiesBuilder

internal fun addCategoryProperties(
    metadata: Map<String, Any?>,
    category: String,
    properties: PropertiesBuilder
) {
    properties.addAttribute("moe_card_category", category)
    metadata.entries.forEach { entry ->
        properties.addAttribute(entry.key, entry.value)
    }
}
