// Stand-in for the host SDK's analytics event properties (not part of this library).
package analytics

class PropertiesBuilder {

    private val attributes = LinkedHashMap<String, Any?>()

    fun addAttribute(key: String, value: Any?): PropertiesBuilder {
        attributes[key] = value
        return this
    }

    fun build(): Map<String, Any?> = LinkedHashMap(attributes)
}
