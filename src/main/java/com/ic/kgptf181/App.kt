/*
 * Prepares the process at start: it reads the flavour flag from resources, initialises the
 * utility, MMKV and xUtils libraries and the X5 web engine, and then warms the web view pool.
 */
package com.ic.kgptf181

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.ic.kgptf181.web.WebViewPool
import com.tencent.mmkv.MMKV
import com.tencent.smtt.sdk.QbSdk

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        fromK = resources.getBoolean(R.bool.fromK)
        Utils.init(this)
        MMKV.initialize(this)
        org.xutils.x.Ext.init(this)
        // Both X5 callbacks are empty, so the web view pool below is initialised without waiting
        // for the X5 core to finish.
        QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {}
            override fun onViewInitFinished(success: Boolean) {}
        })
        WebViewPool.getInstance().initialize(this)
    }

    companion object {
        /** The K flavour: its verify endpoint and the game screen's floating drawer. */
        @JvmStatic
        var fromK = false
    }
}
