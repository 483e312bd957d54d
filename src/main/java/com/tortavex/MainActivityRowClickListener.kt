/*
 * Forwards a row click to onListRowClick with the item list, the shared Ref.IntRef for the open
 * row, this row's index, its open button and panel, and the activity.
 */
package com.tortavex

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class MainActivityRowClickListener(
    private val list: List<HsfRssItem>,
    private val openRow: Ref.IntRef,
    private val index: Int,
    private val openButton: Button,
    private val panel: LinearLayout,
    private val activity: MainActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        onListRowClick(list, openRow, index, openButton, panel, activity, view)
    }
}
