/*
 * Downloads the JSON catalogue on a background thread, maps its apps array to App entries and
 * reports the outcome to AppRepository on the UI thread. Two helpers check whether a package is
 * installed and whether the active network is connected.
 */
package com.ixvoro.theme.network

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App
import org.json.JSONObject
import java.net.URL

object WebRepository {

	// Fetches the catalogue off the main thread; the result, or the failure, is handed to the
	// repository on the UI thread.
	fun load(appRepository: AppRepository) {
		val activity = appRepository.activity
		val url = URL(activity.getString(R.string.catalogue_url))
		Thread {
			val result = try {
				val catalogue = JSONObject(url.readText())
				val list = catalogue.getJSONArray("apps")
				val apps = (0 until list.length()).map { list.getJSONObject(it) }.map {
					// A thumbnail address may be relative to the catalogue's.
					App(it.getString("package"), it.getString("name"), URL(url, it.getString("thumb")).toString())
				}
				Triple(catalogue.getString("package"), catalogue.getString("class"), apps)
			} catch (e: Exception) {
				// Any failure, whether reading, malformed JSON, a missing key or a bad thumbnail
				// address, becomes null and so a single failed() call.
				null
			}
			activity.runOnUiThread {
				if (result == null) {
					appRepository.failed()
				} else {
					// Set before success() so the launcher's package and class are already in
					// place when the list is delivered.
					AppRepository.PACKAGE = result.first
					AppRepository.CLASS = result.second
					appRepository.success(result.third)
				}
			}
		}.start()
	}
}

fun isInstalled(context: Context, packageName: String): Boolean {
	return try {
		context.packageManager.getPackageInfo(packageName, 0)
		true
	} catch (e: PackageManager.NameNotFoundException) {
		false
	}
}

fun isNetworkConnected(context: Context): Boolean {
	val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	// A missing active network counts as not connected.
	return connectivityManager.activeNetworkInfo?.isConnected == true
}
