/* Stand-in for androidx.activity's ActivityResultLauncher: launches a registered contract. */
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)

    abstract fun unregister()
}
