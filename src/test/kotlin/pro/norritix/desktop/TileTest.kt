/*
 * Starts a local tile server, points norritix.home and norritix.tile.url at it, then asks Tiles
 * for one tile. Once the image appears in Tiles.images under "3/4/2", built from the three
 * arguments in order, the test checks its width and that tiles/3/4/2.png in the cache holds
 * exactly the server's bytes.
 */
package pro.norritix.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import pro.norritix.shared.DesktopPlatform
import pro.norritix.stubs.TileServer

/** A tile asked for is fetched from the tile server stand-in, cached on disk and published. */
class TileTest {
    @Test fun requestedTileIsFetchedCachedAndPublished() {
        val server = TileServer().start()
        System.setProperty("norritix.home", Files.createTempDirectory("tiles").toString())
        System.setProperty("norritix.tile.url", server.urlTemplate)
        Tiles.request(3, 4, 2)
        val deadline = System.currentTimeMillis() + 5_000
        // Tiles.request returns before the fetch completes, so the test polls for up to 5 s.
        while (Tiles.images["3/4/2"] == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The published image is TILE pixels wide.
        assertEquals(TILE, Tiles.images["3/4/2"]?.width)
        val cached = File(DesktopPlatform.cacheDir, "tiles/3/4/2.png")
        assertTrue(cached.readBytes().contentEquals(server.tile(3, 4, 2)))
        server.stop()
    }
}
