/*
 * Base for the app's dialogs: onCreate drops the title bar and lets the subclass build its content
 * in initLayout. It then gives the window a transparent background, no dim behind it, full width
 * and content height.
 */
package com.mimenix.unzip.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.mimenix.unzip.R

abstract class BaseDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before initLayout, which sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initLayout()
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    abstract fun initLayout()
}
