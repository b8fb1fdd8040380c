/*
 * Stores payment orders in one SQLite table inside a file that is found or created when the
 * instance is built. The constructor resolves the file, then prunes expired rows or creates the
 * table, and keeps whether that worked in a flag. Later calls check that flag and the open handle,
 * and do nothing when either fails; in that case queries return null. Each write opens the file,
 * runs one statement in a transaction and closes it. Each query opens the file, reads every
 * matching row newest first into an array, and closes it. A fair read-write lock guards the call
 * that opens the file.
 */
package cn.m4399.recharge.provider.order;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OrderDatabase {

    /**
     * Order lifetime in milliseconds, used by initTable to decide which rows have expired; for
     * example, a setting of 24 becomes 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private final int lifeTimeMillis;
    /**
     * Result of initTable; when false, isDatabaseReady turns every read and write into a no-op.
     */
    private final boolean ready;
    private final File databaseFile;

    /**
     * Twelve columns in a fixed order; insertSql binds its values by position, so
     * HistoryOrder.toArray() must give the same twelve values in this order. Column porder is the
     * primary key.
     */
    private final String createTableSql = "CREATE TABLE "
            + OrderColumns.tableName + " ("
            + "uid" + " VARCHAR(32), "
            + "uname" + " VARCHAR(64), "
            + "gname" + " VARCHAR, "
            + "gunion" + " VARCHAR(16), "
            + "server" + " VARCHAR(8), "
            + "ctype" + " VARCHAR(8), "
            + "mark" + " VARCHAR(32), "
            + "pmoney" + " VARCHAR(8), "
            + "subject" + " VARCHAR, "
            + "ptime" + " VARCHAR(64), "
            + "porder" + " VARCHAR(32) PRIMARY KEY, "
            + "state" + " INTEGER)";
    /**
     * OR IGNORE skips a row whose porder is already stored, without raising an error, so adding
     * the same order twice keeps the first copy.
     */
    private final String insertSql = "INSERT OR IGNORE INTO "
            + OrderColumns.tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private final String selectSql = "SELECT * FROM " + OrderColumns.tableName;
    /**
     * Appended after any WHERE clause in queryOrders, so every query returns the newest ptime
     * first.
     */
    private final String sortOrderClause = "ORDER BY ptime DESC";
    /**
     * Fair mode grants the lock to waiting threads in arrival order.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    public OrderDatabase(String dbname) {
        // The configured value is multiplied by 3,600,000, so it is read as hours.
        this.lifeTimeMillis = RechargeSettings.getSettings().getPorderLifeTime()
                * 60 * 60 * 1000;
        this.databaseFile = obtainDatabaseFile(dbname);

        // With no usable file there is no object at all: the constructor throws Android's
        // SQLException.
        if (this.databaseFile == null) {
            throw new SQLException("Create order database failed!");
        }

        // This must run after databaseFile is set, because initTable opens that file.
        this.ready = initTable();
    }

    private boolean initTable() {
        // Delete expired orders and create new database table if not
        // exist here.
        boolean result = false;
        SQLiteDatabase db = openWriteDatabase();
        if (db != null && db.isOpen()) {
            // The sqlite_master lookup tells an existing table, which is pruned, from a missing
            // one, which is created.
            Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
                    + OrderColumns.tableName + "'", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    // Removes rows whose ptime is below now minus the lifetime; with now =
                    // 100,000,000 and a lifetime of 86,400,000, rows with ptime under 13,600,000
                    // are deleted.
                    int deletedCount = db.delete(OrderColumns.tableName,
                            "ptime" + "<?",
                            new String[]{String.valueOf(System.currentTimeMillis() - lifeTimeMillis)});
                    FtnnLog.v("Remove" + deletedCount + " expired order: ");
                } else {
                    db.execSQL(createTableSql);
                }
                c.close();
            } else {
                // A null cursor is treated like a missing table, so the table is created.
                db.execSQL(createTableSql);
            }
            db.close();
            // The result is true once the database opened, whichever branch ran; exceptions from
            // the query or the DDL are not caught here, so they leave the constructor.
            result = true;
        }
        FtnnLog.v("m4399SDK.db is ready?: " + result);
        return result;
    }

    public void addOrder(HistoryOrder order) {
        SQLiteDatabase db = openWriteDatabase();
        if (isDatabaseReady(db)) {
            db.beginTransaction();
            try {
                // The twelve values from toArray are bound in column order to the placeholders.
                db.execSQL(insertSql, order.toArray());
                FtnnLog.d("Add a new order: " + order);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    public void deleteOrder(String order) {
        SQLiteDatabase db = openWriteDatabase();
        if (isDatabaseReady(db)) {
            db.beginTransaction();
            try {
                FtnnLog.v("Delete an order: " + order);
                // Deletes by primary key; if no row matches, nothing is removed and no error is
                // raised.
                db.delete(OrderColumns.tableName, "porder" + "=?",
                        new String[]{order});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Opens the database through {@link #openReadDatabase()}.
     */
    private HistoryOrder[] queryOrders(String whereClause, String[] args) {
        // Stays null when the database is not ready or the cursor is null; if no row matches, the
        // result is an empty array, so callers must handle both.
        HistoryOrder[] orders = null;
        SQLiteDatabase db = openReadDatabase();
        if (isDatabaseReady(db)) {
            // With an empty whereClause, this becomes SELECT * FROM table, a blank, then ORDER BY
            // ptime DESC.
            Cursor c = db.rawQuery(selectSql + " " + whereClause + " " + sortOrderClause, args);
            if (c != null) {
                // The array is sized from the row count, so the loop fills every slot exactly
                // once.
                orders = new HistoryOrder[c.getCount()];
                for (int i = 0; c.moveToNext(); ++i) {
                    // Columns are looked up by name here, so this read does not depend on column
                    // order the way the insert does.
                    orders[i] = new HistoryOrder(
                            c.getString(c.getColumnIndex("uid")),
                            c.getString(c.getColumnIndex("uname")),
                            c.getString(c.getColumnIndex("gname")),
                            c.getString(c.getColumnIndex("gunion")),
                            c.getString(c.getColumnIndex("server")),
                            c.getString(c.getColumnIndex("ctype")),
                            c.getString(c.getColumnIndex("mark")),
                            c.getString(c.getColumnIndex("pmoney")),
                            c.getString(c.getColumnIndex("subject")),
                            c.getString(c.getColumnIndex("ptime")),
                            c.getString(c.getColumnIndex("porder")),
                            c.getInt(c.getColumnIndex("state"))
                    );
                }
                c.close();
            }
            db.close();
        }
        return orders;
    }

    public HistoryOrder[] getAllOrders() {
        // An empty clause selects every row.
        return queryOrders("", null);
    }

    public HistoryOrder[] getUnfinishedOrders() {
        // States 2 and 3 both count as unfinished; nothing is bound, so args is null.
        String where = "WHERE " + "state=3 OR state=2";
        return queryOrders(where, null);
    }

    public HistoryOrder[] getOrdersByState(OrderState state) {
        // The state id is written straight into the SQL; an id of 2 gives WHERE state=2.
        String where = "WHERE " + "state" + "=" + String.valueOf(state.getId());
        return queryOrders(where, null);
    }

    public void updateOrderState(String porder, int state) {
        SQLiteDatabase db = openWriteDatabase();
        if (isDatabaseReady(db)) {
            ContentValues values = new ContentValues();
            // Only the state column is changed; all other fields keep their stored values.
            values.put("state", state);
            db.beginTransaction();
            try {
                // Matches by porder; if no row matches, zero rows are updated and no error is
                // raised.
                db.update(OrderColumns.tableName, values, "porder"
                        + "=?", new String[]{porder});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    private boolean isDatabaseReady(SQLiteDatabase db) {
        // Needs both a successful initTable and an open handle from the latest open call.
        return ready && db != null && db.isOpen();
    }

    private File obtainDatabaseFile(String dbname) {
        // An existing external file is preferred; otherwise a file with the same name in the app's
        // private databases directory is used, and it is created empty if absent.
        File file = FtnnIOUtils.getExternalFile(dbname);

        if (file == null || !file.exists()) {
            File dir = AppEnvironment.getApplication().getDir("databases", 0);
            file = new File(dir.getAbsoluteFile() + File.separator + dbname);
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        // A null file here makes the constructor throw.
                        file = null;
                    }
                } catch (IOException e) {
                    FtnnLog.v(e.getMessage());
                    file = null;
                }
            }
        }
        if (file != null) {
            FtnnLog.v(file.getAbsolutePath());
        }
        return file;
    }

    private SQLiteDatabase openReadDatabase() {
        try {
            readLock.lock();
            // The caller gets the handle and must close it; the lock is held only while the file
            // is opened, and any exception yields null.
            return SQLiteDatabase.openOrCreateDatabase(this.databaseFile, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return null;
    }

    private SQLiteDatabase openWriteDatabase() {
        try {
            writeLock.lock();
            // The same as openReadDatabase, except the exclusive write lock is taken.
            return SQLiteDatabase.openOrCreateDatabase(this.databaseFile, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        return null;
    }

}
