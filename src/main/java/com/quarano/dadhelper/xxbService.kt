/*
 * Shows a WebView that loads a local HTML page as a draggable overlay window above other apps, run
 * as both a started and a bound Android service. A start command reads a size multiplier and a map
 * of boolean switches from its intent, then calls updateXxb, which tears down any existing window
 * and builds a new one. Bound clients reach the same instance through XBinder and can call
 * updateXxb directly. The page reads the switches and asks to open apps through a JavaScript
 * bridge, while a touch listener moves the window by rewriting its layout position.
 */
package com.quarano.dadhelper

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

class xxbService : Service() {
    private var web: WebView? = null
    private var vm: WindowManager = App.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private lateinit var layoutParams: WindowManager.LayoutParams

    /**
     * Switch map sent to the page through getConfig; a start intent that carries "config" replaces
     * the whole map.
     */
    private var config: MutableMap<String, Boolean> = mutableMapOf("sw__pay" to true, "sw__wx" to true, "sw__qq" to true)
    /**
     * Size multiplier: the window is seekBar times xxbSize pixels on each side, so the default 5
     * gives a 300 by 300 window.
     */
    private var seekBar = 5
    private val xxbSize = 60

    override fun onBind(intent: Intent): IBinder {
        return XBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart passes a null intent; the pet then shows with the default size and config.
        seekBar = intent?.getIntExtra("seekBar", 1) ?: seekBar
        // If the intent lacks "config", the previous map stays in use.
        config = intent?.getSerializableExtra("config") as MutableMap<String, Boolean>? ?: config
        Log.d("__JS@@config", config.toString())
        Toast.makeText(this, "血小板已启动", Toast.LENGTH_SHORT).show()
        updateXxb(seekBar)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Any failure while rebuilding is logged and swallowed, so the service keeps running even if
     * no overlay ends up shown.
     */
    fun updateXxb(__seekBar: Int = 1) {
        seekBar = __seekBar
        try {
            showXxb()
        } catch (e: Exception) {
            Log.d("__@@更新失败:", e.toString())
        }
    }

    private fun showXxb() {
        // A pet already shown is removed first, so only one window stays.
        try {
            web?.let { vm.removeView(it) }
        } catch (e: Exception) {
            Log.d("__@@__移除:", e.toString())
        }
        // Each call builds a fresh WebView, so the page reloads and the window returns to offset
        // 0,0.
        web = Helper.createWebview(this, WebView(this))
        web!!.settings.apply {
            builtInZoomControls = false
        }
        web!!.layoutParams = ViewGroup.LayoutParams(seekBar * xxbSize, seekBar * xxbSize)
        web!!.isVerticalScrollBarEnabled = false
        web!!.isHorizontalScrollBarEnabled = false
        web!!.loadUrl("file:////android_asset/web/index.html")
        web!!.addJavascriptInterface(object {
            @JavascriptInterface
            @SuppressLint("JavascriptInterface")
            fun getConfig(): String {
                // The page receives Kotlin's map text form, such as {sw__pay=true, sw__wx=true,
                // sw__qq=true}, not JSON, so it must parse that form.
                return config.toString()
            }

            @JavascriptInterface
            @SuppressLint("JavascriptInterface")
            fun openAPP(type: String = "QQ") {
                Toast.makeText(this@xxbService, "打开" + type, Toast.LENGTH_SHORT).show()
                Helper.openIntent(type, this@xxbService)
            }
        }, "__xxb")
        // Without overlay permission the WebView is still built but never attached, and only a
        // toast is shown.
        if (Settings.canDrawOverlays(this)) {
            layoutParams = WindowManager.LayoutParams().apply {
                // 1、window类型
                type =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
                // 2、设置pixel为效果为背景透明
                format = PixelFormat.RGBA_8888
                // 3、设置flags为不可聚焦
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                // 4、设置悬浮窗大小
                width = seekBar * xxbSize
                height = seekBar * xxbSize
                // 5、设置位置偏移
                x = 0
                y = 0
            }
            try {
                vm.addView(web, layoutParams)
            } catch (e: Exception) {
                Log.d("__@@__移除:", e.toString())
            }
        } else {
            Toast.makeText(this, "请授予悬浮窗口权限！", Toast.LENGTH_LONG).show()
        }
        // Last raw screen position of the finger, captured by the listener lambda and kept between
        // its events.
        var touchX = 0f //点击下的坐标
        var touchY = 0f //点击下的坐标
        web?.setOnTouchListener @SuppressLint("ClickableViewAccessibility") { v, event ->
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> {
                    v!!.performClick()
                    touchX = event.rawX
                    touchY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {// 手指移动的时候更新悬浮球位置
                    val x = event.rawX
                    val y = event.rawY
                    val moveX = x - touchX //移动的x差值
                    val moveY = y - touchY //移动的y差异
                    // Only the change since the previous event is added: a finger moving from raw
                    // X 100 to 130 shifts the window x from 0 to 30. touchX is then reset, so the
                    // next event measures only its own movement.
                    layoutParams.x = (moveX + layoutParams.x).toInt() //增加移动的差值
                    layoutParams.y = (moveY + layoutParams.y).toInt() //增加移动的差值
                    touchX = x
                    touchY = y
                    // 刷新
                    try {
                        vm.updateViewLayout(web, layoutParams)
                    } catch (e: Exception) {
                        Log.d("__@@__更次错误:", e.toString())
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the WebView still handles it.
            false
        }
    }

    inner class XBinder : Binder() {
        /**
         * Lets a bound client get the running instance so it can resize the window through
         * updateXxb.
         */
        val service: xxbService
            get() = this@xxbService
    }

    override fun onDestroy() {
        Log.d("__@@ service停止", "---")
        // A failure here, such as the view never having been attached, is logged so that
        // destruction still finishes.
        try {
            vm.removeView(web)
        } catch (e: Exception) {
            Log.d("__@@__异常结束：", e.toString())
        }
        Toast.makeText(this, "下次再见哦！", Toast.LENGTH_SHORT).show()
        super.onDestroy()
    }
}
