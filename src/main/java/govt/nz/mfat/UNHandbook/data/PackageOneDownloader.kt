/*
 * Downloads the first content package as a zip, unpacks it to all.json, and rebuilds the page
 * table from it. downloadPackage checks the response, hands the body to the base class unpacking
 * steps, then has the page DAO run call() as a batch. call() streams the JSON array and savePage
 * writes each page tree. Both use one lazily opened database helper and one reused PageRow.
 */
package govt.nz.mfat.UNHandbook.data

import com.google.gson.stream.JsonReader
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.table.TableUtils
import govt.nz.mfat.UNHandbook.UNHandbookOpenHelper
import govt.nz.mfat.UNHandbook.model.Page
import govt.nz.mfat.UNHandbook.model.PageRow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.Callable

class PackageOneDownloader(mOkHttpClient: OkHttpClient)
    : PackageDownloader(mOkHttpClient), Callable<Any> {

    private var mDatabaseHelper: UNHandbookOpenHelper? = null
    /**
     * A single row object is refilled for each insert, and savePage fills it only after its
     * recursive calls return, since those calls overwrite it.
     */
    private val mPageRow = PageRow()

    // Replaces all stored page rows with the pages streamed from the extracted all.json
    override fun call() {
        // Reads the file that the unpacking steps in downloadPackage must have left in filesDir.
        val inputStream = FileInputStream(File(filesDir, "all.json"))
        val jsonReader = JsonReader(InputStreamReader(inputStream, "UTF-8"))

        jsonReader.beginArray()
        // The table is cleared only after beginArray succeeds, so a file that does not start with
        // an array leaves the old rows in place.
        TableUtils.clearTable(helper.connectionSource, PageRow::class.java)
        // A top-level page's weight is its index in the array: the first is 0, the second 1.
        var weight = 0
        while (jsonReader.hasNext()) {
            // Binds one array element at a time, so the whole file is never held as a list.
            val page = mGson.fromJson<Page>(jsonReader, Page::class.java)
            savePage(weight, page)
            weight++
        }
        jsonReader.endArray()
        jsonReader.close()
        cleanUp()
    }

    override fun downloadPackage(packageUrl: String, success: () -> Unit, failure: (e :Exception) -> Unit) {

        val request = Request.Builder()
                .url(packageUrl)
                .get()
                .build()

        // OkHttp runs these callbacks on its worker thread, so success and failure are called off
        // the main thread.
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }

            override fun onResponse(call: Call, response: Response?) {
                if (response == null) {
                    failure(Exception("Response is null"))
                    return
                }

                if (!response.isSuccessful) {
                    response.close()
                    failure(Exception("Unsuccessful response"))
                    return
                }

                // With no body this gives the string "null", and a type with parameters such as a
                // charset is not equal to the exact string, so both fail the check below.
                val contentType = response.body()?.contentType().toString()

                if (contentType != "application/zip") {
                    response.close()
                    failure(Exception("Response body is of wrong type. (Expected 'application/zip')"))
                    return
                }

                try {
                    extractResponseBodyZip(response.body()!!.byteStream(), "all.json.zip")
                    decompressZipFile("all.json.zip")

                    // OrmLite runs call() as one batch task, and any exception from it reaches the
                    // catch below, so the etag is not saved.
                    helper.pageDao.callBatchTasks(this@PackageOneDownloader)

                    // The etag is stored only once the extraction and import have worked, so a
                    // package that failed is downloaded again on the next check.
                    val etag = response.header("etag")
                    if (etag != null) DataManager.saveFirstPackageEtag(etag)
                    success()
                } catch (e: Exception) {
                    e.printStackTrace()
                    failure(e)
                }
            }
        })
    }

    /**
     * Children are saved first, depth first, each with parentId set to this page's id and a weight
     * equal to its index among its siblings. For A with children [B, C], rows go in as B (0), C
     * (1), then A with the weight its caller gave.
     */
    private fun savePage(weight: Int, page: Page) {
        page.children?.let {
            var childWeight = 0
            it.forEach {
                it.parentId = page.id
                savePage(childWeight, it)
                childWeight++
            }
        }

        mPageRow.pageId = page.id
        mPageRow.parentId = page.parentId
        mPageRow.weight = weight
        mPageRow.pageTitle = page.title
        mPageRow.elementTitle = page.elementTitle
        mPageRow.uniqueIdentifier = page.uniqueIdentifier
        // Children are cleared so the serialized JSON holds only this page, while each child keeps
        // its own row.
        page.children = null
        mPageRow.serialized = mGson.toJson(page)
        helper.pageDao.create(mPageRow)
    }

    private fun cleanUp() {

    }

    /**
     * Opened through OpenHelperManager on first use and cached for later calls.
     */
    private val helper: UNHandbookOpenHelper
        get() {
            if (mDatabaseHelper == null) {
                mDatabaseHelper = OpenHelperManager.getHelper<UNHandbookOpenHelper>(mContext, UNHandbookOpenHelper::class.java)
            }
            return mDatabaseHelper!!
        }

    companion object {

        /**
         * These strings differ from PackageTwoDownloader's constants of the same names.
         */
        const val DOWNLOAD_FINISHED = "PACKAGE_ONE_DOWNLOAD_FINISHED"
        const val DOWNLOAD_FAILED = "PACKAGE_ONE_DOWNLOAD_FAILED"
    }
}
