/*
 * Forwards a click to onEditDialogClick with the four start and end time fields, the radio group
 * with its muted and allowed buttons, the activity and the dialog, all captured at construction,
 * plus the clicked view. It has no logic or state of its own.
 */
package com.tortavex

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog

class MainActivityEditClickListener(
    private val startHourText: EditText,
    private val startMinuteText: EditText,
    private val endHourText: EditText,
    private val endMinuteText: EditText,
    private val radioGroup: RadioGroup,
    private val mutedRadio: RadioButton,
    private val allowedRadio: RadioButton,
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        onEditDialogClick(
            startHourText,
            startMinuteText,
            endHourText,
            endMinuteText,
            radioGroup,
            mutedRadio,
            allowedRadio,
            activity,
            dialog,
            view
        )
    }
}
