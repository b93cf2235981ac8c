/*
 * Downloads the second content package, checks that the response is a successful zip, and unpacks
 * it through the base class steps as data.zip. Unlike the first package there is no database
 * import: once unpacking works, the etag is saved and success is called. Each failed check reports
 * an exception through failure, and the checks after the null test also close the response.
 */
package govt.nz.mfat.UNHandbook.data

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class PackageTwoDownloader(mOkHttpClient: OkHttpClient) : PackageDownloader(mOkHttpClient) {

    override fun downloadPackage(packageUrl: String, success: () -> Unit, failure: (e: Exception) -> Unit) {

        val request = Request.Builder()
                .url(packageUrl)
                .get()
                .build()

        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }

            // A null response, a non-2xx status or a body whose content type is not exactly
            // application/zip each stop here with failure.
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

                // With no body this yields the string "null", which fails the type check.
                val contentType = response.body()?.contentType().toString()

                if (contentType != "application/zip") {
                    response.close()
                    failure(Exception("Response body is of wrong type. (Expected 'application/zip')"))
                    return
                }

                try {
                    // Any exception from unpacking goes to failure and leaves the stored etag
                    // unchanged.
                    extractResponseBodyZip(response.body()!!.byteStream(), "data.zip")
                    decompressZipFile("data.zip")

                    // The etag is saved only once unpacking has worked, so a package that failed
                    // is downloaded again on the next check.
                    val etag = response.header("etag")
                    if (etag != null) DataManager.saveSecondPackageEtag(etag)

                    success()
                } catch (e: Exception) {
                    e.printStackTrace()
                    failure(e)
                }
            }
        })
    }

    companion object {

        const val DOWNLOAD_FINISHED = "PACKAGE_TWO_DOWNLOAD_FINISHED"
        const val DOWNLOAD_FAILED = "PACKAGE_TWO_DOWNLOAD_FAILED"
    }
}
