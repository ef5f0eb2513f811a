package pro.norritix.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.norritix.shared.ChatManager

/**
 * Starts the mirror coroutines, each in its own child job of this scope,
 * in a fixed order.
 */
internal suspend fun CoroutineScope.runMirrorEngine() {
    // Each launch returns at once, so this function ends without waiting for any task, and all
    // tasks run concurrently. With a plain Job, an exception in one task cancels this scope and
    // every sibling mirror task.
    launch { mirrorTask1() }
    launch { mirrorTask2() }
    launch { mirrorTask3() }
    launch { mirrorTask4() }
    launch { mirrorTask5() }
    launch { mirrorTask6() }
    launch { mirrorTask7() }
    launch { mirrorTask8() }

    // Chat notices from the shared layer.
    launch { ChatManager.notices.collect(mirrorNoticeCollector) }

    // The notice collector above holds the ninth place in the launch order.
    launch { mirrorTask10() }
    launch { mirrorTask11() }
    launch { mirrorTask12() }
    launch { mirrorTask13() }
    launch { mirrorTask14() }
    launch { mirrorTask15() }
    launch { mirrorTask16() }
    launch { mirrorTask17() }
    launch { mirrorTask18() }
    launch { mirrorTask19() }
    launch { mirrorTask20() }
    launch { mirrorTask21() }
    launch { mirrorTask22() }
    launch { mirrorTask23() }
    launch { mirrorTask24() }
    launch { mirrorTask25() }
    launch { mirrorTask26() }
    launch { mirrorTask27() }
    launch { mirrorTask28() }
    launch { mirrorTask29() }
    launch { mirrorTask30() }
    launch { mirrorTask31() }
    launch { mirrorTask32() }
    launch { mirrorTask33() }
    launch { mirrorTask34() }
    launch { mirrorTask35() }
    launch { mirrorTask36() }
    launch { mirrorTask37() }
    launch { mirrorTask38() }
    launch { mirrorTask39() }
    launch { mirrorTask40() }
    launch { mirrorTask41() }
    launch { mirrorTask42() }
    launch { mirrorTask43() }
    launch { mirrorTask44() }
    launch { mirrorTask45() }
}
