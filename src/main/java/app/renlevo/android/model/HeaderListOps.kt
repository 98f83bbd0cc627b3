package app.renlevo.android.model

import java.util.concurrent.atomic.AtomicLong

/** Ids for the rows of the custom-header list on the sign-in form. */
object HeaderListOps {
    private val lastId = AtomicLong()

    fun nextId(): Long = lastId.incrementAndGet()
}
