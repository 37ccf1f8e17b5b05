/*
 * Base for the Robolectric tests. serve() starts a loopback HTTP server at the host and port of
 * the app's catalogue_url, start() builds Main, and loaded() and waitFor() poll the main looper
 * until loading finishes. notLoaded clears the launcher package and class before each test and
 * stopServer closes the server after it, so tests share neither.
 */
package com.ixvoro.fractal.art

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.adapter.MainAdapter
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/** Starts Main as Robolectric does, with the catalogue served on loopback at the app's address. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
abstract class AppTest {
	lateinit var controller: ActivityController<Main>
	val activity: Main get() = controller.get()
	val list: RecyclerView get() = activity.findViewById(R.id.recycler_main)
	val header: View get() = list.getChildAt(0)
	/**
	 * The same preferences file Main is expected to use, read and written directly by tests.
	 */
	val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("main_pref", Context.MODE_PRIVATE)
	private var server: HttpServer? = null

	@Before
	fun notLoaded() {
		AppRepository.PACKAGE = ""
		AppRepository.CLASS = ""
	}

	@After
	fun stopServer() {
		server?.stop(0)
		server = null
	}

	// The stand-in's files in stubs/catalogue.
	fun standIn(path: String) = File("stubs/catalogue$path").let { if (it.isFile) 200 to it.readBytes() else 404 to ByteArray(0) }

	// Answers each path with a status and body, the stand-in's by default.
	fun serve(answer: (String) -> Pair<Int, ByteArray> = ::standIn) {
		val url = URL(RuntimeEnvironment.getApplication().getString(R.string.catalogue_url))
		server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
			createContext("/") { exchange ->
				val (status, body) = answer(exchange.requestURI.path)
				// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
				exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
				exchange.responseBody.use { it.write(body) }
			}
			start()
		}
	}

	fun start(): Main {
		controller = Robolectric.buildActivity(Main::class.java).setup()
		return activity
	}

	fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

	/**
	 * Polls up to 200 times, each an idle plus 50 ms of sleep, for about 10 s before failing. The
	 * background load needs real time, which idling the looper alone does not give.
	 */
	fun waitFor(done: () -> Boolean) {
		repeat(200) {
			idle()
			if (done()) return
			Thread.sleep(50)
		}
		throw AssertionError("timed out")
	}

	/**
	 * Row 1 holds the loader until the catalogue answers, so a different type there means loading
	 * ended, in success or failure.
	 */
	fun loaded() = waitFor { list.adapter!!.getItemViewType(1) != MainAdapter.VIEW_TYPE_LOADER }.also { idle() }

	fun click(id: Int) = header.findViewById<View>(id).performClick()

	fun started(): Intent = shadowOf(activity).nextStartedActivity
}
