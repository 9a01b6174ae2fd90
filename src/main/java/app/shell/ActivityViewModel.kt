package app.shell

import android.app.Application
import app.support.BillingViewModel

/** Activity-scoped billing; shares connection and purchase state with every [BillingViewModel]. */
class ActivityViewModel(application: Application) : BillingViewModel(application)
