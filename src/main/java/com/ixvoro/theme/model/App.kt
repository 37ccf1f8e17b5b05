/*
 * Holds one catalogue entry: package, display name and resolved thumbnail address.
 */
package com.ixvoro.theme.model

data class App(val appPackage: String, val appName: String, val thumbUrl: String)
