/*
 * Facade that forwards package downloads to the remote-data singleton, and ETag and foreword-flag
 * reads and writes to the preferences-backed local store, so callers use one object for both.
 */
package govt.nz.mfat.UNHandbook.data

object DataManager {

    /**
     * Both backing singletons are fetched on first use rather than when DataManager itself is
     * initialised.
     */
    private val mRemoteData by lazy { RemoteDataEntity.instance }
    private val mLocalData by lazy { LocalDataEntity.getInstance() }

    fun downloadPackageOne(success: () -> Unit, failure: (Exception) -> Unit) = mRemoteData.downloadPackageOne(success, failure)

    fun downloadPackageTwo(success: () -> Unit, failure: (Exception) -> Unit) = mRemoteData.downloadPackageTwo(success, failure)

    fun getFirstPackageEtag(): String? = mLocalData.getFirstPackageEtag()

    fun getSecondPackageEtag(): String? = mLocalData.getSecondPackageEtag()

    fun saveFirstPackageEtag(etag: String) = mLocalData.saveFirstPackageEtag(etag)

    fun saveSecondPackageEtag(etag: String) = mLocalData.saveSecondPackageEtag(etag)

    fun hasSeenForeword(year: String): Boolean = mLocalData.hasSeenForeword(year)

    fun setForewordFlag(year: String) = mLocalData.setForewordFlag(year)
}
