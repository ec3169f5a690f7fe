/*
 * A helper for tests that runs the file browser screen through its real views instead of calling
 * the adapter. Each call to rows lays out the list first, so row, and through it tick, always see
 * the current rows.
 */
package com.mimenix.unzip.browser

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.mimenix.unzip.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives FileBrowserActivity as a user would: reads its rows, ticks, taps and presses. */
class BrowserScreen {
    /**
     * Built once for each BrowserScreen, so tests create it after their files are in place.
     */
    val activity: FileBrowserActivity = Robolectric.buildActivity(FileBrowserActivity::class.java).setup().get()

    fun rows(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.fileList)
        // The list has no child views until it is measured and laid out; 4000 px high fits all the
        // rows these tests make, and only rows that fit are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    /**
     * Child index matches row order because rows just laid the list out from the top.
     */
    fun row(name: String): View = activity.findViewById<RecyclerView>(R.id.fileList).getChildAt(rows().indexOf(name))

    /**
     * Clicking a box toggles it, so ticking a name twice unticks it.
     */
    fun tick(vararg names: String) = names.forEach { row(it).findViewById<CheckBox>(R.id.chkSelect).performClick() }

    fun button(id: Int): Button = activity.findViewById(id)

    /** Lets the dialogs' background tasks and what they post to the main thread run. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
