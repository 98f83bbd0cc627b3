package app.renlevo.desktop

/** What the mouse Back button does: the screen host sets it to its own back step. */
object BackNavigation {
    @Volatile
    var onBack: (() -> Unit)? = null
}
