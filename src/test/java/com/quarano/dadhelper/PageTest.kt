/*
 * Tests the page's button list by evaluating its script in Rhino against a stub document. The
 * buttons are then read back with the labels expression, which XxbServiceTest also uses.
 */
package com.quarano.dadhelper

import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as JsContext
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

internal const val labels = "buttons.map(function (b) { return b.textContent; }).join()"

/**
 * Runs the page's script in Rhino with [xxb], the object that the app hands it, as `__xxb`, then
 * [after], and returns the text of its value. The document only keeps the buttons, since
 * Robolectric's WebView runs no script.
 */
internal fun runPage(xxb: Any, after: String): String {
    // The path is relative to the working directory, and only the text between the first <script>
    // and the following </script> is run.
    val script = File("src/main/assets/web/index.html").readText().substringAfter("<script>").substringBefore("</script>")
    val js = JsContext.enter()
    try {
        // -1 makes Rhino interpret the script instead of compiling it to classes.
        js.optimizationLevel = -1
        js.languageVersion = JsContext.VERSION_ES6
        // Java strings returned by __xxb then arrive as plain JS strings rather than wrapped Java
        // objects.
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

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Test
    fun previewPageShowsAllShortcuts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The preview's config is "init", and all three labels appear in order.
        assertEquals("QQ,微信,支付宝", runPage(shadowOf(activity.findViewById<WebView>(R.id.web)).getJavascriptInterface("__xxb"), labels))
    }
}
