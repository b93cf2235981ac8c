/*
 * Starts the two package downloads, each with a fresh downloader sharing one OkHttpClient. The
 * success and failure callbacks pass straight through to the downloaders.
 */
package govt.nz.mfat.UNHandbook.data

import okhttp3.OkHttpClient

class RemoteDataEntity(private val mOkHttpClient: OkHttpClient) {

    fun downloadPackageOne(success: () -> Unit, failure: (e: Exception) -> Unit) {
        PackageOneDownloader(mOkHttpClient).downloadPackage("https://downloads.example/live/documents.zip", success, failure)
    }

    fun downloadPackageTwo(success: () -> Unit, failure: (e: Exception) -> Unit) {
        PackageTwoDownloader(mOkHttpClient).downloadPackage("https://downloads.example/live/data.zip", success, failure)
    }

    companion object {
        private var mInstance: RemoteDataEntity? = null

        /**
         * Created on first access and reused afterwards, so every caller shares one client.
         */
        @JvmStatic
        val instance: RemoteDataEntity
            get() {
                if (mInstance == null) {
                    mInstance = RemoteDataEntity(OkHttpClient())
                }

                return mInstance!!
            }
    }
}
