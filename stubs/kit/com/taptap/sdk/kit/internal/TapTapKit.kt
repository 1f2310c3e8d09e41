// Stand-in for the kit: keeps the context, starts Koin with the service stand-ins.
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.kit.internal.service.CoreService
import com.taptap.sdk.openlog.api.OpenLogService
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

object TapTapKit {
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
        if (GlobalContext.getOrNull() == null) {
            startKoin { modules(module { single { CoreService() }; single { OpenLogService() } }) }
        }
    }
}
