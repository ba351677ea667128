// Replacement for the action sheet library's callback, which no registry here serves.
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface

interface ActionSheetCallBack {
    /** The picked item and its index. */
    fun data(data: String, which: Int)
}
