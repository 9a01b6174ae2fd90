package app.mypage.action

/** An entry of a my-page action list (a title, a coloured value, a knowledge page link). */
internal interface ActionItem
