// Stand-ins for Compose foundation's clickable node and focusable node.
package gestures

import chain.ChainNode

class ClickableNode(@JvmField var onClick: () -> Unit) : ChainNode()

class FocusableNode : ChainNode()
