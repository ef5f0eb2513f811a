package pro.norritix.desktop

import pro.norritix.shared.MeetingPrefill
import java.awt.image.BufferedImage
import java.io.File

/** Diálogos/overlays. */
sealed class Dialog {
    /**
     * Parameterless dialogs are singleton objects, so every request for the same one compares
     * equal. Data classes compare by their fields. ConfirmSend, SendLocation and CameraFor are
     * plain classes holding callbacks, so two instances with the same values are still unequal.
     */
    object AddByCode : Dialog()
    /** [exclude]: ids já neste call. */
    data class AddToCall(val exclude: Set<String>) : Dialog()
    /** Trocar o Sistema Soberano padrão. */
    object DefaultSystem : Dialog()
    /**
     * Like AddByCode, this carries no state; anything it shows must come from outside the dialog
     * value.
     */
    object Invite : Dialog()
    object CreateGroup : Dialog()
    /** Perfil do contato; fromChat=true ao abrir a partir do chat. */
    data class Profile(val norritixId: String, val fromChat: Boolean = false) : Dialog()
    /** Desamizar/excluir contato. */
    data class Unfriend(val norritixId: String, val name: String) : Dialog()
    /** Perfil do grupo; fromHistory=true quando aberto a partir do histórico. */
    data class GroupProfile(val groupId: Int, val fromChat: Boolean = false, val fromHistory: Boolean = false) : Dialog()
    /** Marcar reunião, com prefill opcional. */
    data class CreateMeeting(val prefill: MeetingPrefill? = null) : Dialog()
    /** Nova enquete; groupSend=true → destino grupo. */
    data class CreatePoll(val groupSend: Boolean) : Dialog()
    /** Encaminhar mensagem. */
    data class Forward(val message: UiMessage) : Dialog()
    /** Confirmação de envio de anexo pendente. */
    class ConfirmSend(
        val key: String,
        val name: String,
        val files: List<File> = emptyList(),
        val image: BufferedImage? = null,
        val initialText: String = "",
        val onSent: () -> Unit = {},
    ) : Dialog()
    /** Seletor de reação. */
    data class Reactions(val messageId: String) : Dialog()
    /** Compartilhar arquivos do desktop. */
    data class ShareFiles(val files: List<File>) : Dialog()
    /** Captura pela câmera. */
    object Camera : Dialog()
    /** Gravação de voz. */
    object Voice : Dialog()
    /** Envio da localização atual. */
    class SendLocation(
        val key: String,
        val name: String,
        val initialText: String = "",
        val onSent: () -> Unit = {},
    ) : Dialog()

    /** Câmera p/ um destino escolhido; onPhoto recebe a foto capturada. */
    class CameraFor(val onPhoto: (BufferedImage) -> Unit) : Dialog()
    /** Texto completo em popup. */
    data class FullText(val text: String) : Dialog()
    /** Imagem ampliada em popup. */
    data class ViewImage(val imageBase64: String) : Dialog()
    /** Explorador de Sistemas. */
    object Systems : Dialog()
    /** Preview do perfil do sistema. */
    object ProfilePreview : Dialog()
}
