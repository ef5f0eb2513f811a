// A stand-in for a map tile server (slippy-map PNG tiles), for development and tests: plain JDK HTTP,
// every tile generated on request, one solid colour with its "z/x/y" written on it.
package pro.norritix.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** Serves GET /{z}/{x}/{y}.png as 256 px tiles; anything else, or x/y outside zoom z, answers 404. */
class TileServer(port: Int = 0) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(port), 0)
    val port: Int get() = http.address.port
    /** The address template Tiles reads from NORRITIX_TILE_URL / norritix.tile.url. */
    val urlTemplate: String get() = "http://localhost:$port/{z}/{x}/{y}.png"

    init {
        http.createContext("/") { ex ->
            try {
                val m = Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(ex.requestURI.path)
                val (z, x, y) = m?.destructured?.toList()?.map { it.toInt() } ?: listOf(-1, 0, 0)
                if (ex.requestMethod != "GET" || z !in 0..30 || x >= (1 shl z) || y >= (1 shl z)) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    val png = tile(z, x, y)
                    ex.responseHeaders.add("Content-Type", "image/png")
                    ex.sendResponseHeaders(200, png.size.toLong())
                    ex.responseBody.write(png)
                }
            } finally { ex.close() }
        }
    }

    fun start(): TileServer = apply { http.start() }
    fun stop() = http.stop(0)

    /** The PNG of tile z/x/y: a colour from its numbers, a thin border and the label in the middle. */
    fun tile(z: Int, x: Int, y: Int): ByteArray {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(((z * 7 + x * 3 + y * 5) % 24) / 24f, 0.45f, 0.8f)
        g.fillRect(0, 0, 256, 256)
        g.color = Color.DARK_GRAY
        g.drawRect(0, 0, 255, 255)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 22)
        val label = "$z/$x/$y"
        g.drawString(label, (256 - g.fontMetrics.stringWidth(label)) / 2, 136)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("NORRITIX_TILE_PORT")?.toInt() ?: 8788
    val server = TileServer(port).start()
    println("Map tile server stand-in on ${server.urlTemplate}")
    Thread.currentThread().join()
}
