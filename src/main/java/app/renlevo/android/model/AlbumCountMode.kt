package app.renlevo.android.model

/**
 * How album counts are computed: per release, or from the copies local to this device.
 */
enum class AlbumCountMode {
    RELEASE_COUNTS,
    DEVICE_LOCAL_COUNTS;

    val isReleaseCounts: Boolean
        get() = this == RELEASE_COUNTS

    companion object {
        /**
         * True gives DEVICE_LOCAL_COUNTS and false gives RELEASE_COUNTS, so isReleaseCounts is
         * always the negation of deviceLocal.
         */
        fun fromDeviceLocal(deviceLocal: Boolean): AlbumCountMode =
            if (deviceLocal) DEVICE_LOCAL_COUNTS else RELEASE_COUNTS
    }
}
