package app.renlevo.android.model.librarydoctor

/** One answer of the cover lookup: the body's bytes and the HTTP status code. */
class CoverFetchResult(
    val bytes: ByteArray,
    val code: Int,
)
