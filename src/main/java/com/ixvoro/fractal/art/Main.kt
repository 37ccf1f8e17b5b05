/*
 * Hosts the screen as a thin shell: creation, back presses and destruction are each handed
 * straight to AppRepository, which owns the layout and all state.
 */
package com.ixvoro.fractal.art

import android.app.Activity
import android.os.Bundle
import com.ixvoro.theme.AppRepository

class Main : Activity() {
	private val appRepository: AppRepository by lazy { AppRepository(this) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		appRepository.create()
	}

	override fun onBackPressed() {
		if (appRepository.backPressed()) {
			return
		} else {
			super.onBackPressed()
		}
	}

	override fun onDestroy() {
		appRepository.destroy()
		super.onDestroy()
	}
}
