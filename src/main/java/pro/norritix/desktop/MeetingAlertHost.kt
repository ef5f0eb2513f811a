package pro.norritix.desktop

import pro.norritix.shared.MeetingAlertNotifier
import pro.norritix.shared.MeetingAlerts

// Installe l'hote desktop des alertes de RDV : banniere + alarme audio.
// MeetingAlerts fait le suivi des RDV.
object MeetingAlertHost {

    fun install() {
        MeetingAlertNotifier.fire = { title, detail ->
            Banners.show?.invoke(title, detail, false)
            ToneLoop.alarm()
        }
        MeetingAlertNotifier.silence = { ToneLoop.stopAlarm() }
        // The hooks are set before tracking starts, so the first alert already reaches the banner
        // and the alarm.
        MeetingAlerts.start()
    }
}
