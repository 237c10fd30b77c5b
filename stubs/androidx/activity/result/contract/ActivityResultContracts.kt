/*
 * Stand-in for androidx.activity's ActivityResultContracts, with the contracts the app uses: a
 * plain intent for a result, and the system photo picker (MediaStore.ACTION_PICK_IMAGES).
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest

object ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input

        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class PickVisualMedia {
        sealed interface VisualMediaType

        object ImageAndVideo : VisualMediaType
    }

    class PickMultipleVisualMedia(private val maxItems: Int) {
        /**
         * Unlike the library's contract, this ignores the request's media type, always asks for
         * images and videos, and has no parseResult.
         */
        fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            Intent(MediaStore.ACTION_PICK_IMAGES)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)
    }
}
