/*
 * Turns lists of timed tones into 16-bit mono samples at 44100 Hz and plays them once through a
 * static AudioTrack with alarm usage. New offers ring and vibrate. When the screen is not visible
 * they also add to the store's unseen count. Countdown ticks beep once per distinct second. Sound
 * is skipped whenever the store's mute flag is set, while vibration depends only on the preference
 * read by vibrateOn.
 */
package app.xgo.captain.core

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.sin

/** Звук и вибрация. Звуки синтезируются на лету:
  3×4 тона на новый заказ, тиканье таймера обратного отсчёта. */
class Alerts(private val ctx: Context, private val prefs: SharedPreferences, private val store: Store) {
    companion object { const val VIB_KEY = "captain2:vibrate" }
    private val rate = 44100

    private data class Tone(val at: Double, val f: Double, val dur: Double, val vol: Double, val square: Boolean = true)

    /**
     * A missing key counts as on; only the exact string "0" turns vibration off.
     */
    fun vibrateOn(): Boolean = prefs.getString(VIB_KEY, null) != "0"

    private fun render(tones: List<Tone>): ShortArray {
        // The buffer spans to the latest tone end plus a 0.05 s tail, so for the ring it holds
        // about 2.02 s.
        val total = tones.maxOf { it.at + it.dur }
        val n = ((total + 0.05) * rate).toInt()
        val buf = FloatArray(n)
        for (t in tones) {
            val start = (t.at * rate).toInt()
            val len = (t.dur * rate).toInt()
            for (i in 0 until len) {
                val time = i.toDouble() / rate
                // огибающая: плавная атака и затухание, без щелчков
                val env = when {
                    // This is a 15 ms linear attack and a 40 ms linear release; on a 0.05 s tone
                    // the two overlap, and the attack branch wins while it applies.
                    time < 0.015 -> time / 0.015
                    time > t.dur - 0.04 -> max(0.0, (t.dur - time) / 0.04)
                    else -> 1.0
                }
                val phase = 2 * PI * t.f * time
                // The square wave is the sign of the sine, and asin(sin)·2/π gives a triangle wave
                // in −1..1.
                val wave = if (t.square) (if (sin(phase) >= 0) 1.0 else -1.0) else asin(sin(phase)) * (2 / PI)
                val idx = start + i
                // Overlapping tones add together, so peaks are clamped to −1..1 before the 16-bit
                // conversion.
                if (idx < n) buf[idx] += (wave * env * t.vol * 0.5).toFloat()
            }
        }
        return ShortArray(n) { (buf[it].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort() }
    }

    private fun play(tones: List<Tone>) {
        val samples = render(tones)
        // Any failure while building or starting the track is swallowed, and no sound plays.
        runCatching {
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2).build()
            track.write(samples, 0, samples.size)
            // Трек освобождается по маркеру, когда проигран последний сэмпл.
            track.setNotificationMarkerPosition(samples.size - 1)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                // Releasing the track in the marker callback frees it without the caller keeping a
                // reference.
                override fun onMarkerReached(t: AudioTrack) { t.release() }
                override fun onPeriodicNotification(t: AudioTrack) {}
            })
            track.play()
        }
    }

    // Звонок на новый заказ: 3 группы по 4 чередующихся тона (940↔1180 Гц).
    private fun ring() {
        val tones = ArrayList<Tone>()
        repeat(3) { g ->
            repeat(4) { i ->
                tones.add(Tone(g * 0.75 + i * 0.12, if (i % 2 == 1) 1180.0 else 940.0, dur = 0.11, vol = 0.9))
            }
        }
        play(tones)
    }

    private var lastTick = -1
    fun countdownTick(sec: Int) {
        // Repeated calls for the same second are ignored. The second is recorded even when muted
        // or at zero, so it never beeps later.
        if (sec == lastTick) return
        lastTick = sec
        if (store.get().mute || sec <= 0) return
        // Последние 5 секунд — сдвоенный высокий сигнал, раньше — короткое тиканье.
        if (sec <= 5) play(listOf(Tone(0.0, 1500.0, 0.07, 0.9), Tone(0.14, 1500.0, 0.07, 0.9)))
        else play(listOf(Tone(0.0, 1050.0, 0.05, 0.6, square = false)))
    }

    fun newOffers(ids: List<Long>, visible: Boolean) {
        if (ids.isEmpty()) return
        if (!visible) {
            store.set {
                it.copy(unseenCount = it.unseenCount + ids.size)
            }
        }
        if (!store.get().mute) ring()
        if (vibrateOn()) runCatching {
            // The waveform is 180 ms on, 90 ms off, 180 ms on, and −1 means no repeat.
            ctx.getSystemService(Vibrator::class.java)
                .vibrate(VibrationEffect.createWaveform(longArrayOf(0, 180, 90, 180), -1))
        }
    }

    fun buzz(ms: Long) {
        runCatching {
            // Here −1 is the default amplitude, and failures are ignored.
            ctx.getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createOneShot(ms, -1))
        }
    }
}
