package app.renlevo.desktop.scenes

/**
 * Forwards string lookups by resource id to [StringResources].
 */
internal object Strings {
    /**
     * Adds nothing of its own: an unknown id behaves however StringResources handles it.
     */
    fun getString(resource: Int): String =
        StringResources.getString(resource)
}
