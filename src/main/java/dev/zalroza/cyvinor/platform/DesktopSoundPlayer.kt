package dev.zalroza.cyvinor.platform

import dev.zalroza.cyvinor.sound.SoundId
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent

// Plays cue sounds shipped on the classpath under /sounds/ through javax.sound,
// on a single daemon thread so callers never block.
internal class DesktopSoundPlayer : SoundPlayer {

    /**
     * One daemon worker runs loading and clip setup in submission order and does not keep the JVM
     * alive at exit.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cyvinor-sound").apply { isDaemon = true }
    }

    // Raw bytes per sound file, loaded lazily. Each play still opens a fresh
    // AudioInputStream over the cached bytes.
    private val cache = ConcurrentHashMap<String, ByteArray>()

    // The first call into javax.sound on a fresh JVM pays for service
    // discovery, mixer lookup and the first Clip allocation. Doing that here,
    // ahead of the first real cue, keeps that cost off the cue itself. The
    // warmup Clip is opened and closed without ever being started. Every
    // cue's bytes are cached here as well.
    fun warmup() {
        executor.submit {
            runCatching {
                // Pre-populate the byte cache for every cue so the first one
                // doesn't pay disk I/O.
                for (id in SoundId.entries) {
                    val file = id.fileName ?: continue
                    // A missing resource is cached here as an empty array, so later plays of it
                    // fail quietly inside runCatching instead of raising the missing-resource
                    // error.
                    cache.getOrPut(file) {
                        javaClass.getResourceAsStream("/sounds/$file")
                            ?.use { it.readAllBytes() }
                            ?: byteArrayOf()
                    }
                }
                // Open a throwaway Clip on the first non-empty sample to force
                // the audio stream and codec initialisation, then close it
                // without ever starting.
                val sample = cache.values.firstOrNull { it.isNotEmpty() } ?: return@runCatching
                val stream = AudioSystem.getAudioInputStream(ByteArrayInputStream(sample))
                val clip = AudioSystem.getClip()
                clip.open(stream)
                clip.close()
                runCatching { stream.close() }
            }
        }
    }

    override fun play(id: SoundId) {
        val fileName = id.fileName ?: return
        executor.submit {
            // Every failure, including a missing resource, is dropped here; the caller gets no
            // signal.
            runCatching { playResource(fileName) }
        }
    }

    private fun playResource(fileName: String) {
        val bytes = cache.getOrPut(fileName) {
            javaClass.getResourceAsStream("/sounds/$fileName")?.use { it.readAllBytes() }
                ?: error("Missing sound resource: /sounds/$fileName")
        }
        val audioIn = AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes))
        val clip = AudioSystem.getClip()
        clip.open(audioIn)
        // The listener is attached before start so the STOP at the end of playback is never
        // missed; it releases the clip and stream.
        clip.addLineListener { event ->
            if (event.type == LineEvent.Type.STOP) {
                clip.close()
                runCatching { audioIn.close() }
            }
        }
        // start returns at once, so the worker moves on and cues can overlap.
        clip.start()
    }
}
