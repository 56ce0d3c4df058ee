/*
 * Builds the about screen in code as one padded TextView, with no layout resource.
 */
package com.quarano.dadhelper

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * The About screen: the app's name and version.
 */
class About : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            // Two lines: the app name, then 版本 and the package's versionName.
            text = "${getString(R.string.app_name)}\n版本 $version"
        })
    }
}
