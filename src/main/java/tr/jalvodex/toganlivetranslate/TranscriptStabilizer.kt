/*
 * Merges a stream of growing speech-recognition results into a committed transcript plus one open
 * partial line. Each update is cleaned and stripped of any words that repeat the committed tail.
 * It is then compared with the partial by normalized prefix, word-set similarity, word overlap and
 * timing, to decide whether to keep, replace, extend, merge or commit it. Committing moves the
 * partial into the buffer unless it repeats the buffer's recent tail, and cuts the buffer once it
 * exceeds maxStoredChars.
 */
package tr.jalvodex.toganlivetranslate

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Aynı cümlenin giderek uzayan ara sonuçlarını tek satırda günceller; önceki kesinleşmiş metnin
 * yeni partiallerle art arda tekrar etmesini keser ve kısmi tekrarları tek paragrafta toplar.
 */
class TranscriptStabilizer(
    private val maxStoredChars: Int = 16_000,
    private val maxDisplayChars: Int = 2_200
) {
    /**
     * committedTail is the committed text cut to its last maxDisplayChars characters, while
     * fullText joins the whole committed text with the partial.
     */
    data class Snapshot(
        val committedTail: String,
        val partial: String,
        val fullText: String
    )

    private val committed = StringBuilder()
    private var partial = ""
    /**
     * Monotonic milliseconds from System.nanoTime, used only to measure the gap between two
     * updates.
     */
    private var lastUpdateMs = 0L

    fun update(raw: String): Snapshot {
        val incoming = clean(raw)
        if (incoming.isBlank()) return snapshot()
        // The result is rebuilt from normalized words, so case and punctuation are lost. For
        // example, committed "we went home" and incoming "went home today" gives "today".
        val trimmed = stripCommittedOverlap(incoming)
        if (trimmed.isBlank()) return snapshot()

        val now = System.nanoTime() / 1_000_000L
        if (partial.isBlank()) {
            partial = trimmed
        } else {
            val previous = partial
            val previousNorm = normalize(previous)
            val incomingNorm = normalize(trimmed)
            // Order matters: the cheap equality and prefix cases must win before the looser
            // similarity, overlap and timing rules are tried.
            when {
                incomingNorm == previousNorm -> Unit
                incomingNorm.startsWith(previousNorm) -> partial = trimmed
                previousNorm.startsWith(incomingNorm) -> if (trimmed.length > previous.length) partial = trimmed
                // Jaccard word similarity: "the cat sat" against "the cat sits" shares 2 of 4
                // distinct words, giving 0.5, so this branch is skipped.
                similarity(previousNorm, incomingNorm) >= 0.82 -> if (trimmed.length >= previous.length) partial = trimmed
                // Example: previous "going to the" and incoming "to the store" overlap by 2 words
                // and merge to "going to the store". A single-word overlap falls through.
                suffixPrefixWordOverlap(previous, trimmed).let { it >= 2 } -> partial = mergeWithOverlap(previous, trimmed, suffixPrefixWordOverlap(previous, trimmed))
                // A quick follow-up within 1350 ms to an unfinished sentence is appended as a
                // continuation. Anything else closes the partial and starts a new one.
                now - lastUpdateMs <= 1_350L && !endsSentence(previous) -> partial = (previous + " " + trimmed).replace("\\s+".toRegex(), " ").trim()
                else -> {
                    commitInternal()
                    partial = trimmed
                }
            }
        }
        lastUpdateMs = now

        // Uzun monolog sonsuz partial altında büyürse belleği kontrol altında tut.
        if (partial.length > 3_500) commitInternal()
        return snapshot()
    }

    fun commit(): Snapshot {
        commitInternal()
        return snapshot()
    }

    /** Drops the open partial, keeping the committed text. */
    fun dropPartial(): Snapshot {
        partial = ""
        return snapshot()
    }

    fun clear(): Snapshot {
        committed.clear()
        partial = ""
        lastUpdateMs = 0L
        return snapshot()
    }

    fun snapshot(): Snapshot {
        val committedText = committed.toString().trim()
        // takeLast can cut mid-word; only leading whitespace is trimmed afterwards.
        val displayCommitted = if (committedText.length <= maxDisplayChars) committedText else committedText.takeLast(maxDisplayChars).trimStart()
        val full = buildString {
            if (committedText.isNotBlank()) append(committedText)
            if (partial.isNotBlank()) {
                if (isNotEmpty()) append(' ')
                append(partial)
            }
        }.trim()
        return Snapshot(displayCommitted, partial, full)
    }

    private fun commitInternal() {
        // partial is cleared before the early returns, so a duplicate partial is discarded rather
        // than kept open.
        val finalText = clean(partial)
        partial = ""
        if (finalText.isBlank()) return

        val trimmed = stripCommittedOverlap(finalText)
        if (trimmed.isBlank()) return

        val committedText = committed.toString().trim()
        if (committedText.isNotBlank()) {
            // The duplicate checks only look at a window of at least 350 characters, or twice the
            // new text's length.
            val committedTail = committedText.takeLast(max(350, trimmed.length * 2))
            val tailNorm = normalize(committedTail)
            val trimNorm = normalize(trimmed)
            // Normalized suffix match: committed "Hello, world." and partial "hello world" compare
            // equal, so nothing is appended.
            if (tailNorm.endsWith(trimNorm)) return
            // Takes the last sentence after . ! ? or … followed by whitespace; a word-set
            // similarity of 0.88 or more counts as a repeat.
            val sentenceTail = committedTail.split("(?<=[.!?…])\\s+".toRegex()).lastOrNull().orEmpty()
            if (sentenceTail.isNotBlank() && similarity(normalize(sentenceTail), trimNorm) >= 0.88) return
        }

        if (committed.isNotEmpty() && !committed.endsWith(" ")) committed.append(' ')
        committed.append(trimmed)
        if (committed.length > maxStoredChars) {
            // With the default 16000, a length of 16100 gives keepFrom 1100, leaving 15000
            // characters.
            val keepFrom = committed.length - (maxStoredChars - 1_000)
            committed.delete(0, keepFrom)
            val firstSpace = committed.indexOf(" ")
            // Drops the likely cut-off first word, but only if a space appears within the first
            // 300 characters.
            if (firstSpace in 1..300) committed.delete(0, firstSpace + 1)
        }
    }

    /**
     * Checks overlaps against the words of the last 2000 committed characters, from 50 words down
     * to 2, so the longest match wins.
     */
    private fun stripCommittedOverlap(value: String): String {
        if (committed.isEmpty()) return value
        val committedWords = words(committed.toString().takeLast(2_000))
        val incomingWords = words(value)
        if (committedWords.isEmpty() || incomingWords.isEmpty()) return value
        val maxOverlap = min(50, min(committedWords.size, incomingWords.size))
        for (size in maxOverlap downTo 2) {
            if (committedWords.takeLast(size) == incomingWords.take(size)) {
                return incomingWords.drop(size).joinToString(" ").trim()
            }
        }
        return value
    }

    private fun suffixPrefixWordOverlap(left: String, right: String): Int {
        val a = words(left)
        val b = words(right)
        // Counts down from 30 words to 1 and returns the longest suffix/prefix match, or 0 if
        // there is none.
        for (size in min(30, min(a.size, b.size)) downTo 1) {
            if (a.takeLast(size) == b.take(size)) return size
        }
        return 0
    }

    private fun mergeWithOverlap(left: String, right: String, overlapWords: Int): String {
        // Splits the raw, unnormalized text, so overlapWords is applied to original tokens.
        val rightWords = right.trim().split("\\s+".toRegex())
        val suffix = rightWords.drop(overlapWords).joinToString(" ")
        return if (suffix.isBlank()) left else "$left $suffix".replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * Ratio of shared to total distinct space-separated words; callers pass normalized text.
     */
    private fun similarity(a: String, b: String): Double {
        if (a.isBlank() || b.isBlank()) return 0.0
        if (a == b) return 1.0
        val sa = a.split(' ').filter { it.isNotBlank() }.toSet()
        val sb = b.split(' ').filter { it.isNotBlank() }.toSet()
        if (sa.isEmpty() || sb.isEmpty()) return 0.0
        val intersection = sa.intersect(sb).size.toDouble()
        val union = sa.union(sb).size.toDouble()
        return intersection / union
    }

    private fun words(value: String): List<String> = normalize(value).split(' ').filter { it.isNotBlank() }

    private fun endsSentence(value: String): Boolean = value.trimEnd().lastOrNull()?.let { it in charArrayOf('.', '!', '?', '…') } == true

    /**
     * Lowercases and turns punctuation and symbols into spaces, so matching ignores case and
     * punctuation.
     */
    private fun normalize(value: String): String = clean(value).lowercase(Locale.ROOT).replace("[\\p{P}\\p{S}]".toRegex(), " ").replace("\\s+".toRegex(), " ").trim()

    /**
     * A byte-order mark becomes a space. Control characters outside tab through carriage return,
     * and format characters, are removed, and whitespace is collapsed.
     */
    private fun clean(value: String): String = value.replace('\uFEFF', ' ').replace("[\\u0000-\\u0008\\u000E-\\u001F\\u007F\\p{Cf}]".toRegex(), "").replace("\\s+".toRegex(), " ").trim()
}
