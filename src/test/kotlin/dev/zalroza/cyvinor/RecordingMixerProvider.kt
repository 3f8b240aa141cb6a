/*
 * Supplies a javax.sound MixerProvider whose single mixer is a reflection proxy that hands out
 * proxy clips. Each clip reads the whole audio stream it is opened with and appends those bytes to
 * the shared started list when started. Tests select it through the javax.sound.sampled.Clip
 * system property and match the recorded bytes against the decoded sound files.
 */
package dev.zalroza.cyvinor

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.Clip
import javax.sound.sampled.Mixer
import javax.sound.sampled.spi.MixerProvider

/**
 * The one javax.sound mixer of the test JVM (there is no audio device here): its clips keep the
 * PCM they were opened with and add it to [started] when started.
 */
class RecordingMixerProvider : MixerProvider() {
    private val info = object : Mixer.Info("recording", "test", "records started clips", "1") {}

    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(info)

    /**
     * Every getLine call builds a new clip with its own PCM buffer.
     */
    override fun getMixer(info: Mixer.Info?): Mixer = fake(Mixer::class.java) { name, _ ->
        when (name) {
            "getMixerInfo" -> this.info
            "isLineSupported" -> true
            "getMaxLines" -> -1
            "getLine" -> clip()
            else -> null
        }
    }

    private fun clip(): Clip {
        var pcm = ByteArray(0)
        return fake(Clip::class.java) { name, args ->
            when (name) {
                "open" -> (args.firstOrNull() as? AudioInputStream)?.let { pcm = it.readAllBytes() }
                "start" -> started.add(pcm)
            }
            null
        }
    }

    /**
     * Object methods are answered here so proxies compare by identity and print a readable name;
     * args is null for methods without parameters.
     */
    private fun <T> fake(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args[0]
                "toString" -> "recording ${type.simpleName}"
                else -> answer(method.name, args ?: emptyArray())
            }
        })

    companion object {
        // A copy-on-write list, because clips start on the sound player's own thread while the
        // test reads the list.
        val started = CopyOnWriteArrayList<ByteArray>()
    }
}
