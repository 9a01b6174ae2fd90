/*
 * An ActionItem that holds a color string and a value string.
 */
package app.mypage.action

internal class ColorValueAction(val color: String, val value: String) : ActionItem
