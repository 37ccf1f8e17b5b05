/*
 * Overrides only the target choice of the pager snap. The parent's target supplies just the
 * direction, and the number of items moved comes from the fling's scroll distance divided by the
 * snapped view's size.
 */
package com.ixvoro.theme.snaprecycler

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Snaps like a pager, but one fling may move up to [maxPages] pages, as far as its velocity carries.
 */
class RVPagerSnapHelperListenable(private val maxPages: Int = 1) : PagerSnapHelper() {

	override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
		val target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
		val snapView = findSnapView(layoutManager) ?: return target
		val current = layoutManager.getPosition(snapView)
		if (target == RecyclerView.NO_POSITION || target == current) return target
		val distance = calculateScrollDistance(velocityX, velocityY)
		val pages = if (layoutManager.canScrollHorizontally()) {
			// coerceAtLeast(1) keeps a zero-sized view from causing a division by zero.
			abs(distance[0]) / snapView.width.coerceAtLeast(1)
		} else {
			abs(distance[1]) / snapView.height.coerceAtLeast(1)
		}
		val step = pages.coerceIn(1, maxPages)
		// Example: width 1000 and distance 2500 give 2 pages; with maxPages 3, current 4 and
		// target 5, the result is 6, clamped to the last item.
		return (current + if (target > current) step else -step).coerceIn(0, layoutManager.itemCount - 1)
	}
}
