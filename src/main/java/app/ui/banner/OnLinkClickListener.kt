/*
 * Callback that receives the URL of a clicked banner link.
 */
package app.ui.banner

interface OnLinkClickListener {

    fun onLinkClick(url: String)
}
