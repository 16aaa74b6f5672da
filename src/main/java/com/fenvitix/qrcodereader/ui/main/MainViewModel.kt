/*
 * Relays a camera-start signal through a LiveData; only the one returned by the latest
 * startCamera() call gets posted by performStartCamera().
 */
package com.fenvitix.qrcodereader.ui.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {
    //region fields
    private var startCamera: MutableLiveData<*>? = null
    //endregion

    //region Public Methods
    fun startCamera(): MutableLiveData<*> {
        val data = MutableLiveData<Any?>()
        startCamera = data
        return data
    }

    fun performStartCamera() {
        startCamera?.value = null
    }
    //endregion

}
