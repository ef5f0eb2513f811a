package pro.norritix.desktop

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Frame
import java.awt.Window
import kotlin.math.roundToInt
import pro.norritix.shared.Log

/**
 * A coloured ring drawn around the window or monitor being shared, on Windows.
 *
 * The ring is its own click-through window, clipped to a ring-shaped region
 * and kept out of screen captures.
 */
object ShareFrame {

    /**
     * Pixels at 96 DPI; scaled per window.
     */
    private const val THICKNESS = 5
    private const val CORNER = 8

    // Ring colour.
    private const val COLOR = 0x59C734   // 0x00BBGGRR

    private const val CLASS_NAME = "NorritixShareFrame"

    @Volatile private var thread: Thread? = null
    @Volatile private var target: Target? = null
    @Volatile private var running = false

    private var classRegistered = false

    // Held in a field so the callback stays reachable while the window class
    // uses it.
    private val wndProc = WinUser.WindowProc { h, m, w, l ->
        User32.INSTANCE.DefWindowProc(h, m, w, l)
    }

    // A borderless popup; the extended styles make it click-through and keep
    // it from taking focus.
    private const val WS_POPUP = Int.MIN_VALUE
    /**
     * Keeps the frame off the taskbar and the task switcher.
     */
    private const val WS_EX_TOOLWINDOW = 0x80

    /**
     * Draw the frame around a window. Does nothing off Windows.
     */
    fun show(windowId: Long) = start(Target(windowId, isWindow = true))

    /**
     * Draw the frame along the edge of the monitor being shared. Does nothing
     * off Windows.
     */
    fun showScreen(screenId: Long) = start(Target(screenId, isWindow = false))

    private fun start(t: Target) {
        if (!Platform.isWindows()) return
        // Target is a data class, so the same id and kind already shown is a no-op.
        if (thread != null && target == t) return
        hide()
        target = t
        running = true
        val th = Thread({
            // Failures are logged rather than left to end the thread.
            try { loop(t) } catch (e: Throwable) { Log.w(TAG, "frame failed: ${e.message}") }
        }, "share-frame").apply {
            isDaemon = true
        }
        thread = th
        th.start()
    }

    fun hide() {
        running = false
        // Give the frame thread a moment to destroy its window.
        thread?.let { if (it !== Thread.currentThread()) runCatching { it.join(1000) } }
        // Cleared even if the join timed out; the old thread then stops at its next current()
        // check.
        thread = null
        target = null
    }

    private fun loop(target: Target) {
        val u = User32.INSTANCE
        val instance = Kernel32.INSTANCE.GetModuleHandle(null)

        if (!classRegistered) {
            val wc = WinUser.WNDCLASSEX().apply {
                hInstance = instance
                lpszClassName = CLASS_NAME
                lpfnWndProc = wndProc
                // The brush fills the whole client area; the region decides which part shows.
                hbrBackground = Gdi32Ext.INSTANCE.CreateSolidBrush(COLOR)
            }
            // Stays false on failure, so the next start tries to register again.
            classRegistered = (u.RegisterClassEx(wc)?.toInt() ?: 0) != 0
        }

        // Starts at 1x1 and hidden; SetWindowPos later sizes, places and shows it.
        val hwnd = u.CreateWindowEx(
            WS_EX_LAYERED or WS_EX_TRANSPARENT or WS_EX_TOOLWINDOW or
                WS_EX_NOACTIVATE,
            CLASS_NAME, "", WS_POPUP,
            0, 0, 1, 1, null, null, instance, null,
        ) ?: run {
            Log.w(TAG, "CreateWindowEx failed (${Native.getLastError()})")
            return
        }
        // Fully opaque; the window region decides which pixels are drawn.
        u.SetLayeredWindowAttributes(hwnd, 0, 0xFF.toByte(), LWA_ALPHA)

        // Kept out of captures so the ring does not show in the shared picture.
        runCatching { User32Ext.INSTANCE.SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE) }

        Log.i(TAG, "frame on ${if (target.isWindow) "window" else "screen"} ${target.id}")
        try {
            if (target.isWindow) followWindow(hwnd, target.id) else lineScreen(hwnd, target.id)
        } finally {
            // Runs even when the follow or screen loop throws, so the window never outlives its
            // loop.
            u.DestroyWindow(hwnd)
            Log.i(TAG, "frame removed")
        }
    }

    /**
     * Checking the thread as well as the flag stops an old loop whose join timed out once a new
     * start() has put a different thread in the field, even though running is true again.
     */
    private fun current(): Boolean = running && thread === Thread.currentThread()

    // Handle whatever messages are queued for the frame window.
    private fun pump(msg: WinUser.MSG) {
        val u = User32.INSTANCE
        while (u.PeekMessage(msg, null, 0, 0, PM_REMOVE)) {
            u.TranslateMessage(msg)
            u.DispatchMessage(msg)
        }
    }

    private fun followWindow(frame: HWND, windowId: Long) {
        val u = User32.INSTANCE
        // The id is the raw window handle value.
        val targetHwnd = HWND(Pointer(windowId))
        val msg = WinUser.MSG()

        var last = IntArray(5) { Int.MIN_VALUE }
        var visible = false

        while (current()) {
            pump(msg)

            // The target window is gone.
            if (!u.IsWindow(targetHwnd)) break

            // Hidden, minimised or cloaked windows get no frame.
            val hidden = !u.IsWindowVisible(targetHwnd) ||
                User32Ext.INSTANCE.IsIconic(targetHwnd) || cloaked(targetHwnd)
            if (hidden) {
                if (visible) {
                    u.ShowWindow(frame, SW_HIDE)
                    visible = false
                }
            } else {
                // The DWM bounds rather than GetWindowRect: GetWindowRect
                // includes the invisible resize border around the window.
                val r = visibleBounds(targetHwnd)

                // The ring sits just outside the window's edge.
                val dpi = runCatching { User32Ext.INSTANCE.GetDpiForWindow(targetHwnd) }.getOrDefault(96).takeIf { it > 0 } ?: 96
                // Thickness scales with DPI but never drops below 3. At 144 DPI, 5 * 1.5 = 7.5
                // rounds to 8.
                val t = maxOf(3, (THICKNESS * dpi / 96f).roundToInt())
                val x = r.left - t
                val y = r.top - t
                // A window at (100,100) sized 800x600 with t = 5 gives a frame at (95,95) sized
                // 810x610.
                val w = r.right - r.left + 2 * t
                val h = r.bottom - r.top + 2 * t

                // The region is relative to the window, so a move alone needs no rebuild. The
                // Int.MIN_VALUE start values make the first pass always build and place the ring.
                if (w != last[2] || h != last[3] || t != last[4]) {
                    setRing(frame, w, h, t, corner = (CORNER * dpi / 96f).roundToInt())
                }

                // The frame goes directly above the target rather than on
                // top of everything. It is only repositioned when it moved,
                // was hidden or lost its place in the z-order.
                val above = u.GetWindow(targetHwnd, WinDef.DWORD(GW_HWNDPREV.toLong()))
                // The raw handle values are compared, so the check holds only when the frame is
                // the window directly above the target.
                val zOk = above != null && Pointer.nativeValue(above.pointer) == Pointer.nativeValue(frame.pointer)
                val moved = x != last[0] || y != last[1] || w != last[2] || h != last[3]
                if (!zOk || moved || !visible) {
                    // Below the window currently above the target, unless that
                    // one is topmost; otherwise at the top of the normal band.
                    val after = when {
                        // With SWP_NOZORDER set below, this value is ignored.
                        zOk -> null
                        // Placing the frame after that window puts it straight above the target.
                        above != null && (
                            u.GetWindowLong(above, GWL_EXSTYLE) and WS_EX_TOPMOST
                        ) == 0 -> above
                        else -> HWND(Pointer(0))   // HWND_TOP
                    }
                    u.SetWindowPos(
                        frame, after, x, y, w, h,
                        SWP_NOACTIVATE or SWP_SHOWWINDOW or
                            (if (zOk) SWP_NOZORDER else 0),
                    )
                    visible = true
                }
                last = intArrayOf(x, y, w, h, t)
            }

            // About 30 checks a second.
            Thread.sleep(33)
        }
    }

    /**
     * Mark the whole monitor being shared.
     *
     * The ring is only rebuilt when the monitor's size or the thickness
     * changes.
     */
    private fun lineScreen(frame: HWND, screenId: Long) {
        val u = User32.INSTANCE
        val msg = WinUser.MSG()

        // Our own windows are kept out of the capture while the screen is
        // shared, and put back afterwards.
        val excluded = HashSet<Long>()
        try {
        var last = IntArray(5) { Int.MIN_VALUE }
        var logged = false

        while (current()) {
            pump(msg)
            // Called on every tick so windows opened during sharing are excluded too.
            excludeOwnWindows(excluded)

            val m = monitorRect(screenId)
            if (m == null) {
                u.ShowWindow(frame, SW_HIDE)
            } else {
                if (!logged) {
                    Log.i(TAG, "screen $screenId = monitor (${m.left},${m.top})-(${m.right},${m.bottom})")
                    logged = true
                }
                // This reads the DPI where the frame now sits. Once it moves to the monitor, a
                // different value changes t and rebuilds the ring.
                val dpi = runCatching { User32Ext.INSTANCE.GetDpiForWindow(frame) }.getOrDefault(96).takeIf { it > 0 } ?: 96
                val t = maxOf(3, (THICKNESS * dpi / 96f).roundToInt())
                val x = m.left; val y = m.top
                // RECT right and bottom are exclusive, so the difference is the size.
                val w = m.right - m.left; val h = m.bottom - m.top

                if (w != last[2] || h != last[3] || t != last[4]) {
                    // Square corners: a screen edge is a straight line.
                    setRing(frame, w, h, t, corner = 0, inside = true)
                }

                // TOPMOST: a ring behind the windows covering the screen
                // would not be seen.
                u.SetWindowPos(
                    frame, HWND(Pointer(HWND_TOPMOST)),
                    x, y, w, h,
                    SWP_NOACTIVATE or SWP_SHOWWINDOW,
                )
                last = intArrayOf(x, y, w, h, t)
            }

            // About half a second, in slices so hide() is not kept waiting.
            repeat(15) { if (!current()) return@repeat; pump(msg); Thread.sleep(33) }
        }
        } finally {
            // Back in the captures.
            for (h in excluded) {
                // Each restore is wrapped on its own so one failure, such as a window already
                // closed, does not skip the rest.
                runCatching { User32Ext.INSTANCE.SetWindowDisplayAffinity(HWND(Pointer(h)), WDA_NONE) }
            }
            if (excluded.isNotEmpty()) Log.i(TAG, "${excluded.size} Norritix window(s) back in captures")
        }
    }

    private fun excludeOwnWindows(done: MutableSet<Long>) {
        // Every displayable AWT window of this application.
        for (w in Window.getWindows()) {
            if (!w.isDisplayable) continue
            val h = runCatching { Native.getWindowPointer(w) }.getOrNull()?.let(Pointer::nativeValue) ?: continue
            // add() returns false for windows already excluded, so each is set only once.
            if (h == 0L || !done.add(h)) continue

            val ok = runCatching {
                User32Ext.INSTANCE.SetWindowDisplayAffinity(HWND(Pointer(h)), WDA_EXCLUDEFROMCAPTURE)
            }.getOrDefault(false)
            if (!ok) {
                val title = (w as? Frame)?.title.orEmpty()
                Log.w(TAG, "could not exclude window '$title' from the capture")
            }
            // Not remembered on failure, so the next tick retries.
            if (!ok) done.remove(h)
        }
    }

    private fun monitorRect(screenId: Long): WinDef.RECT? {
        val monitors = ArrayList<Pair<String, WinDef.RECT>>()
        val proc = WinUser.MONITORENUMPROC { hMon, _, _, _ ->
            val info = WinUser.MONITORINFOEX()
            if (User32.INSTANCE.GetMonitorInfo(hMon, info).booleanValue()) {
                monitors.add(Native.toString(info.szDevice) to WinDef.RECT().apply {
                    left = info.rcMonitor.left; top = info.rcMonitor.top
                    right = info.rcMonitor.right; bottom = info.rcMonitor.bottom
                })
            }
            // A non-zero return keeps the enumeration going.
            1
        }
        User32.INSTANCE.EnumDisplayMonitors(null, null, proc, null)
        // Null makes the caller hide the frame until a monitor is found.
        if (monitors.isEmpty()) return null
        // With one monitor there is nothing to choose.
        if (monitors.size == 1) return monitors[0].second

        // Match by device name first; the index into the enumeration is the
        // fallback.
        val dev = DisplayDevice()
        // The 0..63 range keeps toInt() and the device index small. Adapter names from this call
        // are matched against each monitor's device name.
        if (screenId in 0..63 && User32Ext.INSTANCE.EnumDisplayDevicesW(null, screenId.toInt(), dev, 0)) {
            val name = Native.toString(dev.DeviceName)
            monitors.firstOrNull { it.first.equals(name, ignoreCase = true) }?.let { return it.second }
        }
        // An index out of range gives null, as with no monitors.
        return monitors.getOrNull(screenId.toInt())?.second
    }

    /**
     * Clip the window to a ring of thickness [t]: square when [inside] is
     * set, otherwise with rounded corners of radius [corner].
     */
    private fun setRing(frame: HWND, w: Int, h: Int, t: Int, corner: Int, inside: Boolean = false) {
        val g = GDI32.INSTANCE
        // The outer ellipse uses radius corner + t so its curve shares a centre with the hole's
        // radius-corner curve, keeping the ring t wide round the bends. At 96 DPI that is 26
        // against 16. The +1 is there because a rounded region leaves out its right and bottom
        // edge.
        val big = if (inside) g.CreateRectRgn(0, 0, w, h) else g.CreateRoundRectRgn(0, 0, w + 1, h + 1, 2 * (corner + t), 2 * (corner + t))

        // The hole is inset by the thickness; its corner ellipse is based on
        // the corner radius alone.
        val hole = if (inside) g.CreateRectRgn(t, t, w - t, h - t) else g.CreateRoundRectRgn(t, t, w - t + 1, h - t + 1, 2 * corner, 2 * corner)

        // CombineRgn writes into an existing region, so an empty one is made first.
        val ring = g.CreateRectRgn(0, 0, 0, 0)
        g.CombineRgn(ring, big, hole, RGN_DIFF)
        g.DeleteObject(big); g.DeleteObject(hole)
        // After which the system owns `ring`.
        User32.INSTANCE.SetWindowRgn(frame, ring, true)
    }

    /** Frame bounds, minus the invisible resize border around the window. */
    private fun visibleBounds(hwnd: HWND): WinDef.RECT {
        val r = WinDef.RECT()
        // Falls back to GetWindowRect when DWM does not answer.
        val ok = runCatching {
            // Zero is S_OK; any other result falls back to GetWindowRect.
            DwmApi.INSTANCE.DwmGetWindowAttribute(hwnd, DWMWA_EXTENDED_FRAME_BOUNDS, r, r.size()) == 0
        }.getOrDefault(false)
        if (!ok) User32.INSTANCE.GetWindowRect(hwnd, r)
        return r
    }

    /**
     * Whether DWM reports the window as cloaked.
     */
    private fun cloaked(hwnd: HWND): Boolean = runCatching {
        val v = IntByReference()
        // The cloaked attribute is a 4-byte DWORD; any non-zero value means cloaked.
        DwmApi.INSTANCE.DwmGetWindowAttribute(hwnd, DWMWA_CLOAKED, v, 4) == 0 && v.value != 0
    }.getOrDefault(false)

    @Structure.FieldOrder("cb", "DeviceName", "DeviceString", "StateFlags", "DeviceID", "DeviceKey")
    class DisplayDevice : Structure() {
        @JvmField var cb = 0
        @JvmField var DeviceName = CharArray(32)
        @JvmField var DeviceString = CharArray(128)
        @JvmField var StateFlags = 0
        @JvmField var DeviceID = CharArray(128)
        @JvmField var DeviceKey = CharArray(128)
        // Windows reads cb as the structure size before filling it. With two-byte chars that is
        // 840 bytes.
        init { cb = size() }
    }

    private interface DwmApi : StdCallLibrary {
        /** The RECT form, for the frame bounds. */
        fun DwmGetWindowAttribute(hwnd: HWND, attribute: Int, value: WinDef.RECT, size: Int): Int

        /** The int form, for the cloaked flag. */
        fun DwmGetWindowAttribute(hwnd: HWND, attribute: Int, value: IntByReference, size: Int): Int

        companion object {
            val INSTANCE: DwmApi by lazy { Native.load("dwmapi", DwmApi::class.java) }
        }
    }

    private interface Gdi32Ext : StdCallLibrary {
        fun CreateSolidBrush(color: Int): WinDef.HBRUSH

        companion object {
            val INSTANCE: Gdi32Ext by lazy { Native.load("gdi32", Gdi32Ext::class.java) }
        }
    }

    private data class Target(val id: Long, val isWindow: Boolean)

    private interface User32Ext : StdCallLibrary {
        fun SetWindowDisplayAffinity(hwnd: HWND, affinity: Int): Boolean
        fun GetDpiForWindow(hwnd: HWND): Int
        fun IsIconic(hwnd: HWND): Boolean
        fun EnumDisplayDevicesW(device: String?, index: Int, dd: DisplayDevice, flags: Int): Boolean

        companion object {
            val INSTANCE: User32Ext by lazy {
                Native.load("user32", User32Ext::class.java, W32APIOptions.UNICODE_OPTIONS)
            }
        }
    }

    // user32
    private const val WS_EX_LAYERED = 0x00080000
    private const val WS_EX_TRANSPARENT = 0x00000020

    private const val WS_EX_NOACTIVATE = 0x08000000
    private const val WS_EX_TOPMOST = 0x00000008
    private const val GWL_EXSTYLE = -20
    private const val LWA_ALPHA = 0x02
    private const val WDA_EXCLUDEFROMCAPTURE = 0x00000011
    private const val WDA_NONE = 0x00000000

    /**
     * Passed as a pointer value of -1.
     */
    private const val HWND_TOPMOST = -1L

    private const val GW_HWNDPREV = 3
    private const val PM_REMOVE = 1
    private const val SW_HIDE = 0
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_SHOWWINDOW = 0x0040
    private const val RGN_DIFF = 4

    // DWM window attributes.
    private const val DWMWA_EXTENDED_FRAME_BOUNDS = 9
    private const val DWMWA_CLOAKED = 14

    private const val TAG = "ShareFrame"
}
