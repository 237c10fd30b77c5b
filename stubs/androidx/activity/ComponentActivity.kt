/*
 * Stand-in for androidx.activity's ComponentActivity (served by no registry here), with only
 * registerForActivityResult: a launcher starts the contract's intent for a result, and the
 * activity's result is parsed by the contract and handed to the callback.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {
    private val pending = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x10000

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val requestCode = nextRequestCode++
        pending[requestCode] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)

            override fun unregister() {
                pending.remove(requestCode)
            }
        }
    }

    @Deprecated("Results reach the registered callbacks")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pending[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }
}
