// Stand-in for rememberSaveable's holder: a save scope with its saver and current value.
package saveable

import saving.SaveScope
import saving.StateSaver

class SaveableEntry(@JvmField val saver: StateSaver, @JvmField var value: Any?) : SaveScope
