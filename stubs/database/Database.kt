/* The database helper names this app uses, bound to androidx.sqlite. */
package database

import androidx.sqlite.db.SupportSQLiteOpenHelper

typealias DatabaseHelper = SupportSQLiteOpenHelper
typealias DatabaseHelperFactory = SupportSQLiteOpenHelper.Factory
