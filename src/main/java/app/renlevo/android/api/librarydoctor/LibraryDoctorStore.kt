package app.renlevo.android.api.librarydoctor

import java.security.MessageDigest

/** Where the Library Doctor keeps its small values (chosen folders, options), by key. */
interface LibraryDoctorStore {
    /** The value stored under [key]; null when there is none. */
    fun read(key: String): String?

    /** Stores [value] under [key]; null removes the key. */
    fun write(key: String, value: String?)
}

/** Names what a stored value belongs to: one server and one library scope on it. */
object LibraryDoctorScope {
    /**
     * 16 hex digits of the SHA-256 of the server address (without a trailing '/') and the scope,
     * so the key names neither the address nor the user.
     */
    fun key(serverUrl: String, scope: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${serverUrl.trimEnd('/')}\n$scope".toByteArray(Charsets.UTF_8))
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
