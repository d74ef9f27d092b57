/*
 * Opens a SQLite table through a private SQLiteOpenHelper and reads and writes the rows of the
 * product given to the constructor. The helper creates the table and inserts every PRESETS row,
 * marked not editable, when the database is first created; add inserts editable rows, and update
 * and delete act only on ids whose product matches. Each public method opens the database, does
 * one operation and closes the helper before returning, so calls need no particular order and no
 * connection is held between them.
 */
package com.tellavan.wonder_ai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored actions of one product, kept in the app's SQLite database. Type 0 rows are the
 * preset show-mode buttons, written when the database is first created; type 1 rows are the
 * user's own custom actions. Rows come back in the order they were stored.
 */
public class CommandDAO {
    /**
     * SQLiteOpenHelper runs onCreate only when this database file does not exist yet, so the
     * PRESETS rows reach a device only on that first creation.
     */
    private static final String DB_NAME = "command.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "command";

    /**
     * Preset rows: product, type, simplified Chinese, traditional Chinese and English title,
     * action. The show-mode screens label their buttons with these rows by position:
     * "JetHexa" needs nine (eight actions, sent with ".d6a", and the title of the custom button),
     * "JetHexaMode" four, "JetSpider" exactly nine (row 8 is the custom button's title), and
     * "JetHexaROS2" fills the action grid of its control screen.
     */
    private static final String[][] PRESETS = {
            {"JetHexa", "0", "打招呼", "打招呼", "Greet", "greet"},
            {"JetHexa", "0", "挥手", "揮手", "Wave", "wave"},
            {"JetHexa", "0", "鞠躬", "鞠躬", "Bow", "bow"},
            {"JetHexa", "0", "扭动", "扭動", "Twist", "twist"},
            {"JetHexa", "0", "俯卧撑", "伏地挺身", "Push-ups", "push_up"},
            {"JetHexa", "0", "伸展", "伸展", "Stretch", "stretch"},
            {"JetHexa", "0", "跳舞", "跳舞", "Dance", "dance"},
            {"JetHexa", "0", "踢腿", "踢腿", "Kick", "kick"},
            {"JetHexa", "0", "自定义", "自訂", "Custom", ""},
            {"JetHexaMode", "0", "打招呼", "打招呼", "Greet", "greet"},
            {"JetHexaMode", "0", "挥手", "揮手", "Wave", "wave"},
            {"JetHexaMode", "0", "扭动", "扭動", "Twist", "twist"},
            {"JetHexaMode", "0", "跳舞", "跳舞", "Dance", "dance"},
            {"JetSpider", "0", "打招呼", "打招呼", "Greet", "greet"},
            {"JetSpider", "0", "挥手", "揮手", "Wave", "wave"},
            {"JetSpider", "0", "鞠躬", "鞠躬", "Bow", "bow"},
            {"JetSpider", "0", "扭动", "扭動", "Twist", "twist"},
            {"JetSpider", "0", "伸展", "伸展", "Stretch", "stretch"},
            {"JetSpider", "0", "跳舞", "跳舞", "Dance", "dance"},
            {"JetSpider", "0", "踢腿", "踢腿", "Kick", "kick"},
            {"JetSpider", "0", "停止", "停止", "Stop", "stop"},
            {"JetSpider", "0", "自定义", "自訂", "Custom", ""},
            {"JetHexaROS2", "0", "打招呼", "打招呼", "Greet", "greet"},
            {"JetHexaROS2", "0", "挥手", "揮手", "Wave", "wave"},
            {"JetHexaROS2", "0", "鞠躬", "鞠躬", "Bow", "bow"},
            {"JetHexaROS2", "0", "扭动", "扭動", "Twist", "twist"},
            {"JetHexaROS2", "0", "伸展", "伸展", "Stretch", "stretch"},
            {"JetHexaROS2", "0", "跳舞", "跳舞", "Dance", "dance"},
    };

    /**
     * One helper per DAO; every method closes it, and the next getReadableDatabase or
     * getWritableDatabase opens it again.
     */
    private final DbHelper helper;
    /**
     * Every query, update and delete is filtered by this product, so DAOs for different products
     * never see each other's rows.
     */
    private final String product;

    public CommandDAO(Context context, String product) {
        this.helper = new DbHelper(context);
        this.product = product;
    }

    public List<CommandModel> query(int type) {
        List<CommandModel> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Selection arguments are bound as text; the type column's integer affinity lets "1" match
        // a stored 1. Ordering by _id follows insertion because AUTOINCREMENT ids only grow.
        Cursor cursor = db.query(TABLE, null, "product = ? AND type = ?",
                new String[]{product, String.valueOf(type)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so a missing column throws instead of reading the
                // wrong one; can_edit is stored as 0 or 1 and only 1 becomes true.
                list.add(new CommandModel(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title_tw")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title_en")),
                        cursor.getString(cursor.getColumnIndexOrThrow("action")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("can_edit")) == 1));
            }
        } finally {
            // The finally block closes both the cursor and the helper even when a column lookup
            // throws, so a failed read leaves no database open.
            cursor.close();
            helper.close();
        }
        return list;
    }

    /**
     * Stores a user action. Its one name serves as the title in every language.
     */
    public boolean add(int type, String title, String action) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // insert returns -1 on failure, which becomes false.
        long rowId = db.insert(TABLE, null, values(product, type, title, title, title, action, true));
        helper.close();
        return rowId != -1;
    }

    public boolean update(int id, String title, String action) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("title_tw", title);
        values.put("title_en", title);
        values.put("action", action);
        SQLiteDatabase db = helper.getWritableDatabase();
        // All three titles are overwritten with the one name. Matching both _id and product means
        // an id of another product changes nothing; since _id is the primary key at most one row
        // can match, so true means exactly that row changed.
        int rows = db.update(TABLE, values, "_id = ? AND product = ?", new String[]{String.valueOf(id), product});
        helper.close();
        return rows == 1;
    }

    public boolean delete(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Scoped like update: false when the id is absent or belongs to another product.
        // AUTOINCREMENT keeps a deleted id from being handed to a later row, so a stale id cannot
        // hit a new action.
        int rows = db.delete(TABLE, "_id = ? AND product = ?", new String[]{String.valueOf(id), product});
        helper.close();
        return rows == 1;
    }

    private static ContentValues values(String product, int type, String title, String titleTw, String titleEn,
                                        String action, boolean canEdit) {
        ContentValues values = new ContentValues();
        values.put("product", product);
        values.put("type", type);
        values.put("title", title);
        values.put("title_tw", titleTw);
        values.put("title_en", titleEn);
        values.put("action", action);
        values.put("can_edit", canEdit ? 1 : 0);
        return values;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, product TEXT NOT NULL,"
                    + " type INTEGER NOT NULL, title TEXT, title_tw TEXT, title_en TEXT, action TEXT,"
                    + " can_edit INTEGER NOT NULL)");
            // Presets are inserted in array order, so their _id order, and with it the order
            // query(0) returns, follows PRESETS.
            for (String[] row : PRESETS) {
                db.insert(TABLE, null, values(row[0], Integer.parseInt(row[1]), row[2], row[3], row[4], row[5], false));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
