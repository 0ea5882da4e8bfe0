package com.telriRen.gov.np.core.nc2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * RowSeal-sealed rows in SQLite: table and row key stay in clear, `v` is
 * sealed per row (RowSeal) under the store key of the tier chosen per row by
 * `locked`.  Each op uses the store key for one RowSeal call and zeroes it
 * in finally.
 */
class Nc2StateDb(ctx: Context) : SQLiteOpenHelper(
  ctx.applicationContext,
  File(Nc2Keystore.dir(ctx), "nc2.sqlite").path,
  null,
  1
) {

  private val appCtx = ctx.applicationContext

  override fun onConfigure(db: SQLiteDatabase) {
    // With WAL, synchronous=FULL syncs at each commit, so a put that has returned survives power
    // loss.
    db.enableWriteAheadLogging()
    db.execSQL("PRAGMA synchronous=FULL")
  }

  override fun onCreate(db: SQLiteDatabase) {
    // locked flags each row's tier
    db.execSQL(
      "CREATE TABLE rows (" +
        "tbl TEXT NOT NULL, " +
        "k BLOB NOT NULL, " +
        "locked INTEGER NOT NULL, " +
        "v BLOB NOT NULL, " +
        "PRIMARY KEY (tbl, k))"
    )
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  // the tier's raw store key; callers zero it right after the one RowSeal call.
  private fun storeKey(locked: Boolean): ByteArray =
    Nc2Keystore.openOrCreateStoreKey(appCtx, locked)

  /**
   * Seal + upsert one row.
   */
  fun put(table: String, rowKey: ByteArray, value: ByteArray, locked: Boolean = false) {
    // The key is fetched before the transaction and may be minted on the first put. An unreadable
    // key throws, and then no row is written.
    val storeKey = storeKey(locked)
    try {
      val sealed = RowSeal.seal(storeKey, table, rowKey, value)
      val db = writableDatabase
      db.beginTransactionNonExclusive()
      try {
        // REPLACE on (tbl, k) overwrites an existing row, including its tier.
        db.insertWithOnConflict("rows", null, ContentValues().apply {
          put("tbl", table)
          put("k", rowKey)
          put("locked", if (locked) 1 else 0)
          put("v", sealed)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
    } finally {
      Prim.zero(storeKey)
    }
  }

  /** Reads and opens one row.
   *  @return Error(cause) on any failure, Value(pt) on a row hit, NotFound
   *  when no row matches.
   */
  fun get(table: String, rowKey: ByteArray): KeyRead<ByteArray> = try {
    // blob keys are matched through their upper-case hex form
    readableDatabase.query(
      "rows",
      arrayOf("locked", "v"),
      "tbl = ? AND hex(k) = ?",
      arrayOf(table, hex(rowKey).uppercase()),
      null, null, null
    ).use { c ->
      if (!c.moveToFirst()) {
        KeyRead.NotFound
      } else {
        // The tier comes from the stored row, not the caller. A missing sealed key file here mints
        // a fresh key, and opening with it then fails into Error.
        val locked = c.getInt(0) == 1
        val storeKey = storeKey(locked)
        try {
          KeyRead.Value(RowSeal.open(storeKey, table, rowKey, c.getBlob(1)))
        } finally {
          Prim.zero(storeKey)
        }
      }
    }
  } catch (e: Throwable) {
    KeyRead.Error(e)
  }

  /**
   * The row keys of [table].  No Keystore access.
   */
  fun keys(table: String): List<ByteArray> =
    readableDatabase.query(
      "rows", arrayOf("k"), "tbl = ?", arrayOf(table), null, null, null
    ).use { c ->
      val list = ArrayList<ByteArray>()
      // Keys are returned as stored; no row value is opened.
      while (c.moveToNext()) list.add(c.getBlob(0))
      list
    }

  /** Hard-delete one row. */
  fun delete(table: String, rowKey: ByteArray) {
    // Matches the same upper-case hex form as get; a missing row deletes nothing.
    writableDatabase.delete(
      "rows", "tbl = ? AND hex(k) = ?", arrayOf(table, hex(rowKey).uppercase())
    )
  }
}
