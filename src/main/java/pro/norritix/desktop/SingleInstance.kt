package pro.norritix.desktop

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import pro.norritix.shared.DesktopPlatform

/**
 * One running program per data folder: the first start holds a lock file there and listens on a
 * loopback port (written next to it); a later start hands its file arguments to that port and quits.
 */
object SingleInstance {
    private var lock: FileLock? = null

    /** True in the first instance; false after handing [args] to the running one (the caller exits). */
    @Synchronized
    fun acquire(args: Array<String>): Boolean {
        val dir = DesktopPlatform.dataDir
        val portFile = File(dir, "instance.port")
        val channel = FileChannel.open(File(dir, "instance.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // Another process holding the lock gives null; this process holding it already throws.
        val fileLock = runCatching { channel.tryLock() }.getOrNull()
        if (fileLock == null) {
            channel.close()
            handOver(portFile, args)
            return false
        }
        lock = fileLock
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        portFile.writeText(server.localPort.toString())
        thread(isDaemon = true, name = "single-instance") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                val paths = runCatching { client.use { it.getInputStream().bufferedReader().readLines() } }.getOrDefault(emptyList())
                SwingUtilities.invokeLater { SendTo.receive(paths, background = false) }
            }
        }
        return true
    }

    /** Sends the absolute paths, one a line; retries briefly while the first instance is still starting. */
    private fun handOver(portFile: File, args: Array<String>) {
        val text = args.joinToString("") { File(it).absolutePath + "\n" }
        repeat(20) {
            val port = runCatching { portFile.readText().trim().toInt() }.getOrNull()
            val sent = port != null && runCatching {
                Socket(InetAddress.getLoopbackAddress(), port).use { it.getOutputStream().write(text.toByteArray()) }
            }.isSuccess
            if (sent) return
            Thread.sleep(100)
        }
    }
}
