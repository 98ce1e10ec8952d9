package com.garriro.alma

import android.content.Context
import java.io.File

/**
 * Runs the on-device language model through the shared AlmaCore engine. Android-only concerns
 * live here: which model tier the device can host, where the model files are, and the call-site
 * API.
 *
 * Tiers:
 *  - the mid model (ChatML) on any device class other than CHEAP
 *  - the small model (Gemma) on every device class, when its files are present
 *
 * The model files live in `filesDir`. A device with no tier's files there has no model, and
 * every call returns null so callers fall back to a template.
 */
object Llm {
    private data class Tier(val model: String, val tokenizer: String, val family: String)

    // First present file in this order wins for the device class.
    private val MID = Tier("alma-llm-mid.gguf", "alma-llm-mid.tokenizer.json", "chatml")
    private val TINY = Tier("alma-llm.gguf", "alma-llm.tokenizer.json", "gemma")

    private var engine: AlmaCore.LlmEngine? = null

    val available: Boolean get() = engine != null

    /** Pick the best tier this device can host whose files are present in `filesDir`. */
    private fun tierFor(context: Context): Tier? {
        val ordered = when (DeviceCapability.profile(context).cls) {
            DeviceCapability.Class.CHEAP -> listOf(TINY)
            else -> listOf(MID, TINY)
        }
        // Only the model file is checked, so a tier whose tokenizer file is missing is still
        // picked. Earlier entries in the list take priority.
        return ordered.firstOrNull { File(context.filesDir, it.model).exists() }
    }

    /** Creates the engine once, if a tier's files are present. */
    fun init(context: Context) {
        // Runs once: after an engine exists, later calls never re-pick the tier, even if other
        // model files appear.
        if (engine != null) return
        val tier = tierFor(context) ?: return // no model for this install → templates
        val modelPath = File(context.filesDir, tier.model).absolutePath
        val tokenizerPath = File(context.filesDir, tier.tokenizer).absolutePath
        engine = AlmaCore.newLlm(modelPath, tokenizerPath, tier.family)
    }

    /** One-shot generation. Returns null when there is no model or the output is blank. */
    fun generate(prompt: String): String? {
        val e = engine ?: return null
        return e.generate(prompt)?.trim()?.takeIf { it.isNotBlank() }
    }

    /** Multi-turn chat session seeded with a system (steering) message, or null if no model. */
    fun chat(system: String): Chat? = engine?.let { Chat(it, system) }

    class Chat(private val engine: AlmaCore.LlmEngine, system: String) {
        /**
         * Every Chat drives the one shared engine, so creating one resets chat state that any
         * other open Chat relies on.
         */
        init { engine.chatReset(system) }
        fun say(userText: String): String? =
            engine.chatSay(userText)?.trim()?.takeIf { it.isNotBlank() }
        /**
         * Resets with an empty system message, which also affects any other Chat using this
         * engine.
         */
        fun close() { engine.chatReset("") }
    }
}
