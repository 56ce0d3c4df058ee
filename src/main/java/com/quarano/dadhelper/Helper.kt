/*
 * Static helpers in a companion object, which the activities and the service call with a Context.
 * One checks whether a service is running by matching class names from ActivityManager. One
 * prepares a WebView for a local page that uses JavaScript. Two start other apps, either by a
 * package launcher intent or fixed URI, or through a group-join deep link. Launch failures never
 * throw out of these methods; they become a toast or a false return.
 */
package com.quarano.dadhelper

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import android.widget.Toast

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class Helper {


    companion object {
        /**
         * Compares serviceName with the fully qualified class name of each running service. A null
         * or empty name always returns false, and only the first 1000 services reported are
         * checked.
         */
        fun isServiceRunning(context: Context, serviceName: String?): Boolean {
            if (TextUtils.isEmpty(serviceName)) {
                return false
            }
            val myManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningService =
                    myManager.getRunningServices(1000)
            for (i in runningService.indices) {
                Log.i("服务运行1：", "" + runningService[i].service.className)
                if (runningService[i].service.className.equals(serviceName)) {
                    return true
                }
            }
            return false
        }

        /**
         * Changes the given WebView in place and returns the same object. A transparent background
         * lets whatever is behind the view show through the page.
         */
        fun createWebview(context: Context, web: WebView): WebView {
            web.settings.javaScriptEnabled = true
            web.setBackgroundColor(Color.TRANSPARENT) // 透明背景
            try {
                // The setter is looked up by reflection, so if it is missing or fails, the error
                // is logged and skipped. The WebView is returned either way.
                val m: Method = web.settings.javaClass.getMethod("setAllowUniversalAccessFromFileURLs", Boolean::class.javaPrimitiveType)
                m.invoke(web.settings, true)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
            return web
        }

        fun openIntent(pkgType: String = "com.tencent.mobileqq", context: Context = App.appContext){
            // Any unknown pkgType falls back to the QQ package.
            var pkg = when (pkgType){
                "QQ"-> "com.tencent.mobileqq"
                "WX" -> "com.tencent.mm"
                "PAY" -> "com.eg.android.AlipayGphone"
                else -> "com.tencent.mobileqq"
            }

            try {
                val uri = "alipayqr://platformapi/startapp?saId=10000007"
                // For every pkgType but PAY, the package's launcher intent is used; the !! throws
                // when that package is not installed, and the catch below turns this into the
                // toast. PAY skips the package lookup and opens the fixed URI instead.
                var launchApp:Intent =
                    if (pkgType != "PAY")
                        context.packageManager
                            .getLaunchIntentForPackage(pkg)!!
                    else
                        Intent(Intent.ACTION_VIEW,Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchApp)

            } catch (e: Exception) {
                // The toast names pkgType, not the package: openIntent("WX") without that app
                // installed gives 请检查是否安装WX!.
                Toast.makeText(context,"请检查是否安装$pkgType!",Toast.LENGTH_SHORT).show()
            }
        }
        /****************
         *
         * 发起添加群流程，由手Q客户端申请加群
         *
         * @param key 群的key
         * @return 返回true表示呼起手Q成功，返回false表示呼起失败
         */
        fun joinQQGroup(key: String = "YOUR_QQ_GROUP_KEY"): Boolean {
            // key is appended as is after the percent-encoded prefix. Any failure to start the
            // activity returns false.
            val intent = Intent()
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key")
            // True only means startActivity did not throw; for example, key "abc" ends the URI in
            // k%3Dabc, and the group itself is never checked.
            return try {
                App.appContext.startActivity(intent)
                true
            } catch (e: Exception) {
                // 未安装手Q或安装的版本不支持
                false
            }
        }

    }
}
