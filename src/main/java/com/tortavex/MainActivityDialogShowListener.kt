package com.tortavex

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog

/**
 * Forwards the dialog's show event, with the captured fields and radio controls, to onDialogShow,
 * so the setup runs only once the dialog is on screen and its views exist.
 */
class MainActivityDialogShowListener(
    private val dialog: AlertDialog,
    private val firstText: EditText,
    private val secondText: EditText,
    private val thirdText: EditText,
    private val fourthText: EditText,
    private val radioGroup: RadioGroup,
    private val firstRadio: RadioButton,
    private val secondRadio: RadioButton,
    private val activity: MainActivity
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        onDialogShow(
            dialog,
            firstText,
            secondText,
            thirdText,
            fourthText,
            radioGroup,
            firstRadio,
            secondRadio,
            activity,
            di
        )
    }
}
