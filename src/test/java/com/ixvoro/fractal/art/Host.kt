package com.ixvoro.fractal.art

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The app's host: Robolectric starts Main, which loads the catalogue from the app's address, and
 * this prints what the main screen then lists. Started by `mvn test-compile exec:exec`; not a test.
 */
class Host : AppTest() {
	@Test
	fun run() {
		start()
		loaded()
		print(list)
	}

	private fun print(view: View) {
		// Hidden views are skipped together with all their children.
		if (view.visibility != View.VISIBLE) return
		if (view is TextView && view.text.isNotEmpty()) println(view.text)
		if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
	}
}

/**
 * Exits 1 on any failure so the caller sees the run failed.
 */
fun main() {
	val result = JUnitCore.runClasses(Host::class.java)
	result.failures.forEach { println(it.trace) }
	exitProcess(if (result.wasSuccessful()) 0 else 1)
}
