/*
 * Drives a vertical list whose row 0 is always a header, followed by either one row per App or a
 * single placeholder row. The adapter starts in a loading state, so the placeholder is a loader
 * until success() or error() clears the flag and rebinds everything. getItemViewType picks each
 * row's kind from its position, the loading flag and whether applist is empty. onCreateViewHolder
 * then inflates the matching holder. The header holder hosts a nested preview list and action
 * buttons, each wired to AppRepository. The app holder sizes its thumbnail from the screen width.
 */
package com.ixvoro.theme.adapter

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.api.load

import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App
import com.ixvoro.theme.network.isInstalled
import com.ixvoro.theme.snaprecycler.RVPagerSnapHelperListenable

class MainAdapter(private val appRepository: AppRepository) : RecyclerView.Adapter<MainAdapter.Companion.BaseViewHolder>() {
    private val layoutInflater: LayoutInflater
    private val applist: MutableList<App> = ArrayList()
    /**
     * Starts true so that row 1 shows the loader until success() or error() is called.
     */
    private var loading = true

    companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_APP = 2
        const val VIEW_TYPE_EMPTY = 3
        const val VIEW_TYPE_LOADER = 4

        open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        class HeaderViewHolder(appRepository: AppRepository, itemView: View) : BaseViewHolder(itemView) {
            private val recyclerViewScreen: RecyclerView = itemView.findViewById(R.id.recycler_small)
            private val tvMore: TextView = itemView.findViewById(R.id.tv_more)
            private val btnApply: Button = itemView.findViewById(R.id.bt_apply)

            init {
                // The nested preview list reads its image names from the static
                // AppRepository.previews, not from applist.
                recyclerViewScreen.adapter = PreviewSmallAdapter(appRepository, AppRepository.previews)
                RVPagerSnapHelperListenable(5).attachToRecyclerView(recyclerViewScreen)
                btnApply.setOnClickListener { appRepository.applyTheme() }
                itemView.findViewById<View>(R.id.ib_rate).setOnClickListener { appRepository.rate() }
                itemView.findViewById<View>(R.id.ib_share).setOnClickListener { appRepository.share() }
                itemView.findViewById<View>(R.id.ib_info).setOnClickListener {  appRepository.info() }
                itemView.findViewById<View>(R.id.ib_back).setOnClickListener {  appRepository.activity.onBackPressed() }

                // View elevation only exists from Lollipop on, so older devices keep flat views.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val displayMetrics = itemView.context.resources.displayMetrics
                    // Elevations are given in dp and converted to pixels; at density 2.0, 4 dp
                    // becomes 8 px.
                    itemView.findViewById<View>(R.id.im_logo).elevation = 4 * displayMetrics.density
                    itemView.findViewById<View>(R.id.header_top).elevation = 2 * displayMetrics.density
                    tvMore.elevation = 4 * displayMetrics.density
                }
            }

            /**
             * show is true only once apps are loaded. When it is false, the more label is hidden
             * and the button text is left as it was.
             */
            fun bind(show: Boolean) {
                tvMore.visibility = if (show) View.VISIBLE else View.GONE
                if (show) {
                    // The !! throws if AppRepository.PACKAGE is still null when the header is
                    // bound with apps present.
                    btnApply.setText(if (isInstalled(itemView.context, AppRepository.PACKAGE!!)) {
                        R.string.apply_theme
                    } else {
                        R.string.applyno_theme
                    })
                }
            }
        }

        class AppViewHolder(itemView: View) : BaseViewHolder(itemView) {
            private val nameView: TextView = itemView.findViewById(R.id.tv_name)
            private val thumbView: ImageView = itemView.findViewById(R.id.im_thumbnail)

            init {
                val displayMetrics = itemView.context.resources.displayMetrics
                // Each thumbnail is half the screen width minus 8 dp, with a height of 1.2 times
                // that width. On a 1080 px screen at density 3, 540 - 24 = 516 px wide and 619 px
                // tall.
                val width = (displayMetrics.widthPixels / 2.0f - 8 * displayMetrics.density).toInt()
                thumbView.layoutParams.width = width
                thumbView.layoutParams.height = (width * 1.2f).toInt()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemView.elevation = 2 * displayMetrics.density
                }
            }

            fun bind(app: App) {
                nameView.text = app.appName
                thumbView.load(app.thumbUrl)
            }
        }
    }

    init {
        layoutInflater = appRepository.activity.getLayoutInflater()
    }

    /**
     * The else branch covers VIEW_TYPE_LOADER and any other unknown view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = layoutInflater.inflate(R.layout.header, parent, false)
                HeaderViewHolder(appRepository, view)
            }

            VIEW_TYPE_APP -> {
                val view = layoutInflater.inflate(R.layout.app, parent, false)
                AppViewHolder(view)
            }

            VIEW_TYPE_EMPTY -> {
                val view = layoutInflater.inflate(R.layout.empty, parent, false)
                BaseViewHolder(view)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.loader, parent, false)
                BaseViewHolder(view)
            }
        }
    }

    // Header row plus either the apps or a single loader/empty row
    override fun getItemCount(): Int {
        // With 5 apps this returns 6. With none it returns 2, so row 1 exists for the loader or
        // the empty view.
        return if (applist.isEmpty()) 2 else applist.size + 1
    }

    /**
     * Loader and empty holders have no data, so they need no binding.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(applist.isNotEmpty())
        } else if (holder is AppViewHolder) {
            // Row positions are offset by one for the header, so position 1 maps to applist[0].
            val theme = applist[position - 1]
            holder.bind(theme)
            // The click listener is set on every bind because recycled holders move between apps.
            holder.itemView.setOnClickListener { appRepository.open(theme) }
        }
    }

    /**
     * The loading check comes before the emptiness check, so the placeholder row stays a loader
     * until a result arrives.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else if (loading) {
            VIEW_TYPE_LOADER
        } else if (applist.isEmpty()) {
            VIEW_TYPE_EMPTY
        } else {
            VIEW_TYPE_APP
        }
    }

    /**
     * Keeps whatever applist already holds. If it is empty, row 1 switches from loader to empty
     * view.
     */
    internal fun error() {
        loading = false
        // A full refresh is used because both the row count and the row types may change.
        notifyDataSetChanged()
    }

    /**
     * Replaces the list wholesale. An empty themes list makes row 1 the empty view.
     */
    internal fun success(themes: List<App>) {
        loading = false
        applist.clear()
        applist.addAll(themes)
        notifyDataSetChanged()
    }
}
