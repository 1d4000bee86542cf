/*
 * Plays app sounds and gives haptic and volume helpers from one shared object. One-off sounds go
 * through a single held MediaPlayer, and each new playSound first stops and frees the previous
 * one. Short effects go through a SoundPool that must be built by initializeSoundPool before
 * preloadSound can store anything. The loadedSounds map lets playPreloadedSound find a sample by
 * its resource id. release frees both players and clears the map, so the pool has to be
 * initialized again before further preloading.
 */
package brarorex.nextgen

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

object SoundManager {

    private var mediaPlayer: MediaPlayer? = null

    private var soundPool: SoundPool? = null
    /**
     * Maps each resource id to the sample id that SoundPool.load returned. Entries are added when
     * loading is requested, not when it finishes.
     */
    private val loadedSounds = mutableMapOf<Int, Int>()

    // Initialize SoundPool
    fun initializeSoundPool() {
        soundPool = SoundPool.Builder()
            .setMaxStreams(4)
            .build()

        soundPool?.setOnLoadCompleteListener { soundPool, sampleId, status ->
        }
    }

    // Smart vibration - only vibrate when phone is muted
    fun playSoundWithSmartVibration(context: Context, soundResourceId: Int, vibrateDuration: Long = 20L) {
        Log.d("AlphaaX", "playSoundWithSmartVibration")
        // Play the sound
        playSound(context, soundResourceId)

        // Only vibrate if phone is muted (vibrate=1 or silent=0)
        if (isPhoneMuted(context)) {
            vibrate(context, vibrateDuration)
        }
    }

    // Play sound with completion callback
    fun playSound(context: Context, soundResourceId: Int, completionListener: (() -> Unit)? = null) {
        // Keeps at most one MediaPlayer alive, so starting a sound cuts off whichever one is still
        // playing.
        stopCurrentSound()

        try {
            mediaPlayer = MediaPlayer.create(context, soundResourceId).apply {
                setOnCompletionListener {
                    completionListener?.invoke()
                    it.release()
                    // The callback may have started the next sound, whose player stays held.
                    if (mediaPlayer === it) mediaPlayer = null
                }
                // Returning true marks the error as handled, so the completion listener does not
                // also fire and completionListener runs only once.
                setOnErrorListener { mp, what, extra ->
                    completionListener?.invoke()
                    mp.release()
                    if (mediaPlayer === mp) mediaPlayer = null
                    true
                }
                start()
            }
        } catch (e: Exception) {
            // If creating or starting the player throws, the listener is still called, so a caller
            // chaining sounds on completion keeps going.
            e.printStackTrace()
            completionListener?.invoke()
        }
    }

    // Preload a sound into the SoundPool
    fun preloadSound(context: Context, soundResourceId: Int) {
        soundPool?.let { soundPool ->
            val soundId = soundPool.load(context, soundResourceId, 1)
            // Preloading the same resource again overwrites its sample id.
            loadedSounds[soundResourceId] = soundId
        }
    }

    // Play a preloaded sound
    fun playPreloadedSound(soundResourceId: Int, volume: Float = 1.0f) {
        val soundId = loadedSounds[soundResourceId]
        soundId?.let { id ->
            soundPool?.play(id, volume, volume, 1, 0, 1.0f)
        }
    }

    // Check if phone is muted
    fun isPhoneMuted(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Vibrate and silent modes both count as muted, and any other mode counts as not muted.
        return when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> true
            AudioManager.RINGER_MODE_VIBRATE -> true
            AudioManager.RINGER_MODE_NORMAL -> false
            else -> false
        }
    }

    // Get current ringer mode
    fun getRingerMode(context: Context): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.ringerMode
    }

    // Vibrate for the given duration
    fun vibrate(context: Context, duration: Long = 20L) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.let {
            if (it.hasVibrator()) {
                // VibrationEffect needs API 26, so older devices use the deprecated duration-only
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    it.vibrate(duration)
                }
            }
        }
    }

    fun stopCurrentSound() {
        mediaPlayer?.apply {
            // stop is called only on a playing player, but release always runs. Nulling the field
            // afterwards makes isPlaying, pauseSound and resumeSound do nothing.
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
    }

    // Set volume for a stream
    fun setVolume(context: Context, volume: Float, streamType: Int = AudioManager.STREAM_MUSIC) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(streamType)
        // The fraction is scaled to the stream's steps and truncated. For example, 0.5 with a
        // maximum of 15 gives 7.
        val targetVolume = (volume * maxVolume).toInt()
        audioManager.setStreamVolume(streamType, targetVolume, 0)
    }

    // Get current volume level
    fun getCurrentVolume(context: Context, streamType: Int = AudioManager.STREAM_MUSIC): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(streamType)
        val maxVolume = audioManager.getStreamMaxVolume(streamType)
        // Returns the level as a fraction of the maximum. For example, 7 of 15 gives about 0.47.
        return currentVolume.toFloat() / maxVolume
    }

    fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    // Pause sound
    fun pauseSound() {
        mediaPlayer?.pause()
    }

    // Resume sound
    fun resumeSound() {
        // Once a sound has completed, its player has been released and the field nulled, so this
        // call only resumes a paused sound.
        mediaPlayer?.start()
    }

    // Clean up resources
    fun release() {
        stopCurrentSound()
        soundPool?.release()
        soundPool = null
        loadedSounds.clear()
    }
}
