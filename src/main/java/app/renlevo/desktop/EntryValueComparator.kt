package app.renlevo.desktop

// Orders map entries by descending value.
class EntryValueComparator : Comparator<Map.Entry<*, Int>> {
    /**
     * Arguments are swapped so larger values come first, e.g. 5 before 3.
     */
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int = compareValues(b.value, a.value)
}
