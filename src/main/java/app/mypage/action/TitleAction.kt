/*
 * An ActionItem that carries nothing but a title string.
 */
package app.mypage.action

internal class TitleAction(val title: String) : ActionItem
