/* The database configuration name this app uses, bound to androidx.sqlite. */
package dbconfig

import androidx.sqlite.db.SupportSQLiteOpenHelper

typealias DatabaseConfiguration = SupportSQLiteOpenHelper.Configuration
