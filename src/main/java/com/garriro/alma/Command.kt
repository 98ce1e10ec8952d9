package com.garriro.alma

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * COMMAND ENGINE — encaja la frase oída con un listado fijo de órdenes y
 * respuestas. Para enseñarle una frase nueva basta con añadirla a la lista
 * que toque abajo.
 */
object Command {

    /** A favorite/known person the caller can be looked up among. */
    data class Person(val name: String, val phone: String)

    /** What to do when a command is recognised. */
    sealed interface Action {
        data class Open(val screen: Screen) : Action
        data class Call(val name: String, val phone: String) : Action
        data class Say(val text: String) : Action
        object Sos : Action
    }

    enum class Screen { CALLS, MUSIC, RADIO, PHOTOS, NEWS }

    sealed interface Outcome {
        /** Recognised, but asks before doing it (dangerous). */
        data class Confirm(val prompt: String, val action: Action) : Outcome
        /** Do it now; optional line to say. */
        data class Act(val action: Action, val say: String? = null) : Outcome
        object None : Outcome
    }

    // --- The command list -------------------------------------------------

    private val CALL_PREFIXES = listOf(
        "quiero hablar con ", "quiero llamar a ", "puedes llamar a ",
        "llama por telefono a ", "llamar por telefono a ", "telefonea a ",
        "telefonear a ", "llama a ", "llamar a ", "hablar con ",
        "llama con ", "call ",
    )
    private val CALL_BARE = setOf("llamar", "llama", "quiero llamar", "hacer una llamada", "telefonear")

    private val SOS_TRIGGERS = listOf(
        "socorro", "pide ayuda", "pedir ayuda", "necesito ayuda",
        "necesito socorro", "llama a emergencias", "una emergencia", "es una emergencia",
    )

    private data class Opener(val screen: Screen, val bare: Set<String>, val phrases: List<String>)

    private val OPENERS = listOf(
        Opener(Screen.MUSIC,
            bare = setOf("musica", "canciones"),
            phrases = listOf("pon musica", "ponme musica", "pon una cancion", "pon canciones", "ponme canciones", "quiero musica", "quiero escuchar musica", "escuchar musica", "quiero una cancion")),
        Opener(Screen.RADIO,
            bare = setOf("radio"),
            phrases = listOf("pon la radio", "ponme la radio", "pon radio", "quiero la radio", "escuchar la radio", "catalunya radio")),
        Opener(Screen.PHOTOS,
            bare = setOf("fotos"),
            phrases = listOf("ensename las fotos", "ensename fotos", "ver las fotos", "quiero ver las fotos", "quiero ver fotos", "muestrame las fotos", "muestrame fotos", "mis fotos")),
        Opener(Screen.NEWS,
            bare = setOf("noticias", "prensa"),
            phrases = listOf("las noticias", "noticias de hoy", "quiero las noticias", "leeme las noticias", "que pasa en el mundo", "el periodico", "el diario")),
    )

    private val TIME_TRIGGERS = listOf(
        "que hora es", "que horas son", "dime la hora", "que hora tenemos",
    )
    private val DATE_TRIGGERS = listOf(
        "que dia es", "que dia estamos", "que fecha es", "dime la fecha",
        "que dia de la semana", "a cuantos estamos",
    )

    /** "sí" forms (after a confirmation prompt). */
    private val YES = setOf(
        "si", "claro", "vale", "venga", "adelante", "hazlo", "bueno",
        "correcto", "exacto", "perfecto", "llamala", "llamalo", "llama",
    )
    private val YES_PHRASES = listOf("por favor", "de acuerdo", "esta bien", "si gracias")
    /** "no" forms. */
    private val NO = setOf("no", "nada", "cancela", "cancelar", "deja", "dejalo", "para", "mejor")

    // --- Parsing ---------------------------------------------------------

    fun parse(said: String, favorites: List<Person>, nowMillis: Long = System.currentTimeMillis()): Outcome {
        val s = norm(said)
        if (s.isBlank()) return Outcome.None

        // 1. Call a favorite -> it's a phone call, so confirm before calling.
        CALL_PREFIXES.firstOrNull { s.startsWith(it) || s.contains(" $it") }?.let { prefix ->
            val name = s.substringAfter(prefix).trim()
            // "llama a emergencias" starts like a call but is an SOS trigger: it goes on to step 2.
            if (SOS_TRIGGERS.none { it.startsWith(prefix) && s.contains(it) }) return callFor(name, favorites)
        }
        if (s in CALL_BARE) {
            return Outcome.Act(Action.Open(Screen.CALLS), say = "Aquí tienes tus contactos.")
        }

        // 2. SOS -> always confirm (never misfire the alarm).
        if (SOS_TRIGGERS.any { s == it || s.contains(it) }) {
            return Outcome.Confirm("¿Llamo para pedir ayuda?", Action.Sos)
        }

        // 3. Time and date, told by the phone itself.
        TIME_TRIGGERS.firstOrNull { s.contains(it) }?.let {
            return Outcome.Act(Action.Say(clock(nowMillis)))
        }
        DATE_TRIGGERS.firstOrNull { s.contains(it) }?.let {
            return Outcome.Act(Action.Say(today(nowMillis)))
        }

        // 4. Open a screen.
        OPENERS.firstOrNull { o -> s in o.bare || o.phrases.any { s.contains(it) } }?.let {
            return Outcome.Act(Action.Open(it.screen), say = openLine(it.screen))
        }

        return Outcome.None
    }

    private fun callFor(query: String, favorites: List<Person>): Outcome {
        if (query.isBlank()) {
            return Outcome.Act(Action.Open(Screen.CALLS), say = "¿A quién quieres llamar?")
        }
        val hit = resolve(query, favorites)
            ?: return Outcome.Act(Action.Say("No encuentro a $query en tus contactos."))
        val first = firstName(hit.name)
        return Outcome.Confirm("¿Llamo a $first?", Action.Call(first, hit.phone))
    }

    /**
     * Find who the caller meant among the favorites — fuzzily. Each spoken
     * word may match a contact word exactly, by shared word stem, or as a
     * substring when long enough; the best total wins, with a minimum score
     * so random words can't name you a stranger. If two contacts are
     * genuinely indistinguishable, the resolver still picks one — the user
     * confirms who it is before the call happens.
     */
    private fun resolve(query: String, favorites: List<Person>): Person? {
        val words = norm(query).split(' ').filter { it.length >= 2 }
        if (words.isEmpty()) return null
        var best: Person? = null
        var bestScore = 0
        for (p in favorites) {
            val nameWords = norm(p.name).split(' ').filter { it.isNotBlank() }
            var score = 0
            for (w in words) {
                for (c in nameWords) {
                    score += when {
                        c == w -> 3                                     // exact
                        c.startsWith(w) && w.length >= 3 -> 2           // stem
                        w.startsWith(c) && c.length >= 3 -> 2           // inverse stem
                        c.contains(w) && w.length >= 4 -> 1             // substring, long words only
                        else -> 0
                    }
                }
            }
            if (score > bestScore) { bestScore = score; best = p }
        }
        return if (bestScore >= 2) best else null
    }

    /** Is this a "yes" (confirm the pending call / act)? */
    fun isYes(said: String): Boolean {
        val s = norm(said)
        if (s.isBlank()) return false
        val hasNo = NO.any { n -> s == n || s.startsWith("$n ") }
        if (YES_PHRASES.any { s.contains(it) }) return !hasNo
        val words = s.split(' ')
        val hasYes = words.any { it in YES }
        return hasYes && !hasNo
    }

    // --- Spoken answers --------------------------------------------------

    private fun openLine(screen: Screen): String = when (screen) {
        Screen.CALLS -> "Aquí tienes tus contactos."
        Screen.MUSIC -> "Pongo música."
        Screen.RADIO -> "Pongo la radio."
        Screen.PHOTOS -> "Aquí tienes tus fotos."
        Screen.NEWS -> "Aquí tienes las noticias."
    }

    private fun clock(now: Long): String {
        val s = SimpleDateFormat("H:mm", Locale.forLanguageTag("es-ES")).format(Date(now))
        return "Son las " + s + "."
    }

    private fun today(now: Long): String {
        val s = SimpleDateFormat("EEEE d 'de' MMMM", Locale.forLanguageTag("es-ES")).format(Date(now))
        return "Hoy es " + s + "."
    }

    private fun firstName(full: String): String =
        full.trim().split(' ').firstOrNull { it.any(Char::isLetter) }
            ?.replaceFirstChar { it.uppercase() }
            ?: full.trim()

    /** Lowercase, trim and decompose (NFD) the text, then clean it up for matching. */
    private fun norm(s: String): String =
        Normalizer.normalize(s.lowercase(Locale.ROOT).trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
}
