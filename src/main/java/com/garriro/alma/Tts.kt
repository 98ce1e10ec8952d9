package com.garriro.alma

import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Configure the engine for a given locale and pick the highest-quality local voice when
 * available, so speech stays on-device.
 */
fun TextToSpeech.tune(localeTag: String) {
    val locale = Locale.forLanguageTag(localeTag)
    setLanguage(locale)
    val tag = locale.language.lowercase(Locale.ROOT)
    // isO3Language throws when no three-letter code exists; the empty fallback disables that
    // match.
    val iso3 = runCatching { locale.isO3Language.lowercase(Locale.ROOT) }.getOrDefault("")
    val voice = runCatching {
        voices?.asSequence()
            ?.filter {
                val l = it.locale.language.lowercase(Locale.ROOT)
                (l == tag || (iso3.isNotEmpty() && l == iso3)) && !it.isNetworkConnectionRequired
            }
            ?.maxByOrNull { it.quality }
    }.getOrNull()
    // A failed setVoice leaves the voice chosen by setLanguage in place.
    if (voice != null) runCatching { setVoice(voice) }
    setSpeechRate(0.9f)
    setPitch(1.0f)
}
