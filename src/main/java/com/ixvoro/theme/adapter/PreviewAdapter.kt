/*
 * Shows full-screen preview images loaded from the app's asset folder images/, one per entry in
 * mModels. Tapping any page calls helper.backPressed(). The listener is set once when a holder is
 * created and set again on each bind, with the same action both times.
 */
package com.ixvoro.theme.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.api.load

import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R

class PreviewAdapter(private val helper: AppRepository, private val mModels: List<String>): RecyclerView.Adapter<PreviewAdapter.Companion.ScreenPreviewHolder>() {
    private val mInflater = helper.activity.getLayoutInflater()

    companion object {
        class ScreenPreviewHolder(helper: AppRepository, itemView: View): RecyclerView.ViewHolder(itemView) {
            private val preview: ImageView = itemView.findViewById(R.id.preview)

            init {
                itemView.setOnClickListener { helper.backPressed() }
            }

            fun bind(model: String) {
                // model is a file name relative to assets/images, loaded through Coil's file URI
                // support.
                preview.load("file:///android_asset/images/$model")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenPreviewHolder {
        return ScreenPreviewHolder(helper, mInflater.inflate(R.layout.full_screen, parent, false))
    }

    override fun onBindViewHolder(holder: ScreenPreviewHolder, position: Int) {
        holder.bind(mModels[position])
        // This replaces the listener set in the holder's init with an identical one.
        holder.itemView.setOnClickListener { helper.backPressed() }
    }

    override fun getItemCount(): Int {
        return mModels.size
    }
}
