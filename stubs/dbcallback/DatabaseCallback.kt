/* The database callback name this app uses, bound to androidx.sqlite. */
package dbcallback

import androidx.sqlite.db.SupportSQLiteOpenHelper

typealias DatabaseCallback = SupportSQLiteOpenHelper.Callback
