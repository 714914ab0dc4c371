// Stand-ins for the transport runtime's setup: its config (a version) and the bundle of context,
// dependency and config it is built from.
package transport

import android.content.Context
import inject.Dependency

class Config(@JvmField val version: Int)

class ContextBundle(@JvmField val context: Context, @JvmField val dependency: Dependency, @JvmField val config: Config)
