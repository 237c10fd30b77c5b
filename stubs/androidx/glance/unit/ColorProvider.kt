/* Stand-in for Glance's ColorProvider: a colour resource. */
package androidx.glance.unit

data class ColorProvider(val resId: Int)
