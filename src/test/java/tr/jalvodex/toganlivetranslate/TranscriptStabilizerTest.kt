/*
 * Checks TranscriptStabilizer's snapshots as speech-recognition partials arrive. Growing partials
 * replace each other, committed words are not repeated, a sentence end is committed, overlapping
 * partials merge, and a very long text is committed with its shown tail cut.
 */
package tr.jalvodex.toganlivetranslate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptStabilizerTest {
    private val stabilizer = TranscriptStabilizer()

    @Test
    fun growingPartialsStayOneLineAndCommittedWordsAreNotRepeated() {
        stabilizer.update("Merhaba")
        stabilizer.update("Merhaba dünya")
        // Double spaces and the zero-width space are dropped, and each growing partial replaces
        // the previous one rather than adding to it.
        assertEquals("Merhaba dünya nasılsın", stabilizer.update("Merhaba  dünya\u200B nasılsın").fullText)
        stabilizer.commit()
        // The partial's opening words overlap the committed text, so only "iyi misin" is added.
        assertEquals("Merhaba dünya nasılsın iyi misin", stabilizer.update("dünya nasılsın iyi misin").fullText)
        assertEquals("", stabilizer.clear().fullText)
    }

    @Test
    fun aSentenceEndCommitsWhileAnOpenPartialIsJoined() {
        stabilizer.update("Merhaba.")
        val afterEnd = stabilizer.update("Bugün hava güzel")
        // A partial that ends in a period is committed when the next, unrelated partial arrives;
        // without the period the two are joined into one partial.
        assertEquals("Merhaba.", afterEnd.committedTail)
        assertEquals("Bugün hava güzel", afterEnd.partial)

        val joined = TranscriptStabilizer()
        joined.update("Merhaba")
        assertEquals("Merhaba Bugün hava güzel", joined.update("Bugün hava güzel").partial)
    }

    @Test
    fun overlappingAndSimilarPartialsMergeIntoTheLongerText() {
        stabilizer.update("ben eve gidiyorum")
        // The shared words "eve gidiyorum" are merged once, not appended again.
        assertEquals("ben eve gidiyorum şimdi", stabilizer.update("eve gidiyorum şimdi").partial)

        val similar = TranscriptStabilizer()
        similar.update("bir iki üç dört beş altı yedi sekiz dokuz on")
        val longer = "bir iki üç dört beş altı yedi sekiz on dokuz onbir"
        assertEquals(longer, similar.update(longer).partial)
        // A shorter, similar partial must not shrink the longer text already shown.
        assertEquals(longer, similar.update("bir iki üç dört beş altı yedi sekiz on dokuz").partial)
    }

    @Test
    fun aLongMonologueIsCommittedAndTheDisplayIsCut() {
        val monologue = (1..800).joinToString(" ") { "k$it" }
        val snapshot = stabilizer.update(monologue)
        // The words k1 through k800 come to 3,891 characters, so the whole text must end up
        // committed, the partial empty, and the tail cut to its last 2,200 characters.
        assertTrue(monologue.length > 3_500)
        assertEquals("", snapshot.partial)
        assertEquals(monologue, snapshot.fullText)
        assertEquals(monologue.takeLast(2_200).trimStart(), snapshot.committedTail)
    }
}
