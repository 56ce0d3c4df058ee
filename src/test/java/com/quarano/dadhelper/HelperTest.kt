/*
 * Robolectric tests of Helper's launch helpers. The shadow package manager decides which apps
 * appear installed, and the shadow application supplies the next started activity or the latest
 * toast.
 */
package com.quarano.dadhelper

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun openIntentLaunchesQQForQQAndUnknownTypes() {
        val qq = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(qq)
        // The MAIN/LAUNCHER filter is what lets getLaunchIntentForPackage resolve the package;
        // without it, openIntent would show the toast instead.
        shadowOf(app.packageManager).addIntentFilterForActivity(qq,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // TIM has no branch of its own, so it falls to the else package and must start the same
        // component.
        for (type in listOf("QQ", "TIM")) {
            Helper.openIntent(type, app)
            assertEquals(qq, shadowOf(app).nextStartedActivity.component)
        }
    }

    @Test
    fun openIntentToastsWhenNotInstalled() {
        Helper.openIntent("WX", app)
        assertEquals("请检查是否安装WX!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun joinQQGroupStartsQQWithKey() {
        assertTrue(Helper.joinQQGroup("abc"))
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        // With activity checking on, startActivity throws when nothing resolves the deep link, so
        // the same call now returns false.
        shadowOf(app).checkActivities(true)
        assertFalse(Helper.joinQQGroup("abc"))
    }

    @Test
    fun isServiceRunningNeedsName() {
        assertFalse(Helper.isServiceRunning(app, ""))
        assertFalse(Helper.isServiceRunning(app, null))
    }
}
