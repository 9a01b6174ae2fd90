/*
 * An ActionItem that pairs a title with a knowledge page key.
 */
package app.mypage.action

internal class KnowledgePageAction(val title: String, val knowledgePageKey: String) : ActionItem
