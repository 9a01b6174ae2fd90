/*
 * Callback contract that receives a possibly null MyPageAction.
 */
package app.mypage2

interface ActionListener {
    fun onAction(action: MyPageAction?)
}
