/*
 * Empty subclass of AndroidX FileProvider; all content-URI behaviour comes from the base class.
 */
package govt.nz.mfat.UNHandbook

import androidx.core.content.FileProvider

class PdfFileProvider : FileProvider() {
}
