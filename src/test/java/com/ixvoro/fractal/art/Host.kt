package com.ixvoro.fractal.art

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.R
import com.ixvoro.theme.adapter.MainAdapter
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The app's host: Robolectric starts Main, which loads the catalogue from the app's address, and
 * this prints what the main screen then lists. Started by `mvn test-compile exec:exec`; not a test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class Host {
	@Test
	fun start() {
		val activity = Robolectric.buildActivity(Main::class.java).setup().get()
		val list = activity.findViewById<RecyclerView>(R.id.recycler_main)
		repeat(200) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
			if (list.adapter!!.getItemViewType(1) != MainAdapter.VIEW_TYPE_LOADER) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
				print(list)
				return
			}
			Thread.sleep(50)
		}
		println("still loading")
	}

	private fun print(view: View) {
		if (view.visibility != View.VISIBLE) return
		if (view is TextView && view.text.isNotEmpty()) println(view.text)
		if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
	}
}

fun main() {
	val result = JUnitCore.runClasses(Host::class.java)
	result.failures.forEach { println(it.trace) }
	exitProcess(if (result.wasSuccessful()) 0 else 1)
}
