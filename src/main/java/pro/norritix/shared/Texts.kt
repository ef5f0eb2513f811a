package pro.norritix.shared

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Translates the English [text] into the app language (the English text is the key; a missing key stays
 * English), then fills the {0}, {1}… placeholders with [args] (null → "").
 */
fun L(text: String, vararg args: Any?): String {
    val language = AppLanguageStore.languageFlow.value
    val t = if (language == AppLanguage.ENGLISH) text else Translations.table(language)[text] ?: text
    return args.foldIndexed(t) { i, s, a -> s.replace("{$i}", a?.toString() ?: "") }
}

/**
 * Friend or contact wording: [text] when the app speaks of friends, else [alt]; without [alt], the friend
 * words of [text] become contact words.
 */
fun W(text: String, alt: String = text): String = when {
    Wording.useFriend -> text
    alt != text -> alt
    else -> contactWords.fold(text) { s, (re, to) -> re.replace(s, to) }
}

private val contactWords = listOf(
    Regex("\\bfriend(s?)\\b") to "contact$1", Regex("\\bFriend(s?)\\b") to "Contact$1",
    Regex("\\b([Cc])et(?:te)? amie?\\b") to "$1e contact", Regex("\\bami(e?)(s?)\\b") to "contact$2", Regex("\\bAmi(e?)(s?)\\b") to "Contact$2",
)

/** Whether the app speaks of "friends" (default) or of "contacts". */
object Wording {
    private val state by lazy { MutableStateFlow(Settings.read().optBoolean("useFriend", true)) }
    var useFriend: Boolean
        get() = state.value
        set(value) {
            Settings.put("useFriend", value)
            state.value = value
        }
    val useFriendFlow: StateFlow<Boolean> get() = state
}

enum class AppLanguage(val code: String, val label: String) {
    ENGLISH("en", "English"), FRENCH("fr", "Français");

    val locale: Locale get() = Locale.forLanguageTag(code)
}

/** The app language, persisted in settings.json. */
object AppLanguageStore {
    private val state by lazy { MutableStateFlow(stored()) }
    val languageFlow: StateFlow<AppLanguage> get() = state

    /** Loads the stored language. */
    fun start() {
        state.value = stored()
    }

    fun set(language: AppLanguage) {
        Settings.put("language", language.code)
        state.value = language
    }

    private fun stored(): AppLanguage =
        Settings.read().optString("language").let { c -> AppLanguage.entries.firstOrNull { it.code == c } } ?: AppLanguage.ENGLISH
}

/** Translation tables, read once per language from /i18n/<code>.properties (UTF-8, "English = translation"). */
private object Translations {
    private val tables = ConcurrentHashMap<AppLanguage, Map<String, String>>()

    fun table(language: AppLanguage): Map<String, String> = tables.getOrPut(language) {
        val stream = Translations::class.java.getResourceAsStream("/i18n/${language.code}.properties")
            ?: return@getOrPut emptyMap()
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.filter { !it.startsWith("#") && " = " in it }
                .associate { it.substringBefore(" = ") to it.substringAfter(" = ").replace("\\n", "\n") }
        }
    }
}

/** settings.json: wording and language. */
internal object Settings {
    private val file = JsonFile("settings.json")

    fun read(): JSONObject = file.readObject()

    @Synchronized
    fun put(key: String, value: Any) {
        file.write(read().put(key, value))
    }
}
