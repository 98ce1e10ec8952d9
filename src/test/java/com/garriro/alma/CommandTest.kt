/*
 * Checks Command.parse and Command.isYes as plain functions, without Robolectric. It uses three
 * favourites and a fixed clock in millis, so the time and weekday answers never change.
 */
package com.garriro.alma

import com.garriro.alma.Command.Action
import com.garriro.alma.Command.Outcome
import com.garriro.alma.Command.Screen
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandTest {
    private val favs = listOf(Command.Person("María José López", "1"), Command.Person("juan Pérez", "2"), Command.Person("Ana", "3"))
    private fun p(said: String) = Command.parse(said, favs, GregorianCalendar(2026, 0, 5, 9, 5).timeInMillis)

    @Test
    fun callsAFavouriteByAnyFormOfTheName() {
        val maria = Outcome.Confirm("¿Llamo a María?", Action.Call("María", "1"))
        // Accents, case, the surname alone and the prefix Mari all pick the same favourite. The
        // question uses the capitalised first word of the stored name, so juan Pérez becomes Juan.
        for (s in listOf("Llama a María", "llama a maria lopez", "quiero hablar con Mari", "¿Puedes llamar a López?")) assertEquals(s, maria, p(s))
        assertEquals(Outcome.Confirm("¿Llamo a Juan?", Action.Call("Juan", "2")), p("llamar por teléfono a PÉREZ"))
        assertEquals(Outcome.Confirm("¿Llamo a Ana?", Action.Call("Ana", "3")), p("LLAMA A ANA!"))
        assertEquals(Outcome.Act(Action.Say("No encuentro a pepe en tus contactos.")), p("llama a Pepe"))
        // opez is part of lopez yet matches no one, so a fragment from the middle of a name is not
        // enough.
        assertEquals(Outcome.Act(Action.Say("No encuentro a opez en tus contactos.")), p("llama a opez"))
        // Llamar with no name opens the calls screen and says a line instead of asking to confirm.
        assertEquals(Outcome.Act(Action.Open(Screen.CALLS), "Aquí tienes tus contactos."), p("Llamar"))
    }

    @Test
    fun otherCommandsAndBlanks() {
        assertEquals(Outcome.Confirm("¿Llamo para pedir ayuda?", Action.Sos), p("¡Socorro!"))
        assertEquals(Outcome.Confirm("¿Llamo para pedir ayuda?", Action.Sos), p("necesito ayuda, por favor"))
        // Asking to call emergencias gives the SOS confirmation, not a search for a favourite of
        // that name.
        assertEquals(Outcome.Confirm("¿Llamo para pedir ayuda?", Action.Sos), p("Llama a emergencias"))
        for ((s, screen) in listOf("Pon la radio" to Screen.RADIO, "pon música" to Screen.MUSIC, "música" to Screen.MUSIC,
                "Las noticias" to Screen.NEWS, "mis fotos" to Screen.PHOTOS, "enséñame las fotos" to Screen.PHOTOS))
            assertEquals(s, screen, ((p(s) as Outcome.Act).action as Action.Open).screen)
        assertEquals(Outcome.Act(Action.Say("Son las 9:05.")), p("¿Qué hora es?"))
        assertEquals(Outcome.Act(Action.Say("Hoy es lunes 5 de enero.")), p("¿Qué día es hoy?"))
        // Blank, punctuation-only and chatty sentences give None; mentioning musica inside a
        // sentence is not the same as saying música alone.
        for (s in listOf("", "  ", "¿…?", "hola, ¿cómo estás?", "me gusta la musica clasica")) assertEquals(s, Outcome.None, p(s))
    }

    @Test
    fun yesOnlyWhenMeant() {
        for (s in listOf("sí", "Sí, claro.", "vale", "de acuerdo", "por favor", "sí, llámala")) assertEquals(s, true, Command.isYes(s))
        // A no anywhere wins: no, por favor and no estoy de acuerdo are false, although por favor
        // and de acuerdo alone are true.
        for (s in listOf("no", "No, gracias", "", "mejor no", "no, por favor", "no estoy de acuerdo", "ahora")) assertEquals(s, false, Command.isYes(s))
    }
}
