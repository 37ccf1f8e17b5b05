/*
 * Robolectric tests of what Main's header, grid, dialogs and rate prompt do, checked through the
 * intents they start, the dialogs they show and the main_pref values they write. Tests start the
 * loopback catalogue server as needed, start Main and wait for loading before clicking, so the
 * launcher package and class come from the served catalogue. ratePromptRules drives the prompt
 * rules by writing timestamps and counts before each start, then compares the latest dialog before
 * and after.
 */
package com.ixvoro.fractal.art

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch

class ActionsTest : AppTest() {
	/**
	 * The store address Main is expected to open for its own package, from the rate button and
	 * from the prompt.
	 */
	private val store = "market://details?id=com.ixvoro.fractal.art"
	private val application = RuntimeEnvironment.getApplication()

	/**
	 * Robolectric keeps the most recently shown alert, so this reads whichever dialog the last
	 * click opened.
	 */
	private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

	private fun message() = shadowOf(alert()).message.toString()

	@Test
	fun applyStartsTheLauncherWhenLoaded() {
		// Registering the launcher's package is what makes the button read apply_theme rather than
		// applyno_theme.
		shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.launcher" })
		serve()
		start()
		loaded()
		assertEquals(activity.getString(R.string.apply_theme), header.findViewById<Button>(R.id.bt_apply).text)
		click(R.id.bt_apply)
		val intent = started()
		assertEquals(ComponentName("com.example.launcher", "com.example.launcher.ApplyThemeActivity"), intent.component)
		assertEquals("com.ixvoro.fractal.art", intent.getStringExtra("package"))
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
		assertNotEquals(0L, prefs.getLong("apply_epochtime", 0))
	}

	@Test
	fun applyBeforeLoadExplainsAndRetries() {
		// No server runs, so loading fails and Apply shows error_alert_msg2; with no active
		// network it shows error_alert_msg, whose positive button retries once the server is up.
		start()
		loaded()
		click(R.id.bt_apply)
		assertEquals(activity.getString(R.string.error_alert_msg2), message())

		shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
		click(R.id.bt_apply)
		assertEquals(activity.getString(R.string.error_alert_msg), message())
		serve()
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		// Four items: the header plus the three served apps.
		waitFor { list.adapter!!.itemCount == 4 }
	}

	@Test
	fun failedLaunchOffersTheStorePage() {
		val web = "https://play.google.com/store/apps/details?id=com.example.launcher"
		// checkActivities makes starting the unresolvable launcher fail, while the store web page
		// gets a resolver, so only that intent can start.
		shadowOf(application).checkActivities(true)
		shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), ResolveInfo())
		serve()
		start()
		loaded()
		click(R.id.bt_apply)
		assertEquals(activity.getString(R.string.error_noapp), shadowOf(alert()).title.toString())
		// A failed launch must not record an apply time.
		assertEquals(0L, prefs.getLong("apply_epochtime", 0))
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		idle()
		assertEquals(Uri.parse(web), started().data)
	}

	@Test
	fun headerAndGridOpenStoreShareAndAbout() {
		serve()
		start()
		loaded()
		// Child 1 is the first app row, whose click opens its store page.
		list.getChildAt(1).performClick()
		assertEquals(Uri.parse("market://details?id=com.example.theme.ocean"), started().data)

		click(R.id.ib_rate)
		assertEquals(Uri.parse(store), started().data)
		assertEquals(1, prefs.getInt("count", 0))
		assertNotEquals(0L, prefs.getLong("rate_epochtime", 0))

		click(R.id.ib_share)
		val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		assertEquals("text/plain", send.type)
		assertEquals(activity.getString(R.string.text_template, "https://play.google.com/store/apps/details?id=com.ixvoro.fractal.art"), send.getStringExtra(Intent.EXTRA_TEXT))

		click(R.id.ib_info)
		idle()
		val about = ShadowDialog.getLatestDialog()
		about.findViewById<View>(R.id.tv_privacy_policy).performClick()
		assertFalse(about.isShowing)
		assertEquals(Uri.parse("http://203.0.113.24/"), started().data)
		click(R.id.ib_info)
		idle()
		ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete).performClick()
		assertEquals(Intent(Intent.ACTION_DELETE, Uri.parse("package:com.ixvoro.fractal.art")).toString(), started().toString())

		// After destroy, the info button must show no new dialog.
		controller.pause().stop().destroy()
		val last = ShadowDialog.getLatestDialog()
		click(R.id.ib_info)
		idle()
		assertSame(last, ShadowDialog.getLatestDialog())
	}

	@Test
	fun ratePromptLeadsToStoreOrFeedback() {
		// A recent apply time is what lets the prompt appear on this start.
		prefs.edit().putLong("apply_epochtime", System.currentTimeMillis()).commit()
		serve()
		start()
		loaded()
		val dialog = ShadowDialog.getLatestDialog()
		val later = dialog.findViewById<Button>(R.id.tv_later)
		val now = dialog.findViewById<Button>(R.id.tv_now)
		val rating = dialog.findViewById<RatingBar>(R.id.rating)
		assertTrue(dialog.isShowing)
		// Later is checked only after two seconds of looper time have passed.
		shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
		assertTrue(later.isEnabled)
		assertEquals(5f, rating.rating)
		assertEquals(activity.getString(R.string.btn_rate_now), now.text)
		now.performClick()
		assertEquals(Uri.parse(store), started().data)

		// Below five stars the button switches to feedback sent through a wrapped SENDTO intent;
		// zero stars disables it.
		rating.rating = 3f
		assertEquals(activity.getString(R.string.btn_send_feedback), now.text)
		now.performClick()
		assertEquals(Intent.ACTION_SENDTO, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
		rating.rating = 0f
		assertFalse(now.isEnabled)

		// A second load in the same session prompts no more.
		AppRepository.PACKAGE = ""
		// Clearing PACKAGE and the network makes Apply offer a retry, and the retry's load is the
		// second load.
		shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
		click(R.id.bt_apply)
		val retry = alert()
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		waitFor { AppRepository.PACKAGE != "" }
		assertSame(retry, ShadowDialog.getLatestDialog())
	}

	@Test
	fun ratePromptRules() {
		val time = System.currentTimeMillis()
		fun prompted(apply: Long, rate: Long = 0, count: Int = 0, shown: Long = 0): Boolean {
			prefs.edit().putLong("apply_epochtime", apply).putLong("rate_epochtime", rate).putInt("count", count)
					.putLong("show_epochtime", shown).commit()
			val last: Dialog? = ShadowDialog.getLatestDialog()
			start()
			loaded()
			return ShadowDialog.getLatestDialog() !== last
		}
		serve()
		// Each case alone blocks the prompt: no apply time, a rating after applying, a count of 4,
		// or a prompt shown a second ago. The last case passes with count 3 and a prompt two hours
		// old.
		assertFalse(prompted(apply = 0))
		assertFalse(prompted(apply = time - 1000, rate = time))
		assertFalse(prompted(apply = time, count = 4))
		assertFalse(prompted(apply = time, shown = time - 1000))
		assertTrue(prompted(apply = time, rate = time - 1000, count = 3, shown = time - 2 * 60 * 60 * 1000))

		// Destroyed before the catalogue arrives: no prompt.
		stopServer()
		val answer = CountDownLatch(1)
		// The server holds its answer until the activity is destroyed, so the catalogue arrives
		// after destroy.
		serve { answer.await(); standIn(it) }
		// Cleared so an earlier prompt time cannot be what suppresses this one.
		prefs.edit().putLong("show_epochtime", 0).commit()
		val last = ShadowDialog.getLatestDialog()
		start()
		controller.pause().stop().destroy()
		answer.countDown()
		waitFor { AppRepository.PACKAGE != "" }
		assertSame(last, ShadowDialog.getLatestDialog())
	}
}
