/*
 * A Robolectric ShadowProvider that adds no shadows and claims no packages. Its only job is its
 * reset hook, which blocks until QueuedWork has run every pending write.
 */
package com.ic.kgptf181

import android.app.QueuedWork
import javax.annotation.Priority
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider

/**
 * Runs, as each test ends, the SharedPreferences writes still queued, before Robolectric's own
 * reset (a provider of lower priority) drops them. X5 keeps one SharedPreferences for the whole run
 * and commits to it from its own thread while holding its config's lock: a dropped write leaves that
 * commit waiting forever, and the next test's App.onCreate (QbSdk.initX5Environment) blocks on the lock.
 */
@Priority(1)
class QueuedWriteFinisher : ShadowProvider {
    override fun reset(classTracker: ClassTracker?) = QueuedWork.waitToFinish()

    /**
     * Both lists are empty because the provider exists only for its reset hook and must not shadow
     * any class.
     */
    override fun getProvidedPackageNames(): Array<String> = emptyArray()

    override fun getShadows(): Collection<Map.Entry<String, String>> = emptyList()
}
