// Stand-ins for Compose UI's Android platform: the owner view's services (AndroidComposeView;
// s1.v_2 points at it), and the view a layer draws in and its container.
package platform

import graphics.LayerProvider

typealias PlatformLayer = android.view.View
typealias PlatformContainer = android.view.ViewGroup

class PlatformOwner {
    @JvmField var graphicsContext: LayerProvider? = null
    @JvmField var androidViewsHandler: Any? = null
    @JvmField var dragAndDropManager: Any? = s1.n1_2()
    @JvmField val snapshotObserver = r1.f1_2()
}
