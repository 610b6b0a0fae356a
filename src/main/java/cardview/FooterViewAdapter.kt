/*
 * The row under the comments: a spinner while they load, a "More" button while more pages wait,
 * and a status message (an error).
 */
package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cardui.CommentsLoadingStatus
import i18n.StringUtils
import viewutil.ViewUtils
import yo.app.R

/**
 * The holder keeps no views of its own; onBindViewHolder looks each child up by id on every bind.
 */
class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    interface Listener {
        fun onButtonClick()
    }
}

/**
 * There is always exactly one row, so each setter notifies position 0 and that row rebinds with
 * the new state.
 */
class FooterViewAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var listener: FooterViewHolder.Listener? = null
    /**
     * Only LOADING shows the spinner and only MORE shows the button; IDLE and ERROR show neither.
     */
    private var status = CommentsLoadingStatus.IDLE
    private var message: String? = null

    fun setListener(listener: FooterViewHolder.Listener) {
        this.listener = listener
    }

    fun setLoadingStatus(status: CommentsLoadingStatus) {
        this.status = status
        notifyItemChanged(0)
    }

    fun setMessage(text: String?) {
        message = text
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int = 1

    /**
     * The fixed id -2 stays apart from the header's -1 and the placeholders' -100 and below.
     */
    override fun getItemId(position: Int): Long = -2L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder =
        FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_footer, parent, false))

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        val view = holder.itemView
        ViewUtils.setVisible(view.findViewById(R.id.footer_progress), status == CommentsLoadingStatus.LOADING)
        val text = view.findViewById<TextView>(R.id.footer_message)
        ViewUtils.setVisible(text, !message.isNullOrEmpty())
        text.text = message
        val button = view.findViewById<Button>(R.id.footer_button)
        ViewUtils.setVisible(button, status == CommentsLoadingStatus.MORE)
        button.text = StringUtils.translate("More")
        // The listener is read at click time, so one set after binding still gets taps; with none
        // set, a tap does nothing.
        button.setOnClickListener { listener?.onButtonClick() }
    }
}
