/*
 * Reads data from the market app's content provider under AUTHORITY and turns cursor rows into
 * Gson objects. Login and profile queries fold all rows into one JsonObject wrapped by
 * MarketDataHelper.withData, while the downloads query keeps one object per row. Each public
 * method catches any exception, logs it and returns a fallback: 0 for delete, null for downloads
 * and an empty helper for login or profile.
 */
package com.zenvira.whitenoise.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for reading download, login and profile data from the WhiteNoise Market app.
 *
 */
public class MarketDataReader
{
	public static final String TAG = "MarketDataReader";

	private static final String AUTHORITY = "com.zenvira.whitenoise.market.provider";
	
	/**
	 * Ask the market provider to delete the download at the given path.
	 * @param localPath Local path of the download.
	 * @return Count deleted, or 0 on failure
	 */
	public static int deleteDownload(String localPath) {
		try {
			Context context = CoreApp.getApp();
			// appendPath encodes localPath as one segment, so a path such as /a/b.wnd becomes a
			// single escaped segment after delete.
			Uri uri = getContentUri("delete").buildUpon().appendPath(localPath).build();
			
			ContentResolver resolver = context.getContentResolver();
			return resolver.delete(uri, null, null);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to delete market download: " + e.getMessage());
		}
		
		return 0;
	}
	
	private static Uri getContentUri(String table)
	{
		return Uri.parse(String.format("content://%s/%s", AUTHORITY, table));
	}
	
	public static List<JsonObject> getDownloads() {
		// Remains null if the query throws or returns no cursor, so callers must handle null as
		// well as an empty list.
		List<JsonObject> files = null;
		
		try {
			Context context = CoreApp.getApp();
			Uri uri = getContentUri("downloads");
			
			ContentResolver resolver = context.getContentResolver();
			
			Cursor cursor = resolver.query(uri, null, null, null, null);
			files = makeFileList(cursor);
			
			Utils.tryCloseHandle(cursor);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to read market downloads: " + e.getMessage());
		}
		
		return files;
	}
	
	public static MarketDataHelper getLoginData() {
		try {
			Uri uri = getContentUri("data/login");
			ContentResolver resolver = CoreApp.getApp().getContentResolver();
			Cursor cursor = resolver.query(uri, null, null, null, null);
			// A null cursor makes this null, which withData turns into an empty helper.
			JsonObject jsonObject = makeDictionary(cursor);
			Utils.tryCloseHandle(cursor);
			
			return MarketDataHelper.withData(jsonObject);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to read login data: " + e.getMessage());
		}
		
		return MarketDataHelper.withData(null);
	}
	
	public static MarketDataHelper getProfileData() {
		try {
			Uri uri = getContentUri("data/profile");
			ContentResolver resolver = CoreApp.getApp().getContentResolver();
			Cursor cursor = resolver.query(uri, null, null, null, null);
			JsonObject jsonObject = makeDictionary(cursor);
			Utils.tryCloseHandle(cursor);
			
			return MarketDataHelper.withData(jsonObject);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to read profile data: " + e.getMessage());
		}
		
		return MarketDataHelper.withData(null);
	}

	private static JsonObject makeDictionary(Cursor data)
	{
		if (data == null)
			return null;
		
		JsonObject object = new JsonObject();
		// All rows merge into the same object, so a column name seen again in a later row replaces
		// the earlier value.
		while (data.moveToNext()) {
			readColumns(data, object);
		}
		
		return object;
	}

	private static List<JsonObject> makeFileList(Cursor data)
	{
		if (data == null)
			return null;

		List<JsonObject> list = new ArrayList<JsonObject>();
		while (data.moveToNext()) {
			// A fresh object per row keeps each download's columns separate.
			JsonObject object = new JsonObject();
			readColumns(data, object);
			list.add(object);
		}
		
		return list;
	}

	private static void readColumns(Cursor cursor, JsonObject object)
	{
		if (cursor == null || object == null) {
			return;
		}
		
		int count = cursor.getColumnCount();
		for(int i = 0; i < count; i++)
		{
			String colName = cursor.getColumnName(i);
			int colType = cursor.getType(i);
			// Null and blob columns fall to the default case and are left out, so a null column
			// reads the same as a missing one. Floats go through getFloat and integers through
			// getLong.
			switch(colType)
			{
			case Cursor.FIELD_TYPE_FLOAT:
				object.add(colName, new JsonPrimitive(cursor.getFloat(i)));
			break;
			case Cursor.FIELD_TYPE_INTEGER:
				object.add(colName, new JsonPrimitive(cursor.getLong(i)));
			break;
			case Cursor.FIELD_TYPE_STRING:
				object.add(colName, new JsonPrimitive(cursor.getString(i)));
				break;
			default:
				Log.w(TAG, "Unknown type in provider result: " + colType);
				break;
			}
		}
	}

}
