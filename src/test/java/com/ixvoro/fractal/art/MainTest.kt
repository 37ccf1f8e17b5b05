/*
 * Robolectric tests of Main's first screen: the header and loader row before the catalogue
 * answers, the two-column app grid after it loads, the empty row after a failed load, and the
 * full-screen preview pager opened from the small previews. Servers that wait on a CountDownLatch
 * keep the load pending so the pre-load state can be checked.
 */
package com.ixvoro.fractal.art

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.adapter.MainAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch

class MainTest : AppTest() {

	@Test
	fun startShowsHeaderAndLoaderRow() {
		val answer = CountDownLatch(1)
		// The latch keeps the response pending so row 1 stays the loader while the checks run;
		// countDown then lets the server thread finish.
		serve { answer.await(); 500 to ByteArray(0) }
		start()
		for (id in listOf(R.id.header_top, R.id.im_logo, R.id.recycler_small, R.id.bt_apply, R.id.ib_rate, R.id.ib_share, R.id.ib_info, R.id.ib_back)) {
			assertEquals(View.VISIBLE, header.findViewById<View>(id).visibility)
		}
		assertEquals(AppRepository.previews.size, header.findViewById<RecyclerView>(R.id.recycler_small).adapter!!.itemCount)
		assertEquals(View.GONE, activity.findViewById<View>(R.id.recycler_screen).visibility)
		assertEquals(MainAdapter.VIEW_TYPE_LOADER, list.adapter!!.getItemViewType(1))
		answer.countDown()
	}

	@Test
	fun catalogueLoadListsAppsTwoToARow() {
		serve()
		start()
		loaded()
		assertEquals("com.example.launcher", AppRepository.PACKAGE)
		assertEquals("com.example.launcher.ApplyThemeActivity", AppRepository.CLASS)
		val rows = (1 until list.childCount).map { list.getChildAt(it) }
		assertEquals(listOf("Ocean Theme", "Sunset Theme", "Forest Theme"), rows.map { it.findViewById<TextView>(R.id.tv_name).text.toString() })
		// Equal tops for the first two rows and a lower third show two apps per row.
		assertEquals(rows[0].top, rows[1].top)
		assertTrue(rows[2].top > rows[0].top)
		waitFor { rows.all { it.findViewById<ImageView>(R.id.im_thumbnail).drawable != null } }
		assertEquals(View.VISIBLE, header.findViewById<View>(R.id.tv_more).visibility)
		assertEquals(activity.getString(R.string.applyno_theme), header.findViewById<Button>(R.id.bt_apply).text)

		// A later failure keeps the apps listed.
		(list.adapter as MainAdapter).error()
		// Four items means the header and all three apps.
		assertEquals(4, list.adapter!!.itemCount)
		assertEquals(MainAdapter.VIEW_TYPE_APP, list.adapter!!.getItemViewType(1))
	}

	@Test
	fun failedLoadShowsEmptyRow() {
		// Three failure cases: no server, a 500, and JSON cut off before its closing brace. Each
		// ends with the header plus one empty row.
		val answers = listOf(null, { _: String -> 500 to ByteArray(0) }, { _: String -> 200 to "{\"apps\": []".toByteArray() })
		for (answer in answers) {
			answer?.let { serve(it) }
			start()
			loaded()
			assertEquals(2, list.adapter!!.itemCount)
			assertEquals(activity.getString(R.string.empty), (list.getChildAt(1) as TextView).text)
			stopServer()
		}
	}

	@Test
	fun previewsOpenAtTappedPageAndCloseOnTapOrBack() {
		start()
		val small = header.findViewById<RecyclerView>(R.id.recycler_small)
		val pager = activity.findViewById<RecyclerView>(R.id.recycler_screen)
		small.getChildAt(2).performClick()
		idle()
		assertEquals(View.VISIBLE, pager.visibility)
		// Tapping the third small preview opens the pager at position 2.
		assertEquals(2, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
		pager.getChildAt(0).performClick()
		assertEquals(View.GONE, pager.visibility)

		small.getChildAt(1).performClick()
		// Back first closes the pager without finishing; only ib_back finishes.
		activity.onBackPressed()
		assertEquals(View.GONE, pager.visibility)
		assertFalse(activity.isFinishing)
		click(R.id.ib_back)
		assertTrue(activity.isFinishing)
	}
}
