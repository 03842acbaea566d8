/*
 * Runs the app interactively under Robolectric. main sets system properties, runs AppSession
 * through JUnitCore and exits with 0 or 1 from the JUnit result. AppSession launches MainActivity
 * with a Compose rule and reads commands either from the care.start.commands property, split on
 * ';', or line by line from stdin. It applies each command to the semantics tree and then waits
 * for idle. It prints "ready" once the first screen is idle and one "ok" or "failed" line per
 * command, so a driving script can pair replies with commands; a failing command does not end the
 * session.
 */
package com.zenladex.care.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.zenladex.care.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the real app (CareApp from the manifest, then MainActivity) under Robolectric,
 * its Android host here, and takes commands from one argument (separated by ';') or from stdin,
 * one a line:
 *   shot [name]        screenshot to target/screens/<name>.png
 *   texts              the screen's texts; input fields as [field N] (N counts from 1)
 *   tap <text>         tap the first node whose text is, or else contains, <text>
 *   type <N> <text>    replace the text of input field N; `type <hint> = <text>` picks the field
 *                      that shows <hint>, or the first field below the text <hint>
 *   back               the system back button
 *   wait <text> [s]    wait up to s seconds (default 10) until <text> shows
 *   quit
 * Started by scripts/start.sh; surefire does not run it (its names are not test names).
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // Turned off so that Robolectric instruments the Android classes itself.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Arguments are joined with spaces, so several shell words form one command list that
        // session later splits on ';'.
        if (args.isNotEmpty()) System.setProperty("care.start.commands", args.joinToString(" "))
        val result = JUnitCore.runClasses(AppSession::class.java)
        // Traces go to stderr, which keeps stdout for command replies.
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Relative to the working directory, and created up front so that shot can write at once.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    /**
     * Numbers unnamed shots so each gets its own file: screen-1.png, screen-2.png and so on.
     */
    private var shots = 0

    @Test
    fun session() {
        val given = System.getProperty("care.start.commands")
        // The property wins over stdin; readlnOrNull returns null at the end of input, which ends
        // the sequence and the session.
        val commands = given?.split(';')?.asSequence() ?: generateSequence { readlnOrNull() }
        rule.waitForIdle()
        println("ready")
        for (raw in commands) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // The first word is the command and the rest its argument; a line without a space
            // gives an empty rest.
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            if (word == "quit") break
            // Catches any exception, including assertion errors from the rule, so the loop goes
            // on; only the first line of the message is printed.
            runCatching { run(word, rest) }
                .onSuccess { println("ok $line") }
                .onFailure { println("failed $line: ${it.message?.lines()?.first()}") }
        }
    }

    private fun run(word: String, rest: String) {
        when (word) {
            "shot" -> {
                val file = File(screens, (rest.ifEmpty { "screen-${++shots}" }) + ".png")
                // Captures the root composable, not the whole window.
                val image = rule.onNode(isRoot()).captureToImage().asAndroidBitmap()
                file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println(file.path)
            }
            "texts" -> {
                var field = 0
                nodes().forEach { n ->
                    val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
                    if (n.config.contains(SemanticsActions.SetText)) {
                        val value = n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
                        // An empty field is printed with its own text, such as a label or hint, in
                        // parentheses.
                        println("[field ${++field}] $value${if (value.isEmpty() && text.isNotEmpty()) " ($text)" else ""}")
                    } else if (text.isNotEmpty()) {
                        println(text)
                    }
                }
            }
            "tap" -> textNode(rest).also { runCatching { it.performScrollTo() } }.performClick()
            "type" -> {
                // With " = " the left side names the field by its hint; otherwise the first word
                // is the key, so "type 2 010-1234" puts 010-1234 into field 2.
                val (key, value) = if (" = " in rest) rest.substringBefore(" = ") to rest.substringAfter(" = ")
                else rest.substringBefore(' ') to rest.substringAfter(' ', "")
                field(key).also { runCatching { it.performScrollTo() } }.performTextReplacement(value)
            }
            "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> {
                // A last word that parses as a number is the timeout: "wait Saved 5" waits 5 s and
                // "wait Saved" waits 10 s; on timeout waitUntil throws and the command fails.
                val seconds = rest.substringAfterLast(' ').toLongOrNull()
                val text = if (seconds != null) rest.substringBeforeLast(' ') else rest
                rule.waitUntil((seconds ?: 10) * 1000) {
                    rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
                }
            }
            else -> error("unknown command")
        }
        // Each command ends idle, so the next one sees a settled screen.
        rule.waitForIdle()
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        // Depth-first, parent before children, from the unmerged root, so every node's own text is
        // listed.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(rule.onNode(isRoot(), useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    private fun textNode(text: String): SemanticsNodeInteraction {
        val exact = rule.onAllNodesWithText(text, useUnmergedTree = true)
        // An exact match wins over a substring match; with no match at all, index 0 fails and so
        // does the command.
        if (exact.fetchSemanticsNodes().isNotEmpty()) return exact[0]
        return rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true)[0]
    }

    private fun field(key: String): SemanticsNodeInteraction {
        val fields = rule.onAllNodes(hasSetTextAction())
        val all = fields.fetchSemanticsNodes()
        // A numeric key is a 1-based index; 0 or a number above the field count fails.
        key.toIntOrNull()?.let { return fields[it - 1] }
        // Otherwise, the first field whose text, hint or current value contains the key.
        val shows = all.indexOfFirst { n ->
            val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
            texts.any { it.contains(key) }
        }
        if (shows >= 0) return fields[shows]
        // Last, by position: the first field in tree order whose top is at or below the top of the
        // node showing the key, which need not be the nearest one on screen.
        val label = textNode(key).fetchSemanticsNode().boundsInRoot.top
        val below = all.indexOfFirst { it.boundsInRoot.top >= label }
        require(below >= 0) { "no field below $key" }
        return fields[below]
    }
}
