// Stand-in for the host SDK's user state snapshot (not part of this library): the attributes of the
// user, such as "uid" and "identities".
package user

class UserStateData(private val attributes: Map<String, Any?>) {

    fun getAttributes() = UserAttributes(attributes)

    override fun toString() = "UserStateData$attributes"
}

class UserAttributes(private val attributes: Map<String, Any?>) {

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String) = attributes[key] as? Map<String, Any?>

    fun getString(key: String) = attributes[key] as? String

    fun toMap() = attributes
}
