/*
 * Typed lookups over plist dictionaries. Each static getter fetches a value through
 * getObjectForKey, which converts the stored NSObject with toJavaObject, and then accepts only
 * certain boxed types, converting between numeric types where it can. Instance methods run the
 * same getters against mDictionary, the DataMap each object owns. Passing it where an NSDictionary
 * is expected means DataMap is an NSDictionary subtype. Nothing here writes to the map; changes go
 * through getDictionary.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import plist.DataMap;

/**
 * Wraps a DataMap and reads typed values from it. Every typed getter falls back to its default when
 * the key is absent or holds a value of the wrong type.
 */
public class DictionaryObject {

	/**
	 * Only a Boolean result counts, so a number such as 1 or the string "true" returns
	 * defaultValue.
	 */
	public static boolean getBoolForKey(NSDictionary dictionary, String key, boolean defaultValue) {
		Object obj = getObjectForKey(dictionary, key);
		if (obj == null) {
			return defaultValue;
		}
		
		if (obj instanceof Boolean) {
			Boolean b = (Boolean)obj;
			return b.booleanValue(); 
		}
		
		return defaultValue;
	}

	/**
	 * Double, Float, Integer and Long are widened to double; a numeric string such as "1.5" is not
	 * parsed and gives defaultValue.
	 */
	public static double getDoubleForKey(NSDictionary dictionary, String key, double defaultValue) {
		Object obj = getObjectForKey(dictionary, key);
		if (obj == null) {
			return defaultValue;
		}
		
		if (obj instanceof Double) {
			Double b = (Double)obj;
			return b.doubleValue(); 
		}
		else if (obj instanceof Float) {
			Float b = (Float)obj;
			return b.doubleValue();
		}
		else if (obj instanceof Integer) {
			Integer b = (Integer)obj;
			return b.doubleValue();
		}
		else if (obj instanceof Long) {
			Long b = (Long)obj;
			return b.doubleValue();
		}
		
		return defaultValue;
	}
	
	/**
	 * A Double is narrowed to float and may lose digits, and a Long above 2^24 may round, e.g.
	 * 16777217 reads as 16777216.0f.
	 */
	public static float getFloatForKey(NSDictionary dictionary, String key, float defaultValue) {
		Object obj = getObjectForKey(dictionary, key);
		if (obj == null) {
			return defaultValue;
		}
		
		if (obj instanceof Float) {
			Float b = (Float)obj;
			return b.floatValue(); 
		}
		else if (obj instanceof Double) {
			Double b = (Double)obj;
			return b.floatValue();
		}
		else if (obj instanceof Integer) {
			Integer b = (Integer)obj;
			return b.floatValue();
		}
		else if (obj instanceof Long) {
			Long b = (Long)obj;
			return b.floatValue();
		}
		
		return defaultValue;
	}
	
	/**
	 * A Long keeps only its low 32 bits, so 4294967297 reads as 1; Float and Double truncate
	 * toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	public static int getIntForKey(NSDictionary dictionary, String key, int defaultValue) {
		Object obj = getObjectForKey(dictionary, key);
		
		if (obj == null) {
			return defaultValue;
		}

		if (obj instanceof Integer) {
			Integer i = (Integer)obj;
			return i.intValue();
		}
		else if (obj instanceof Long) {
			Long l = (Long)obj;
			return l.intValue();
		}
		else if (obj instanceof Float) {
			Float f = (Float)obj;
			return f.intValue();
		}
		else if (obj instanceof Double) {
			Double d = (Double)obj;
			return d.intValue();
		}
		
		return defaultValue;
	}

	/**
	 * Float and Double truncate toward zero and NaN gives 0, by Java's narrowing rules.
	 */
	public static long getLongForKey(NSDictionary dictionary, String key, long defaultValue) {
		Object obj = getObjectForKey(dictionary, key);
		
		if (obj == null) {
			return defaultValue;
		}

		if (obj instanceof Long) {
			Long l = (Long)obj;
			return l.longValue();
		}
		else if (obj instanceof Integer) {
			Integer l = (Integer)obj;
			return l.longValue();
		}
		else if (obj instanceof Float) {
			Float f = (Float)obj;
			return f.longValue();
		}
		else if (obj instanceof Double) {
			Double d = (Double)obj;
			return d.longValue();
		}
		
		return defaultValue;
	}
	
	/**
	 * Returns null when dictionary is null, when the key is absent, or when its value is null. Every
	 * typed getter maps that null to its default.
	 */
	private static Object getObjectForKey(NSDictionary dictionary, String key) {
		if (dictionary != null && dictionary.containsKey(key)) {
			NSObject el  = dictionary.objectForKey(key);
			if (el == null) {
				return null;
			}
			return el.toJavaObject();
		}
		return null;
	}

	/**
	 * A missing or non-string value gives null here.
	 */
	public static String getStringForKey(NSDictionary dictionary, String key) {
		return getStringForKey(dictionary, key, null);
	}

	public static String getStringForKey(NSDictionary dictionary, String key, String defaultValue) {
		Object obj = getObjectForKey(dictionary, key);
		
		if (obj == null) {
			return defaultValue; 
		}
		
		if (obj instanceof String) {
			return (String)obj;
		}
		
		return defaultValue;
	}
	
	/**
	 * Backing store for every instance getter; getDictionary returns this same map, so entries put
	 * through it are seen by later reads.
	 */
	protected DataMap mDictionary;

	public DictionaryObject() {
		mDictionary = new DataMap();
	}

	/**
	 * mDictionary is a new DataMap filled from dataMap, not dataMap itself.
	 */
	public DictionaryObject(NSDictionary dataMap) {
		mDictionary = new DataMap();
		mDictionary.putAll(dataMap);
	}
	
	public boolean containsKey(String key) {
		return mDictionary.containsKey(key);
	}

	/**
	 * A missing or non-Boolean key reads as false.
	 */
	public boolean getBoolForKey(String key) {
		return getBoolForKey(mDictionary, key, false);
	}

	public boolean getBoolForKey(String key, boolean defaultValue) {
		return getBoolForKey(mDictionary, key, defaultValue);
	}

	public DataMap getDictionary() {
		return mDictionary;
	}

	public float getFloatForKey(String key) {
		return getFloatForKey(mDictionary, key, 0.0f);
	}

	public float getFloatForKey(String key, float defaultValue) {
		return getFloatForKey(mDictionary, key, defaultValue);
	}

	/**
	 * A missing or non-numeric key reads as 0.
	 */
	public int getIntForKey(String key) {
		return getIntForKey(mDictionary, key, 0);
	}

	public int getIntForKey(String key, int defaultValue) {
		return getIntForKey(mDictionary, key, defaultValue);
	}

	/**
	 * Returns the converted value untyped, so callers can handle types the typed getters reject.
	 */
	public Object getObjectForKey(String key) {
		return getObjectForKey(mDictionary, key);
	}

	public String getStringForKey(String key) {
		return getStringForKey(mDictionary, key, null);
	}
	
	public String getStringForKey(String key, String defaultValue) {
		return getStringForKey(mDictionary, key, defaultValue);
	}
}
