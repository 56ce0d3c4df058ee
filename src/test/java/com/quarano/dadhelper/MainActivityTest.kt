/*
 * Robolectric tests that drive MainActivity through its launcher intent, plus the About screen.
 * They check the preview WebView, seek bar, switches, floating button, menu and back key. Most
 * cases read what the activity asked for from the shadow application: the next started or stopped
 * service, the next started activity or the latest toast. The ShadowSettings overlay permission
 * decides whether the button starts xxbService or asks for the permission first, so tests set it
 * before clicking.
 */
package com.quarano.dadhelper

import android.app.ActivityManager
import android.app.ActivityManager.RunningServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fully qualified service class name, compared with the components of started and stopped
     * service intents.
     */
    private val pet = xxbService::class.java.name

    private fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Resolving the launcher intent first checks that the manifest makes MainActivity the
        // entry point; setup then runs the activity through create and resume.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /** Clicks the FAB with overlay permission and returns the intent that starts the pet. */
    private fun startPet(activity: MainActivity): Intent {
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.fab).performClick()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun startShowsPreviewAndControls() {
        val activity = start()
        assertSame(app, App.appContext)
        assertEquals("血小板安卓桌宠", activity.supportActionBar!!.title)
        val web = shadowOf(activity.findViewById<WebView>(R.id.web))
        assertEquals("file:////android_asset/web/index.html", web.lastLoadedUrl)
        val xxb = web.getJavascriptInterface("__xxb")
        // The interface object's class is not named here, so getConfig is called by reflection;
        // before a pet starts, it answers "init".
        assertEquals("init", xxb.javaClass.getMethod("getConfig").invoke(xxb))
        for (id in intArrayOf(R.id.fab, R.id.seekbar, R.id.sw__qq, R.id.sw__wx, R.id.sw__pay)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun seekBarSizesPreviewAndPet() {
        val activity = start()
        // Progress 5 sizes the preview to 300 by 300. XxbServiceTest gets 180 from progress 3, so
        // both fit 60 pixels per step.
        activity.findViewById<SeekBar>(R.id.seekbar).progress = 5
        val web = activity.findViewById<WebView>(R.id.web)
        assertEquals(300, web.layoutParams.width)
        assertEquals(300, web.layoutParams.height)
        assertEquals(5, startPet(activity).getIntExtra("seekBar", 0))
    }

    @Test
    fun switchesSetConfig() {
        val activity = start()
        activity.findViewById<Switch>(R.id.sw__wx).isChecked = false
        val config = startPet(activity).getSerializableExtra("config")
        // Keys are the switch id names; turning only sw__wx off leaves the other two true.
        assertEquals(mapOf("sw__pay" to true, "sw__wx" to false, "sw__qq" to true), config)
    }

    @Test
    fun fabRestartsRunningPet() {
        val activity = start()
        val running = RunningServiceInfo().apply { service = ComponentName(app, xxbService::class.java) }
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Listing xxbService as running makes the button stop it before starting it again, so both
        // a stopped and a started intent exist.
        shadowOf(am).setServices(listOf(running))
        val started = startPet(activity)
        assertEquals(pet, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(pet, started.component!!.className)
    }

    @Test
    fun fabWithoutPermissionAsksForIt() {
        val activity = start()
        activity.findViewById<View>(R.id.fab).performClick()
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(0, request.requestCode)

        // Both results carry code 0 and no data, so only the permission setting makes the first
        // fail and the second start the pet.
        shadowOf(activity).receiveResult(request.intent, 0, null)
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(request.intent, 0, null)
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast())
        assertEquals(pet, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun menuItems() {
        val activity = start()
        val menu = shadowOf(activity)
        // The settings item opens a dialog titled 高级设置, read from the AppCompat alert title view.
        assertTrue(menu.clickMenuItem(R.id.action_settings))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("高级设置", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)

        menu.clickMenuItem(R.id.action_about)
        assertEquals(About::class.java.name, menu.nextStartedActivity.component!!.className)

        menu.clickMenuItem(R.id.share)
        val chooser = menu.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("血小板安卓桌宠"))

        // clickMenuItem returns the handler's result. Close gives false before the button has
        // started a pet, and true after, with the service stopped.
        assertFalse(menu.clickMenuItem(R.id.action_close))
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.fab).performClick()
        assertTrue(menu.clickMenuItem(R.id.action_close))
        assertEquals(pet, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val about = Robolectric.buildActivity(About::class.java).setup().get()
        val text = about.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // The text must be the app name and 版本 1.0 on two lines, as About builds it.
        assertEquals("血小板安卓桌宠\n版本 1.0", text.text)
    }

    @Test
    fun backGoesHome() {
        val activity = start()
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // Back opens the home screen and leaves the activity running rather than finishing it.
        assertFalse(activity.isFinishing)
    }
}
