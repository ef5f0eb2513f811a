package pro.norritix.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/** The app's Compose resources, written by hand (no Gradle resource generator); files in src/main/resources. */
object Res {
    object drawable
}

@OptIn(InternalResourceApi::class)
val Res.drawable.logo_norritix: DrawableResource by lazy {
    DrawableResource("drawable:logo_norritix", setOf(ResourceItem(setOf(), "logo_norritix.png", -1, -1)))
}
