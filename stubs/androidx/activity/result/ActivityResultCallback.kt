/* Stand-in for androidx.activity's ActivityResultCallback: receives a contract's parsed result. */
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
