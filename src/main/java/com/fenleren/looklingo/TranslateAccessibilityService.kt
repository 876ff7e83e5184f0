package com.fenleren.looklingo

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

/**
 * Translation popup: reacts to text selections and copy actions in other apps, detects the
 * language of the text and shows a popup card with its translation.
 */
class TranslateAccessibilityService : AccessibilityService() {

    private var overlay: PopupOverlay? = null
    private var probe: ClipboardProbe? = null
    private var speaker: TextSpeaker? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pronunciation jobs run one at a time, in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()

    // Guards against out-of-order async callbacks (selections and popup translations).
    private var requestId = 0
    private var pendingText: String? = null
    private var lastShownHash = 0
    private var lastShownAt = 0L
    private var lastCopyProbeAt = 0L
    private var pendingCopyProbeReason: String? = null
    private var lastClipboardScanAt = 0L
    private var clipboardScanAttempt = 0
    private var lastCopiedHash = 0
    private var lastCopiedAt = 0L
    private var lastClipTimestamp = Long.MIN_VALUE

    override fun onServiceConnected() {
        super.onServiceConnected()
        if (overlay == null) {
            val popup = PopupOverlay(this)
            popup.onSpeak = { text, langCode -> speaker?.speak(text, langCode) }
            popup.onTranslateAnyway = { text, langCode ->
                startTranslation(++requestId, text, langCode, LanguageDetector.labelFor(langCode))
            }
            popup.onChangeLanguage = { text, currentCode -> showLanguagePicker(text, currentCode) }
            popup.onLanguagePicked = { text, langCode ->
                startTranslation(++requestId, text, langCode, LanguageDetector.labelFor(langCode))
            }
            overlay = popup
        }
        if (probe == null) probe = ClipboardProbe(this)
        if (speaker == null) {
            // Posted to the main thread so the toast is shown on a Looper thread, whichever thread
            // reports the failure.
            speaker = TextSpeaker(this) { mainHandler.post { Toast.makeText(this, R.string.tts_unavailable, Toast.LENGTH_SHORT).show() } }
        }
        // Runs only on the first connect, so a reconnect keeps the newest timestamp already seen.
        // Clips stamped within 30 s before the service started still count. Older ones are ignored
        // as stale by runCopyProbe.
        if (lastClipTimestamp == Long.MIN_VALUE) lastClipTimestamp = System.currentTimeMillis() - STALE_CLIP_GRACE_MS
        instance = this
        CrashLog.log("accessibility service connected")
    }

    /** Schedules a clipboard probe after [delayMs]; used by the test button. */
    fun scheduleTestProbe(delayMs: Long) {
        // Goes through scheduleCopyProbe, so its debounce applies.
        mainHandler.postDelayed({ scheduleCopyProbe("test button") }, delayMs)
    }

    /** Shows a sample popup without running a translation. */
    fun showPreview() {
        // requestId is not changed here, so a translation still pending can replace this preview.
        overlay?.render(PopupContent.Result(
            language = "Chinese",
            languageCode = "zh",
            source = "你好，世界 — 翻译",
            translation = "Hello, world — translate",
            targetLanguage = LanguageRouting.targetLabel(this),
            pronunciation = Pronunciation(
                guideLabel = "Pinyin",
                entries = listOf(
                    PronunciationEntry("你好", "nǐ hǎo", listOf("hello", "hi")),
                    PronunciationEntry("世界", "shì jiè", listOf("world")),
                    PronunciationEntry("翻译", "fān yì", listOf("to translate", "translation"))
                ),
                total = 3,
                truncated = false
            ),
            pronunciationLoading = false,
            pronunciationError = false,
            canSpeak = true,
            canChangeLanguage = true
        ))
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Events from this app, including its own popup, would otherwise trigger new popups.
        if (event.packageName?.toString() == packageName) {
            CrashLog.log("ignoring own event type=${event.eventType}")
            return
        }
        if (!Prefs.popupEnabled(this)) return

        if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            findCopyLabel(event)?.let { label ->
                CrashLog.log("copy click detected label=$label pkg=${event.packageName}")
                scheduleCopyProbe("copy click")
                // The click returns only when a copy label or id matched. Other clicks fall
                // through and end at the selection-type check.
                return
            }
        }

        // Window changes from any package start a scan, because this check runs before the
        // SystemUI filter.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            scheduleClipboardScan()
            return
        }

        if (event.packageName?.toString() == SYSTEM_UI_PACKAGE) {
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                CrashLog.log("systemui window state class=${event.className}")
                inspectSystemUiWindow(event)
                scheduleClipboardScan()
            }
            // All other SystemUI events are dropped here, including text selections.
            return
        }
        if (event.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) return

        // Grab the selected text NOW — the node handle is only reliable inside this
        // callback. The actual popup is shown after the selection settles (debounce
        // via the handler).
        val selection = extractSelection(event)
        // Clearing the selection before the delay ends cancels the pending popup.
        if (selection.isNullOrBlank()) {
            pendingText = null
            mainHandler.removeCallbacks(selectionSettled)
            return
        }
        pendingText = selection
        // Each change restarts the 650 ms timer, so only the last selection in a burst is read.
        mainHandler.removeCallbacks(selectionSettled)
        mainHandler.postDelayed(selectionSettled, SELECTION_DELAY_MS)
    }

    private val selectionSettled = Runnable { onSelectionSettled() }
    private val copyProbe = Runnable { runCopyProbe() }
    private val clipboardScan = object : Runnable {
        override fun run() {
            if (!Prefs.popupEnabled(this@TranslateAccessibilityService)) return
            // Attempt 0 logs verbosely. Counting that first run, the scan runs up to 7 times, 160
            // ms apart, which is about 1120 ms after scheduling. It stops at the first window that
            // yields text.
            if (!scanClipboardOverlay(clipboardScanAttempt == 0) &&
                clipboardScanAttempt < CLIPBOARD_SCAN_ATTEMPTS
            ) {
                clipboardScanAttempt++
                mainHandler.postDelayed(this, CLIPBOARD_SCAN_INTERVAL_MS)
            }
        }
    }

    private fun onSelectionSettled() {
        // Trimmed first, then cut to 2000 chars, so the limit applies to visible text.
        val text = pendingText?.trim().orEmpty().take(MAX_POPUP_CHARS)
        pendingText = null
        if (text.isBlank() || !Prefs.popupEnabled(this)) return

        // Cheap local gate: text without Han characters needs at least two letters.
        if (!text.codePoints().anyMatch { LanguageDetector.isHan(it) } && text.count { it.isLetter() } < 2) return

        val hash = text.hashCode()
        val now = System.currentTimeMillis()
        // `now` is taken before detection, so the 4 s window counts from the selection, not from
        // when the popup appears.
        if (hash == lastShownHash && now - lastShownAt < DEDUPE_MS) return

        val id = ++requestId
        LanguageDetector.detect(text) { result ->
            if (id != requestId) return@detect // a newer selection superseded this one
            if (result is LanguageDetector.Result.Detected) {
                if (LanguageRouting.isKnown(this, result.code)) {
                    CrashLog.log("popup skipped known language=${result.code}")
                    return@detect
                }
                // Dedupe state is set only when a popup will actually be shown. Text in a known
                // language, or text that could not be detected, does not block a later identical
                // request.
                lastShownHash = hash
                lastShownAt = now
                startTranslation(id, text, result.code, result.label)
            }
        }
    }

    private fun startTranslation(id: Int, text: String, sourceCode: String, sourceLabel: String) {
        CrashLog.log("popup translate start code=$sourceCode")
        overlay?.render(PopupContent.Loading(sourceLabel, getString(R.string.loading_translation), text))
        // The target language is read once per request.
        val targetCode = LanguageRouting.targetCode(this)

        TranslationEngine.translate(text, sourceCode, targetCode) { state ->
            if (id != requestId) return@translate
            CrashLog.log("popup translate state=${state.javaClass.simpleName}")
            when (state) {
                TranslationEngine.State.Preparing -> overlay?.render(
                    PopupContent.Loading(sourceLabel, getString(R.string.loading_model), text))
                TranslationEngine.State.Translating -> overlay?.render(
                    PopupContent.Loading(sourceLabel, getString(R.string.loading_translation), text))
                is TranslationEngine.State.Success -> {
                    val supportsPronunciation = PronunciationEngine.supports(sourceCode, text)
                    overlay?.render(PopupContent.Result(
                        language = sourceLabel,
                        languageCode = sourceCode,
                        source = text,
                        translation = state.translation,
                        targetLanguage = LanguageRouting.targetLabel(this),
                        pronunciation = null,
                        pronunciationLoading = supportsPronunciation,
                        pronunciationError = false,
                        canSpeak = true,
                        canChangeLanguage = true
                    ))
                    // Pronunciation is loaded only after the translation is shown, and only for
                    // supported text.
                    if (supportsPronunciation) loadPronunciation(id, text, sourceCode)
                }
                is TranslationEngine.State.Failure -> overlay?.render(PopupContent.Error(
                    when (state.reason) {
                        TranslationEngine.FailureReason.MODEL -> getString(R.string.error_model)
                        TranslationEngine.FailureReason.UNSUPPORTED -> getString(R.string.error_unsupported)
                        TranslationEngine.FailureReason.GENERIC -> getString(R.string.error_generic)
                    },
                    text
                ))
            }
        }
    }

    private fun showLanguagePicker(text: String, selectedCode: String) {
        overlay?.render(PopupContent.LanguagePicker(
            source = text,
            selectedCode = LanguageRouting.normalize(selectedCode),
            options = LanguageCatalog.options().map {
                LanguageOption(it.code, it.label)
            }
        ))
    }

    private fun loadPronunciation(id: Int, text: String, sourceCode: String) {
        // execute throws once onDestroy has called shutdownNow. This catch keeps a late Success
        // callback from crashing.
        try {
            worker.execute {
                try {
                    // Only text whose normalized code is "zh" gets the dictionary.
                    val dictionary = if (LanguageRouting.normalize(sourceCode) == "zh") {
                        ChineseDictionary.get(applicationContext)
                    } else {
                        null
                    }
                    val pronunciation = PronunciationEngine.analyze(
                        context = applicationContext,
                        code = sourceCode,
                        text = text,
                        chineseDictionary = dictionary
                    )
                    mainHandler.post {
                        // Results are dropped if a newer request started. They are also dropped if
                        // the popup has since left the Result state, for example for the language
                        // picker.
                        if (id != requestId) return@post
                        (overlay?.currentContent() as? PopupContent.Result)?.let { current ->
                            overlay?.render(current.copy(
                                pronunciation = pronunciation,
                                pronunciationLoading = false,
                                pronunciationError = false
                            ))
                        }
                    }
                } catch (t: Throwable) {
                    CrashLog.logThrowable("popup pronunciation failed", t)
                    mainHandler.post {
                        if (id != requestId) return@post
                        (overlay?.currentContent() as? PopupContent.Result)?.let { current ->
                            overlay?.render(current.copy(
                                pronunciationLoading = false,
                                pronunciationError = true
                            ))
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            CrashLog.logThrowable("popup pronunciation worker failed", t)
        }
    }

    /** Reads the selected text from the event source (only valid during this dispatch). */
    private fun extractSelection(event: AccessibilityEvent): String? {
        val source = event.source
        try {
            if (source != null) {
                // Password fields never yield text, and then the event text is not used either.
                if (source.isPassword) return null
                val text = source.text?.toString()
                if (!text.isNullOrEmpty()) {
                    val start = source.textSelectionStart
                    val end = source.textSelectionEnd
                    // Requires 0 <= start < end <= length. For "hello", 1..4 gives "ell". A caret
                    // at 3..3 gives nothing.
                    if (start.isRealSelection(end, text.length)) return text.substring(start, end)
                }
            }
            // Fallback: the event's own text plus its reported selection indices.
            val full = event.text?.firstOrNull()?.toString()
            if (full.isNullOrEmpty()) return null
            val start = event.fromIndex
            val end = event.toIndex
            return if (start.isRealSelection(end, full.length)) full.substring(start, end) else null
        } catch (_: Exception) {
            return null
        } finally {
            // Each event.source call returns a node owned by the caller, which is recycled on
            // every path.
            try { source?.recycle() } catch (_: Exception) {}
        }
    }

    /**
     * Looks for the copied text in the source of a SystemUI window state change when that
     * window is the clipboard overlay; retries later if the text is not there yet.
     */
    private fun inspectSystemUiWindow(event: AccessibilityEvent) {
        // A node that cannot be obtained ends the inspection without a retry.
        val source = runCatching { event.source }.getOrNull() ?: return
        var retryOwnsSource = false
        try {
            if (source.packageName != SYSTEM_UI_PACKAGE) return

            val previewFromWindow = firstVisibleTextById(source, CLIPBOARD_TEXT_ID)
            // Any of the three SystemUI view ids marks the window as the clipboard overlay.
            val looksLikeClipboard = previewFromWindow != null ||
                hasNodeById(source, CLIPBOARD_UI_ID) ||
                hasNodeById(source, CLIPBOARD_PREVIEW_ID)
            CrashLog.log(
                "systemui source class=${source.className} desc=${source.contentDescription} " +
                    "clipboard=$looksLikeClipboard preview=${previewFromWindow?.length ?: -1} " +
                    "eventText=${event.text?.firstOrNull()?.toString()?.take(60)}"
            )

            if (looksLikeClipboard) {
                val sourceText = previewFromWindow ?: longestTextInWindow(source)
                if (sourceText.isNullOrBlank()) {
                    retryOwnsSource = true
                    retrySourceText(source, CLIPBOARD_SOURCE_RETRIES)
                } else {
                    CrashLog.log("clipboard event source text length=${sourceText.length}")
                    handleCopiedText(sourceText)
                }
            }
        } catch (t: Throwable) {
            CrashLog.logThrowable("clipboard event inspection failed", t)
        } finally {
            // When a retry was scheduled, the node now belongs to retrySourceText, which recycles
            // it after its last attempt, so it must not be recycled here as well.
            if (!retryOwnsSource) recycleQuietly(source)
        }
    }

    /**
     * Checks the same root again every 150 ms, and `remaining` counts this attempt too. With 4
     * this gives checks at about 150, 300, 450 and 600 ms after the event. The root is recycled
     * once text is found, on an exception, or when the attempts run out.
     */
    private fun retrySourceText(root: AccessibilityNodeInfo, remaining: Int) {
        mainHandler.postDelayed({
            var scheduledAnotherRetry = false
            try {
                val sourceText = firstVisibleTextById(root, CLIPBOARD_TEXT_ID)
                    ?: longestTextInWindow(root)
                if (sourceText.isNullOrBlank()) {
                    scheduledAnotherRetry = remaining > 1
                } else {
                    CrashLog.log("clipboard source retry text=${sourceText.length}")
                    handleCopiedText(sourceText)
                }
            } catch (t: Throwable) {
                CrashLog.logThrowable("clipboard source retry failed", t)
            } finally {
                // Only one path either keeps the root for the next attempt or recycles it, so it
                // is never recycled twice or left alive.
                if (scheduledAnotherRetry) {
                    retrySourceText(root, remaining - 1)
                } else {
                    recycleQuietly(root)
                }
            }
        }, CLIPBOARD_SOURCE_RETRY_MS)
    }

    private fun scheduleClipboardScan() {
        val now = System.currentTimeMillis()
        // Events within 300 ms of the last scan start are dropped, and an active scan keeps its
        // attempt count.
        if (now - lastClipboardScanAt < CLIPBOARD_SCAN_DEBOUNCE_MS) return
        lastClipboardScanAt = now
        clipboardScanAttempt = 0
        mainHandler.removeCallbacks(clipboardScan)
        mainHandler.postDelayed(clipboardScan, CLIPBOARD_SCAN_INTERVAL_MS)
    }

    private fun scanClipboardOverlay(verbose: Boolean = false): Boolean {
        val windows = runCatching { windows }.getOrElse {
            CrashLog.logThrowable("windows unavailable", it)
            // An exception or a null window list counts as "not found", so the scan retries.
            return false
        } ?: return false
        for (window in windows) {
            val root = runCatching { window.root }.getOrNull() ?: continue
            try {
                // `continue` and `return` still pass through finally, so every root is recycled.
                if (root.packageName != SYSTEM_UI_PACKAGE) continue
                if (verbose) {
                    CrashLog.log("systemui window title=${window.title} class=${root.className} desc=${root.contentDescription}")
                }
                val previewTxt = firstVisibleTextById(root, CLIPBOARD_TEXT_ID)
                val idMatch = previewTxt != null ||
                    hasNodeById(root, CLIPBOARD_UI_ID) ||
                    hasNodeById(root, CLIPBOARD_PREVIEW_ID)
                val title = window.title?.toString().orEmpty()
                // Used when none of the ids match: "clipboard" in the window title, class or
                // description also counts.
                val labelMatch = title.contains("clipboard", ignoreCase = true) ||
                    root.className?.toString()?.contains("clipboard", ignoreCase = true) == true ||
                    root.contentDescription?.toString()?.contains("clipboard", ignoreCase = true) == true
                if (!idMatch && !labelMatch) continue

                val sourceText = previewTxt ?: longestTextInWindow(root)
                if (sourceText.isNullOrBlank()) {
                    CrashLog.log("clipboard overlay without text title=$title")
                    continue
                }

                CrashLog.log("clipboard overlay found length=${sourceText.length} title=$title")
                handleCopiedText(sourceText)
                // true tells clipboardScan to stop retrying.
                return true
            } catch (t: Throwable) {
                CrashLog.logThrowable("clipboard overlay scan failed", t)
            } finally {
                recycleQuietly(root)
            }
        }
        return false
    }

    private fun hasNodeById(root: AccessibilityNodeInfo, id: String): Boolean {
        val nodes = runCatching { root.findAccessibilityNodeInfosByViewId(id) }.getOrNull() ?: return false
        if (nodes.isEmpty()) return false
        // Any match counts, visible or not, and the found nodes are recycled at once.
        for (n in nodes) recycleQuietly(n)
        return true
    }

    private fun firstVisibleTextById(root: AccessibilityNodeInfo, id: String): String? {
        val nodes = runCatching { root.findAccessibilityNodeInfosByViewId(id) }.getOrNull() ?: return null
        try {
            for (n in nodes) {
                // If visibility cannot be read, the node counts as visible.
                val visible = runCatching { n.isVisibleToUser }.getOrDefault(true)
                val txt = n.text?.toString()?.trim()
                if (visible && !txt.isNullOrEmpty()) return txt
            }
        } finally {
            // Every found node is recycled, including the returned one. Its text was already
            // copied into a String.
            for (n in nodes) recycleQuietly(n)
        }
        return null
    }

    private fun recycleQuietly(node: AccessibilityNodeInfo?) {
        node ?: return
        runCatching { node.recycle() }
    }

    private fun longestTextInWindow(root: AccessibilityNodeInfo): String? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        val recycle = ArrayList<AccessibilityNodeInfo>(48)
        queue.add(root)
        try {
            var best: String? = null
            var visited = 0
            // The breadth-first walk stops after 150 nodes. With `>`, the first of several equally
            // long texts is kept.
            while (queue.isNotEmpty() && visited < 150) {
                val node = queue.removeFirst()
                // The caller owns the root, so only descendants are recycled here.
                if (node !== root) recycle.add(node)
                visited++

                val txt = node.text?.toString()?.trim()
                if (!txt.isNullOrEmpty() && isClipboardTextCandidate(txt)) {
                    val visible = runCatching { node.isVisibleToUser }.getOrDefault(true)
                    if (visible && (best == null || txt.length > best.length)) best = txt
                }

                val children = runCatching { node.childCount }.getOrDefault(0)
                for (i in 0 until children) {
                    runCatching { node.getChild(i) }.getOrNull()?.let(queue::add)
                }
            }
            return best
        } finally {
            // Children still queued when the walk stops were obtained as well, so they go too.
            for (node in recycle + queue) {
                runCatching { node.recycle() }
            }
        }
    }

    private fun isClipboardTextCandidate(text: String): Boolean {
        val letters = text.count { it.isLetter() }
        if (letters < 2) return false
        val normalized = text.lowercase()
        // Overlay button and status labels are rejected, compared in lowercase.
        if (normalized in CLIPBOARD_UI_LABELS) return false
        if (normalized.contains("tap to view")) return false
        return true
    }

    /**
     * Best-effort detector for Copy buttons: checks the clicked control's labels and view id
     * (and its parent's) and returns the matching label or id.
     */
    private fun findCopyLabel(event: AccessibilityEvent): String? {
        val source = runCatching { event.source }.getOrNull()
        try {
            val labels = ArrayList<String>(8)
            event.contentDescription?.let { labels.add(it.toString()) }
            // Do not scan the text of editable fields. The button label is the signal we need.
            if (runCatching { source?.isEditable }.getOrNull() != true) {
                event.text?.forEach { if (it != null) labels.add(it.toString()) }
                source?.text?.let { labels.add(it.toString()) }
            }
            source?.contentDescription?.let { labels.add(it.toString()) }

            // A view id match returns the id at once, before any label is checked.
            source?.viewIdResourceName?.let { id ->
                if (isCopyViewId(id)) return id
            }

            val parent = runCatching { source?.parent }.getOrNull()
            try {
                parent?.text?.let { labels.add(it.toString()) }
                parent?.contentDescription?.let { labels.add(it.toString()) }
                parent?.viewIdResourceName?.let { id -> if (isCopyViewId(id)) return id }
            } finally {
                recycleQuietly(parent)
            }

            for (label in labels) {
                matchCopyLabel(label)?.let { return it }
            }
            return null
        } finally {
            recycleQuietly(source)
        }
    }

    private fun isCopyViewId(id: String): Boolean {
        val name = id.substringAfterLast('/')
        return name.contains("copy", ignoreCase = true) && !name.contains("copyright", ignoreCase = true)
    }

    private fun matchCopyLabel(raw: String): String? {
        if (raw.isBlank()) return null
        val original = raw.trim()
        // Long text is taken to be content, not a button label, even if it contains a copy word.
        if (original.length > MAX_COPY_LABEL_CHARS) return null
        // For example "(Copy…)" becomes "copy". The trimmed original, not the normalized form, is
        // returned.
        val normalized = original.lowercase().trim(' ', '.', ',', '…', ':', '：', '-', '_', '(', ')', '[', ']', '\'', '"')
        if (normalized.isEmpty()) return null

        return if (normalized in COPY_LABELS ||
            COPY_WORD_REGEX.containsMatchIn(normalized) ||
            COPY_SUBSTRINGS.any { normalized.contains(it) }
        ) original else null
    }

    private fun scheduleCopyProbe(reason: String) {
        val now = System.currentTimeMillis()
        // A second trigger within 700 ms is dropped, not rescheduled.
        if (now - lastCopyProbeAt < COPY_PROBE_DEBOUNCE_MS) return
        lastCopyProbeAt = now
        pendingCopyProbeReason = reason
        mainHandler.removeCallbacks(copyProbe)
        mainHandler.postDelayed(copyProbe, COPY_PROBE_DELAY_MS)
    }

    private fun runCopyProbe() {
        // The reason is consumed so a later probe does not reuse it.
        val reason = pendingCopyProbeReason ?: "copy"
        pendingCopyProbeReason = null
        if (!Prefs.popupEnabled(this)) return
        probe?.read(reason) { result ->
            when (result) {
                is ClipboardReader.Result.Text -> {
                    // A timestamp of 0 or below counts as unknown: it is neither compared nor
                    // stored. `<=` makes a second read of the same clip count as stale.
                    if (result.timestamp > 0 && result.timestamp <= lastClipTimestamp) {
                        CrashLog.log("clipboard probe ignored stale ts=${result.timestamp} last=$lastClipTimestamp")
                        return@read
                    }
                    if (result.timestamp > 0) lastClipTimestamp = result.timestamp
                    handleCopiedText(result.text)
                }
                ClipboardReader.Result.Sensitive -> CrashLog.log("clipboard probe ignored sensitive clip")
                ClipboardReader.Result.NoText -> CrashLog.log("clipboard probe ignored non-text clip")
                ClipboardReader.Result.NoAccess -> CrashLog.log("clipboard probe could not read clipboard")
            }
        }
    }

    private fun handleCopiedText(raw: String) {
        val text = raw.trim().take(MAX_POPUP_CHARS)
        if (text.isBlank()) return
        // Cheap local gate: text without Han characters needs at least two letters.
        if (!text.codePoints().anyMatch { LanguageDetector.isHan(it) } && text.count { it.isLetter() } < 2) return

        val now = System.currentTimeMillis()
        val hash = text.hashCode()
        if (hash == lastCopiedHash && now - lastCopiedAt < COPY_DEDUPE_MS) return

        val current = overlay?.currentContent()
        val currentSource = when (current) {
            is PopupContent.Loading -> current.source
            is PopupContent.Result -> current.source
            is PopupContent.Known -> current.source
            is PopupContent.LanguagePicker -> current.source
            is PopupContent.Error -> current.source
            else -> null
        }

        // The hash and time are stored before the comparison with the popup, so copying text that
        // is already shown still restarts the 1.5 s dedupe window.
        lastCopiedHash = hash
        lastCopiedAt = now
        // Copying the text the popup already shows, in any state, starts no new request.
        if (currentSource == text) return

        CrashLog.log("copied text candidate length=${text.length}")
        val id = ++requestId
        LanguageDetector.detect(text) { result ->
            if (id != requestId) return@detect
            if (result is LanguageDetector.Result.Detected) {
                if (LanguageRouting.isKnown(this, result.code)) {
                    CrashLog.log("copied text skipped known language=${result.code}")
                    return@detect
                }
                // Shared with the selection path, so selecting the same text within 4 s of it
                // being shown from a copy is not shown again.
                lastShownHash = hash
                lastShownAt = now
                startTranslation(id, text, result.code, result.label)
            } else {
                CrashLog.log("copied text ignored ${result.javaClass.simpleName}")
            }
        }
    }

    override fun onInterrupt() {
        overlay?.hide()
    }

    /**
     * The instance is cleared first so companion helpers stop reaching this service. Runnables
     * posted by the worker after this run on the main thread once overlay is null, so they render
     * nothing.
     */
    override fun onDestroy() {
        instance = null
        mainHandler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        probe?.cancel()
        probe = null
        speaker?.shutdown()
        speaker = null
        overlay?.hide()
        overlay = null
        super.onDestroy()
    }

    // A selection counts as a translation request only when it has real length.
    // A cursor-only tap gives start == end, which isn't a selection.
    private fun Int.isRealSelection(end: Int, length: Int) = this in 0..end && end <= length && end > this

    companion object {
        private const val SYSTEM_UI_PACKAGE = "com.android.systemui"
        // Wait for the selection to stop changing before reading/translating.
        private const val SELECTION_DELAY_MS = 650L
        // Ignore repeats of the same selection shown moments ago.
        private const val DEDUPE_MS = 4_000L
        private const val COPY_PROBE_DELAY_MS = 250L
        private const val COPY_PROBE_DEBOUNCE_MS = 700L
        private const val COPY_DEDUPE_MS = 1_500L
        private const val MAX_POPUP_CHARS = 2_000
        private const val MAX_COPY_LABEL_CHARS = 60
        /**
         * How far before service start a clip's timestamp may lie and still be accepted.
         */
        private const val STALE_CLIP_GRACE_MS = 30_000L
        private const val CLIPBOARD_TEXT_ID = "com.android.systemui:id/text_preview"
        private const val CLIPBOARD_UI_ID = "com.android.systemui:id/clipboard_ui"
        private const val CLIPBOARD_PREVIEW_ID = "com.android.systemui:id/clipboard_preview"
        private const val CLIPBOARD_SCAN_DEBOUNCE_MS = 300L
        private const val CLIPBOARD_SCAN_INTERVAL_MS = 160L
        private const val CLIPBOARD_SCAN_ATTEMPTS = 6
        private const val CLIPBOARD_SOURCE_RETRY_MS = 150L
        private const val CLIPBOARD_SOURCE_RETRIES = 4
        /**
         * Compared with lowercased text, so entries must be lowercase.
         */
        private val CLIPBOARD_UI_LABELS = setOf(
            "copied",
            "content copied",
            "text copied",
            "edit",
            "share",
            "copy",
            "done",
            "cancel",
            "clipboard"
        )
        private val COPY_WORD_REGEX = Regex(
            "(^|\\s)(copy|copied|copier|copiar|copia|copiare|kopieren|kopiëren|kopioi|kopiera|kopier|kopírovat|másolás|копировать|скопировать|копіювати|kopyala|kopyalama|salin|sao chép|chép)(\\s|$)",
            RegexOption.IGNORE_CASE
        )
        /**
         * Matched against normalized text, so entries must be lowercase with no edge punctuation.
         */
        private val COPY_LABELS = setOf(
            // English
            "copy", "copied", "copy text", "copy all", "copy link", "copy link address",
            "copy address", "copy to clipboard", "copy image", "copy photo", "copy url",
            "copy code", "copy message", "copy content", "copy value", "copy name",
            "copy number", "copy email", "copy phone", "copy id", "copy password",
            "copy username", "copy title", "copy description", "copy caption", "copy note",
            "copy snippet", "copy selection", "copy selected text", "copy highlighted text",
            "copy link text", "copy path", "copy file path", "copy as text", "copy as plain text",
            // French
            "copier", "copier le texte", "copier le lien", "copier l'adresse",
            // Spanish / Portuguese
            "copiar", "copiar texto", "copiar todo", "copiar enlace", "copiar dirección",
            // Italian
            "copia", "copia testo", "copia tutto", "copia link", "copiare", "copiare testo",
            // German / Dutch / Swedish / Finnish
            "kopieren", "text kopieren", "link kopieren", "kopie", "kopiëren",
            "tekst kopiëren", "kopioi", "kopioi teksti", "kopiera", "kopiera text",
            // Norwegian / Danish
            "kopier", "kopier tekst",
            // Czech, Hungarian
            "kopírovat", "kopírovat text", "másolás", "szöveg másolása",
            // Russian
            "копировать", "скопировать", "копировать текст", "скопировать текст",
            // Ukrainian
            "копіювати", "копіювати текст",
            // Turkish
            "kopyala", "kopyalama", "metni kopyala",
            // Indonesian / Malay
            "salin", "salin teks", "salinan",
            // Vietnamese
            "sao chép", "chép", "sao chép văn bản",
            // Greek
            "αντιγραφή", "αντιγραφή κειμένου",
            // Indic languages and Sinhala
            "कॉपी", "कॉपी करें", "प्रतिलिपि", "नकल", "কপি", "অনুলিপি", "ਕਾਪੀ", "કૉપિ",
            "કોપી", "କପି", "କପି କରନ୍ତୁ", "காப்பி", "நகலெடு", "కాపీ", "నకలు",
            "ಕಾಪಿ", "ನಕಲಿಸು", "കോപ്പി", "പകർത്തുക", "පිටපත්", "පිටපත් කරන්න",
            // Other Asian scripts, Urdu and Arabic
            "ကူးယူ", "ကူးယူပါ", "ចម្លង", "ຄັດລອກ", "көшіру", "хуулбарлах",
            "འདྲ་བཤུས", "کاپی", "نقل کریں", "نسخ", "انسخ", "نسخ النص", "كوبي",
            // Japanese, Korean, Chinese
            "コピー", "コピーする", "テキストをコピー", "リンクをコピー",
            "복사", "복사하기", "텍스트 복사", "링크 복사",
            "复制", "複製", "拷贝", "拷貝", "复制文本", "複製文字",
            "复制全部", "复制链接", "複製連結"
        )
        /**
         * Matched anywhere in the label, with no word boundary required.
         */
        private val COPY_SUBSTRINGS = listOf(
            "复制", "複製", "拷贝", "拷貝", "コピー", "복사", "نسخ", "انسخ",
            "копир", "копію", "kopyala", "kopyalama", "salin", "sao chép", "chép",
            "คัดลอก", "පිටපත්", "ကူးယူ", "ចម្លង", "ຄັດລອກ", "көшір", "хуулбар",
            "འདྲ་བཤུས", "कॉपी", "प्रतिलिपि", "नकल", "காப்பி", "நகலெடு",
            "కాపీ", "నకలు", "ನಕಲಿಸು", "പകർത്തുക",
            "কপি", "অনুলিপি", "ਕਾਪੀ", "કૉપિ", "કોપી", "କପି", "کاپی", "نقل"
        )

        /** Last-created instance; set in onServiceConnected, cleared in onDestroy. */
        @Volatile private var instance: TranslateAccessibilityService? = null

        /** True if this app's accessibility service is enabled in system Settings. */
        fun isEnabled(context: Context): Boolean {
            // Any enabled service from this package counts, whatever its class.
            val manager = context.getSystemService(AccessibilityManager::class.java) ?: return false
            return try {
                // FEEDBACK_ALL_MASK lists enabled services of every feedback type.
                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .any { it.resolveInfo?.serviceInfo?.packageName == context.packageName }
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Does nothing while the service is not running.
         */
        fun hidePopup() {
            instance?.overlay?.hide()
        }

        fun showPreview(context: Context) {
            val service = instance
            if (service == null) {
                Toast.makeText(context, R.string.toast_enable_accessibility, Toast.LENGTH_SHORT).show()
                return
            }
            service.showPreview()
        }

        /** Schedules a clipboard probe on the running service; used by the test button. */
        fun scheduleTestProbe(context: Context, delayMs: Long) {
            val service = instance
            if (service == null) {
                Toast.makeText(context, R.string.toast_enable_accessibility, Toast.LENGTH_SHORT).show()
                return
            }
            service.scheduleTestProbe(delayMs)
        }
    }
}
