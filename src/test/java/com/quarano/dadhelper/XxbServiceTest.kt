/*
 * Robolectric tests of xxbService, the overlay pet. Each case starts it with seek bar 3 and a
 * config map, then inspects the views it adds to the window manager, its toasts and the page
 * interface. Overlay permission is set first in each case that expects a view.
 */
package com.quarano.dadhelper

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class XxbServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read extracts the window manager shadow anew and sees views added or
     * removed since the last read.
     */
    private val overlays
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun startPet() = Robolectric.buildService(xxbService::class.java,
        Intent(app, xxbService::class.java)
            .putExtra("seekBar", 3)
            .putExtra("config", mutableMapOf("sw__pay" to true, "sw__wx" to false, "sw__qq" to true) as Serializable)
    ).create().startCommand(0, 0)

    @Test
    fun petShowsOverlayPage() {
        ShadowSettings.setCanDrawOverlays(true)
        startPet()
        assertTrue(ShadowToast.showedToast("血小板已启动"))
        val web = overlays.single() as WebView
        // Seek bar 3 gives a 180 by 180 overlay.
        assertEquals(180, web.layoutParams.width)
        assertEquals(180, web.layoutParams.height)
        assertEquals("file:////android_asset/web/index.html", shadowOf(web).lastLoadedUrl)
        val xxb = shadowOf(web).getJavascriptInterface("__xxb")
        assertEquals("{sw__pay=true, sw__wx=false, sw__qq=true}", xxb.javaClass.getMethod("getConfig").invoke(xxb))
    }

    @Test
    fun petPageShowsShortcutsThatConfigLeavesOn() {
        ShadowSettings.setCanDrawOverlays(true)
        startPet()
        val xxb = shadowOf(overlays.single() as WebView).getJavascriptInterface("__xxb")
        // With sw__wx off, only two buttons are built. buttons[1] is 支付宝, whose click starts the
        // fixed alipayqr view intent.
        assertEquals("QQ,支付宝", runPage(xxb, "buttons[1].onclick(); $labels"))
        assertEquals("alipayqr://platformapi/startapp?saId=10000007", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun stickyRestartWithoutIntentShowsPet() {
        ShadowSettings.setCanDrawOverlays(true)
        // A null intent, as on a sticky restart, falls back to a 300 pixel overlay.
        Robolectric.buildService(xxbService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(300, overlays.single().layoutParams.width)
    }

    @Test
    fun secondStartKeepsOneOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        // A second start command must reuse the existing overlay, and destroy must remove it.
        val pet = startPet().startCommand(0, 1)
        assertEquals(1, overlays.size)
        pet.destroy()
        assertTrue(overlays.isEmpty())
    }

    @Test
    fun petWithoutPermissionToasts() {
        startPet()
        assertEquals("请授予悬浮窗口权限！", ShadowToast.getTextOfLatestToast())
        assertTrue(overlays.isEmpty())
    }

    @Test
    fun dragMovesOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        startPet()
        val web = overlays.single()
        val now = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // A down at (100, 100) followed by a move to (130, 80) is +30 and -20, so the params end
        // at x 30 and y -20.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130f, 80f, 0))
        val params = web.layoutParams as WindowManager.LayoutParams
        assertEquals(30, params.x)
        assertEquals(-20, params.y)
    }

    @Test
    fun stopRemovesOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        // Destroy removes the overlay and shows the goodbye toast.
        startPet().destroy()
        assertTrue(overlays.isEmpty())
        assertEquals("下次再见哦！", ShadowToast.getTextOfLatestToast())
    }
}
