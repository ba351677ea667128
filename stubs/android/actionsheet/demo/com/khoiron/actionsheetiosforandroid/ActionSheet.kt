// Replacement for the action sheet library, which no registry here serves: a dialog with a
// coloured title, the items and a coloured cancel entry.
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

class ActionSheet(private val context: Context, private val items: List<String>) {

    private var title = ""
    private var cancelTitle = "Cancel"
    private var colorTitle = Color.BLACK
    private var colorTitleCancel = Color.BLACK

    fun setTitle(title: String) = apply { this.title = title }

    fun setCancelTitle(cancelTitle: String) = apply { this.cancelTitle = cancelTitle }

    fun setColorTitle(color: Int) = apply { colorTitle = color }

    fun setColorTitleCancel(color: Int) = apply { colorTitleCancel = color }

    /** Shows the sheet; a pick calls back with the item and its index. */
    fun create(callBack: ActionSheetCallBack) {

        val coloredTitle = SpannableString(title)
        coloredTitle.setSpan(ForegroundColorSpan(colorTitle), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val dialog = AlertDialog.Builder(context)
            .setTitle(coloredTitle)
            .setItems(items.toTypedArray()) { _, which -> callBack.data(items[which], which) }
            .setNegativeButton(cancelTitle, null)
            .show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorTitleCancel)
    }
}
