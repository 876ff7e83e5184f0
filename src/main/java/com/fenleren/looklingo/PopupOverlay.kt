/*
 * Shows a floating card in a system overlay window and rebuilds the whole card for each
 * PopupContent state it is given. render stores the state, adds the window once through
 * ensureWindow, then swaps the window's single child for a fresh card from buildCard. hide clears
 * the state and removes the window, so the next render adds a new one. Actions that need outside
 * work go back through the four nullable callbacks, while copy and close are handled here. All
 * views are built in code through small helpers for text, pills, buttons, rounded backgrounds and
 * dp conversion.
 */
package com.fenleren.looklingo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt

/**
 * Result popup drawn near the top of the screen via WindowManager above other apps.
 */
class PopupOverlay(private val context: Context) {
    /**
     * May be null; ensureWindow then never adds a window and hide skips removal through the safe
     * call, so the popup just does not appear.
     */
    private val windowManager = context.getSystemService(WindowManager::class.java)
    /**
     * Non-null only after WindowManager.addView has succeeded; hide sets it back to null before
     * removing the view, so a null here means no window is attached.
     */
    private var root: FrameLayout? = null
    /**
     * Set before any window work in render, so currentContent reports the last requested state
     * even when the window could not be added.
     */
    private var content: PopupContent? = null

    fun currentContent(): PopupContent? = content

    /**
     * Left null, the matching button still shows but does nothing; none of these callbacks hides
     * or re-renders the popup by itself.
     */
    var onSpeak: ((source: String, languageCode: String) -> Unit)? = null
    /**
     * Receives state.languageCode as the detected code.
     */
    var onChangeLanguage: ((source: String, detectedLanguageCode: String) -> Unit)? = null
    var onLanguagePicked: ((source: String, languageCode: String) -> Unit)? = null
    var onTranslateAnyway: ((source: String, detectedLanguageCode: String) -> Unit)? = null

    fun render(next: PopupContent) {
        content = next
        // Any failure while adding the window or building views is logged and swallowed, so a bad
        // state never throws to the caller.
        runCatching {
            ensureWindow()
            // runCatching is inline, so this returns from render itself when no window exists,
            // leaving content set but nothing drawn.
            val currentRoot = root ?: return
            // Clearing first keeps exactly one card in the reused window, so repeated renders
            // replace the card instead of stacking cards.
            currentRoot.removeAllViews()
            currentRoot.addView(buildCard(next), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ))
            CrashLog.log("popup rendered ${next::class.java.simpleName}")
        }.onFailure {
            CrashLog.logThrowable("popup render failed", it)
        }
    }

    fun hide() {
        // Clearing content even with no window means currentContent returns null after any hide.
        content = null
        root?.let { view ->
            root = null
            CrashLog.log("popup hide")
            // A removal failure is ignored; the view reference is already dropped.
            runCatching { windowManager?.removeView(view) }
        }
    }

    private fun ensureWindow() {
        // Makes window creation happen at most once per shown popup; later renders only replace
        // the card.
        if (root != null || windowManager == null) return

        val container = FrameLayout(context).apply {
            // The window spans the full width, so this side padding is what keeps the card off the
            // screen edges.
            setPadding(dp(14), 0, dp(14), 0)
        }
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; without it addView throws
        // and the failure is only logged. NOT_FOCUSABLE keeps keys and the keyboard with the app
        // below, and NOT_TOUCH_MODAL lets touches outside the card reach other windows.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // Offset from the top edge; at density 3.0 this is 240 px.
            y = dp(80)
        }

        runCatching {
            windowManager.addView(container, params)
            // Assigned only after addView succeeds, so a failed add leaves root null and the next
            // render tries again.
            root = container
            CrashLog.log("popup window added")
        }.onFailure {
            CrashLog.logThrowable("popup window add failed", it)
        }
    }

    /**
     * Card layout, top to bottom: header with a pill and close symbol, a height-capped scroll area
     * with the source and state body, then a button row and, for results, a change-language link.
     * The buttons sit outside the scroll area so they stay visible however long the body is.
     */
    private fun buildCard(state: PopupContent): View {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(14))
            background = rounded(context.getColor(R.color.surface), dp(20), dp(1), context.getColor(R.color.border))
        }

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Loading, Result and Known show the state's language in the pill; the picker and error
        // states show a fixed title.
        val headerLanguage = when (state) {
            is PopupContent.Loading -> state.language
            is PopupContent.Result -> state.language
            is PopupContent.Known -> state.language
            is PopupContent.LanguagePicker -> context.getString(R.string.change_language_title)
            is PopupContent.Error -> context.getString(R.string.error_title)
        }
        header.addView(
            pill(
                value = headerLanguage,
                bg = context.getColor(R.color.accent_soft),
                fg = context.getColor(R.color.accent)
            )
        )
        // Zero-width view with weight 1 takes the free space and pushes the close symbol to the
        // right edge.
        header.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        val close = text(getString(R.string.popup_close_symbol), 20f, context.getColor(R.color.text_muted)).apply {
            contentDescription = getString(R.string.popup_close)
            gravity = Gravity.CENTER
            setPadding(dp(10), 0, 0, 0)
            setOnClickListener { hide() }
        }
        header.addView(close)
        card.addView(header)

        // Caps the body at half the screen height; on a 2400 px tall display the scroll area grows
        // to at most 1200 px and scrolls past that.
        val bodyScroll = MaxHeightScrollView(
            context = context,
            maxHeight = (context.resources.displayMetrics.heightPixels * 0.50f).toInt()
        )
        val scrollBody = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        bodyScroll.addView(scrollBody, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        card.addView(
            bodyScroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
        )

        // Every state carries a source, which may be null or blank.
        val source = when (state) {
            is PopupContent.Loading -> state.source
            is PopupContent.Result -> state.source
            is PopupContent.Known -> state.source
            is PopupContent.LanguagePicker -> state.source
            is PopupContent.Error -> state.source
        }
        // Null or blank source adds no preview row at all.
        if (!source.isNullOrBlank()) {
            addBody(
                scrollBody,
                text(source.take(600), 13f, context.getColor(R.color.text_muted)).apply {
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                }
            )
        }

        when (state) {
            is PopupContent.Loading -> {
                val loading = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                loading.addView(
                    ProgressBar(context).apply {
                        isIndeterminate = true
                        indeterminateTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                    },
                    LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(10) }
                )
                loading.addView(
                    text(state.message, 14f, context.getColor(R.color.text), bold = true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addBody(scrollBody, loading, topMarginDp = 12)
            }
            is PopupContent.Error -> addBody(
                scrollBody,
                text(state.message, 14f, context.getColor(R.color.error)),
                topMarginDp = 10
            )
            is PopupContent.Known -> addBody(
                scrollBody,
                text(state.message, 14f, context.getColor(R.color.text)),
                topMarginDp = 12
            )
            is PopupContent.LanguagePicker -> {
                // One button per option; the option whose code equals selectedCode is drawn as
                // primary. A tap only calls onLanguagePicked with the source and that code, so the
                // popup stays unchanged until the caller renders again.
                state.options.forEach { option ->
                    addBody(
                        scrollBody,
                        actionButton(option.label, primary = option.code == state.selectedCode) {
                            onLanguagePicked?.invoke(state.source, option.code)
                        },
                        topMarginDp = 6
                    )
                }
            }
            is PopupContent.Result -> {
                // Translation is larger and uses 1.18 line spacing, overriding the 1.12 set by
                // text().
                addBody(
                    scrollBody,
                    text(state.translation, 17f, context.getColor(R.color.text)).apply {
                        setLineSpacing(0f, 1.18f)
                    },
                    topMarginDp = 10
                )
                addBody(
                    scrollBody,
                    text(
                        getString(R.string.popup_translated_into, state.targetLanguage),
                        12f,
                        context.getColor(R.color.text_muted)
                    ),
                    topMarginDp = 4
                )
                // The three pronunciation cases are exclusive: loading wins over error, error wins
                // over data, and data shows only when it is non-null with at least one entry;
                // otherwise nothing is added.
                if (state.pronunciationLoading) {
                    val pronunciationLoading = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    pronunciationLoading.addView(
                        ProgressBar(context).apply {
                            isIndeterminate = true
                            indeterminateTintList = ColorStateList.valueOf(context.getColor(R.color.chinese))
                        },
                        LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(8) }
                    )
                    pronunciationLoading.addView(
                        text(getString(R.string.loading_pronunciation), 13f, context.getColor(R.color.text_muted)),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    addBody(scrollBody, pronunciationLoading, topMarginDp = 12)
                } else if (state.pronunciationError) {
                    addBody(
                        scrollBody,
                        text(getString(R.string.pronunciation_error), 13f, context.getColor(R.color.error)),
                        topMarginDp = 10
                    )
                } else {
                    state.pronunciation
                        ?.takeIf { it.entries.isNotEmpty() }
                        ?.let { pronunciation -> addPronunciation(scrollBody, pronunciation) }
                }
            }
        }

        // Every state gets a button row; which buttons it holds depends on the state.
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        when (state) {
            is PopupContent.Result -> {
                buttons.addView(
                    actionButton(getString(R.string.popup_copy), primary = true) {
                        // Copies first, then closes the popup even when the clipboard is
                        // unavailable.
                        copyToClipboard(state.translation)
                        hide()
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                // Play appears only when canSpeak, and it passes the source text, not the
                // translation, with the state's language code.
                if (state.canSpeak) {
                    buttons.addView(
                        actionButton(getString(R.string.btn_play), primary = false) {
                            onSpeak?.invoke(state.source, state.languageCode)
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { leftMargin = dp(8) }
                    )
                }
                buttons.addView(
                    actionButton(getString(R.string.popup_close), primary = false) { hide() },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { leftMargin = dp(8) }
                )
                card.addView(
                    buttons,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(12) }
                )
                // The link is added to the card after the button row, so it sits below the buttons
                // and outside the scroll area.
                if (state.canChangeLanguage) {
                    val changeLanguage = text(getString(R.string.change_language), 12f, context.getColor(R.color.accent), bold = true).apply {
                        isClickable = true
                        isFocusable = true
                        gravity = Gravity.CENTER
                        setPadding(0, dp(10), 0, 0)
                        setOnClickListener {
                            onChangeLanguage?.invoke(state.source, state.languageCode)
                        }
                    }
                    card.addView(changeLanguage)
                }
            }
            is PopupContent.Known -> {
                // With canTranslateAnyway the row is a full-width primary Translate anyway button
                // plus a compact close button; without it the row holds only a full-width close
                // button.
                if (state.canTranslateAnyway) {
                    buttons.addView(
                        actionButton(getString(R.string.known_translate_anyway), primary = true) {
                            onTranslateAnyway?.invoke(state.source, state.languageCode)
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                } else {
                    buttons.addView(
                        actionButton(getString(R.string.popup_close), primary = false) { hide() },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                }
                if (state.canTranslateAnyway) {
                    buttons.addView(
                        actionButton(getString(R.string.popup_close), primary = false) { hide() },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { leftMargin = dp(8) }
                    )
                }
                card.addView(
                    buttons,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(12) }
                )
            }
            else -> {
                // Loading, Error and LanguagePicker states share this row with a single full-width
                // close button.
                buttons.addView(
                    actionButton(getString(R.string.popup_close), primary = false) { hide() },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                card.addView(
                    buttons,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(12) }
                )
            }
        }

        return card
    }

    /**
     * Adds, in order, a header with the section label and the guide pill, up to MAX_POPUP_WORDS
     * entry rows, a count of hidden entries, and the optional note.
     */
    private fun addPronunciation(parent: LinearLayout, pronunciation: Pronunciation) {
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(
            text(getString(R.string.section_pronunciation), 10f, context.getColor(R.color.text_muted), bold = true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        header.addView(pill(pronunciation.guideLabel, context.getColor(R.color.chinese_soft), context.getColor(R.color.chinese)))
        addBody(parent, header, topMarginDp = 12)

        // Each row shows the word and its guide side by side, with meanings on a second line when
        // there are any.
        pronunciation.entries.take(MAX_POPUP_WORDS).forEach { entry ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val mainRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            mainRow.addView(text(entry.text, 17f, context.getColor(R.color.text), bold = true))
            mainRow.addView(
                text(entry.guide ?: getString(R.string.pinyin_unavailable), 13f, context.getColor(R.color.accent), bold = true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) }
            )
            row.addView(mainRow)
            if (entry.meanings.isNotEmpty()) {
                // Meanings are joined on one line with a middle dot, e.g. two meanings give "first
                // · second".
                val meaningLines = entry.meanings.joinToString(" · ")
                row.addView(text(meaningLines, 12f, context.getColor(R.color.text_muted)))
            }
            addBody(parent, row, topMarginDp = 10)
        }
        // With 13 entries, 10 rows are shown and the string gets 3 as the count of hidden words.
        if (pronunciation.entries.size > MAX_POPUP_WORDS) {
            addBody(
                parent,
                text(
                    getString(R.string.popup_more_words, pronunciation.entries.size - MAX_POPUP_WORDS),
                    12f,
                    context.getColor(R.color.text_muted)
                ),
                topMarginDp = 8
            )
        }
        pronunciation.note?.let { note ->
            addBody(parent, text(note, 12f, context.getColor(R.color.text_muted)), topMarginDp = 8)
        }
    }

    private fun copyToClipboard(value: String) {
        // With no clipboard service nothing is copied and no toast appears.
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        // Errors are swallowed silently; the success toast shows only when setPrimaryClip did not
        // throw.
        runCatching {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), value))
            Toast.makeText(context, getString(R.string.copy_translation_success), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Primary buttons use an accent fill with on_accent text; others use the soft accent fill with
     * accent text. Both share the same 14dp corner radius.
     */
    private fun actionButton(label: String, primary: Boolean, onClick: () -> Unit): Button {
        val radius = dp(14)
        val fill = if (primary) rounded(context.getColor(R.color.accent), radius) else rounded(context.getColor(R.color.accent_soft), radius)
        val textColor = context.getColor(if (primary) R.color.on_accent else R.color.accent)
        // Ripple uses the text color's RGB with alpha 56 or 48 of 255, about 22 or 19 percent, so
        // the press effect matches the label color.
        val rippleColor = Color.argb(
            if (primary) 56 else 48,
            Color.red(textColor),
            Color.green(textColor),
            Color.blue(textColor)
        )
        // Passing 0 as defStyleAttr skips the theme's button style; clearing elevation,
        // stateListAnimator and backgroundTintList below also removes the default shadow, press
        // lift and tint, so the custom background shows as built.
        return Button(context, null, 0).apply {
            text = label
            isAllCaps = false
            gravity = Gravity.CENTER
            setTextColor(textColor)
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
            isSingleLine = false
            // Long labels wrap to at most two lines instead of being cut to one.
            maxLines = 2
            minHeight = dp(44)
            minWidth = 0
            setPadding(dp(18), dp(2), dp(18), dp(2))
            elevation = 0f
            stateListAnimator = null
            backgroundTintList = null
            // The white rounded mask only gives the ripple its shape, keeping it inside the
            // rounded corners.
            background = RippleDrawable(
                ColorStateList.valueOf(rippleColor),
                fill,
                rounded(Color.WHITE, radius)
            )
            setOnClickListener { onClick() }
        }
    }

    /**
     * Shared text factory; sizeSp goes to TextView.textSize, which treats the value as sp.
     */
    private fun text(
        value: CharSequence,
        sizeSp: Float,
        textColor: Int,
        bold: Boolean = false
    ): TextView {
        return TextView(context).apply {
            text = value
            textSize = sizeSp
            setTextColor(textColor)
            // bold picks the medium sans-serif family rather than a bold style.
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            includeFontPadding = false
            setLineSpacing(0f, 1.12f)
        }
    }

    private fun pill(value: String, bg: Int, fg: Int): TextView {
        return text(value, 11f, fg, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(4), dp(10), dp(4))
            // A radius of 100dp is larger than half the pill's height, so both ends come out fully
            // round.
            background = rounded(bg, dp(100))
        }
    }

    /**
     * Every body item spans the parent's width, wraps its height and gets its top margin converted
     * from dp.
     */
    private fun addBody(parent: LinearLayout, view: View, topMarginDp: Int = 0) {
        parent.addView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(topMarginDp) }
        )
    }

    /**
     * The border is drawn only when stroke is positive, so the default gives a plain fill; the
     * card passes 1dp for its outline.
     */
    private fun rounded(fill: Int, radius: Int, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(fill)
            if (stroke > 0) setStroke(stroke, strokeColor)
        }
    }

    private fun getString(resId: Int): String {
        return context.getString(resId)
    }

    /**
     * Formats resId with args, e.g. the count of hidden words or the target language.
     */
    private fun getString(resId: Int, vararg args: Any?): String {
        return context.getString(resId, *args)
    }

    private fun dp(value: Int): Int {
        // Rounds to the nearest pixel; 14dp at density 2.625 is 36.75, which becomes 37 px.
        return (value * context.resources.displayMetrics.density).roundToInt()
    }

    private class MaxHeightScrollView(
        context: Context,
        private val maxHeight: Int
    ) : ScrollView(context) {
        /**
         * The parent's height spec is replaced by AT_MOST maxHeight: content shorter than the cap
         * keeps its own height, and taller content is held at the cap and scrolls.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val cappedHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, cappedHeightSpec)
        }
    }

    companion object {
        /**
         * Maximum pronunciation entries shown as rows; the rest are only counted.
         */
        private const val MAX_POPUP_WORDS = 10
    }
}
