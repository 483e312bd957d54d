package com.tortavex

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog

/**
 * Forwards a tap inside the edit dialog, with every captured field, radio control and the dialog
 * itself, to onEditDialogClick together with the tapped view.
 */
class MainActivityEditClickListener(
    private val firstText: EditText,
    private val secondText: EditText,
    private val thirdText: EditText,
    private val fourthText: EditText,
    private val radioGroup: RadioGroup,
    private val firstRadio: RadioButton,
    private val secondRadio: RadioButton,
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        onEditDialogClick(
            firstText,
            secondText,
            thirdText,
            fourthText,
            radioGroup,
            firstRadio,
            secondRadio,
            activity,
            dialog,
            view
        )
    }
}
