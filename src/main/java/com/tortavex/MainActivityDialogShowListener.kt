/*
 * Adapts the dialog's show event into one call to onDialogShow, passing the dialog, the start and
 * end hour and minute fields, the radio group with its muted and allowed buttons, the activity and
 * the DialogInterface that fired the event. It keeps no state beyond these references.
 */
package com.tortavex

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog

class MainActivityDialogShowListener(
    private val dialog: AlertDialog,
    private val startHourText: EditText,
    private val startMinuteText: EditText,
    private val endHourText: EditText,
    private val endMinuteText: EditText,
    private val radioGroup: RadioGroup,
    private val mutedRadio: RadioButton,
    private val allowedRadio: RadioButton,
    private val activity: MainActivity
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        onDialogShow(
            dialog,
            startHourText,
            startMinuteText,
            endHourText,
            endMinuteText,
            radioGroup,
            mutedRadio,
            allowedRadio,
            activity,
            dialogInterface
        )
    }
}
