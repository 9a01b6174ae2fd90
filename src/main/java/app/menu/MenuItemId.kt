package app.menu

/** Menu item types go by [ActionModel]. */
typealias MenuItemId = ActionModel
