// Stand-in for the kit's result callback.
package com.taptap.sdk.kit.internal.callback

interface TapTapCallback<T> {
    fun onSuccess(result: T) {}

    fun onFail(exception: Exception) {}
}
