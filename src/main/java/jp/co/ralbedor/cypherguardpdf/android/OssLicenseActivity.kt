/*
 * Shows the text of one open-source license, read as a byte range out of a bundled raw resource.
 * onCreate takes the text from saved state if it is there, and otherwise starts a background IO
 * coroutine when the "offset" and "length" extras are both non-negative. loadLicenseText reads
 * that range and posts either the text or an error toast back to the main thread. The license
 * field keeps the shown text so that onSaveInstanceState can carry it across recreation.
 */
package jp.co.ralbedor.cypherguardpdf.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedInputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class OssLicenseActivity : Activity() {
    /**
     * Stays null until text is shown or restored; onCreate reads the resource only while it is
     * null.
     */
    private var license: String? = null

    private lateinit var mLicenseView: TextView

    /**
     * Runs off the main thread, so all UI work is posted through a Handler on the main looper.
     */
    private suspend fun loadLicenseText(offset: Int, length: Int): Unit = coroutineScope {
        val handler = Handler(mainLooper)
        // Sized to the requested length, but the stream may end sooner, so only the first count
        // bytes are decoded.
        val buffer = ByteArray(length)
        val text = try {
            // skip and read may each take less than asked, so both go on until done or the end.
            val count = BufferedInputStream(resources.openRawResource(R.raw.openadaptor_license_text)).use { stream ->
                var skipped = 0L
                while (skipped < offset) {
                    val n = stream.skip(offset - skipped)
                    // A skip that makes no progress ends the loop, so it cannot spin at end of
                    // stream.
                    if (n <= 0) break
                    skipped += n
                }
                var read = 0
                while (read < length) {
                    val n = stream.read(buffer, read, length - read)
                    // On end of stream, read stays below length, e.g. length 100 with 60 bytes
                    // left gives 60.
                    if (n < 0) break
                    read += n
                }
                read
            }
            String(buffer, 0, count, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            handler.post {
                showError()
            }
            // After a failure nothing else is posted, so the text view stays empty.
            return@coroutineScope
        }

        handler.post {
            showLicense(text)
        }
    }

    private fun showLicense(text: String) {
        // The posted call may run after the activity is gone, and then nothing is stored or shown.
        if (!isDestroyed) {
            license = text
            mLicenseView.text = text
        }
    }

    private fun showError() {
        Toast.makeText(this, R.string.oss_license_info_dead_msg, Toast.LENGTH_SHORT)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oss_copyright)

        actionBar?.setTitle(intent.extras?.getString("name"))

        mLicenseView = findViewById<TextView>(R.id.textView_oss_copyright_body)!!

        // ライセンス文データの取得
        if (savedInstanceState != null) {
            license = savedInstanceState.getString("license")
        }

        if (license == null) {
            // A missing extra becomes -1, which skips loading below.
            val offset = intent.extras?.getInt("offset", -1) ?: -1
            val length = intent.extras?.getInt("length", -1) ?: -1

            if (offset >= 0 && length >= 0) {
                CoroutineScope(Dispatchers.IO).launch {
                    loadLicenseText(offset, length)
                }
            }
        } else {
            // Restored text is shown at once, with no resource read.
            mLicenseView.text = license
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // While loading is unfinished nothing is saved, so recreation reads the resource again.
        license?.also {
            outState.putString("license", it)
        }
    }
}
