package com.garriro.alma

import android.content.Context

/**
 * Textos de la charla de Alma: saluda, ancla lo que dices a lo que recuerda
 * de ti y guarda en la memoria local lo que dices como posible recuerdo.
 */
object Assistant {

    const val SYS =
        "Eres Alma, una asistente cálida, paciente y cercana para una persona " +
        "mayor que puede tener demencia. Hablas español con frases muy cortas, " +
        "claras y amables. Tranquilizas y acompañas, nunca corriges con dureza."

    /** Un saludo escrito (para el historial). */
    fun greeting(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("alma", Context.MODE_PRIVATE)
        // Only the first call introduces Alma and sets alma_met; apply writes it asynchronously.
        val firstMeeting = !prefs.getBoolean("alma_met", false)
        if (firstMeeting) prefs.edit().putBoolean("alma_met", true).apply()
        return if (firstMeeting) "Hola, me llamo Alma. ¿Cómo estás?"
        else "Hola otra vez. ¿Cómo estás?"
    }

    /** Añade a lo que dices los recuerdos más cercanos de la memoria local. */
    fun ground(said: String): String {
        // Takes up to three recalled texts and drops blank ones. With none, the text is returned
        // unchanged.
        val near = Memory.recall(said, 3).map { it.text }.filter { it.isNotBlank() }
        return if (near.isEmpty()) said
            else "$said\n(Recuerda, sin nombrarlo salvo que venga a cuento: ${near.joinToString("; ")})"
    }

    /** Guarda en la memoria local lo que dijo como posible recuerdo. */
    fun remember(said: String) {
        val t = said.trim()
        // Skips text shorter than 8 characters after trimming or without a space. "hola" is
        // dropped, but "sí, vale" is kept.
        if (t.length < 8 || t.count { it == ' ' } < 1) return
        // The id and "at" share one millisecond timestamp.
        val at = System.currentTimeMillis()
        Memory.remember("said-$at", "said", t, mapOf("at" to at.toString()))
    }

    fun fallback(): String = "Estoy aquí contigo. Cuéntame más."
}
