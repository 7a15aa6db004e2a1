/*
 * Stores per-device settings in a local SQLite database keyed by a device address: which side
 * (position) an address was saved under, its last volume, and four trim values. One shared
 * instance from getInstance serves all callers, and every method opens the writable database
 * itself, so callers need no setup. Saving a position also removes the address from the opposite
 * side, both in the database and in the application's left/right address maps, so those rows and
 * maps change together. All columns are TEXT, so numbers written as ints come back as strings and
 * are parsed on read.
 */
package android.ear.ble.com.until;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.ear.ble.bleandroidframework.BtLog;
import android.ear.ble.com.bleearandroid.MyApplication;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlueDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    /**
     * Volatile and set under the class lock in getInstance, so every thread sees the single
     * instance once it is built.
     */
    private static volatile BlueDatabase dbManager = null;
    private Context m_context = null;
    private static final String DATABASE_NAME = "alarm.db";
    private static final String TABLE_NAME = "record";
    private static final String BLUE_POSITION = "position";
    private static final String BLUE_MAC = "mac";//mac地址
    private static final String BLUE_VOLUME = "volume";//音量
    private static final String VOLUME_TABLE = "volumetable";//音量
    private static final String TRIM = "trim";//修剪值
    public static final String VALUE1 = "value1";//修剪值
    public static final String VALUE2 = "value2";//修剪值
    public static final String VALUE3 = "value3";//修剪值
    public static final String VALUE4 = "value4";//修剪值

    public BlueDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Later cast through getApplicationContext to MyApplication in deleteRecordData, so the
        // context must belong to that application.
        m_context = context;

    }

    /**
     * Keeps the context from the first call; contexts passed later are ignored because the
     * instance already exists.
     */
    public static BlueDatabase getInstance(Context context) {
        synchronized (BlueDatabase.class) {
            if (dbManager == null) {
                dbManager = new BlueDatabase(context);
            }
        }
        return dbManager;
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is first created. Each table has an
     * autoincrement id and a mac column, and the trim table adds four value columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("MusicDatabase\n");
        db.execSQL("CREATE TABLE IF NOT EXISTS record" + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "" + BLUE_MAC + " TEXT, " + BLUE_POSITION + " TEXT" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS volumetable" + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "" + BLUE_MAC + " TEXT, " + BLUE_VOLUME + " TEXT" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS trim" + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "" + BLUE_MAC + " TEXT, " + VALUE1 + " TEXT" + "," + VALUE2 + " TEXT," + VALUE3 + " TEXT," + VALUE4 + " TEXT" + ");");

    }

    /**
     * Empties all three tables but keeps them, so later inserts work without recreating the
     * schema.
     */
    public void clearData() {
        SQLiteDatabase db = getWritableDatabase();
        String deleteSql = " delete from record;";
        //删除数据
        db.execSQL(deleteSql);

        deleteSql = " delete from volumetable;";
        //删除数据
        db.execSQL(deleteSql);

        deleteSql = " delete from trim;";
        //删除数据
        db.execSQL(deleteSql);
    }

    /**
     * DATABASE_VERSION is fixed at 1, so this is not called and the tables stay as onCreate made
     * them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor select() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT * FROM record;";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.close();
        sql = "SELECT * FROM volumetable;";
        cursor = db.rawQuery(sql, null);
        cursor.close();
        sql = "SELECT * FROM trim;";
        cursor = db.rawQuery(sql, null);
        cursor.close();
        return null;
    }

    /**
     * @param address 蓝牙地址
     */
    public void insertRecordData(String address, int position) {
        // Clears this address from the opposite position first, and its row for this position,
        // so that after saving 0 or 1 the address is listed once, under that side only.
        deleteRecordData(address, position);
        SQLiteDatabase db = getWritableDatabase();
        // Removes any earlier row for the same address and position, so repeated saves keep one
        // row. Position is bound as a string to match the TEXT column.
        db.execSQL("DELETE FROM record WHERE " + BLUE_MAC + "=? AND " + BLUE_POSITION + "=? ;",
                new Object[]{address, String.valueOf(position)});
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put(BLUE_MAC, address);
        // The int position is stored as text, so 1 becomes "1", which getRecordData parses back.
        cv.put(BLUE_POSITION, position);
        db.insert(TABLE_NAME, null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void insertVolumeData(String address, int volume) {
        // Deletes the old row first, so each address keeps at most one volume row through this
        // path and getVolumeData reads the latest value.
        deleteVolumeDevice(address);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put(BLUE_MAC, address);
        cv.put(BLUE_VOLUME, volume);
        db.insert(VOLUME_TABLE, null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void insertTrimValue(String address, int value, int flag) {
        //-------修剪值
        boolean result=isfoundDevice(address);
        if(result){
            String upDateSql = null;
            SQLiteDatabase db = getWritableDatabase();
            if(flag==0) {
                upDateSql = " update trim set value1 ='" + value + "' where mac = ? ;";
            }else if(flag==1){
                upDateSql = " update trim set value2 ='" + value + "' where mac = ? ;";

            }else if(flag==2){
                upDateSql = " update trim set value3 ='" + value + "' where mac = ? ;";

            }else if(flag==3){
                upDateSql = " update trim set value4 ='" + value + "' where mac = ? ;";

            }
            // A flag outside 0 to 3 leaves upDateSql null, so no update runs.
            if (upDateSql != null&&upDateSql.length()>0)
                db.execSQL(upDateSql, new Object[]{String.valueOf(address)});


        }else{
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            // Every column starts at -1, the same default getTrimValue returns for an unknown
            // address.
            cv.put(VALUE1, -1);
            cv.put(VALUE2, -1);
            cv.put(VALUE3, -1);
            cv.put(VALUE4, -1);

            // BLUE_MAC is set only inside these branches, so a flag outside 0 to 3 inserts a row
            // with no mac and all four values at -1.
            if(flag==0) {
                cv.put(BLUE_MAC, address);
                cv.put(VALUE1, value);
            }else if(flag==1){
                cv.put(BLUE_MAC, address);
                cv.put(VALUE2, value);

            }else if(flag==2){
                cv.put(BLUE_MAC, address);
                cv.put(VALUE3, value);

            }else if(flag==3){
                cv.put(BLUE_MAC, address);
                cv.put(VALUE4, value);

            }

            db.insert(TRIM, null, cv);
            db.setTransactionSuccessful();
            db.endTransaction();

        }

    }


    /**
     * Returns true when the trim table holds at least one row for the address; the cursor is
     * closed on both paths.
     */
    public boolean isfoundDevice(String address) {
        SQLiteDatabase db = getWritableDatabase();
        String selectSql = "SELECT * FROM trim  WHERE mac=?;";
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(address)});
        if (cursor.getCount() != 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }

    }


    /**
     * Returns the four trim values as strings, with the address under "mac". If several rows
     * match, the last one read wins; if none match, every value is "-1".
     */
    public Map<String, String> getTrimValue(String address) {
        Map<String, String> map= new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        String selectSql = "SELECT * FROM trim  WHERE mac=?;";
        BtLog.LogOut(selectSql);
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(address)});
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("id"));

                map.put(BLUE_MAC,address);
                map.put(VALUE1, cursor.getString(cursor.getColumnIndex(VALUE1)));
                map.put(VALUE2, cursor.getString(cursor.getColumnIndex(VALUE2)));
                map.put(VALUE3, cursor.getString(cursor.getColumnIndex(VALUE3)));
                map.put(VALUE4, cursor.getString(cursor.getColumnIndex(VALUE4)));
            }
            cursor.close();
        } else {
            cursor.close();
            map.put(BLUE_MAC,address);
            map.put(VALUE1, "-1");
            map.put(VALUE2, "-1");
            map.put(VALUE3, "-1");
            map.put(VALUE4, "-1");
        }
        return map;
    }


    public void deleteVolumeDevice(String address) {
        SQLiteDatabase db = getWritableDatabase();
        String deleteSql = "DELETE FROM volumetable WHERE  " + BLUE_MAC + "=? ;";
        BtLog.LogOut(deleteSql);
        if (deleteSql != null) {
            db.execSQL(deleteSql, new Object[]{String.valueOf(address)});
        }
    }

    /**
     * Returns -1 when the address has no volume row. Otherwise the stored text is parsed, and with
     * several rows the last one read is returned.
     */
    public int getVolumeData(String address) {
        int volume=-1;
        SQLiteDatabase db = getWritableDatabase();
        String selectSql = "SELECT * FROM volumetable  WHERE mac=?;";
        BtLog.LogOut(selectSql);
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(address)});
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("id"));

                String volumestr = cursor.getString(cursor.getColumnIndex(BLUE_VOLUME));
                volume=Integer.parseInt(volumestr);
            }
            cursor.close();
        } else {
            cursor.close();
        }
        return volume;
    }

    /**
     * Deletes the address from the side opposite to position. Position 0 removes its rows with
     * position 1 and its m_rightMacMap entry; position 1 removes its rows with position 0 and its
     * m_leftMacMap entry. Any other position deletes nothing and leaves both maps alone.
     */
    public void deleteRecordData(String address, int position) {
        MyApplication myApplication=(MyApplication)m_context.getApplicationContext();
        SQLiteDatabase db = getWritableDatabase();
        String deleteSql = null;
        if (position == 0) {
            deleteSql = "DELETE FROM record WHERE  " + BLUE_MAC + "=? AND " +
                    "" + BLUE_POSITION + "='" + (position + 1) + "' ;";
            if(myApplication.m_rightMacMap.containsKey(address)){
                myApplication.m_rightMacMap.remove(address);
            }
        } else if (position == 1) {
            deleteSql = "DELETE FROM record WHERE  " + BLUE_MAC + "=? AND " +
                    "" + BLUE_POSITION + "='" + (position - 1) + "' ;";
            if(myApplication.m_leftMacMap.containsKey(address)){
                myApplication.m_leftMacMap.remove(address);
            }
        }
        BtLog.LogOut(deleteSql);
        if (deleteSql != null) {
            db.execSQL(deleteSql, new Object[]{String.valueOf(address)});
        }

    }


    /**
     * 查询蓝牙设备列表
     */
    public List<String> getRecordData(int flag) {
        // Example: rows (A, 0) and (B, 1) with flag 0 give [A]. A flag matching no row gives an
        // empty list. Callers get null only when the table has no rows at all.
        List<String> addressList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String selectSql = "SELECT * FROM record;";
        Cursor cursor = db.rawQuery(selectSql, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("id"));

                String address = cursor.getString(cursor.getColumnIndex(BLUE_MAC));
                String positionstr = cursor.getString(cursor.getColumnIndex(BLUE_POSITION));
                // Position is stored as text; parseInt turns it back into the number that is
                // compared with flag.
                int position = Integer.parseInt(positionstr);

                if (position == flag) {
                    addressList.add(address);

                }
            }
            cursor.close();
        } else {
            cursor.close();
            addressList = null;
        }
        return addressList;
    }


}
