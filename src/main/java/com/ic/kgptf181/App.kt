package com.ic.kgptf181

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        fromK = resources.getBoolean(R.bool.fromK)
        Utils.init(this)
        MMKV.initialize(this)
        org.xutils.x.Ext.init(this)
    }

    companion object {
        /** The K flavour: its verify endpoint and the game screen's floating drawer. */
        @JvmStatic
        var fromK = false
    }
}
