package com.quarano.dadhelper

import android.content.Context
import android.content.Intent
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as JsContext
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.io.File
import java.io.Serializable

/**
 * Runs the page's script in Rhino against the `__xxb` object that the app hands it, with a
 * document that only keeps the buttons, since Robolectric's WebView runs no script.
 */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val labels = "buttons.map(function (b) { return b.textContent; }).join()"

    /** Runs the page with [xxb] as `__xxb`, then [after], and returns the text of its value. */
    private fun runPage(xxb: Any, after: String): String {
        val script = File("src/main/assets/web/index.html").readText().substringAfter("<script>").substringBefore("</script>")
        val js = JsContext.enter()
        try {
            js.optimizationLevel = -1
            js.languageVersion = JsContext.VERSION_ES6
            js.wrapFactory.isJavaPrimitiveWrap = false
            val scope = js.initStandardObjects()
            ScriptableObject.putProperty(scope, "__xxb", JsContext.javaToJS(xxb, scope))
            return JsContext.toString(js.evaluateString(scope, """
                var buttons = [];
                var document = {
                    createElement: function () { return {}; },
                    getElementById: function () { return { appendChild: function (b) { buttons.push(b); } }; }
                };
                $script
                $after""", "index.html", 1, null))
        } finally {
            JsContext.exit()
        }
    }

    @Test
    fun petPageShowsShortcutsThatConfigLeavesOn() {
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(xxbService::class.java, Intent(app, xxbService::class.java)
            .putExtra("config", mutableMapOf("sw__pay" to true, "sw__wx" to false, "sw__qq" to true) as Serializable)
        ).create().startCommand(0, 0)
        val web = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.single()
        val xxb = shadowOf(web as WebView).getJavascriptInterface("__xxb")
        assertEquals("QQ,支付宝", runPage(xxb, "buttons[1].onclick(); $labels"))
        assertEquals("alipayqr://platformapi/startapp?saId=10000007", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun previewPageShowsAllShortcuts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("QQ,微信,支付宝", runPage(shadowOf(activity.findViewById<WebView>(R.id.web)).getJavascriptInterface("__xxb"), labels))
    }
}
