/*
 * Lists the bundled open-source licenses and opens the chosen one in OssLicenseActivity. Each line
 * of a raw index resource reads "offset:length name". loadLicenseList parses these lines on an IO
 * coroutine and sorts them by name. It then posts them to the main thread, where showLicenses
 * stores them in mLicenses and fills the adapter. A tap passes the entry's name, offset and length
 * as extras. mLicenses is saved as an array in the instance state, so recreation can skip parsing.
 */
package jp.co.ralbedor.cypherguardpdf.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import android.view.View
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class OssLicenseListActivity : Activity() {
    /**
     * Equality and hash use all three fields; toString gives only the name, which is the text
     * ArrayAdapter shows in each simple_list_item_1 row.
     */
    class OssLicense(val offset: Int, val length: Int, val name: String) : Serializable {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OssLicense) return false

            if (offset != other.offset) return false
            if (length != other.length) return false
            if (name != other.name) return false

            return true
        }

        override fun hashCode(): Int {
            var result = offset
            result = 31 * result + length
            result = 31 * result + name.hashCode()
            return result
        }

        override fun toString(): String {
            return name
        }
    }

    private lateinit var mLicenseListView: ListView
    private lateinit var mOssNoticeAdapter: ArrayAdapter<OssLicense>
    private val mLicenses: MutableList<OssLicense> =
        mutableListOf()

    private suspend fun loadLicenseList(): Unit = coroutineScope {
        val handler = Handler(mainLooper)
        val licenses = mutableListOf<OssLicense>()
        try {
            BufferedReader(InputStreamReader(resources.openRawResource(R.raw.openadaptor_license_list), "UTF-8")).use { reader ->
                var start: Int
                var end: Int
                while (true) {
                    val line = reader.readLine() ?: break
                    start = 0
                    // The line is split at its first space, so the name may itself contain spaces;
                    // e.g. "0:1234 Foo Bar" gives data "0:1234" and name "Foo Bar". A line without
                    // a space becomes all data with an empty name.
                    end = line.indexOf(' ')
                    val (dataStr, nameStr) = if (end > -1) {
                        line.substring(start, end) to line.substring(end + 1)
                    } else {
                        line to ""
                    }

                    // A field that is not a number becomes -1; e.g. "abc:10" gives [-1, 10].
                    val dataArray = dataStr.split(':').map { it.toIntOrNull() ?: -1 }

                    // Fields after the second are ignored. A line with no ':' yields one element,
                    // so dataArray[1] throws and the catch below discards the whole list.
                    licenses += OssLicense(dataArray[0], dataArray[1], nameStr)
                }
            }
        } catch (e: Exception) {
            // Any failure, whether in I/O or in parsing, drops all entries parsed so far and shows
            // only the toast.
            handler.post {
                showError()
            }
            return@coroutineScope
        }

        // Entries are sorted by plain string order of name.
        if (licenses.size > 1) {
            licenses.sortWith(compareBy { it.name })
        }
        handler.post {
            showLicenses(licenses)
        }
    }

    private fun showLicenses(licenses: List<OssLicense>) {
        // The post may arrive after destruction, and then the result is dropped.
        if (!isDestroyed) {
            mLicenses += licenses
            mOssNoticeAdapter.addAll(mLicenses)
            mOssNoticeAdapter.notifyDataSetChanged()
        }
    }

    private fun showError() {
        Toast.makeText(this, R.string.oss_license_info_broken_msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * ライセンスリスト項目クリック時のリスナーを保持する
     */
    private val mLicenseClickListener =
        AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            onLicenseClicked(parent, view, position, id)
        }

    private fun onLicenseClicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position indexes the adapter, which holds the same objects in the order shown.
        val license: OssLicense = mOssNoticeAdapter.getItem(position) ?: return

        val intent = Intent(this, OssLicenseActivity::class.java)
        intent.putExtra("name", license.name)
        // These extras are read by OssLicenseActivity, which loads nothing when either number is
        // -1.
        intent.putExtra("offset", license.offset)
        intent.putExtra("length", license.length)

        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_oss_info)

        mOssNoticeAdapter = ArrayAdapter<OssLicense>(this, android.R.layout.simple_list_item_1)
        mLicenseListView = findViewById(R.id.listView_oss_info_licenses)!!
        mLicenseListView.adapter = mOssNoticeAdapter
        mLicenseListView.onItemClickListener = mLicenseClickListener

        actionBar?.setTitle(getString(R.string.title_activity_oss_info))

        // The list starts empty before the saved entries are added back.
        mLicenses.clear()

        if (savedInstanceState != null) {
            // The array written by onSaveInstanceState is read back under the same key.
            mLicenses += savedInstanceState.getSerializable("licenses") as Array<OssLicense>
        }

        // No saved state, or an empty saved list, means the resource is parsed again.
        if (mLicenses.size == 0) {
            CoroutineScope(Dispatchers.IO).launch {
                loadLicenseList()
            }
        } else {
            mOssNoticeAdapter.addAll(mLicenses)
            mOssNoticeAdapter.notifyDataSetChanged()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved as an array of Serializable OssLicense items, even when the list is empty.
        outState.putSerializable("licenses", mLicenses.toTypedArray())
    }
}
