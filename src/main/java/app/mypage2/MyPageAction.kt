package app.mypage2

/** The my-page actions go by [bf.MyPageAction]. */
typealias MyPageAction = bf.MyPageAction
