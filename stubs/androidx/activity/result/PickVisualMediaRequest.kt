/* Stand-in for androidx.activity's PickVisualMediaRequest: which media type the picker shows. */
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

class PickVisualMediaRequest(val mediaType: PickVisualMedia.VisualMediaType) {
    class Builder {
        private var mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo

        fun setMediaType(mediaType: PickVisualMedia.VisualMediaType) = apply { this.mediaType = mediaType }

        fun build() = PickVisualMediaRequest(mediaType)
    }
}
