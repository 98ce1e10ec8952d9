package com.garriro.alma

import android.util.Base64
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Thin, blocking JNA facade over the alma_share native library.
 *
 * Surface: Pairing (E2EE codes), Roster, Memory, Llm (the local on-device model).
 */
object AlmaCore {
    /**
     * JNA binds these methods by name, so each must match an exported symbol exactly. Every
     * Pointer? result except the three _new handles is a native-owned string that must go through
     * take exactly once.
     */
    private interface Lib : Library {
        fun almashare_version(): Pointer?
        fun almashare_pairing_new(): Pointer?
        fun almashare_seal(code: String, plainB64: String): Pointer?
        fun almashare_open(code: String, cipherB64: String): Pointer?
        fun almashare_roster_new(): Pointer?
        fun almashare_roster_free(roster: Pointer)
        fun almashare_roster_snapshot(roster: Pointer): Pointer?
        fun almashare_roster_apply_json(roster: Pointer, cmdJson: String): Pointer?
        fun almashare_roster_end_session(roster: Pointer): Pointer?
        fun almashare_string_free(p: Pointer)
        /**
         * Returns a handle, not a string, so it is wrapped in Memory rather than passed to take.
         */
        fun almashare_memory_new(): Pointer?
        fun almashare_memory_free(mem: Pointer)
        fun almashare_memory_add(mem: Pointer, recordJson: String): Pointer?
        fun almashare_memory_query(mem: Pointer, queryJson: String): Pointer?
        fun almashare_memory_load(mem: Pointer, path: String): Pointer?
        fun almashare_memory_save(mem: Pointer, path: String): Pointer?
        fun almashare_memory_set_embedder(mem: Pointer, path: String): Pointer?
        fun almashare_llm_new(modelPath: String, tokenizerPath: String, family: String): Pointer?
        fun almashare_llm_generate(engine: Pointer, prompt: String): Pointer?
        fun almashare_llm_chat_reset(engine: Pointer, system: String): Pointer?
        fun almashare_llm_chat_say(engine: Pointer, userText: String): Pointer?
        fun almashare_llm_free(engine: Pointer)
    }

    /**
     * This runs when AlmaCore is first touched; if the library cannot be found, JNA throws at that
     * point.
     */
    private val lib: Lib = Native.load("alma_share", Lib::class.java)

    /** Copies a native string and frees it on the native side. */
    private fun take(ptr: Pointer?): String? {
        if (ptr == null) return null
        // The finally block frees the native string even if reading it throws. A null pointer
        // returns null and frees nothing.
        try {
            // Reads a NUL-terminated string from offset 0.
            return ptr.getString(0)
        } finally {
            lib.almashare_string_free(ptr)
        }
    }

    /** The linked native core's version string. */
    fun version(): String? = take(lib.almashare_version())

    // ── Pairing: E2EE codes ────────────────────────────────────────────────
    fun newPairingCode(): String? = take(lib.almashare_pairing_new())

    /** Seal plaintext bytes under [code]. Null on failure. */
    fun seal(code: String, plain: ByteArray): ByteArray? {
        // A null from the core maps to null here; otherwise the result is base64 and is decoded.
        val out = take(lib.almashare_seal(code, b64(plain))) ?: return null
        return unb64(out)
    }

    /** Open a [seal] envelope; null on failure. */
    fun open(code: String, cipher: ByteArray): ByteArray? {
        val out = take(lib.almashare_open(code, b64(cipher))) ?: return null
        return unb64(out)
    }

    /**
     * The result is left as base64 text, the form openText takes as input.
     */
    fun sealText(code: String, plain: String): String? =
        take(lib.almashare_seal(code, b64(plain.toByteArray(Charsets.UTF_8))))

    /**
     * cipherB64 is already base64, so it is passed straight through without encoding.
     */
    fun openText(code: String, cipherB64: String): String? =
        take(lib.almashare_open(code, cipherB64))?.let { String(unb64(it), Charsets.UTF_8) }

    // ── Roster ─────────────────────────────────────────────────────────────
    fun newRoster(): Roster? = lib.almashare_roster_new()?.let { Roster(it) }

    // ── Memory ─────────────────────────────────────────────────────────────
    fun newMemory(): Memory? = lib.almashare_memory_new()?.let { Memory(it) }

    // ── Local on-device model ──────────────────────────────────────────────
    fun newLlm(modelPath: String, tokenizerPath: String, family: String): LlmEngine? =
        lib.almashare_llm_new(modelPath, tokenizerPath, family)?.let { LlmEngine(it) }

    /**
     * NO_WRAP keeps the base64 on one line, and unb64 decodes with the same flag.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    /** Handle to a native roster. */
    class Roster(private val ptr: Pointer) {
        /** The roster's JSON snapshot, straight from the core. */
        fun snapshot(): String? = take(lib.almashare_roster_snapshot(ptr))

        /** Apply one local command given as JSON; returns the JSON reply. */
        fun applyLocal(cmdJson: String): String? = take(lib.almashare_roster_apply_json(ptr, cmdJson))

        fun endSession(): String? = take(lib.almashare_roster_end_session(ptr))

        // The pointer is still held after this, so no other method may be called on this instance.
        fun free() = lib.almashare_roster_free(ptr)
    }

    /** On-device memory view: add(record) / query(query) over a JSON string. */
    class Memory(private val ptr: Pointer) {
        /** Set the embedding model from the file at [path]. */
        fun setEmbedder(path: String): String? = take(lib.almashare_memory_set_embedder(ptr, path))

        fun add(recordJson: String): String? = take(lib.almashare_memory_add(ptr, recordJson))

        fun query(queryJson: String): String? = take(lib.almashare_memory_query(ptr, queryJson))

        /** Load memory from [path]. */
        fun load(path: String): String? = take(lib.almashare_memory_load(ptr, path))

        /** Save memory to [path]. */
        fun save(path: String): String? = take(lib.almashare_memory_save(ptr, path))

        fun free() = lib.almashare_memory_free(ptr)
    }

    /** On-device LLM: one-shot [generate] or a conversation via [chatReset] / [chatSay]. */
    class LlmEngine(private val ptr: Pointer) {
        /** One-shot completion. Blocking; run off the main thread. */
        fun generate(prompt: String): String? = take(lib.almashare_llm_generate(ptr, prompt))

        /** Open a conversation with [system]. */
        fun chatReset(system: String): String? = take(lib.almashare_llm_chat_reset(ptr, system))

        /** Send a user turn and get the reply. Blocking; run off the main thread. */
        fun chatSay(userText: String): String? = take(lib.almashare_llm_chat_say(ptr, userText))

        fun free() = lib.almashare_llm_free(ptr)
    }
}
