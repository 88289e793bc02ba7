/*
 * Shows a grid of other apps that the user can open in a store listing, and closes only through
 * its exit or cancel button. onCreate builds an AES key from the application's config parts and
 * decrypts a stored string into the list URL. It then starts a background load that reads either a
 * bundled asset or that URL. The parsed items fill moreAppsItems, which the adapter displays. Taps
 * open the item's store link only when the application reports a network connection.
 */
package com.belveren.kidsmathpuzzle

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.ui.AppListAdapter
import app.ui.BackgroundTask
import app.ui.MoreApplicationImgItm
import app.ui.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException

class MoreApplicationsDialogue : AppCompatActivity(), AdapterView.OnItemClickListener {

    private lateinit var appObject: MainTTSApplication
    private lateinit var moreAppsGridView: GridView
    private lateinit var moreAppsAdapter: AppListAdapter
    private lateinit var exitButton: Button
    private lateinit var cancelButton: Button
    private lateinit var titleImage: ImageView
    /**
     * Base64 text that onCreate decrypts into moreAppsUrl with the key assembled from the config
     * parts.
     */
    private var encryptedString: String? = "sHkPlLLiGfSPY7C1Z0wknsxCYdaDPXwYHNlieVGc4TvkDW8QjyjA9tfrzQquJvK9kNVgQYKtDjtUftOrurY+aQ=="
    private var moreAppsUrl: String? = ""
    private val moreAppsItems = ArrayList<MoreApplicationImgItm>()
    /**
     * Set in onCreate from the "OFFLINE" intent extra, which also defaults to true when absent, so
     * the asset is used unless the caller asks otherwise.
     */
    private var offline: Boolean = true

    private var offlineJson: String =""

    /**
     * Passing true keeps the callback enabled, so it consumes every back press once it is
     * registered at the end of onCreate.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back press is ignored; the dialogue closes only through its buttons.
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_apps_dialogue)

        appObject = applicationContext as MainTTSApplication

        // The bytes of this concatenation become the AES key, so the parts must stay in this
        // order; reordering them yields a different key and decryption fails.
        val configString =
            appObject.configPartJ + appObject.configPartE + appObject.configPartI +
                    appObject.configPartK + appObject.configPartH + appObject.configPartB +
                    appObject.configPartN + appObject.configPartQ + appObject.configPartR +
                    appObject.configPartF + appObject.configPartS + appObject.configPartL +
                    appObject.configPartE2 + appObject.configPartM + appObject.configPartA +
                    appObject.configPartO

        // decrypt returns null on any failure, and loadMoreApps then receives a null URL.
        moreAppsUrl = decrypt(configString, encryptedString)

        offline = intent.getBooleanExtra("OFFLINE" ,true)

        moreAppsGridView = findViewById(R.id.gvMoreApps)
        moreAppsAdapter = AppListAdapter(this, R.layout.more_apps_item, moreAppsItems)
        moreAppsGridView.adapter = moreAppsAdapter
        moreAppsGridView.setOnItemClickListener(this)
        titleImage = findViewById(R.id.iv_title)

        exitButton = findViewById(R.id.btnExit)
        exitButton.setOnClickListener { v: View -> this.onExitClick(v) }

        cancelButton = findViewById(R.id.btnCancel)
        cancelButton.setOnClickListener { v: View -> this.onCancelClick(v) }

        val height = resources.displayMetrics.heightPixels
        val width = resources.displayMetrics.widthPixels
        // Sizes the dialogue window relative to the screen, for example 1080x1920 pixels gives
        // 1026x1728.
        window.setLayout((width * .95).toInt(), (height * .9).toInt())

        loadMoreApps(moreAppsUrl)

        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    private fun onExitClick(v: View?) {
        // Exit and cancel finish with different result codes and an empty Intent, so the caller
        // can tell the two buttons apart by the code alone.
        setResult(555, Intent())
        finish()
    }

    private fun onCancelClick(v: View?) {
        setResult(556, Intent())
        finish()
    }

    // JSON Array is received in a pre-decided set of fields. The fields are:
    // {"img": ..., "title": ..., "playstore": ...}
    private fun loadMoreApps(url: String?) {
        class MoreAppsLoadTask : BackgroundTask<Void, Void, String>() {
            /**
             * Offline mode reads the asset. Otherwise any exception, including one caused by a
             * null url after a failed decryption, returns offlineJson instead of failing.
             */
            override fun doInBackground(vararg params: Void?): String {
                if (offline) {
                    return loadOfflineJson()
                } else {
                    try {
                        val connection = URL(url).openConnection() as HttpURLConnection

                        val br = BufferedReader(InputStreamReader(connection.inputStream))
                        val sb = StringBuilder()
                        var line: String?

                        try {
                            // The lines are joined without separators, which does not matter for
                            // JSON because line breaks are only whitespace between tokens.
                            while ((br.readLine().also { line = it }) != null) {
                                sb.append(line)
                            }
                        } finally {
                            // The finally block closes the reader and disconnects even when
                            // reading throws, and the exception then reaches the outer catch.
                            br.close()
                            connection.disconnect()
                        }
                        return sb.toString().trim()
                    } catch (e: Exception) {
                        return offlineJson
                    }
                }
            }

            override fun onPostExecute(result: String?) {

                if (result != null) {
                    if (result.isNotEmpty()) {
                        try {
                            val ja = JSONArray(result)
                            val numberOfAppImages = ja.length()

                            // Each array element becomes one item in array order, so an array of 3
                            // objects adds 3 tiles.
                            for (i in 0 until numberOfAppImages) {
                                val moreAppImgItem = MoreApplicationImgItm()
                                val jsonItem = ja.getJSONObject(i)

                                // Every backslash character is removed from the image value before
                                // it is stored.
                                moreAppImgItem.setImage(
                                    jsonItem.getString("img").replace("\\", "")
                                )
                                moreAppImgItem.setTitle(jsonItem.getString("title"))
                                moreAppImgItem.setPlayStoreUrl(jsonItem.getString("playstore"))
                                moreAppImgItem.setOffline(offline)


                                // This is the same list the adapter was built with, so the notify
                                // call below is enough to display the new items.
                                moreAppsItems.add(moreAppImgItem)

                            }

                        } catch (e: JSONException) {
                            // A bad element stops the loop, but the items added before it are kept
                            // and are still shown by the notify call below.
                            e.printStackTrace()
                        }

                        moreAppsAdapter.notifyDataSetChanged()

                        moreAppsGridView.invalidateViews() // Important step to call after data change
                    }
                }
            }
        }

        MoreAppsLoadTask().execute()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (appObject.isNetworkAvailable) {
            // The position indexes the adapter, which is backed by moreAppsItems in load order.
            val appItem =
                moreAppsGridView.adapter.getItem(position) as MoreApplicationImgItm

            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse(appItem.getPlayStoreUrl()))
            startActivity(i)
        } else {

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("No Internet!")
            alertDialog.setIcon(R.drawable.no_internet)
            alertDialog.setMessage("You are not connected to internet.")

            // A null listener lets OK simply dismiss the alert; setCancelable(false) stops back
            // presses and outside taps from closing it.
            alertDialog.setPositiveButton("OK", null)
            alertDialog.setCancelable(false)
            alertDialog.create().show()
        }
    }


    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; an
     * IOException returns offlineJson instead.
     */
    fun loadOfflineJson(): String {
        var json = ""
        try {
            val inputStream = assets.open("offline_moreapps.json")

            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()

            json = String(buffer, StandardCharsets.UTF_8)

        } catch (ex: IOException) {
            ex.printStackTrace()
            return offlineJson
        }

        return json
    }

    companion object {
        /**
         * The key is the raw bytes of seed. AES accepts only 16, 24 or 32 byte keys, so any other
         * length makes init throw and the method returns null. Cipher "AES" uses the provider's
         * default mode and padding, so the ciphertext must have been made with those same
         * settings.
         */
        fun decrypt(seed: String, encryptedData: String?) : String? {

            try {
                val keySpec = SecretKeySpec(seed.toByteArray(), "AES")

                val cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.DECRYPT_MODE, keySpec)

                // Malformed Base64 throws IllegalArgumentException, and the catch below turns it
                // into a null result.
                val decodedData = Base64.decode(encryptedData, Base64.DEFAULT)
                val decryptedData = cipher.doFinal(decodedData)

                return String(decryptedData, StandardCharsets.UTF_8)
            }

            catch (e: Exception) {
                // Decryption failed; fall through and return null.
            }

            return null
        }
    }
}
