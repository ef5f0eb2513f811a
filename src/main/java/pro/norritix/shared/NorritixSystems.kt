/*
 * Keeps the list of known servers in a state flow backed by systems.json, loaded lazily on first
 * use and rewritten through the synchronized save on every change. The built-in entry's url comes
 * from the setting when it is loaded and when it is read through defaultSystem or byId. Changing
 * the default, or the default's colour, bumps the theme counter. Changing the default also emits
 * on defaultChanged, while profile events fire only through notifyProfileChanged.
 */
package pro.norritix.shared

import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** A "Sovereign System": one server, with a name and a colour. */
data class NorritixSystem(
    val id: String,
    val name: String,
    val url: String,
    val colorHex: String,
    val isDefault: Boolean,
    val active: Boolean = true,
) {
    fun isActive(): Boolean = active
}

/**
 * The systems I know, persisted in systems.json. The built-in system "default" always exists; its url is
 * the setting norritix.system.url (property) / NORRITIX_SYSTEM_URL (env), whatever was stored.
 */
object NorritixSystems {
    const val DEFAULT_ID = "default"
    private val file = JsonFile("systems.json")
    private val state by lazy { MutableStateFlow(load()) }
    private val theme = MutableStateFlow(0)
    private val defaultEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    private val profileEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    val systems: StateFlow<List<NorritixSystem>> get() = state
    val themeVersion: StateFlow<Int> get() = theme
    val defaultChanged: SharedFlow<Unit> get() = defaultEvents
    val identityProfileChanged: SharedFlow<Unit> get() = profileEvents

    private fun settingUrl(): String =
        System.getProperty("norritix.system.url") ?: System.getenv("NORRITIX_SYSTEM_URL") ?: "http://localhost:8787"

    private fun NorritixSystem.live() = if (id == DEFAULT_ID) copy(url = settingUrl()) else this

    /**
     * Falls back to the built-in entry when none is flagged default; load always puts the built-in
     * entry first and remove never drops it.
     */
    fun defaultSystem(): NorritixSystem = (state.value.firstOrNull { it.isDefault } ?: state.value.first { it.id == DEFAULT_ID }).live()
    fun byId(id: String?): NorritixSystem? = state.value.firstOrNull { it.id == id }?.live()
    fun colorHexFor(systemId: String?): String = (byId(systemId) ?: defaultSystem()).colorHex
    /**
     * systemId is not consulted: every system yields the one identity's id, or null when there is
     * no profile.
     */
    fun myIdFor(systemId: String?): String? = if (Identity.hasProfile()) Identity.norritixId() else null
    fun capsuleSystems(): List<NorritixSystem> = state.value.filter { it.active }
    fun notifyProfileChanged() {
        profileEvents.tryEmit(Unit)
    }

    fun add(name: String, url: String, colorHex: String): NorritixSystem =
        NorritixSystem(UUID.randomUUID().toString(), name, url, colorHex, isDefault = false).also { s -> save(state.value + s) }

    /** Removes a system (not the built-in one); the built-in one becomes default when the default goes. */
    fun remove(id: String) {
        if (id == DEFAULT_ID) return
        // The default moves to the built-in entry before the filter, so removing the default never
        // leaves the list without one.
        val wasDefault = byId(id)?.isDefault == true
        if (wasDefault) setDefault(DEFAULT_ID)
        save(state.value.filter { it.id != id })
    }

    fun setDefault(id: String) {
        // Unknown ids and the current default are ignored, so a no-op bumps no theme and emits no
        // event.
        if (byId(id) == null || defaultSystem().id == id) return
        save(state.value.map { it.copy(isDefault = it.id == id) })
        theme.value++
        defaultEvents.tryEmit(Unit)
    }

    fun setActive(id: String, active: Boolean) = save(state.value.map { if (it.id == id) it.copy(active = active) else it })

    fun setColor(id: String, colorHex: String) {
        save(state.value.map { if (it.id == id) it.copy(colorHex = colorHex) else it })
        // Only the default system's colour drives the theme, so only then is the counter bumped.
        if (defaultSystem().id == id) theme.value++
    }

    /**
     * The flow and the file are updated together under one lock, so two saves cannot interleave
     * their writes.
     */
    @Synchronized
    private fun save(list: List<NorritixSystem>) {
        state.value = list
        file.write(JSONArray(list.map {
            JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("colorHex", it.colorHex)
                .put("isDefault", it.isDefault).put("active", it.active)
        }))
    }

    private fun load(): List<NorritixSystem> {
        val a = file.readArray()
        val stored = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            NorritixSystem(it.optString("id"), it.optString("name"), it.optString("url"), it.optString("colorHex", "#0063A9"),
                it.optBoolean("isDefault"), it.optBoolean("active", true))
        }.filter { it.id.isNotEmpty() }
        // A stored built-in entry keeps its name, colour and flags but takes the setting url; a
        // new one is default only when no stored entry claims it.
        val builtIn = stored.firstOrNull { it.id == DEFAULT_ID }?.live()
            ?: NorritixSystem(DEFAULT_ID, "Norritix", settingUrl(), "#0063A9", isDefault = stored.none { it.isDefault })
        val list = listOf(builtIn) + stored.filter { it.id != DEFAULT_ID }
        // Exactly one default is kept; zero or several flagged entries, e.g. two, reset the flag
        // onto the built-in entry alone.
        return if (list.count { it.isDefault } == 1) list else list.map { it.copy(isDefault = it.id == DEFAULT_ID) }
    }
}
