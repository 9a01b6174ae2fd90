/*
 * Declares the single hook that subclasses implement to receive a WearModel, which may be null.
 */
package wear

import app.navigation.model.WearModel

abstract class WearDataBinder {
    abstract fun bindModel(model: WearModel?)
}
