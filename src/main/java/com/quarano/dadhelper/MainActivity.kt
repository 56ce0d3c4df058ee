/*
 * Hosts a local web page and a set of controls that configure and launch xxbService. onCreate
 * wires up a WebView exposing a "__xxb" bridge, a floating button, a seek bar and three switches,
 * and the seek bar and switches only write into the seekBar and config fields. Those fields are
 * read when startX puts them into Intent extras, so changes made after a launch reach the service
 * only on the next start. Launching goes through an overlay permission check: either startX runs
 * directly, or permission is requested with request code 0 and onActivityResult calls startX once
 * it is granted.
 */
package com.quarano.dadhelper

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.Serializable

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in onServiceConnected, and reading it before then throws because it is
     * lateinit.
     */
    private lateinit var xxbServiceObj: xxbService
    /**
     * Last seek bar progress, sent as the "seekBar" extra; it stays 1 until the user moves the
     * bar.
     */
    private var seekBar:Int = 1
    private var controls:MutableMap<String,Boolean> = mutableMapOf()
    /**
     * Switch states keyed by the switch id names; all start true, the shared switch listener
     * updates them, and the whole map is sent as the "config" extra.
     */
    private var config:MutableMap<String,Boolean> = mutableMapOf(
        "sw__pay" to true,
        "sw__wx" to true,
        "sw__qq" to true
    )
    private val xxbServiceConnect = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is cast to xxbService.XBinder, so a binder of any other type throws
            // ClassCastException.
            xxbServiceObj = (service as xxbService.XBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        Helper.createWebview(this,findViewById(R.id.web))
            .apply {
                // Methods marked @JavascriptInterface are callable from the page's script as
                // __xxb.openAPP and __xxb.getConfig.
                addJavascriptInterface(object: Any(){
                    @JavascriptInterface
                    @SuppressLint("JavascriptInterface")
                    fun openAPP(type: String = "QQ"){
                        Toast.makeText(this@MainActivity,"打开$type",Toast.LENGTH_SHORT).show()
                        Helper.openIntent(type,this@MainActivity)
                    }
                    @JavascriptInterface
                    @SuppressLint("JavascriptInterface")
                    fun getConfig(): String = "init"
                }, "__xxb")
                // Loads the page bundled under the app's assets/web folder.
                loadUrl("file:////android_asset/web/index.html")
            }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View){
                // Permission is checked here as well as in openXxb, so the request path is reached
                // only when the permission is missing.
                if (Settings.canDrawOverlays(this@MainActivity)) {
                    startX()
                } else {
                    openXxb()
                }
            }
        })

        // 调整
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean){
                // Stored for the next startX; a service that is already running does not see this
                // change.
                this@MainActivity.seekBar = progress
                try {
                    findViewById<WebView>(R.id.web)
                        .run {
                            // Sizes the WebView as a square of progress*60 pixels, so progress 3
                            // gives 180x180 and progress 0 gives a zero-size view.
                            this.layoutParams = FrameLayout.LayoutParams(progress * 60, progress * 60)
                        }
                }catch (e: ClassCastException){
                    Log.d("__@@__调整失败:", e.toString())

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // switcher 开关控制
        val switch = object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(view: CompoundButton, ischecked: Boolean){
                // Only the three known switch ids update config, and any other view is ignored.
                when(view.id){
                    R.id.sw__qq-> this@MainActivity.config["sw__qq"] = ischecked
                    R.id.sw__pay -> this@MainActivity.config["sw__pay"] = ischecked
                    R.id.sw__wx-> this@MainActivity.config["sw__wx"] = ischecked
                }
            }
        }
        // One listener instance serves all three switches and tells them apart by view id.
        findViewById<Switch>(R.id.sw__pay).setOnCheckedChangeListener(switch)
        findViewById<Switch>(R.id.sw__wx).setOnCheckedChangeListener(switch)
        findViewById<Switch>(R.id.sw__qq).setOnCheckedChangeListener(switch)

    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings ->{
                AlertDialog.Builder(this).setTitle("高级设置").setMessage("我还没写，enn...").create().show()
            }
            R.id.action_about ->{
                startActivity(Intent(this, About::class.java))
            }
            R.id.share ->{
                Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT,"血小板安卓桌宠:https://www.coolapk.com/apk/com.example.deskpet")
                }.also {
                    startActivity(Intent.createChooser(it, "分享血小板安卓桌宠给小伙伴！"))
                }
            }
            R.id.action_close ->{
                    // Returns stopService's result, which is true only if a running service was
                    // stopped, instead of the true that the other handled items return.
                    return stopService(Intent(this, xxbService::class.java))
            }
            else ->{
                return super.onOptionsItemSelected(item)
            }
        }
        // Marks the settings, about and share items as consumed.
        return true
    }
    override fun onActivityResult(requestCode:Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 0 matches the overlay request in openXxb; resultCode is ignored and the permission
        // is checked again directly.
        if (requestCode == 0) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "授权成功", Toast.LENGTH_SHORT).show()
                startX()
            }
        }
    }


    /**
     * Opens the home screen instead of calling super, so back does not finish this activity.
     */
    override fun onBackPressed() {
        val home = Intent()
        home.action = Intent.ACTION_MAIN
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }
    private fun openXxb(){
        //检查悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_SHORT).show()
            // Opens this app's overlay permission screen, and the answer arrives in
            // onActivityResult under request code 0.
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                ), 0
            )
        } else {
            startX()
        }
    }
    private fun startX(){
        // If Helper.isServiceRunning reports the service by class name, it is stopped first so the
        // new start carries the current seekBar and config extras.
        if(Helper.isServiceRunning(this,"com.quarano.dadhelper.xxbService")){
            Log.d("__@@ service正在运行","---")
            stopService(Intent(this, xxbService::class.java))
        }
        Log.d("__@@ service start","---")
        val i =Intent(this, xxbService::class.java)
        i.putExtra("seekBar", seekBar)
        // Cast to Serializable so the whole map fits into a single extra.
        i.putExtra("config", config as Serializable)
        startService(i)
    }
    private fun showAbout(){

    }


}
