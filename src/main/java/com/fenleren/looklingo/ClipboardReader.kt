/*
 * Turns the primary clipboard into a Result. It checks the clip description first, returning
 * Sensitive for flagged clips and NoText for non-text ones, and only then reads the clip itself.
 * The read text has HTML converted to plain text, NUL characters dropped and its length capped.
 * hasTextMimeType is a lighter probe that looks only at the description and turns any failure into
 * false.
 */
package com.fenleren.looklingo

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.Html

object ClipboardReader {

    /** Results above this length are truncated. */
    const val MAX_CHARS = 4000

    /**
     * Every outcome of read is one of these four cases, so callers can tell a denied read from an
     * empty or hidden clipboard.
     */
    sealed class Result {
        /** [truncated] is true when [text] was clipped to [MAX_CHARS]; [timestamp] is the clip's description timestamp. */
        data class Text(val text: String, val timestamp: Long, val truncated: Boolean) : Result()

        /** Clipboard holds something we can't (or shouldn't) show — no text. */
        data object NoText : Result()

        /** On API 33+, the sender marked this clip sensitive (passwords, tokens). */
        data object Sensitive : Result()

        /** Clipboard access was denied with a SecurityException. */
        data object NoAccess : Result()
    }

    /**
     * Reads the current clipboard, reporting why it can't be shown when it can't.
     *  - Only text-shaped clips yield text (plain text or html).
     *  - HTML-only clips have their tags/entities stripped.
     *  - Results longer than [MAX_CHARS] are truncated with truncated = true.
     */
    fun read(context: Context): Result {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return Result.NoText

        val description: ClipDescription = try {
            // A null description means there is no clip at all, and it is reported the same as
            // non-text content.
            clipboard.primaryClipDescription ?: return Result.NoText
        } catch (e: SecurityException) {
            return Result.NoAccess
        }

        // The sensitive flag is checked before the clip's items are fetched, so content marked
        // sensitive is never read here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val sensitive = description.extras
                ?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true
            if (sensitive) return Result.Sensitive
        }
        if (!isText(description)) return Result.NoText

        val clip = try {
            clipboard.primaryClip
        } catch (e: SecurityException) {
            return Result.NoAccess
        } ?: return Result.NoText
        if (clip.itemCount == 0) return Result.NoText

        // Only the first item is used, and plain text wins over HTML; an item with neither yields
        // NoText.
        val item = clip.getItemAt(0)
        // text (plain) if present, else HTML text
        val raw = item.text?.toString()
            ?: item.htmlText?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }
            ?: return Result.NoText

        val cleaned = raw.replace("\u0000", "").trim()
        // Text that is only whitespace is empty after trimming and becomes NoText.
        if (cleaned.isBlank()) return Result.NoText

        // Example: a 5000-character cleaned string keeps its first 4000 characters and reports
        // truncated = true, while exactly 4000 characters stay whole with truncated = false.
        val truncated = cleaned.length > MAX_CHARS
        val text = if (truncated) cleaned.take(MAX_CHARS) else cleaned
        return Result.Text(text, description.timestamp, truncated)
    }

    fun isText(description: ClipDescription): Boolean =
        description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
            description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)

    /**
     * Cheap mime-type probe (no data access) for the background "new clip" alert:
     * is the clip text-shaped at all? Avoids notifying for image/app-intent clips.
     */
    fun hasTextMimeType(context: Context): Boolean = try {
        // Any exception while reading the description, not just SecurityException, gives false.
        context.getSystemService(ClipboardManager::class.java)
            ?.primaryClipDescription
            ?.let { isText(it) } == true
    } catch (e: Exception) {
        false
    }
}
