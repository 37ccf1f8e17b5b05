/*
 * Drives a single screen of app tiles and a screenshot pager. create() inflates the layout, wires
 * a two-column grid and a horizontal snapping pager, decides whether a rating prompt is due, and
 * starts a load through WebRepository. success() and failed() then fill the grid, and a successful
 * load may show the rating dialog. Saved preferences for the apply time, the rating-shown time,
 * the rate time and a rate count tie applyTheme(), rate() and shouldShowRate() together across
 * launches. The destroyed flag, set from the activity's onDestroy, keeps the rating and about
 * dialogs from being shown after that.
 */
package com.ixvoro.theme

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.RatingBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.adapter.MainAdapter
import com.ixvoro.theme.adapter.PreviewAdapter
import com.ixvoro.theme.model.App
import com.ixvoro.theme.network.WebRepository
import com.ixvoro.theme.network.isInstalled
import com.ixvoro.theme.network.isNetworkConnected
import com.ixvoro.theme.snaprecycler.RVPagerSnapHelperListenable
import com.startapp.sdk.adsbase.StartAppAd
import kotlin.random.Random

class AppRepository(val activity: Activity) {

	companion object {
		/**
		 * applyTheme launches the component these name. A null or blank PACKAGE means no target is
		 * known yet, and this class only reads both values.
		 */
		internal var PACKAGE: String? = ""
		internal var CLASS: String? = ""
		 /**
		  * Shown by the screenshot pager, and fromSmall(position) scrolls to the same index in
		  * this list.
		  */
		 val previews = listOf("scr_1.webp", "scr_2.webp",
				 "scr_3.webp", "scr_4.webp", "scr_5.webp" )

		/**
		 * The time keys hold epoch milliseconds from System.currentTimeMillis(), and the count is
		 * how many times rate() has run.
		 */
		const val KEY_APPLY_TIME = "apply_epochtime"
		const val KEY_RATE_TIME = "rate_epochtime"
		const val KEY_RATE_SHOW_TIME = "show_epochtime"
		const val KEY_RATE_COUNT = "count"
	}

	private val pref: SharedPreferences by lazy { activity.getSharedPreferences("main_pref", Context.MODE_PRIVATE) }
	/**
	 * These are resolved lazily, so nothing may touch them before create() has called
	 * setContentView, or the lookup finds no view and the access fails.
	 */
	private val recyclerView: RecyclerView by lazy { activity.findViewById(R.id.recycler_main) }
	private val recyclerViewScreen: RecyclerView by lazy { activity.findViewById(R.id.recycler_screen) }
	private val mainAdapter: MainAdapter by lazy { MainAdapter(this) }

	/**
	 * Set only in create() and cleared when the dialog opens, so a later success() in the same
	 * session does not prompt again.
	 */
	private var isRate = false
	private var destroyed = false

	fun create() {
		activity.setContentView(R.layout.main)
		// With the span lookup below, app tiles sit two per row and every other item spans both
		// columns.
		val layoutManager = GridLayoutManager(activity, 2)
		layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				// small items take one column, everything else the full row
				return if (mainAdapter.getItemViewType(position) == MainAdapter.VIEW_TYPE_APP) 1 else 2
			}
		}
		recyclerView.layoutManager = layoutManager
		recyclerView.adapter = mainAdapter
		screenPager()
		// This is decided before the load starts, so it uses the times saved before this session.
		isRate = shouldShowRate()
		WebRepository.load(this)
	}

	fun destroy() {
		destroyed = true
	}

	// Closes the screenshot pager if it is open; returns true when the press was handled
	internal fun backPressed(): Boolean {
		if (recyclerViewScreen.visibility == View.VISIBLE) {
			recyclerViewScreen.visibility = View.GONE
			// nextInt(3) yields 0, 1 or 2, and only 1 triggers the ad call, so about one close in
			// three.
			if (Random.nextInt(3) == 1) {
				StartAppAd.onBackPressed(activity)
			}
			return true
		}
		return false
	}


	private fun screenPager() {
		val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
		recyclerViewScreen.layoutManager = layoutManager
		recyclerViewScreen.adapter = PreviewAdapter(this, previews)
		RVPagerSnapHelperListenable().attachToRecyclerView(recyclerViewScreen)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val displayMetrics = activity.resources.displayMetrics
			// This turns 6 dp into pixels, for example 12 px at density 2.0. The elevation
			// property exists only from Lollipop.
			recyclerViewScreen.elevation = 6 * displayMetrics.density
		}
	}

	internal fun failed() {
		mainAdapter.error()
	}

	internal fun success(themes: List<App>) {
		mainAdapter.success(themes)
		if (isRate) {
			showRateAlert()
		}
	}

	private fun showRateAlert() {
		// The flag is cleared and the show time saved first, so the hourly limit in shouldShowRate
		// applies however the dialog is closed.
		isRate = false
		pref.edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis()).apply()

		val view = activity.layoutInflater.inflate(R.layout.rate, null)
		val alertDialog = AlertDialog.Builder(activity)
				.setView(view)
				.create()
		val rating = view.findViewById<RatingBar>(R.id.rating)
		val tvLater = view.findViewById<Button>(R.id.tv_later)
		val tvNow = view.findViewById<Button>(R.id.tv_now)
		// Now becomes usable once any star is set. Later becomes usable only when the star
		// animation ends or is cancelled.
		tvLater.isEnabled = false
		tvNow.isEnabled = false
		rating.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, value, _ ->
			tvNow.isEnabled = value > 0
			// For example, 4 or 5 stars label the button for rating and route to rate(), while 1
			// to 3 stars route to feedback().
			tvNow.setText(if (value > 3) R.string.btn_rate_now else R.string.btn_send_feedback)
		}
		tvLater.setOnClickListener { alertDialog.dismiss() }
		tvNow.setOnClickListener {
			alertDialog.dismiss()
			if (rating.rating > 3) rate() else feedback()
		}
		// This sweeps the bar's rating through 1 to 5 over 1000 ms after a 500 ms delay.
		val starsAnimator = ObjectAnimator.ofFloat(rating, "rating", 1f, 2f, 3f, 4f, 5f)
		starsAnimator.interpolator = AccelerateDecelerateInterpolator()
		starsAnimator.duration = 1000
		starsAnimator.startDelay = 500
		starsAnimator.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				super.onAnimationEnd(animation)
				tvLater.isEnabled = true
			}


			override fun onAnimationCancel(animation: Animator) {
				super.onAnimationCancel(animation)
				tvLater.isEnabled = true
				// On cancel the bar is left at five stars instead of wherever the sweep stopped.
				rating.rating = 5f
			}
		})
		// The dialog is built either way but never shown once destroy() has run.
		if (destroyed) return

		activity.runOnUiThread {
			alertDialog.show()
			starsAnimator.start()
		}
	}

	internal fun open(app: App) {
		openGooglePlay(app.appPackage)
	}

	private fun openGooglePlay(appPackageName: String) {
		try {
			// The market scheme is tried first. If starting it throws, for example because nothing
			// handles the scheme, the web store page opens instead.
			activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
		} catch (anfe: Exception) {
			activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
		}
	}

	internal fun fromSmall(position: Int) {
		recyclerViewScreen.visibility = View.VISIBLE
		recyclerViewScreen.scrollToPosition(position)
	}

	internal fun applyTheme() {
		// With no target known, a connected device gets a plain error, while an offline one gets a
		// retry that calls WebRepository.load again.
		if (PACKAGE.isNullOrBlank()) {
			if (isNetworkConnected(activity.applicationContext)) {
				AlertDialog.Builder(activity)
						.setTitle(R.string.error_alert)
						.setMessage(R.string.error_alert_msg2)
						.setPositiveButton(android.R.string.ok, null)
						.create()
						.show()
			} else AlertDialog.Builder(activity)
					.setTitle(R.string.error_alert)
					.setMessage(R.string.error_alert_msg)
					.setPositiveButton(R.string.retry) { dialog, which -> WebRepository.load(this) }
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show()
		} else {
			val packName = PACKAGE!!
			// Before R, a missing target leads to an offer to install it. On R and later the check
			// is skipped and the launch is tried directly, and the catch offers the store if it
			// throws.
			if (!isInstalled(activity.applicationContext, packName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				AlertDialog.Builder(activity)
						.setTitle(R.string.error_noapp)
						.setMessage(R.string.error_noapp_msg)
						.setPositiveButton(R.string.yes) { dialog, which -> openGooglePlay(packName) }
						.setNegativeButton(R.string.no, null)
						.create()
						.show()
			} else {
				try {
					val intent = Intent(Intent.ACTION_VIEW)
					intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
					// A null CLASS throws here and ends in the same catch as a failed launch.
					intent.setClassName(packName, CLASS!!)
					intent.putExtra("package", activity.packageName)
					activity.startActivity(intent)
					// The apply time is written only after startActivity returns, which makes a
					// rating prompt possible on the next create().
					pref.edit()
							.putLong(KEY_APPLY_TIME, System.currentTimeMillis())
							.apply()
				} catch (e: Exception) {
					AlertDialog.Builder(activity)
							.setTitle(R.string.error_noapp)
							.setMessage(R.string.error_noapp_msg)
							.setPositiveButton(R.string.yes) { dialog, which -> openGooglePlay(packName) }
							.setNegativeButton(R.string.no, null)
							.create()
							.show()
				}
			}
		}
	}

	private fun feedback() {
		try {
			val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"))
			intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback of ${activity.getString(R.string.app_name)}")
			intent.putExtra(Intent.EXTRA_TEXT, "")
			activity.startActivity(Intent.createChooser(intent, "Send Feedback via"))
		} catch (ignored: Exception) {
		}
	}

	internal fun rate() {
		// The rate time now exceeds the last apply time, so shouldShowRate stays false until
		// another apply. Once the count passes 3, after four calls, the prompt never returns.
		pref.edit()
				.putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1)
				.putLong(KEY_RATE_TIME, System.currentTimeMillis())
				.apply()
		openGooglePlay(activity.packageName)
	}


	internal fun share() {
		try {
			// The store link for this app is formatted into the text_template string.
			val link = activity.getString(R.string.text_template, "https://play.google.com/store/apps/details?id=${activity.packageName}")
			activity.startActivity(
					Intent.createChooser(
							Intent(Intent.ACTION_SEND)
									.setType("text/plain")
									.putExtra(Intent.EXTRA_TEXT, link),
							"Share..."
					)
			)
		} catch (e: Exception) {
		}

	}

	private fun delete() {
		try {
			activity.startActivity(
					Intent(Intent.ACTION_DELETE, Uri.parse("package:${activity.packageName}"))
			)
		} catch (ignored: Exception) {
		}
	}

	internal fun info() {
		val inflate = activity.layoutInflater.inflate(R.layout.about, null)
		val alertDialog = AlertDialog.Builder(activity)
				.setView(inflate)
				.create()
		inflate.findViewById<View>(R.id.tv_privacy_policy).setOnClickListener {
			try {
				alertDialog.dismiss()
				activity.startActivity(
						Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.24/"))
				)
			} catch (ignored: Exception) {
			}
		}

		// Dismisses the about dialog and asks the system to uninstall this app.
		inflate.findViewById<View>(R.id.tv_delete).setOnClickListener {
			alertDialog.dismiss()
			delete()
		}
		if (destroyed) return

		activity.runOnUiThread {
			alertDialog.show()
		}
	}

	// Ask for a rating once a theme was applied after the last rating, at most hourly and up to a few times
	private fun shouldShowRate(): Boolean {
		val timeApply = pref.getLong(KEY_APPLY_TIME, 0)
		// If a theme was never applied, no prompt is shown.
		if (timeApply == 0L) return false

		if (timeApply > pref.getLong(KEY_RATE_TIME, 0)) {
			if (pref.getInt(KEY_RATE_COUNT, 0) > 3) return false

			val rateShowTime = pref.getLong(KEY_RATE_SHOW_TIME, 0)
			// For example, if the prompt was shown 30 minutes ago, 1,800,000 ms is under 3,600,000
			// ms, so this returns false. At 61 minutes, or with no show time saved, it returns
			// true.
			return System.currentTimeMillis() - rateShowTime > 60 * 60 * 1000
		}

		return false
	}
}
