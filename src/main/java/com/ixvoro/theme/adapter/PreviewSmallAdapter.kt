/*
 * Feeds the small screenshot strip inside MainAdapter's header, loading each name in screens from
 * the asset folder images/. Each holder first gets a listener that calls backPressed(). Every bind
 * then replaces it with one that passes the bound position to helper.fromSmall, so taps normally
 * report which screenshot was chosen.
 */
package com.ixvoro.theme.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.api.load

import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R

class PreviewSmallAdapter(private val helper: AppRepository, private val screens: List<String>) : RecyclerView.Adapter<PreviewSmallAdapter.Companion.ScreenPreviewHolder>() {
    private val mInflater = helper.activity.getLayoutInflater()

    companion object {
        class ScreenPreviewHolder(helper: AppRepository, listPageView: View) : RecyclerView.ViewHolder(listPageView) {
            private val preview: ImageView = listPageView.findViewById(R.id.preview)

            init {
                listPageView.setOnClickListener { helper.backPressed() }
            }

            fun bind(model: String) {
                preview.load("file:///android_asset/images/$model")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenPreviewHolder {
        return ScreenPreviewHolder(helper, mInflater.inflate(R.layout.small_screen, parent, false))
    }

    override fun onBindViewHolder(holder: ScreenPreviewHolder, position: Int) {
        holder.bind(screens[position])
        // The position is captured when the row is bound. This listener overrides the
        // backPressed() listener set in init.
        holder.itemView.setOnClickListener { helper.fromSmall(position) }
    }

    /**
     * One page per screen name. An empty list shows no previews.
     */
    override fun getItemCount(): Int = screens.size
}
