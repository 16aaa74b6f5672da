// View bindings of layout/main_activity.xml and main_fragment.xml, written by hand (no Gradle here).
package com.fenvitix.qrcodereader.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentContainerView
import com.fenvitix.qrcodereader.R

class MainActivityBinding(val root: FragmentContainerView) {
    companion object {
        /**
         * Inflated without a parent, so no layout params come from one; the cast throws if the
         * layout's root is not a FragmentContainerView.
         */
        fun inflate(inflater: LayoutInflater) =
            MainActivityBinding(inflater.inflate(R.layout.main_activity, null) as FragmentContainerView)
    }
}

class MainFragmentBinding(val root: PreviewView) {
    /**
     * The same object as root, since the layout's root is the preview itself.
     */
    val previewView = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MainFragmentBinding {
            val root = inflater.inflate(R.layout.main_fragment, parent, false) as PreviewView
            // The view is attached by hand, and only when asked; with attachToParent true, parent
            // must not be null or the !! throws.
            if (attachToParent) parent!!.addView(root)
            return MainFragmentBinding(root)
        }
    }
}
