/*
 * Orders library doctor rows by their item display names, lowercasing both so letter case never
 * affects order.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorRow
import java.util.Comparator

class CaseInsensitiveComparator : Comparator<LibraryDoctorRow> {
    override fun compare(a: LibraryDoctorRow, b: LibraryDoctorRow): Int {
        return a.item().displayName().lowercase().compareTo(b.item().displayName().lowercase())
    }
}
