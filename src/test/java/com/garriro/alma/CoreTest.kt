/*
 * Exercises the native-backed objects through the app's own entry points: sealing text with a
 * pairing code, applying control frames to RosterStore, persisting Memory, and Llm without model
 * files. Static fields are reset by reflection before a check, so state left by an earlier test
 * cannot decide the result.
 */
package com.garriro.alma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The native core as the app's own objects call it. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sealedTextOpensOnlyWithItsCode() {
        val code = Pairing.generate(app)!!
        val token = AlmaCore.sealText(code, "Ven a las 5, ¿vale?")!!
        assertEquals("Ven a las 5, ¿vale?", AlmaCore.openText(Pairing.get(app)!!, token))
        // A different fresh code yields null rather than the text.
        assertNull(AlmaCore.openText(AlmaCore.newPairingCode()!!, token))
    }

    @Test
    fun rosterTakesOnlyFreshCommandsInsideASession() {
        ReflectionHelpers.setStaticField(RosterStore::class.java, "roster", null)
        // Wraps each command in a control envelope with the given seq.
        fun apply(seq: Int, cmd: String) = RosterStore.applyControl(app, """{"type":"control","seq":$seq,"command":$cmd}""")
        val bea = """{"type":"add_favorite","id":"b","name":"Bea","phone":"622"}"""
        // Trace: seq 1 comes before control_begin and is dropped; 3 and 4 apply inside the
        // session; the second seq 4 is not fresh and is dropped; seq 6 comes after control_end.
        // Only Ana remains, and she is the SOS contact.
        apply(1, bea)
        apply(2, """{"type":"control_begin"}""")
        apply(3, """{"type":"add_favorite","id":"a","name":"Ana","phone":"611"}""")
        apply(4, """{"type":"set_sos","phone":"611"}""")
        apply(4, bea)
        apply(5, """{"type":"control_end"}""")
        apply(6, bea)
        Ui.settle()
        assertEquals(listOf(Contact("Ana", "611", null, true, true)), RosterStore.contacts.toList())
        assertEquals("611", RosterStore.sosPhone)
        assertFalse(RosterStore.controlActive)
    }

    @Test
    fun memoryRecallsAfterSaveAndFreshLoad() {
        ReflectionHelpers.setStaticField(Memory::class.java, "core", null)
        Memory.init(app)
        Memory.remember("n1", "nota", "Lucía viene a comer el domingo")
        // Dropping core forces init to load again, so recall must come from what was stored.
        ReflectionHelpers.setStaticField(Memory::class.java, "core", null)
        Memory.init(app)
        assertEquals(listOf("n1"), Memory.recall("¿Cuándo viene Lucía?").map { it.id })
    }

    @Test
    fun noModelFilesMeansNoLocalModel() {
        // With no engine and no model files, the model stays unavailable and generate returns null
        // instead of failing.
        ReflectionHelpers.setStaticField(Llm::class.java, "engine", null)
        Llm.init(app)
        assertFalse(Llm.available)
        assertNull(Llm.generate("hola"))
    }
}
