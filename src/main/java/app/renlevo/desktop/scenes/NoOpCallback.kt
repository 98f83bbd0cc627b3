package app.renlevo.desktop.scenes

// Ignores its argument and always yields null.
internal val noOpCallback: (Any?) -> Any? = { null }
