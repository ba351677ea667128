/*
 * Shows a dialog with two buttons, upgrade and watch ad, and passes each click to the hosting
 * activity through OnUpgradeFragmentInteractionListener. The lifecycle sets things up in a fixed
 * order. onAttach binds the listener and fails if the host does not implement the interface.
 * onCreate loads the icon typeface and dialog style, onCreateView inflates the layout, and
 * onViewCreated builds each button label with spans that use the typeface. onDetach drops the
 * listener, so clicks after that are ignored.
 */
package io.valdara.videotomp3

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import io.valdara.videotomp3.spans.CenterVerticalSpan
import io.valdara.videotomp3.spans.CircleBackgroundSpan
import io.valdara.videotomp3.spans.CustomTypefaceSpan

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [UpgradeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UpgradeFragment : DialogFragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Stays null until onCreate loads it, and onViewCreated depends on it already being set.
     */
    var fontAwesomeTypeface: Typeface? = null

    /**
     * Holds the host activity between onAttach and onDetach.
     */
    private var listener: OnUpgradeFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // activity!! throws if the fragment is not attached. The load must finish before
        // onViewCreated, because the icon spans read this typeface.
        fontAwesomeTypeface = Typeface.createFromAsset(activity!!.assets, "fonts/Font Awesome 5 Pro-Solid-900.otf")

        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // setStyle runs in onCreate because it has to take effect before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The safe call skips this when the fragment has no dialog.
        dialog?.setCanceledOnTouchOutside(false)
        return inflater.inflate(R.layout.fragment_upgrade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val upgradeTextView: TextView = view.findViewById(R.id.upgradeToProButton)
        // Only index 0, the single glyph character, gets spans (range 0 to 1 exclusive): 16 dp
        // size, the icon typeface, vertical centering and a circle background. The spaces and
        // words after it keep the TextView's own styling.
        val iconUp: String = "\uf521    Upgrade to Pro"
        val iconSpannable: SpannableStringBuilder = SpannableStringBuilder(iconUp)
        iconSpannable.setSpan(AbsoluteSizeSpan(16, true),0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        iconSpannable.setSpan(CustomTypefaceSpan("", fontAwesomeTypeface), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        iconSpannable.setSpan(CenterVerticalSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The same span instance and its Y adjustment are reused for the watch-ad label below.
        val backgroundSpan: CircleBackgroundSpan = CircleBackgroundSpan(activity!!)
        backgroundSpan.setYAdjustment(-7f)
        iconSpannable.setSpan(backgroundSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        upgradeTextView.text = iconSpannable
        upgradeTextView.setOnClickListener {
            listener?.onUpgradeClick(this)
        }

        val watchAdTextView: TextView = view.findViewById(R.id.watchAdButton)
        val icon: String = "\uf641    Watch Ad"
        val watchAdSpannable: SpannableStringBuilder = SpannableStringBuilder(icon)
        watchAdSpannable.setSpan(AbsoluteSizeSpan(16, true),0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        watchAdSpannable.setSpan(CustomTypefaceSpan("", fontAwesomeTypeface), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        watchAdSpannable.setSpan(CenterVerticalSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        watchAdSpannable.setSpan(backgroundSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        watchAdTextView.text = watchAdSpannable
        watchAdTextView.setOnClickListener {
            listener?.onWatchAdClick(this)
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails here at attach time with a
        // RuntimeException.
        if (context is OnUpgradeFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    companion object {
        @JvmStatic
        fun newInstance() = UpgradeFragment()
    }

    /**
     * Each callback receives the fragment instance, which gives the host a handle to it, for
     * example to dismiss it.
     */
    interface OnUpgradeFragmentInteractionListener {
        fun onUpgradeClick(fragment: UpgradeFragment)
        fun onWatchAdClick(fragment: UpgradeFragment)
    }
}
