package app.renlevo.desktop.scenes

// Maps an index to the transformed item at that index.
internal fun listItemTransform(items: List<Any?>, transform: (Any?) -> Any?): (Int) -> Any? = { transform(items[it]) }
