package app.renlevo.desktop.player.libvlc

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * The libVLC functions the desktop player calls, bound through JNA. Pointers are libVLC's opaque
 * handles (instance, media, player, event manager, equalizer, lists). Two functions have a 3.x
 * and a 4.x form; the player picks one by [libvlc_get_version].
 */
@Suppress("FunctionName")
interface LibVlc : Library {
    // Instance.
    fun libvlc_new(argc: Int, argv: Array<String>): Pointer?
    fun libvlc_release(instance: Pointer)
    fun libvlc_get_version(): String?
    fun libvlc_free(ptr: Pointer)

    // Media.
    fun libvlc_media_new_location(instance: Pointer, mrl: String): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_event_manager(media: Pointer): Pointer?
    fun libvlc_media_get_meta(media: Pointer, meta: Int): Pointer?
    fun libvlc_media_release(media: Pointer)

    // Player.
    fun libvlc_media_player_new(instance: Pointer): Pointer?
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_set_media(player: Pointer, media: Pointer)
    fun libvlc_media_player_get_media(player: Pointer): Pointer?
    fun libvlc_media_player_event_manager(player: Pointer): Pointer?
    fun libvlc_media_player_play(player: Pointer): Int
    fun libvlc_media_player_set_pause(player: Pointer, pause: Int)
    fun libvlc_media_player_stop(player: Pointer)
    fun libvlc_media_player_get_state(player: Pointer): Int
    fun libvlc_media_player_get_time(player: Pointer): Long
    fun libvlc_media_player_set_time(player: Pointer, timeMs: Long)
    fun libvlc_media_player_get_length(player: Pointer): Long

    /** libVLC 3.x: position as a fraction of the length. */
    fun libvlc_media_player_set_position(player: Pointer, position: Float)

    /** libVLC 4.x: position as a fraction, and whether a fast (keyframe) seek will do. */
    fun libvlc_media_player_set_position(player: Pointer, position: Double, fast: Boolean): Int
    fun libvlc_media_player_set_equalizer(player: Pointer, equalizer: Pointer?): Int

    // Events.
    fun libvlc_event_attach(manager: Pointer?, eventType: Int, callback: LibVlcEventCallback, userData: Pointer?): Int

    // Audio output.
    fun libvlc_audio_set_volume(player: Pointer, volume: Int): Int
    fun libvlc_audio_output_list_get(instance: Pointer): Pointer?
    fun libvlc_audio_output_list_release(list: Pointer)
    fun libvlc_audio_output_set(player: Pointer, name: String): Int
    fun libvlc_audio_output_device_enum(player: Pointer): Pointer?
    fun libvlc_audio_output_device_list_release(list: Pointer)

    /** libVLC 3.x: the module may be null for the current one. */
    fun libvlc_audio_output_device_set(player: Pointer, module: String?, deviceId: String)

    /** libVLC 4.x. */
    fun libvlc_audio_output_device_set(player: Pointer, deviceId: String): Int

    // Equalizer.
    fun libvlc_audio_equalizer_new(): Pointer?
    fun libvlc_audio_equalizer_release(equalizer: Pointer)
    fun libvlc_audio_equalizer_get_band_count(): Int
    fun libvlc_audio_equalizer_set_amp_at_index(equalizer: Pointer, amp: Float, band: Int): Int
    fun libvlc_audio_equalizer_set_preamp(equalizer: Pointer, preamp: Float): Int
}
