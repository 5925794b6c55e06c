/*
 * Keeps the app's sounds, scenes, scene groups, listening stats, per-day events, timers and a log
 * in one SQLite file, behind one lazily created shared instance. A caller gets the instance, calls
 * open with a Context, which builds the inner open helper and lets it create or migrate the
 * tables, and then reads and writes through the public methods until close. Scenes and groups
 * share the sounds table and are told apart by its type column; reads join stats onto sounds, and
 * getSelectValues turns the rows into ContentValues before the model classes build objects from
 * them. Writes go through putValues, which tries an insert and falls back to an update, and the
 * merge methods read the stored row first so that only changed objects are written. All methods
 * use the one _db field, so reads and writes need a successful open first.
 */
package com.zenvira.whitenoise.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import plist.DataMap;
import plist.PListArray;

/**
 * Single shared access point to the database file: obtain it with sharedInstance, then open it
 * before any query, since every read and write goes through the _db handle that open assigns.
 */
public class WhiteNoiseDB 
{
	/**
	 * Name of the database file that the open helper creates in the app's database directory.
	 */
	private static final String FILENAME = "whitenoise.db";
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the helper run onUpgrade on the
	 * next open, which is how new tables and columns reach databases already on a device.
	 */
	private static final int VERSION = 5;
	
	/**
	 * Lazily built singleton returned by sharedInstance; guarded by the class lock.
	 */
	private static WhiteNoiseDB _whiteNoiseDB;
	public static final String TAG = "WNDatabase";
	
	/**
	 * Set by open and cleared by close; closing the helper also closes the database it handed out.
	 */
	private DatabaseOpenHelper _dbHelper;
	/**
	 * Writable handle taken from the helper in open; null until then and again after close, which
	 * is the state most methods test before touching SQL.
	 */
	private SQLiteDatabase _db;
	
	/**
	 * Private so the only instance comes from sharedInstance.
	 */
	private WhiteNoiseDB()
	{
		
	}
	
	/**
	 * Lets the inner open helper run table creation on the database it is given, since inside
	 * onCreate and onUpgrade getWritableDatabase has not returned yet and _db is still unassigned.
	 */
	static boolean createAllTables(WhiteNoiseDB db, SQLiteDatabase writableDatabase)
	{
		return db.create(writableDatabase);
	}
	
	/**
	 * Same bridge as createAllTables, for the column migrations run from onUpgrade.
	 */
	static boolean upgradeAllTables(WhiteNoiseDB db, SQLiteDatabase writableDatabase) 
	{
		return db.upgradeTables(writableDatabase);
	}
	
	/**
	 * Recreates tables on the already opened handle; used after a table has been dropped.
	 */
	private boolean create()
	{
		return create(_db);
	}
	
	/**
	 * Runs all five creators even if one fails, and because of the OR-assign the result is true as
	 * soon as any one of them succeeded, so true does not mean every table exists. Each statement
	 * uses IF NOT EXISTS, so calling this on a populated database leaves existing tables and rows
	 * untouched.
	 */
	private boolean create(SQLiteDatabase db)
	{
		if(db == null)
			return false;
		
		boolean status = false;
		status |= createLogTable(db);
		status |= createSoundsTable(db);
		status |= createStatsTable(db);
		status |= createEventsTable(db);
		status |= createTimersTable(db);
		return status;
	}
	
	/**
	 * One row per sound per date; the compound key (id, date) means a second write for the same
	 * sound and date hits the existing row, which putValues then turns into an update.
	 */
	private boolean createEventsTable(SQLiteDatabase db)
	{
		if(db == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS events");
			sql.append(" ( "); 
			sql.append("id TEXT NOT NULL, ");
			sql.append("date TEXT NOT NULL, ");
			sql.append("minutes NUMBER, ");
			sql.append("flags NUMBER, ");
			// Rating is part of the fresh schema here and is added to older files by
			// upgradeEventsTable, so both paths end with the same columns.
			sql.append("rating NUMBER DEFAULT 0, ");
			sql.append("PRIMARY KEY (id, date)");
			sql.append(" )"); 
			db.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to create events table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Log rows get an auto-assigned integer id and a default timestamp, which putLog relies on
	 * when it trims the oldest rows by date.
	 */
	private boolean createLogTable(SQLiteDatabase path)
	{
		if(path == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS log");
			sql.append(" ( "); 
			sql.append("id INTEGER PRIMARY KEY, ");
			sql.append("date DATETIME DEFAULT CURRENT_TIMESTAMP, ");
			sql.append("level INTEGER NOT NULL DEFAULT 2, ");
			sql.append("module TEXT NOT NULL DEFAULT '', ");
			sql.append("message TEXT NOT NULL DEFAULT ''");
			sql.append(" )"); 
			path.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to create log table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Holds both single sounds and groups; the type column separates them and the flags column
	 * carries bit masks that the queries test, such as 4 in getFavorites and 512, which most reads
	 * exclude.
	 */
	private boolean createSoundsTable(SQLiteDatabase path)
	{
		if(path == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS sounds");
			sql.append(" ( "); 
			sql.append("id TEXT NOT NULL PRIMARY KEY, ");
			sql.append("type NUMBER DEFAULT 0, ");
			sql.append("name TEXT NOT NULL DEFAULT '', ");
			sql.append("description TEXT NOT NULL DEFAULT '', "); 
			sql.append("filename TEXT NOT NULL DEFAULT '', ");
			sql.append("slug TEXT NOT NULL DEFAULT '', ");
			sql.append("color NUMBER DEFAULT 0, "); //Int
			sql.append("flags NUMBER DEFAULT 0, ");
			sql.append("created DATETIME DEFAULT CURRENT_TIMESTAMP, ");
			sql.append("updated DATETIME DEFAULT CURRENT_TIMESTAMP, ");
			// Declared NOT NULL with an empty default so rows inserted without data still satisfy
			// the constraint.
			sql.append("data BLOB NOT NULL DEFAULT ''");
			sql.append(")"); 
			path.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to create sounds table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * One row per sound id with running totals; putStat writes here and getTotalMinutes and
	 * getTopSounds read the total column.
	 */
	private boolean createStatsTable(SQLiteDatabase db)
	{
		if(db == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS stats");
			sql.append(" ( "); 
			sql.append("id TEXT NOT NULL, ");
			sql.append("updated TEXT, ");
			sql.append("plays NUMBER, ");
			sql.append("total NUMBER, ");
			sql.append("upload NUMBER, ");
			sql.append("PRIMARY KEY (id)");
			sql.append(" )"); 
			db.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to stats table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Timers are keyed by a text id; putTimer and mergeTimer address rows through that id.
	 */
	private boolean createTimersTable(SQLiteDatabase db)
	{
		if(db == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS timers");
			sql.append(" ( "); 
			sql.append("id TEXT NOT NULL PRIMARY KEY, ");
			sql.append("name TEXT NOT NULL DEFAULT '', ");
			sql.append("tag NUMBER DEFAULT 0, ");
			sql.append("countdown NUMBER DEFAULT 0, ");
			sql.append("hour NUMBER DEFAULT 0, ");
			sql.append("minute NUMBER DEFAULT 0, ");
			sql.append("preAlert NUMBER DEFAULT 0, ");
			sql.append("postAlert NUMBER DEFAULT 0, ");
			sql.append("repeat NUMBER DEFAULT 0, ");
			sql.append("flags NUMBER DEFAULT 0, ");
			sql.append("created DATETIME DEFAULT CURRENT_TIMESTAMP, ");
			sql.append("updated DATETIME DEFAULT CURRENT_TIMESTAMP, ");
			sql.append("data BLOB NOT NULL DEFAULT ''");
			sql.append(")"); 
			db.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to create timers table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Drops the log table on the open handle; the caller must recreate it, as delLog does right
	 * after.
	 */
	private boolean dropLog()
	{
		if(_db == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("DROP TABLE IF EXISTS log");
			_db.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to drop table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	private boolean dropStats()
	{
		if(_db == null)
			return false;
		
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("DROP TABLE IF EXISTS events");
			_db.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to drop table: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * The sound columns are aliased with a sound_ prefix, the same aliases statQueryColumns uses,
	 * so rows built from events and from stats expose the sound fields under identical names.
	 */
	private String eventQueryColumns()
	{
		StringBuilder columns = new StringBuilder();
		columns.append("events.id, ");
		columns.append("events.date, ");
		columns.append("events.minutes, ");
		columns.append("events.flags, ");
		columns.append("events.rating, ");
		
		columns.append("sounds.name AS sound_name, ");
		columns.append("sounds.type AS sound_type, ");
		columns.append("sounds.color AS sound_color");
		return columns.toString();
	}
	
	/**
	 * Resolves the scenes a group lists in its sceneArray, in list order, one database query per
	 * entry. Entries without a uid, entries whose row is missing or has bit 512 set in flags, and
	 * scenes that fail valid() are skipped, so the result can be shorter than the array. A failure
	 * while reading the array stops the loop but keeps what was already collected.
	 */
	private List<SoundScene> getScenes(SceneGroup group)
	{
		List<SoundScene> result = new ArrayList<SoundScene>();
		if(group == null)
			return result;
		
		try
		{
			PListArray array = (PListArray)group.getData().get("sceneArray");
			if(array == null)
				return result;
			
			for(int i = 0; i < array.count(); i++)
			{
				DataMap item = (DataMap)array.objectAt(i);
				String uid = DictionaryObject.getStringForKey(item, "uid", "");
				if(uid.length() == 0)
					continue;
				
				// The uid goes through sqlEscapeString, which wraps it in single quotes and
				// doubles any quote inside, so it can be placed straight into the WHERE text.
				String where = String.format(Locale.US, "sounds.id=%s AND (sounds.flags & 512)=0", DatabaseUtils.sqlEscapeString(uid));
				List<ContentValues> scenes = getSelectValues("sounds", soundWithStatsQueryColumns(), "stats ON stats.id = sounds.id", where, "", 0);
				List<SoundScene> data_array = makeScenes(scenes);
				SoundScene scene = null;
				if(data_array.size() > 0)
					scene = data_array.get(0);
				if(scene == null || !scene.valid())
					continue;
				
				// Only playlists carry a per-entry play time; when an entry has no playDuration
				// the scene gets 600.
				if(group.isPlaylist())
				{
					int duration = DictionaryObject.getIntForKey(item, "playDuration", 600);
					scene.playDuration = duration;
				}
				
				result.add(scene);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to parse scenes for group: " + e.getMessage());
		}
		
		return result;
	}
	
	private String logQueryColumns()
	{
		StringBuilder columns = new StringBuilder();
		columns.append("id, ");
		columns.append("level, ");
		columns.append("module, ");
		columns.append("message");
		return columns.toString();
	}
	
	/**
	 * Builds each group from its row, copies the active id out of the group's data, and then fills
	 * the group with the scenes found by getScenes, which costs one query per listed scene on top
	 * of the query that produced the rows.
	 */
	private List<SceneGroup> makeGroups(List<ContentValues> array)
	{
		List<SceneGroup> data_array = new ArrayList<SceneGroup>();
		if(array == null || array.size() <= 0)
			return data_array;
		
		for(int i = 0; i < array.size(); i++)
		{
			ContentValues values = array.get(i);
			SceneGroup data = SceneGroup.fromValues(values);
			//Look up the scenes in our database and build them into the group.
			data.setActiveId(data.getDataString("active", ""));
			
			List<SoundScene> scenes = getScenes(data);
			for(int x = 0; x < scenes.size(); x++)
			{
				SoundScene scene = scenes.get(x);
				data.add(scene);
			}
			
			data_array.add(data);
		}
		
		return data_array;
	}
	
	/**
	 * Rows that do not form a valid scene are dropped rather than returned as empty objects.
	 */
	private List<SoundScene> makeScenes(List<ContentValues> array)
	{
		List<SoundScene> data_array = new ArrayList<SoundScene>();
		if(array == null || array.size() == 0)
			return data_array;
		
		for(int i = 0; i < array.size(); i++)
		{
			ContentValues values = array.get(i);
			SoundScene data = SoundScene.fromValues(values);		
			if(!data.valid())
				continue;
			
			data_array.add(data);
		}
		
		return data_array;
	}

	/**
	 * The lock on the class makes the null check and creation atomic, so concurrent first callers
	 * all receive the same object; the instance is not opened here.
	 */
	public static WhiteNoiseDB sharedInstance()
	{
		synchronized (WhiteNoiseDB.class) 
		{
			if(_whiteNoiseDB == null)
			{
				_whiteNoiseDB = new WhiteNoiseDB();
			}
			
			return _whiteNoiseDB;
		}
	}
	
	/**
	 * Columns of a plain sounds row, qualified with the table name so they stay unambiguous when
	 * stats is joined in.
	 */
	private String soundQueryColumns()
	{
		StringBuilder columns = new StringBuilder();
		columns.append("sounds.id, ");
		columns.append("sounds.type, ");
		columns.append("sounds.name, ");
		columns.append("sounds.description, ");
		columns.append("sounds.filename, ");
		columns.append("sounds.slug, ");
		columns.append("sounds.color, ");
		columns.append("sounds.flags, ");
		columns.append("sounds.created, ");
		columns.append("sounds.updated, ");
		columns.append("sounds.data");
		return columns.toString();
	}
	
	/**
	 * Adds the stats columns under the names plays and minutes. Because the join is a LEFT JOIN,
	 * sounds without a stats row yield NULL here, and getSelectValues leaves NULL columns out of
	 * the ContentValues.
	 */
	private String soundWithStatsQueryColumns()
	{
		StringBuilder columns = new StringBuilder();
		columns.append(soundQueryColumns());
		columns.append(", ");
		columns.append("stats.plays AS plays, ");
		columns.append("stats.total AS minutes");
		return columns.toString();
	}
	
	private String statQueryColumns()
	{
		StringBuilder columns = new StringBuilder();
		columns.append("stats.id, ");
		columns.append("stats.updated, ");
		columns.append("stats.plays, ");
		columns.append("stats.total, ");
		columns.append("stats.upload, ");
		
		columns.append("sounds.name AS sound_name, ");
		columns.append("sounds.type AS sound_type, ");
		columns.append("sounds.color AS sound_color");
		return columns.toString();
	}
	
	private String timerQueryColumns()
	{
		StringBuilder columns = new StringBuilder();
		columns.append("timers.id, ");
		columns.append("timers.name, ");
		columns.append("timers.tag, ");
		columns.append("timers.countdown, ");
		columns.append("timers.hour, ");
		columns.append("timers.minute, ");
		columns.append("timers.preAlert, ");
		columns.append("timers.postAlert, ");
		columns.append("timers.repeat, ");
		columns.append("timers.flags, ");
		columns.append("timers.created, ");
		columns.append("timers.updated, ");
		columns.append("timers.data");
		return columns.toString();
	}
	
	private boolean upgradeSoundsTable(SQLiteDatabase db) 
	{
		if(db == null)
			return false;
		
		Cursor c = null;
		try
		{
			List<String> columns = new ArrayList<String>(7);
			c = db.rawQuery("PRAGMA table_info(sounds)", null);
			while(c != null && c.moveToNext())
			{
				String column = c.getString(1);
				if(column == null || column.length() <= 0)
					continue;
				
				columns.add(column);
			}
			
			if(!columns.contains("name"))
			{
				Log.i(TAG, "Upgrade DB sounds table with title.");
				db.execSQL("ALTER TABLE sounds ADD COLUMN name TEXT NOT NULL DEFAULT ''");
			}
			
			if(!columns.contains("description"))
			{
				Log.i(TAG, "Upgrade DB sounds table with description.");
				db.execSQL("ALTER TABLE sounds ADD COLUMN description TEXT NOT NULL DEFAULT ''");
			}
			
			if(!columns.contains("filename"))
			{
				Log.i(TAG, "Upgrade DB sounds table with filename.");
				db.execSQL("ALTER TABLE sounds ADD COLUMN filename TEXT NOT NULL DEFAULT ''");
			}
			
			if(!columns.contains("slug"))
			{
				Log.i(TAG, "Upgrade DB sounds table with slug.");
				db.execSQL("ALTER TABLE sounds ADD COLUMN slug TEXT NOT NULL DEFAULT ''");
			}
			
			if(!columns.contains("flags"))
			{
				Log.i(TAG, "Upgrade DB sounds table with flags.");
				db.execSQL("ALTER TABLE sounds ADD COLUMN flags NUMBER DEFAULT 0");
			}
			
			if(!columns.contains("created"))
			{
				Log.i(TAG, "Upgrade DB sounds table with created.");
				// The added timestamp columns default to an empty string instead of
				// CURRENT_TIMESTAMP because SQLite's ADD COLUMN does not accept a non-constant
				// default; rows that existed before the upgrade therefore hold empty created and
				// updated values.
				db.execSQL("ALTER TABLE sounds ADD COLUMN created DATETIME DEFAULT ''");
			}
			
			if(!columns.contains("updated"))
			{
				Log.i(TAG, "Upgrade DB sounds table with updated.");
				db.execSQL("ALTER TABLE sounds ADD COLUMN updated DATETIME DEFAULT ''");
			}
			
			if(!columns.contains("data"))
			{
				Log.i(TAG, "Upgrade DB sounds table with data.");
				// A NOT NULL column added to a table with rows needs a non-null default, which the
				// empty string provides.
				db.execSQL("ALTER TABLE sounds ADD COLUMN data BLOB NOT NULL DEFAULT ''");
			}
			
			Utils.tryCloseHandle(c);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to create sounds table: " + e.getMessage());
			Utils.tryCloseHandle(c);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The && means the events migration only runs when the sounds migration succeeded.
	 */
	private boolean upgradeTables(SQLiteDatabase db) 
	{
		return upgradeSoundsTable(db) && upgradeEventsTable(db);
	}
	
	/**
	 * Version 5 keeps the rating a listener gives a session.
	 */
	private boolean upgradeEventsTable(SQLiteDatabase db)
	{
		// LIMIT 0 returns no rows but still gives a cursor carrying the table's column names,
		// which is all the rating check needs; try-with-resources closes the cursor on every path.
		try (Cursor c = db.rawQuery("SELECT * FROM events LIMIT 0", null))
		{
			if(c.getColumnIndex("rating") < 0)
			{
				Log.i(TAG, "Upgrade DB events table with rating.");
				db.execSQL("ALTER TABLE events ADD COLUMN rating NUMBER DEFAULT 0");
			}
			return true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to upgrade events table: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Sets upload back to 0 for every id in the map's keys, ignoring the map's values, and returns
	 * how many rows were touched. A failure on any key returns 0, even though updates for earlier
	 * keys have already been applied.
	 */
	public long clearUploadStats(Map<String, Long> stats)
	{
		if(_db == null || stats == null)
			return 0;
		
		long count = 0;
		for(String uid : stats.keySet())
		{
			// The statement is compiled anew for each key and closed by try-with-resources at the
			// end of each pass.
			try (SQLiteStatement statement = _db.compileStatement("UPDATE stats SET upload = 0 WHERE ( id=? )"))
			{
				statement.bindString(1, uid);
				int result = statement.executeUpdateDelete();
				count += result;
			}
			catch(Exception e)
			{
				Log.e(TAG, "Failed to update flags: " + e.getMessage());
				return 0;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns false when nothing was open, so callers such as open can call it unconditionally.
	 */
	public boolean close()
	{
		if(_dbHelper == null)
			return false;
		
		try
		{
			_dbHelper.close();
			_db = null;
			_dbHelper = null;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to close database: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Counts how many times a scene with this uid appears in stored groups, including appearances
	 * inside other scenes that contain it, with favorites left out. Each matching scene in each
	 * group adds one, so a uid listed twice in one group counts twice.
	 */
	public long countUsage(String uid)
	{
		
		// The empty uid makes getGroups return every row of type 2 or 3, each already filled with
		// its scenes.
		List<SceneGroup> groups = getGroups("");
		long count = 0;
		for(int i = 0; i < groups.size(); i++)
		{
			SceneGroup group = groups.get(i);
			if(group.isFavorites())
			{
				//Skip favorites
				continue;
			}
			
			for(int x = 0; x < group.size(); x++)
			{
				SoundScene scene = group.get(x);
				if(scene.uid.equals(uid) || scene.contains(uid))
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Deletes rows of any table by a caller-supplied clause and arguments and returns the number
	 * deleted, using 0 for no rows, a missing handle or table, and any failure.
	 */
	public int delByWhere(String where, String[] args, String table)
	{
		if(_db == null)
			return 0;
		
		if(table == null || table.length() == 0)
			return 0;
		
		try
		{
			int result = _db.delete(table, where, args);
			if(result < 0)
			{
				Log.e(TAG, "Failed to delete event by where: " + where);
				return 0;
			}
			
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to delete events by where: " + e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Groups live in the sounds table, so deleting a group removes its row there only; the scenes
	 * it listed keep their own rows.
	 */
	public boolean delGroup(SceneGroup group)
	{
		if(group == null || !group.valid())
			return false;
		
		int result = delByWhere("sounds.id=?", new String[] { group.uid }, "sounds");
		return result > 0;
	}
	
	/**
	 * Drops the log table and recreates the schema, which leaves an empty log.
	 */
	public boolean delLog()
	{
		dropLog();
		return create();
	}
	
	/**
	 * Removes the scene's own row only; groups that still list its uid skip it on the next read
	 * because getScenes finds no row.
	 */
	public boolean delScene(SoundScene scene)
	{
		int result = delByWhere("sounds.id=?", new String[] { scene.uid }, "sounds");
		return result > 0;
	}
	
	public boolean delStats()
	{
		dropStats();
		return create();
	}
	
	public boolean delTimer(WNTimerData data)
	{
		if(data == null)
			return false;
		
		return delTimerById(data.uid);
	}
	
	/**
	 * Returns true only when at least one timer row was actually removed; an unknown uid logs and
	 * returns false.
	 */
	public boolean delTimerById(String uid)
	{
		if(uid == null || uid.length() == 0)
			return false;
		
		int result = delByWhere("timers.id=?", new String[] { uid }, "timers");
		if(result <= 0)
		{
			Log.e(TAG, "Failed to delete timer with uid: " + uid);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns a row count for any table with an optional condition; for sounds the bit 512 filter
	 * is always added. For example table sounds with query type=2 runs SELECT COUNT(*) FROM sounds
	 * WHERE (type=2 AND (sounds.flags & 512=0)). In SQLite & binds tighter than =, so the filter
	 * means the same as (flags & 512)=0.
	 */
	public long getCount(String table, String query)
	{
		if(table == null || table.length() == 0)
			return 0;
		
		String declare = "SELECT COUNT(*) FROM " + table;
		if(query == null)
			query = "";
		
		if("sounds".equals(table))
		{
			if(query.length() > 0)
				query += " AND ";
			query += "(sounds.flags & 512=0)";
		}
		
		if(query.length() > 0)
		{
			declare += " WHERE ("+query+")";
		}
		
		long count = 0;
		Cursor c = null;
		try
		{
			c = _db.rawQuery(declare, null);
			if(c != null && c.moveToFirst())
			{
				count = c.getLong(0);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error running query: " + e.getMessage());
		}
		
		Utils.tryCloseHandle(c);
		return count;
	}
	
	/**
	 * Returns one entry per sound that has events between the two dates, both ends included, with
	 * the minutes of those events summed into total. Both dates are turned into text by DBUtils,
	 * so the comparison relies on that text ordering the same way the stored date strings do.
	 */
	public List<WNStatsData> getEventsBetweenDates(Date start_date, Date end_date)
	{
		if(start_date == null || end_date == null)
		{
			Log.e(TAG, "Invalid dates for query.");
			return new ArrayList<WNStatsData>();
		}
		
		String where = String.format(Locale.US, "date BETWEEN '%s' and '%s'", DBUtils.getSqlDateFromDate(start_date), DBUtils.getSqlDateFromDate(end_date));
		String query = String.format(Locale.US, "SELECT "+eventQueryColumns()+", SUM(events.minutes) AS total FROM events INNER JOIN sounds ON sounds.id = events.id WHERE (%s) GROUP BY events.id ORDER BY events.date", where);
		return getStatsByQuery(query);
	}
	
	/**
	 * Expects a key of the form uid_date and splits it at underscores, using only the first two
	 * pieces; a key a_b_c looks up uid a with date b, and a key without an underscore returns
	 * null.
	 */
	public WNStatsData getEventsByKey(String key)
	{
		if(key == null || key.length() == 0)
		{
			Log.e(TAG, "Failed to query stat by null or 0 length key.");
			return null;
		}
		
		String[] segments = key.split("_");
		if(segments.length < 2)
		{
			Log.e(TAG, "Failed to query stat by key: Invalid key format. Key should be in 'uid_date' format.");
			return null;
		}
		
		String uid = segments[0];
		String date = segments[1];
		String where = String.format(Locale.US, "events.id=%s AND events.date=%s", DatabaseUtils.sqlEscapeString(uid), DatabaseUtils.sqlEscapeString(date));
		
		List<WNStatsData> stats = getEventsByWhere(where, 0);
		WNStatsData data = null;
		if(stats.size() > 0)
			data = stats.get(0);
		return data;
	}
	
	/**
	 * The where text is inserted as given, so callers must quote values themselves; results are
	 * newest first, and a limit of 0 or less returns every match.
	 */
	public List<WNStatsData> getEventsByWhere(String where, int limit)
	{	
		String data = "SELECT "+eventQueryColumns()+" FROM events INNER JOIN sounds ON sounds.id = events.id";
		if(where != null && where.length() > 0)
		{
			data += " WHERE ("+where+")";
		}
		
		data += " ORDER BY events.date desc";
		if(limit > 0)
		{
			data += " LIMIT "+limit;
		}
		
		return getStatsByQuery(data);
	}
	
	/**
	 * Favorites are sounds rows with bit 4 set in flags; rows with bit 512 set are left out.
	 */
	public List<SoundScene> getFavorites()
	{
		return getScenesByWhere("(sounds.flags & 4)=4 AND (sounds.flags & 512)=0");
	}
	
	/**
	 * Builds the favorites group in memory from the flagged scenes each time it is called; the
	 * group is not stored, and its created and updated times are the time of the call.
	 */
	public SceneGroup getFavoritesGroup()
	{
		SceneGroup group = new SceneGroup();
		group.uid = "favorites";
		group.name = "Favorites";
		group.created = DBUtils.getNowSqlDateString();
		group.updated = DBUtils.getNowSqlDateString();
		
		List<SoundScene> favorites = getFavorites();
		for(int i = 0; i < favorites.size(); i++)
		{
			SoundScene scene = favorites.get(i);
			if(scene.valid())
				group.add(scene);
		}
		
		return group;
	}
	
	/**
	 * Returns the first group found for the uid, or null. An empty uid falls through to all
	 * groups, so this then returns the first group of the table.
	 */
	public SceneGroup getGroup(String uid)
	{
		List<SceneGroup> groups = getGroups(uid);
		if(groups.size() > 0)
			return groups.get(0);
		return null;
	}
	
	/**
	 * An empty or null uid returns every group. A comma-separated uid becomes an IN list with each
	 * part quoted, so a,b queries sounds.id IN ('a','b'), and either form is limited to rows whose
	 * type is 2 or 3, the group types.
	 */
	public List<SceneGroup> getGroups(String uid)
	{
		if(uid == null || uid.length() == 0)
			return getGroupsByWhere("(sounds.type=2 OR sounds.type=3)");
		
		String query;
		if(uid.contains(","))
		{
			String data = "";
			String[] segments = uid.split(",");
			StringBuilder set = new StringBuilder(data);
			for(String segment : segments)
			{
				if(set.length() > 0)
					set.append(",");
				set.append(DatabaseUtils.sqlEscapeString(segment));
			}
			
			query = String.format(Locale.US, "sounds.id IN (%s)", set);
		}
		else
		{
			query = String.format(Locale.US, "sounds.id=%s", DatabaseUtils.sqlEscapeString(uid));
		}
		
		return getGroupsByWhere(String.format(Locale.US, "%s AND (sounds.type=2 OR sounds.type=3)", query));
	}
	
	/**
	 * Unlike getGroups, this applies no type filter beyond the one given and does not exclude rows
	 * with bit 512 set.
	 */
	public List<SceneGroup> getGroupsByType(int type)
	{
		return getGroupsByWhere(String.format(Locale.US, "sounds.type=%d", type));
	}
	
	public List<SceneGroup> getGroupsByWhere(String where)
	{
		List<ContentValues> values = getSelectValues("sounds", soundQueryColumns(), "", where, "", 0);
		return makeGroups(values);
	}
	
	/**
	 * The order text is used as the ORDER BY clause verbatim; a limit of 0 or less returns all log
	 * rows.
	 */
	public List<ContentValues> getLog(int limit, String order)
	{
		return getValuesByWhere("log", "", order, limit);
	}
	
	/**
	 * Picks out the type 9 placeholders that getSounds creates for sounds with no usable row.
	 */
	public List<SoundInfo> getMissingSounds(SoundScene scene)
	{
		List<SoundInfo> data = getSounds(scene);
		List<SoundInfo> result = new ArrayList<SoundInfo>();
		for(int i = 0; i < data.size(); i++)
		{
			SoundInfo value = data.get(i);
			if(value.type == 9)
			{
				result.add(value);
			}
		}
		
		return result;
	}
	
	/**
	 * The inner join with stats means events whose sound has no stats row never appear here; the
	 * unqualified date column resolves to events.date, the only joined table with that column.
	 */
	public WNStatsData getNewestEvent(String where)
	{
		String data = "SELECT "+eventQueryColumns()+" FROM events INNER JOIN sounds ON sounds.id = events.id INNER JOIN stats ON stats.id = events.id";
		if(where != null && where.length() > 0)
		{
			data += " WHERE ("+where+")";
		}
		
		data += " ORDER BY date desc LIMIT 1";
		List<WNStatsData> stats = getStatsByQuery(data);
		if(stats.size() > 0)
			return stats.get(0);
		return null;
	}
	
	/**
	 * Returns the earliest event by date, with the same stats join as getNewestEvent, or null when
	 * none match.
	 */
	public WNStatsData getOldestEvent()
	{		
		String data = "SELECT "+eventQueryColumns()+" FROM events INNER JOIN sounds ON sounds.id = events.id INNER JOIN stats ON stats.id = events.id ORDER BY events.date LIMIT 1";
		List<WNStatsData> stats = getStatsByQuery(data);
		if(stats.size() > 0)
			return stats.get(0);
		return null;
	}
	
	public SoundScene getScene(String uid)
	{
		List<SoundScene> scenes = getScenes(uid);
		if(scenes.size() > 0)
			return scenes.get(0);
		return null;
	}
	
	/**
	 * Returns every sounds row without bit 512 set, of any type, so groups are included alongside
	 * scenes.
	 */
	public List<SoundScene> getScenes()
	{
		List<ContentValues> data = getSelectValues("sounds", soundWithStatsQueryColumns(), "stats ON stats.id = sounds.id", "(sounds.flags & 512=0)", "", 0);
		return makeScenes(data);
	}
	
	/**
	 * Restricts the lookup to types 0, 1 and 4, so a group uid passed here returns an empty list.
	 */
	public List<SoundScene> getScenes(String uid)
	{
		String where = String.format(Locale.US, "sounds.id=%s AND (sounds.type=0 OR sounds.type=1 OR sounds.type=4) AND (sounds.flags & 512)=0", DatabaseUtils.sqlEscapeString(uid));
		return getScenesByWhere(where);
	}
	
	public List<SoundScene> getScenesByType(int type)
	{
		return getScenesByWhere(String.format(Locale.US, "sounds.type=%d AND (sounds.flags & 512)=0", type));
	}
	
	/**
	 * Sounds rows with their play counts and minutes from stats; rows that do not make a valid
	 * scene are dropped.
	 */
	public List<SoundScene> getScenesByWhere(String where)
	{
		List<ContentValues> array = getSelectValues("sounds", soundWithStatsQueryColumns(), "stats ON stats.id = sounds.id", where, "", 0);
		return makeScenes(array);
	}
	
	/**
	 * Central read path: assembles SELECT what FROM table, then LEFT JOIN, WHERE, ORDER BY and
	 * LIMIT when each is given, and copies every row into a ContentValues keyed by column name or
	 * alias. Only text, integer and float columns are copied; NULL and BLOB values leave their key
	 * absent. On a failure the rows read so far are returned.
	 */
	public List<ContentValues> getSelectValues(String table, String what, String join, String where, String order_by, int limit)
	{
		List<ContentValues> array = new ArrayList<ContentValues>();
		if(_db == null)
			return array;
		
		if(table == null || table.length() == 0)
			return array;
		
		Cursor c = null;
		try
		{
			StringBuilder sql = new StringBuilder();
			// Every part of the statement is plain text placed as given, so values within where
			// must already be escaped, which is why callers wrap ids in sqlEscapeString.
			sql.append(String.format(Locale.US, "SELECT %s FROM %s", what, table));
			if(join != null && join.length() > 0)
			{
				sql.append(String.format(Locale.US, " LEFT JOIN %s", join));
			}
			
			if(where != null && where.length() > 0)
			{
				sql.append(String.format(Locale.US, " WHERE ( %s )", where));
			}
			
			if(order_by != null && order_by.length() > 0)
			{
				sql.append(String.format(Locale.US, " ORDER BY %s", order_by));
			}
			
			if(limit > 0)
			{
				sql.append(String.format(Locale.US, " LIMIT %d", limit));
			}
			
			c = _db.rawQuery(sql.toString(), null);
			while(c.moveToNext())
			{
				ContentValues values = new ContentValues();
				for(int i = 0; i < c.getColumnCount(); i++)
				{
					String key = c.getColumnName(i);
					if(key == null || key.length() == 0)
						continue;
					
					int field_type = c.getType(i);
					if(field_type == Cursor.FIELD_TYPE_STRING)
					{
						String value = Utils.safeString(c.getString(i));
						values.put(key, value);
					}
					else if(field_type == Cursor.FIELD_TYPE_INTEGER)
					{
						long value = c.getLong(i);
						values.put(key, value);
					}
					else if(field_type == Cursor.FIELD_TYPE_FLOAT)
					{
						float value = c.getFloat(i);
						values.put(key, value);
					}
				}
				
				array.add(values);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to get values: " + e.getMessage());
			return array;
		}
		
		Utils.tryCloseHandle(c);
		return array;
	}
	
	/**
	 * Lists the sounds a scene plays. A single sound or alarm yields its own row or one
	 * placeholder; a mix yields one entry per item of its soundArray, in array order, with
	 * placeholders where rows are missing. Other scene kinds get an empty list.
	 */
	public List<SoundInfo> getSounds(SoundScene scene)
	{
		List<SoundInfo> data_array = new ArrayList<SoundInfo>();
		if(scene == null)
			return data_array;
		
		if(scene.isSound() || scene.isAlarm())
		{
			String where = String.format(Locale.US, "sounds.id=%s AND (sounds.flags & 512)=0", DatabaseUtils.sqlEscapeString(scene.uid));
			List<ContentValues> array = getSelectValues("sounds", soundQueryColumns(), "", where, "", 0);
			ContentValues values = null;
			if(array.size() > 0)
				values = array.get(0);
			if(values != null)
			{
				SoundInfo info = SoundInfo.fromValues(values);
				if(info.valid())
				{
					data_array.add(info);
					return data_array;
				}
			}
			
			//The sound is missing from the database, but the scene has some metadata, so add that back in.
			SoundInfo info = new SoundInfo();
			info.uid = scene.uid;
			info.name = scene.name;
			info.type = 9;
			info.filename = "missing";
			info.setData("shareName", scene.shareName());
			data_array.add(info);
			return data_array;
		}
		else if(scene.isMix())
		{
			try
			{
				PListArray array = (PListArray)scene.getData().get("soundArray");
				if(array == null || array.count() <= 0)
				{
					return  data_array;
				}
				
				// All item uids go into one query instead of one query per item. With more than
				// one uid the list becomes an IN clause, so uids a, b and a give sounds.id IN
				// ('a','b','a'); with a single uid it is a plain equality.
				StringBuilder uids = new StringBuilder();
				boolean many = false;
				for(int x = 0; x < array.count(); x++)
				{
					DataMap item = (DataMap)array.objectAt(x);
					String uid = DictionaryObject.getStringForKey(item, "uid");
					if(uid == null || uid.length() == 0)
						continue;
					
					if(uids.length() > 0)
					{
						uids.append(",");
						many = true;
					}
					
					uids.append(DatabaseUtils.sqlEscapeString(uid));
				}
				
				String where = many ? String.format(Locale.US, "sounds.id IN (%s)", uids) : String.format(Locale.US, "sounds.id=%s", uids);
				where += " AND (sounds.flags & 512)=0";
				List<ContentValues> values = getSelectValues("sounds", soundQueryColumns(), "", where, "", 0);
				List<SoundInfo> sounds = new ArrayList<SoundInfo>(values.size());
				for(ContentValues v : values)
				{
					SoundInfo s = SoundInfo.fromValues(v);
					if(!s.valid())
					{
						continue;
					}
					
					sounds.add(s);
				}
				
				// The second pass walks the array again rather than the query result, because the
				// query returns each stored row once and in no set order, while the mix needs its
				// own order and its repeated entries.
				for(int i = 0; i < array.count(); i++)
				{
					DataMap item = (DataMap)array.objectAt(i);
					
					String uid = DictionaryObject.getStringForKey(item, "uid", "");
					if(uid.length() == 0)
						continue;
					
					SoundInfo sound = DBUtils.getSoundFrom(sounds, uid);
					if(sound == null)
					{
						//The sound is missing from the database, but the scene has some metadata, so add that back in.
						SoundInfo info = new SoundInfo();
						info.type = 9;
						info.uid = uid;
						info.filename = "missing";
						info.name = DictionaryObject.getStringForKey(item, "name", "");
						if(info.name.length() == 0)
						{
							info.name = "Missing Sound";
						}
						info.setData("shareName", DictionaryObject.getStringForKey(item, "shareName", ""));
						data_array.add(info);
					}
					else
					{
						// When an equal entry is already in the list, a copy is added instead of
						// the same instance, so each position of the mix holds its own object;
						// uids a, b, a yield sound a, sound b, and a copy of a.
						if(data_array.contains(sound))
						{
							sound = new SoundInfo(sound);
						}
						
						data_array.add(sound);
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Failed to parse sounds for scene: " + e.getMessage());
			}
		}
		
		return data_array;
	}
	
	/**
	 * Accepts one id or a comma-separated list; a,b becomes stats.id='a' OR stats.id='b', which
	 * getSelectValues wraps in parentheses. The sounds join brings in the sound_ aliased fields.
	 */
	public List<WNStatsData> getStatsById(String value)
	{
		List<WNStatsData> result = new ArrayList<WNStatsData>();
		if(value == null || value.length() == 0)
			return result;
		
		String query;
		if(value.contains(","))
		{
			String data = "";
			String[] segments = value.split(",");
			StringBuilder set = new StringBuilder(data);
			for(String segment : segments)
			{
				if(set.length() > 0)
					set.append(" OR ");
				set.append(String.format(Locale.US, "stats.id=%s", DatabaseUtils.sqlEscapeString(segment)));
			}
			
			query = set.toString();
		}
		else
		{
			query = String.format(Locale.US, "stats.id=%s", DatabaseUtils.sqlEscapeString(value));
		}
		
		List<ContentValues> array = getSelectValues("stats", statQueryColumns(), "sounds ON sounds.id = stats.id", query, "", 0);
		for(ContentValues values : array)
		{
			WNStatsData stats = WNStatsData.fromContentValues(values);
			result.add(stats);
		}
		
		return result;
	}
	
	/**
	 * Runs a complete SELECT and builds a stats object from each row, skipping rows that do not
	 * form a valid one; on an error the rows gathered so far are returned.
	 */
	public List<WNStatsData> getStatsByQuery(String query)
	{
		List<WNStatsData> data = new ArrayList<WNStatsData>();
		if(_db == null || query.length() == 0)
		{
			return data;
		}
		
		data = new ArrayList<WNStatsData>();
		Cursor c = null;
		try
		{
			c = _db.rawQuery(query, null);
			while(c.moveToNext())
			{
				WNStatsData stat = WNStatsData.fromCursor(c);
				if(!stat.valid())
					continue;
				data.add(stat);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to query stats by where: " + e.getMessage());
		}
		
		Utils.tryCloseHandle(c);
		return data;
	}
	
	/**
	 * An empty or null uid returns every timer.
	 */
	public List<WNTimerData> getTimers(String uid)
	{
		if(uid == null || uid.length() == 0)
			return getTimersByWhere("");
		else
		{
			String where = String.format(Locale.US, "timers.id=%s", DatabaseUtils.sqlEscapeString(uid));
			return getTimersByWhere(where);
		}
	}
	
	/**
	 * Each row becomes a timer through its ContentValues constructor; rows that are not valid are
	 * dropped.
	 */
	public List<WNTimerData> getTimersByWhere(String where)
	{
		List<WNTimerData> data = new ArrayList<WNTimerData>();
		List<ContentValues> array = getSelectValues("timers", timerQueryColumns(), "", where, "", 0);
		for(int i = 0; i < array.size(); i++)
		{
			ContentValues values = array.get(i);
			WNTimerData timer = new WNTimerData(values);
			if(!timer.valid())
				continue;
			data.add(timer);
		}
		
		return data;
	}
	
	/**
	 * Sums minutes of all events per sound, largest sum first; a limit of 0 or a negative value
	 * returns every sound.
	 */
	public List<WNStatsData> getTopEventSounds(int limit)
	{
		if(limit < 0)
			limit = 0;
		
		String query = "SELECT "+eventQueryColumns()+", SUM(events.minutes) AS total FROM events INNER JOIN sounds ON sounds.id = events.id GROUP BY events.id ORDER BY total desc";
		if(limit > 0)
		{
			query = String.format(Locale.US, "%s LIMIT %d", query, limit);
		}
		
		return getStatsByQuery(query);
	}
	
	/**
	 * Orders by the running total kept in the stats table rather than summing events, so the two
	 * top lists can differ if the tables are out of step.
	 */
	public List<WNStatsData> getTopSounds(int limit)
	{
		if(limit < 0)
			limit = 0;
		
		String query = "SELECT "+statQueryColumns()+" FROM stats INNER JOIN sounds ON sounds.id = stats.id ORDER BY stats.total desc";
		if(limit > 0)
		{
			query = String.format(Locale.US, "%s LIMIT %d", query, limit);
		}
		
		return getStatsByQuery(query);
	}
	
	/**
	 * Sums the total column over all stats rows, or over the one row matching uid when it is not
	 * empty; the uid is passed as a bound argument rather than spliced into the text.
	 */
	public long getTotalMinutes(String uid)
	{
		if(_db == null)
			return 0;
		
		long total = 0;
		Cursor c = null;
		try
		{
			String query = "SELECT SUM(total) FROM stats";
			String[] args = null;
			if(uid.length() > 0)
			{
			    query += " WHERE (id=?)";
			    args = new String[] { uid };
			}
			
			c = _db.rawQuery(query, args);
			if(c.moveToNext())
				total = c.getLong(0);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to sum field 'total': " + e.getMessage());
		}
		
		Utils.tryCloseHandle(c);
		return total;
	}
	
	/**
	 * Keeps the first of each group of equal entries from getSounds, so a mix that plays one sound
	 * twice lists it once here.
	 */
	public List<SoundInfo> getUniqueSounds(SoundScene scene)
	{
		List<SoundInfo> data = getSounds(scene);
		List<SoundInfo> result = new ArrayList<SoundInfo>();
		for(int i = 0; i < data.size(); i++)
		{
			SoundInfo value = data.get(i);
			if(result.contains(value))
				continue;
			
			result.add(value);
		}
		
		return result;
	}
	
	/**
	 * Maps each stats id to its pending upload count, leaving out rows at 0 and rows without an
	 * id; clearUploadStats resets the ids of such a map afterwards.
	 */
	public Map<String, Long> getUploadStats()
	{
		Map<String, Long> result = new HashMap<String, Long>();
		
		if(_db == null)
			return result;
		
		Cursor c = null;
		try
		{
			String query = "SELECT id, upload FROM stats WHERE (upload > 0)";
			c = _db.rawQuery(query, null);
			while(c.moveToNext())
			{
				String uid = Utils.safeString(c.getString(0));
				long count = c.getLong(1);
				if(uid.length() > 0)
				{
					result.put(uid, count);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to query upload stats: " + e.getMessage());
		}
		
		Utils.tryCloseHandle(c);
		return result;
	}
	
	public List<ContentValues> getValuesByWhere(String table, String where, String order_by, int limit)
	{
		return getSelectValues(table, "*", "", where, order_by, limit);
	}
	
	public boolean isOpen()
	{
		if(_db == null)
			return false;
		return _db.isOpen();
	}
	
	/**
	 * True only when this single group was written, since mergeGroups counts writes and the list
	 * holds one entry.
	 */
	public boolean mergeGroup(SceneGroup group)
	{
		if(group == null || !group.valid())
			return false;
		
		List<SceneGroup> array = new ArrayList<SceneGroup>(1);
		array.add(group);
		
		return (mergeGroups(array) == array.size());
	}
	
	/**
	 * For each group, loads the stored copy or starts a new one stamped with a created time,
	 * merges the incoming fields into it, and writes only when merge reports a change, stamping
	 * the updated time. The count returned covers written groups only, so an unchanged group
	 * counts as 0.
	 */
	public long mergeGroups(List<SceneGroup> array)
	{
		long result = 0;
		if(array == null || array.size() == 0)
			return result;
		
		for(int i = 0; i < array.size(); i++)
		{
			SceneGroup group = array.get(i);
			// getGroup limits the lookup to types 2 and 3, so a uid held by another kind of row is
			// treated as new and the insert attempt falls back to updating that row.
			SceneGroup existing = getGroup(group.uid);
			if(existing == null)
			{
				existing = new SceneGroup();
				existing.uid = group.uid;
				existing.created = DBUtils.getNowSqlDateString();
			}
			
			boolean changed = existing.merge(group);
			if(changed)
			{
				existing.updated = DBUtils.getNowSqlDateString();
				
				String where = String.format(Locale.US, "sounds.id=%s", DatabaseUtils.sqlEscapeString(group.uid));
				long count = putValues(existing.values(), "sounds", where);
				if(count > 0)
				{
					result++;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True only when the scene was actually written; an unchanged scene returns false.
	 */
	public boolean mergeScene(SoundScene scene)
	{
		if(scene == null || !scene.valid())
			return false;
		
		List<SoundScene> array = new ArrayList<SoundScene>(1);
		array.add(scene);
		
		return (mergeScenes(array) == array.size());
	}
	
	/**
	 * Same read, merge and write cycle as mergeGroups, looking the stored copy up through
	 * getScene, which accepts types 0, 1 and 4.
	 */
	public long mergeScenes(List<SoundScene> array)
	{
		long result = 0;
		if(array == null || array.size() == 0)
			return result;
		
		for(int i = 0; i < array.size(); i++)
		{
			SoundScene scene = array.get(i);
			SoundScene existing = getScene(scene.uid);
			if(existing == null)
			{
				existing = new SoundScene();
				existing.uid = scene.uid;
				existing.created = DBUtils.getNowSqlDateString();
			}
			
			boolean changed = existing.merge(scene);
			if(changed)
			{
				existing.updated = DBUtils.getNowSqlDateString();
				
				String where = String.format(Locale.US, "sounds.id=%s", DatabaseUtils.sqlEscapeString(scene.uid));
				long count = putValues(existing.values(), "sounds", where);
				if(count > 0)
				{
					result++;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Merges into the stored timer or a new one with a created time, and writes only on change;
	 * false means either no change or a failed write.
	 */
	public boolean mergeTimer(WNTimerData timer)
	{
		if(timer == null || !timer.valid())
			return false;
		
		List<WNTimerData> timers = getTimers(timer.uid);
		WNTimerData existing = null;
		if(timers.size() > 0)
			existing = timers.get(0);
		if(existing == null)
		{
			existing = new WNTimerData();
			existing.uid = timer.uid;
			existing.created = DBUtils.getNowSqlDateString();
		}
		
		boolean changed = existing.merge(timer);
		if(changed)
		{
			existing.updated = DBUtils.getNowSqlDateString();
			
			String where = String.format(Locale.US, "timers.id=%s", DatabaseUtils.sqlEscapeString(timer.uid));
			long count = putValues(existing.values(), "timers", where);
			if(count <= 0)
			{
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns how many timers were written; null entries and unchanged timers are not counted.
	 */
	public long mergeTimers(List<WNTimerData> timers)
	{
		long result = 0;
		if(timers == null)
			return result;
		
		for(int i = 0; i < timers.size(); i++)
		{
			WNTimerData timer = timers.get(i);
			if(mergeTimer(timer))
			{
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Closes any earlier handle first, so calling open twice does not leave a second helper open.
	 * getWritableDatabase is what runs onCreate or onUpgrade, so table creation and migration
	 * finish before this returns.
	 */
	public boolean open(Context context)
	{
		// A null context throws instead of returning false, unlike the other failures here.
		if(context == null)
			throw new IllegalArgumentException("Must open database from valid context with valid name.");
		
		try
		{
			close();
			_dbHelper = new DatabaseOpenHelper(context, VERSION, FILENAME);
			_db = _dbHelper.getWritableDatabase();
			boolean result = isOpen();
			if(result)
			{
				Log.i(TAG, "Opened database at " + _db.getPath());
			}
			else
			{
				Log.e(TAG, "Failed to open database with name: " + FILENAME);
			}
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to open database: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Writes the group as is, with no merge against the stored row, through insert-or-update keyed
	 * on its id.
	 */
	public boolean putGroup(SceneGroup group)
	{
		if(group == null || !group.valid())
			return false;
		
		long uid = putValues(group.values(), "sounds", String.format(Locale.US, "sounds.id=%s", DatabaseUtils.sqlEscapeString(group.uid)));
		return (uid > 0);
	}
	
	/**
	 * Counts the groups that were written; invalid ones are skipped.
	 */
	public long putGroups(List<SceneGroup> array)
	{
		long count = 0;
		if(array == null || array.size() == 0)
			return count;
		
		for(SceneGroup group : array)
		{
			boolean result = putGroup(group);
			if(result)
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Adds one log row inside a transaction and returns the new row id, or 0 when the handle is
	 * closed, module or message is empty, or the insert fails. When clamp is positive and the
	 * table already holds clamp rows or more, the oldest clamp/2 rows go first: with clamp 1000
	 * and 1000 rows, 500 are removed and the table ends with 501.
	 */
	public long putLog(int level, String module, String message, int clamp)
	{
		if(_db == null)
			return 0;
		
		if(!isOpen())
		{
			Log.e(TAG, "Database is not opened.");
			return 0;
		 }
		
		if(module == null || module.length() == 0)
			return 0;
		 
		if(message == null || message.length() == 0)
			return 0;
		
		try
		{
			_db.beginTransaction();
			
			// The count and the trim run inside the same transaction as the insert, so they are
			// kept only when the insert succeeds.
			if(clamp > 0)
			{
				//First check to make sure the table isn't bloated.
				int count = 0;
				Cursor c = _db.rawQuery("SELECT COUNT(*) FROM log", null);
				if(c != null && c.moveToNext())
					count = c.getInt(0);
				
				Utils.tryCloseHandle(c);
				
				//If the total row count is greater than the clamp, reduce the number of rows down to clamp/2
				if(count >= clamp)
				{
					// A failed purge is logged and the insert still goes ahead.
					try
					{
						int remove_count = clamp / 2;
						String query = String.format(Locale.US, "DELETE FROM log WHERE id IN (SELECT id FROM log ORDER BY date ASC LIMIT %d)", remove_count);
						_db.execSQL(query);
					}
					catch(Exception ee)
					{
						Log.e(TAG, "Failed to purge log entries: " + ee.getMessage());
					}
				}
			}
			
			ContentValues values = new ContentValues();
			values.put("level", level);
			values.put("module", module);
			values.put("message", message);
			
			long result = putValues(values, "log");
			// Without setTransactionSuccessful, endTransaction rolls back the trim and the insert
			// together.
			if(result > 0)
			{
				_db.setTransactionSuccessful();
			}
			_db.endTransaction();
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to put log entry: " + e.getMessage());
			// The check keeps endTransaction from being called when the exception came before or
			// after the transaction was open.
			if(_db.inTransaction())
				_db.endTransaction();
		}
		
		return 0;
	}
	
	/**
	 * Writes the scene as is, with no merge against the stored row, through insert-or-update keyed
	 * on its id.
	 */
	public boolean putScene(SoundScene scene)
	{
		if(scene == null || !scene.valid())
			return false;
		
		long uid = putValues(scene.values(), "sounds", String.format(Locale.US, "sounds.id=%s", DatabaseUtils.sqlEscapeString(scene.uid)));
		return (uid > 0);
	}
	
	/**
	 * Counts the scenes that were written; invalid ones are skipped.
	 */
	public long putScenes(List<SoundScene> array)
	{
		long count = 0;
		if(array == null || array.size() == 0)
			return count;
		
		for(SoundScene scene : array)
		{
			boolean result = putScene(scene);
			if(result)
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Loads the stored stats for the id, merges the new data into them, and then writes the totals
	 * row and the dated event row independently, each only when its part changed and is valid. The
	 * event update matches both id and date, the events key. True means something was to be
	 * written; the results of the writes are not checked.
	 */
	public boolean putStat(WNStatsData data)
	{
		if(data == null)
			return false;
		
		List<WNStatsData> array = getStatsById(data.id);
		WNStatsData stat = null;
		if(array.size() > 0)
			stat = array.get(0);
		
		if(stat == null)
		{
			stat = new WNStatsData();
			stat.id = data.id;
		}
		
		boolean change = stat.merge(data);
		if(!change)
			return false;
		
		if(!stat.changed())
			return false;
		
		String where = String.format(Locale.US, "id=%s", DatabaseUtils.sqlEscapeString(stat.id));
		if(stat.changedStat() && stat.validStat())
		{
			putValues(stat.statValues(), "stats", where);
		}
		
		if(stat.changedEvent() && stat.validEvent())
		{
			where += String.format(Locale.US, " AND date=%s", DatabaseUtils.sqlEscapeString(stat.date));
			putValues(stat.eventValues(), "events", where);
		}
		
		return true;
	}
	
	/**
	 * Counts the entries for which putStat reported a change.
	 */
	public long putStats(List<WNStatsData> array)
	{
		long count = 0;
		if(array == null)
			return count;
		
		for(int i = 0; i < array.size(); i++)
		{
			WNStatsData stat = array.get(i);
			if(putStat(stat))
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the inserted row id or the updated row count from putValues; 0 means nothing was
	 * written.
	 */
	public long putTimer(WNTimerData timer)
	{
		if(timer == null || !timer.valid())
			return 0;
		
		String where = String.format(Locale.US, "timers.id=%s", DatabaseUtils.sqlEscapeString(timer.uid));
		return putValues(timer.values(), "timers", where);
	}
	
	/**
	 * With an empty where the update fallback has no condition, so this form suits tables whose
	 * inserts never collide, such as log with its auto-assigned id.
	 */
	public long putValues(ContentValues values, String table)
	{
		return putValues(values, table, "");
	}
	
	/**
	 * Insert-or-update: the insert uses CONFLICT_IGNORE, which makes it return -1 instead of
	 * throwing when the key already exists, and only then runs the update with the given where.
	 * The result is a row id after an insert but a row count after an update, so callers only test
	 * it for being greater than 0.
	 */
	public long putValues(ContentValues values, String table, String where)
	{
		if(_db == null || values == null)
			return 0;
		
		if(table == null || table.length() == 0)
			return 0;
		
		try
		{
			long insert_result = _db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if(insert_result >= 0)
			{
				return insert_result;
			}
			
			int update_result = _db.updateWithOnConflict(table, values, where, null, SQLiteDatabase.CONFLICT_NONE);
			if(update_result > 0)
			{
				return update_result;
			}
			
			Log.e(TAG, "Failed to insert or update values: " + values.toString());
			return 0;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to insert or update values: " + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Moves stats and events from old ids to new ids, one transaction per pair; pairs with an
	 * empty new id are skipped. The transaction commits when either update touched rows, and a
	 * failed update is logged without stopping the other.
	 */
	public void remapStats(Map<String, String> old_to_new_uids_map)
	{
		if(old_to_new_uids_map == null || old_to_new_uids_map.size() == 0)
			return;
		
		for(String old_uid : old_to_new_uids_map.keySet())
		{
			String new_uid = old_to_new_uids_map.get(old_uid);
			if(new_uid == null || new_uid.length() == 0)
				continue;
			
			// Both updates for this pair share this transaction and are committed or dropped
			// together at endTransaction.
			_db.beginTransaction();
			
			String[] where ={ old_uid };
			
			ContentValues values = new ContentValues();
			values.put("id", new_uid);
			
			try
			{
				int result = _db.update("stats", values, "stats.id=?", where);
				if(result > 0)
				{
					_db.setTransactionSuccessful();
					Log.d(TAG, String.format(Locale.US, "Updated %d rows in stats table from: %s to: %s", result, old_uid, new_uid));
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Failed to remap stats uid: " + e.getMessage());
			}
			
			try
			{
				int result = _db.update("events", values, "events.id=?", where);
				if(result > 0)
				{
					_db.setTransactionSuccessful();
					Log.d(TAG, String.format(Locale.US, "Updated %d rows in events table from: %s to: %s", result, old_uid, new_uid));
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Failed to remap events uid: " + e.getMessage());
			}
			
			_db.endTransaction();
		}
	}
	
	/**
	 * Inner, non-static class so its callbacks can reach the enclosing instance through
	 * WhiteNoiseDB.this; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
	 * stored version is below VERSION.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper
	{

		DatabaseOpenHelper(Context context, int version, String file)
		{
			super(context, file, null, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			boolean result = createAllTables(WhiteNoiseDB.this, db);
			if(result)
			{
				Log.i(TAG, "Database created at " + db.getPath());
			}
			else
			{
				Log.e(TAG, "Failed to create database at " + db.getPath());
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			//We don't support downgrading, so just log it.
			Log.w(TAG, "Downgrading database is not supported. (from version " + oldVersion + " to version " + newVersion + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// The drop applies only when the jump crosses from 2 or below to 3 or above, so files
			// already at version 3 or later never lose that table here.
			if(oldVersion <= 2 && newVersion >= 3)
			{
				//Drop the old stats table.
				try
				{
					db.execSQL("DROP TABLE IF EXISTS whitenoise_stats");
					Log.i(TAG, "Deleted whitenoise_stats for database upgrade from version: " + oldVersion + " to: " + newVersion);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Failed to delete table for for database upgrade from version: " + oldVersion + " to: " + newVersion + " error: " + e.getMessage());
				}
			}
			
			//Attempt to create all tables for first time upgrades, or new tables added. Will not do anything on existing tables.
			if(createAllTables(WhiteNoiseDB.this, db))
			{
				Log.i(TAG, "Created new tables for database upgrade from version: " + oldVersion + " to: " + newVersion);
			}
			else
			{
				Log.e(TAG, "Failed to create new tables for database upgrade from version: " + oldVersion + " to: " + newVersion);
			}
			
			//Migrate database schema changes, such as changes to columns.
			if(upgradeAllTables(WhiteNoiseDB.this, db))
			{
				Log.i(TAG, "Database tables upgraded from version " + oldVersion + " to version " + newVersion + " at " + db.getPath());
			}
			else
			{
				Log.e(TAG, "Failed to upgrade database tables  from version " + oldVersion + " to version " + newVersion + " at " + db.getPath());
			}
		}
	}
}
