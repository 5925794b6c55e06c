/*
 * Converts sound and scene data between stored files and the app's compat objects. Flat XML sound
 * lists are read with android.sax listeners, scene XML with a SAX content handler, and property
 * lists through PListParser; scenes are written back as indented XML or as an XML property list.
 * The sound-list parser builds each record in one static worker object, which the start and end
 * listeners of the soundinfo element create and collect, so that parse runs under the class lock.
 * File reads and writes are guarded by per-name lock objects, and writes go through AtomicFile.
 * Most failures are logged and turned into empty lists or null rather than thrown.
 */
package com.zenvira.whitenoise.common.compat;

import android.content.Context;
import android.graphics.Color;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.AtomicFile;
import android.util.Xml;

import com.dd.plist.NSObject;
import com.zenvira.library.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

import plist.PListArray;
import plist.DataMap;
import plist.PListParser;

public class SoundParser
{
    private static final String LOG_TAG = "SoundParser";
    
    /**
     * Element names of the XML sound and scene formats, also used as keys in each SoundInfoCompat
     * dictionary; "file" is read as a second spelling of the file name.
     */
    public static final String TAG_SOUNDS = "soundArray";
	public static final String TAG_SOUND = "file";

	public static final String TAG_SOUNDINFO = "soundinfo";
	public static final String TAG_ACTIVESOUND = "activesound";
	
	public static final String TAG_LABEL = "label";
	public static final String TAG_TITLE = "title";
	public static final String TAG_ICON = "icon";
	public static final String TAG_PHOTO = "picture";
	public static final String TAG_FAVORITE = "favorite";
	public static final String TAG_UPGRADE = "upgrade";
	public static final String TAG_MARKET = "market";
	public static final String TAG_STOCK = "stock";
	public static final String TAG_CLASSIC = "classic";	
	public static final String TAG_FILENAME = "filename";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_UID = "uid";
	
	public static final String TAG_FOCUSX = "focusX";
	public static final String TAG_FOCUSY = "focusY";
	
	public static final String TAG_PLAYLENGTH = "playlength";
	public static final String TAG_XPOS = "x";
	public static final String TAG_YPOS = "y";
	public static final String TAG_ZPOS = "z";
	
	public static final String TAG_VERSION = "version";
	
	public static final String TAG_VOLUME = "volume";
	public static final String TAG_TINT = "tint";
	
	public static final String TAG_PITCH = "pitch";
	public static final String TAG_RADIUS = "radius";
	public static final String TAG_SPEED = "speed";
	public static final String TAG_SOUNDINDEX = "packSoundIndex";	
	
	public static final String TAG_SOURCE = "source";	
	/**
	 * The recording keys are used only by the serializer, for sounds whose source is "recorder".
	 */
	private static final String TAG_RECORDINGVERSION = "recordingVersion";
	private static final String TAG_RECORDINGOSVERSION = "recorderOSVersion";
	private static final String TAG_RECORDINGDEVICE = "recordingDevice";
	
	private static final String TAG_RECORDINGLAT = "lat";
	private static final String TAG_RECORDINGLONG = "long";
	private static final String TAG_RECORDINGDISTANCE = "gpsDistance";
	private static final String TAG_RECORDINGSTATE = "state";
	private static final String TAG_RECORDINGCOUNTRY = "country";
	private static final String TAG_RECORDINGCITY = "city";
	private static final String TAG_RECORDINGLOCATION = "location";
	private static final String TAG_RECORDINGDROP = "gpsDrop";
	
	/**
	 * Generator keys are written only when the sound's source is "generator".
	 */
	public static final String TAG_GENERATORCOLOR = "generatorColor";
	public static final String TAG_GENERATORRAWCOLOR = "generatorRawColor";
	public static final String TAG_GENERATORLOWPASS = "generatorLowPass";
	public static final String TAG_GENERATORHIGHPASS = "generatorHighPass";
	
	public static final String TAG_TAGS = "tags";
	
	
	public static final String TAG_SCENE = "SoundSceneCompat";
	public static final String TAG_CONTENT_TYPE = "contentType";
	public static final String TAG_PLAYDURATION = "playDuration";
	
	public static final String TAG_MISSINGCOUNT = "missingcount";
	public static final String TAG_MODIFYDATE = "modifyDate";
	
	public static final String TAG_MODE = "mode";
	
	/**
	 * Every key the serializer writes explicitly, plus the scene and list tags. Any dictionary key
	 * outside this list is copied out again by the extra-keys loop, so a key given its own
	 * explicit write must also be listed here or it appears twice.
	 */
	public static final String[] TAG_ALL_KEYS_ARRAY = { TAG_LABEL, TAG_TITLE, TAG_ICON, TAG_PHOTO, TAG_SOUND, 
		TAG_FILENAME, TAG_DESCRIPTION, TAG_UID, TAG_SOUNDINFO, TAG_ACTIVESOUND, TAG_FAVORITE, TAG_FOCUSX, TAG_FOCUSY, TAG_XPOS, TAG_YPOS, TAG_ZPOS,
		TAG_VOLUME, TAG_PITCH, TAG_SPEED, TAG_RADIUS, TAG_SOUNDINDEX, 
		TAG_VERSION, TAG_SOURCE, TAG_RECORDINGVERSION, TAG_RECORDINGOSVERSION, TAG_RECORDINGDEVICE, TAG_RECORDINGLAT, TAG_RECORDINGLONG, TAG_RECORDINGDISTANCE,
		TAG_RECORDINGCITY, TAG_RECORDINGSTATE, TAG_RECORDINGCOUNTRY, TAG_RECORDINGLOCATION, TAG_RECORDINGDROP,
		TAG_GENERATORRAWCOLOR, TAG_GENERATORCOLOR, TAG_GENERATORLOWPASS, TAG_GENERATORHIGHPASS,
		TAG_SCENE, TAG_CONTENT_TYPE, TAG_SOUNDS, TAG_PLAYLENGTH, TAG_PLAYDURATION, TAG_MISSINGCOUNT, TAG_MODIFYDATE, 
		TAG_TINT, TAG_MARKET, TAG_UPGRADE, TAG_CLASSIC, TAG_STOCK, TAG_TAGS
	};
	
	/**
	 * Set form of the list above, giving constant-time membership checks for each dictionary key
	 * while serializing.
	 */
	public static final Set<String> TAG_ALL_KEYS_SET = new HashSet<String>(Arrays.asList(TAG_ALL_KEYS_ARRAY));
	
    /**
     * Record currently being filled by parseInputStream: the soundinfo start listener creates it,
     * child listeners write into it, and the end listener adds it to the result and clears it.
     * Being static, it stays consistent only while one parse runs at a time, which the class-level
     * synchronization of parseInputStream provides.
     */
    private static SoundInfoCompat workerInfo = null;
    
    static SoundInfoCompat getWorkerInfo()
    {
    	return workerInfo;
    }
    
    static void setWorkerInfo(SoundInfoCompat infoCompat)
    {
    	workerInfo = infoCompat;
    }
    
    /**
     * Lock objects keyed by file or resource name; entries are created on demand and never
     * removed, so the same name yields the same lock for the life of the process.
     */
    private static Map<String,Object> _fileLocks = new HashMap<String,Object>();
    
    /**
     * Returns the shared lock for a name, creating it on first use inside the map's own lock so
     * two threads asking at once get the same object.
     */
    private static Object getFileLock(String fileName)
    {
    	// Null and empty names all share one lock under the key "default".
    	if (fileName == null || fileName.length() == 0)
    	{
    		fileName = "default";
    	}
    	
    	synchronized (_fileLocks)
    	{
    		Object lock = _fileLocks.get(fileName);
    		if (lock != null)
    		{
    			return lock;
    		}

    		lock = new Object();
    		_fileLocks.put(fileName, lock);
    	
    		return lock;
    	}
    }
    
    /**
     * Close failures are ignored because the data has already been read or the caller is already
     * on an error path.
     */
    private static void closeQuietly(InputStream stream)
    {
    	if (stream == null) return;
    	try
    	{
    		stream.close();
    	}
    	catch (IOException e)
    	{
    	}
    }
    
	/**
	 * Parses a raw resource in the flat sound-list format with "sounds" as the expected root
	 * element. The class lock taken here is the same one parseInputStream synchronizes on, and
	 * Java locks are reentrant. If the resource id does not exist, openRawResource throws before
	 * parsing starts and the exception reaches the caller.
	 */
	public static ArrayList<SoundInfoCompat> parse(Context context, int soundResId)
	{
		synchronized (SoundParser.class)
		{
			return parseInputStream(context, context.getResources().openRawResource(soundResId), "sounds");
		}
	}
	
	/**
	 * Builds an android.sax tree of rootHint/soundinfo/field elements and lets the platform SAX
	 * parser drive it, so each soundinfo element yields one SoundInfoCompat in document order.
	 * Text fields go either into the record's dictionary (label, file name, description, uid,
	 * focus) or through typed setters (position, volume, radius, pitch, speed, sound index). Any
	 * exception, including a number that fails to parse, discards every record read so far and
	 * returns an empty list.
	 */
	public static synchronized ArrayList<SoundInfoCompat> parseInputStream(final Context context, InputStream stream, String rootHint)
	{	
		context.getResources();
		context.getPackageName();
		
		// Only elements registered on this tree fire listeners; other elements in the document are
		// passed over.
		RootElement root = new RootElement(rootHint);
		Element soundInfo = root.getChild(TAG_SOUNDINFO);
		
		final ArrayList<SoundInfoCompat> soundInfos = new ArrayList<SoundInfoCompat>();
		
		// start runs before any child of the soundinfo element, so the child listeners below can
		// rely on a worker record existing.
		soundInfo.setElementListener(new ElementListener() {

			@Override
			public void end() 
			{
				// The record is handed over at the element's end and the worker is cleared, so the
				// next soundinfo starts from a fresh object.
				if (getWorkerInfo() != null)
				{
					soundInfos.add(getWorkerInfo());
				}
				setWorkerInfo(null);
			}

			@Override
			public void start(Attributes attributes) 
			{
				setWorkerInfo(new SoundInfoCompat());
			}
			
		});
		
		// Children are matched only directly under soundinfo, for example sounds/soundinfo/label.
		Element sLabel = soundInfo.getChild(TAG_LABEL);
		Element sIcon = soundInfo.getChild(TAG_ICON);
		Element sPhoto = soundInfo.getChild(TAG_PHOTO);
		Element sFile = soundInfo.getChild(TAG_SOUND);
		Element sFilename = soundInfo.getChild(TAG_FILENAME);
		Element sDescription = soundInfo.getChild(TAG_DESCRIPTION);
		Element sUid = soundInfo.getChild(TAG_UID);
		
		Element sFocusX = soundInfo.getChild(TAG_FOCUSX);
		Element sFocusY = soundInfo.getChild(TAG_FOCUSY);
		
		Element sXPos = soundInfo.getChild(TAG_XPOS);
		Element sYPos = soundInfo.getChild(TAG_YPOS);
		Element sZPos = soundInfo.getChild(TAG_ZPOS);
		
		Element sSpeed = soundInfo.getChild(TAG_SPEED);
		Element sRadius = soundInfo.getChild(TAG_RADIUS);
		Element sVolume = soundInfo.getChild(TAG_VOLUME);
		Element sPitch = soundInfo.getChild(TAG_PITCH);
		
		Element sSoundIndex = soundInfo.getChild(TAG_SOUNDINDEX);
		
		sLabel.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().getDictionary().putValue(TAG_LABEL, body);
			}
			
		});
		
		sIcon.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
			}
			
		});
		
		sPhoto.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
			}
			
		});
		
		// Both "file" and "filename" write the same dictionary key, so when a record has both,
		// whichever element comes later in the document wins.
		sFile.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null)
				{
					getWorkerInfo().getDictionary().putValue(TAG_FILENAME, body);
				}
			}
			
		});
		
		sFilename.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null)
				{
					getWorkerInfo().getDictionary().putValue(TAG_FILENAME, body);
				}
			}
			
		});
		
		sDescription.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				
				if (body != null)
				{
					getWorkerInfo().getDictionary().putValue(TAG_DESCRIPTION, body);
				}
			}
			
		});
		
		sUid.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				
				if (body != null)
				{
					getWorkerInfo().getDictionary().putValue(TAG_UID, body);
				}
			}
			
		});
		
		sFocusX.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				
				// Focus values are stored in the dictionary as Double; Double.valueOf throws on
				// empty or non-numeric text, which aborts the whole parse.
				getWorkerInfo().getDictionary().putValue(TAG_FOCUSX, Double.valueOf(body));
			}
			
		});
		
		sFocusY.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				
				getWorkerInfo().getDictionary().putValue(TAG_FOCUSY, Double.valueOf(body));
			}
			
		});
		
		sXPos.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Position, volume, radius, pitch and speed use Float.valueOf, so "0.5" parses,
				// while "abc" or empty text ends the parse through the catch below.
				getWorkerInfo().setXPos(Float.valueOf(body));
			}
			
		});
		
		sYPos.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().setYPos(Float.valueOf(body));
			}
			
		});
		
		sZPos.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().setZPos(Float.valueOf(body));
			}
			
		});
		
		sVolume.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().setVolume(Float.valueOf(body));
			}
			
		});
		
		sRadius.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().setRadius(Float.valueOf(body));
			}
			
		});
		
		sPitch.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().setPitch(Float.valueOf(body));
			}
			
		});
		
		sSpeed.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				getWorkerInfo().setSpeed(Float.valueOf(body));
			}
			
		});
		
		sSoundIndex.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Integer.valueOf rejects decimals, so a sound index written as "2.0" fails the
				// whole parse.
				getWorkerInfo().setSoundIndex(Integer.valueOf(body));
			}
			
		});

		// The stream is closed here on success and by closeQuietly on failure, so callers must not
		// reuse it.
		try
		{
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			stream.close();
			return soundInfos;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Exception parsing soundinfo: " + e.getMessage());
			closeQuietly(stream);
			return new ArrayList<SoundInfoCompat>();
		}
	}
    
    /**
     * Reads a single scene from a property-list file whose root is a dictionary; a null file, a
     * root of another type or any parse error gives null.
     */
    public static SoundSceneCompat parsePropertyList(File file)
    {
    	if (file == null)
    	{
    		Log.e(LOG_TAG, "Failed to parse property list: invalid file.");
    		return null;
    	}
    	
    	try
    	{
    		NSObject obj = null;
    		// Only the file read happens under the per-name lock, keyed by the bare file name
    		// without its directory; the scene is built after the lock is released.
    		synchronized(getFileLock(file.getName()))
    		{
    			obj = PListParser.parseFile(file);
    		}
    		if (obj instanceof DataMap == false) return null;
    		
    		DataMap dict = (DataMap)obj;
    		SoundSceneCompat scene = new SoundSceneCompat(dict);
    		
    		return scene;
    	}
    	catch(Exception e)
    	{
    		Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
    	}
    	
    	return null;
    }
    
    /**
     * Reads a property list whose root is an array of dictionaries into scenes, skipping entries
     * of other types. Results differ by case: a null stream gives an empty list, a null or
     * non-array root gives null, and an exception partway through the loop returns the scenes
     * built before it.
     */
    private static ArrayList<SoundSceneCompat> parsePropertyListArray(InputStream stream)
    {
    	synchronized (SoundParser.class)
    	{
    		ArrayList<SoundSceneCompat> list = new ArrayList<SoundSceneCompat>();
        	
        	try
        	{
        		if (stream == null) 
        		{
        			Log.e(LOG_TAG, "Failed to parse property list array: invalid stream.");
					return list;
        		}
        		
        		NSObject obj = PListParser.parseStream(stream);
        		if (obj == null) return null;
        		if (obj instanceof PListArray == false) return null;
        		
        		PListArray array = (PListArray)obj;
        		for (NSObject child : array.getArray())
        		{
        			if (child instanceof DataMap)
        			{
        				DataMap dict = (DataMap)child;
        				SoundSceneCompat scene = new SoundSceneCompat(dict);
        				list.add(scene);
        			}
        		}
        		
        	}
        	catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
        	}

        	return list;
    	}
    }
    
    /**
     * Reads a property list whose root dictionary holds the scenes under "sceneArray"; for example
     * a root of {sceneArray: [dict, dict]} yields two scenes. Each mismatch in shape returns an
     * empty list, never null, and an exception returns whatever was added before it.
     */
    public static ArrayList<SoundSceneCompat> parseSceneArrayPropertyList(InputStream stream)
    {
    	synchronized (SoundParser.class)
    	{
    		ArrayList<SoundSceneCompat> list = new ArrayList<SoundSceneCompat>();
        	
        	try
        	{
        		NSObject obj = PListParser.parseStream(stream);
        		if (obj == null) return list;
        		if (obj instanceof DataMap == false) return list;
        		
        		DataMap dict = (DataMap)obj;
        		obj = dict.valueForKey("sceneArray");
        		if (obj == null) return list;
        		if (obj instanceof PListArray == false) return list;
        		
        		PListArray array = (PListArray)obj;
        		for (NSObject child : array.getArray())
        		{
        			if (child instanceof DataMap)
        			{
        				dict = (DataMap)child;
        				SoundSceneCompat scene = new SoundSceneCompat(dict);
        				list.add(scene);
        			}
        		}
        		
        	}
        	catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Failed to parse sound scenes: " + e.getMessage());
        	}

        	return list;
    	}
    }
    
    /**
     * Reads a property list whose root is an array of sound dictionaries into SoundInfoCompat
     * objects, skipping entries that are not dictionaries.
     */
    public static ArrayList<SoundInfoCompat> parseScenePropertyList(InputStream stream)
    {
    	synchronized (SoundParser.class)
    	{
    		ArrayList<SoundInfoCompat> list = new ArrayList<SoundInfoCompat>();
        	
        	try
        	{
        		NSObject obj = PListParser.parseStream(stream);
        		if (obj == null) return list;
        		if (obj instanceof PListArray == false) return list;
        		
        		PListArray array = (PListArray)obj;
        		for (NSObject child : array.getArray())
        		{
        			if (child instanceof DataMap)
        			{
        				DataMap dict = (DataMap)child;
        				SoundInfoCompat info = new SoundInfoCompat(dict);
        				int color = info.getIntForKey(TAG_TINT);
        				// Only positive tints are rewritten: 0x00FF8000 (16744448) has alpha 0 and
        				// becomes 0xFFFF8000. Colors with alpha 0x80 or above are negative ints
        				// and skip this branch, and a tint of 0 stays as stored.
        				if (color > 0)
        				{
            				// if alpha of 0 it wont show colors so force 255
                            color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
                            info.setTintColor(color);
        				}
        				list.add(info);
        			}
        		}
        		
        	}
        	catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Failed to parse property list: " + e.getMessage());
        	}

        	return list;
    	}
    }
    
    /**
     * Parses scene XML from a raw resource, taking the class lock first and then a per-resource
     * lock keyed by the id as a decimal string. The stream is opened and closed inside the
     * per-resource lock, and a failure anywhere yields an empty list.
     */
    public static ArrayList<SoundSceneCompat> parseSoundSceneCompats(Context context, int soundResId)
	{
    	synchronized (SoundParser.class)
    	{
    		ArrayList<SoundSceneCompat> list = new ArrayList<SoundSceneCompat>();

        	try
        	{
        		ArrayList<SoundSceneCompat> array;
        		synchronized(getFileLock(""+soundResId))
        		{
        			InputStream resStream = context.getResources().openRawResource(soundResId);
        			array = parseSoundSceneCompats(context, resStream);
        			closeQuietly(resStream);
        		}
        		if (array != null)
        		{
        			list.addAll(array);
        		}
        		
        		Log.d(LOG_TAG, "Parsed " + list.size() + " sound scenes from resource file " + soundResId);
        		
        	}
        	catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
        	}

        	return list;
    	}
	}
    
    /**
     * Runs a SAX parse with SoundSceneHandler as content handler and returns the scenes it
     * collected. Scenes are copied out only after parse returns, so an exception at any point
     * gives an empty list rather than a partial one. The stream is left open for the caller to
     * close.
     */
    private static ArrayList<SoundSceneCompat> parseSoundSceneCompats(Context context, InputStream stream)
	{
		ArrayList<SoundSceneCompat> list = new ArrayList<SoundSceneCompat>();
        
        if (context == null || stream == null)
        {
        	Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
        	return list;
        }

		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespaces off and namespace-prefixes on, element names reach the handler as
			// written, prefixes included, and xmlns attributes are reported as ordinary
			// attributes.
			spf.setFeature("http://xml.org/sax/features/namespaces", false);
			spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			SoundSceneHandler handler = new SoundSceneHandler(context);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stream));
			
			ArrayList<SoundSceneCompat> array = handler.getSoundScenes();
			if (array != null)
			{
				list.addAll(array);
			}
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Exception while parsing sound scenes: " + e.getMessage());
		}

		return list;
	}
    
    /**
     * Reads fileName + ".xml" from the app's private files directory, so fileName is passed
     * without its extension; for example "scenes" opens scenes.xml. A missing file throws inside
     * the try and yields an empty list. The lock is keyed by the name without extension.
     */
    public static ArrayList<SoundSceneCompat> parseSoundSceneCompats(Context context, String fileName)
	{
		ArrayList<SoundSceneCompat> list = new ArrayList<SoundSceneCompat>();
        
        if (context == null || fileName == null || fileName.length() == 0)
        {
        	Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
        	return list;
        }
        
        synchronized(getFileLock(fileName))
        {
    		try 
    		{
    			FileInputStream stream = context.openFileInput(fileName + ".xml");
    			
    			Log.d(LOG_TAG, "Parsing " + fileName);
    			
    			ArrayList<SoundSceneCompat> array = parseSoundSceneCompats(context, stream);
    			closeQuietly(stream);
    			if (array != null)
    			{
    				list.addAll(array);
    			}

    			// The absolute path is built only for the log message.
    			String file = context.getFilesDir().getAbsolutePath() + File.separatorChar + fileName + ".xml";
    			
    			Log.d(LOG_TAG, "Parsed " + list.size() + " sound scenes from file " + file);
    			
    		} 
    		catch (Exception e) 
    		{
    			Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
    		}
        }

		return list;
	}
    
    /**
     * Same flow as the XML reader, but for fileName + ".plist" and delegating to
     * parsePropertyListArray. That method's null result for a non-array root is treated as no
     * scenes. The per-name lock is held here and the class lock is taken inside the call.
     */
    public static ArrayList<SoundSceneCompat> parseSoundSceneCompatsPList(Context context, String fileName)
	{
		ArrayList<SoundSceneCompat> list = new ArrayList<SoundSceneCompat>();
        
        if (context == null || fileName == null || fileName.length() == 0)
        {
        	Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
        	return list;
        }
        
        synchronized(getFileLock(fileName))
        {
    		try 
    		{
    			FileInputStream stream = context.openFileInput(fileName + ".plist");
    			
    			Log.d(LOG_TAG, "Parsing plist " + fileName);
    			
    			ArrayList<SoundSceneCompat> array = parsePropertyListArray(stream);
    			closeQuietly(stream);
    			if (array != null)
    			{
    				String file = context.getFilesDir().getAbsolutePath() + File.separatorChar + fileName + ".plist";
    				list.addAll(array);
    				Log.d(LOG_TAG, "Parsed " + array.size() + " sound scenes from plist file " + file);
    			}
    			
    		} 
    		catch (Exception e) 
    		{
    			Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
    		}
        }

		return list;
	}
    
    /**
     * Writes key and value as one element only when both are non-empty, so absent or empty strings
     * leave no element at all. Numeric and boolean fields always pass this check because
     * String.valueOf never returns an empty string for them.
     */
    private static void serializeKeyAndValue(XmlSerializer serializer, String key, String value) throws IOException
    {
    	if (key != null && key.length() != 0 && value != null && value.length() != 0)
    	{
    		serializer.startTag("", key);
    		serializer.text(value);
    		serializer.endTag("", key);
    	}
    }
    
	/**
	 * Builds the whole XML document in memory: root element rootName, then one SoundSceneCompat
	 * element per scene with its metadata and a soundArray of soundinfo elements. Returns "" when
	 * compats is null or when serialization throws; the write methods treat an empty result as a
	 * failure.
	 */
	private static String serializeSoundSceneCompat(Context context, ArrayList<SoundSceneCompat> compats, String rootName)
	{
		StringWriter w = new StringWriter();
		final int BUFFER = 8192;
	    // The BufferedWriter holds output until the serializer flushes it, which endDocument does,
	    // so the StringWriter must be read only after endDocument.
	    BufferedWriter out = new BufferedWriter (w, BUFFER);
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		context.getResources();

		try 
		{
			serializer.setOutput(out);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", rootName);
			
			// The document has already been started here, but that partial output is dropped
			// because "" is returned.
			if (compats == null) return "";
			for (SoundSceneCompat compat : compats)
			{
				serializer.startTag("", TAG_SCENE);
				
				serializeKeyAndValue(serializer, TAG_UID, compat.getUUID());
				serializeKeyAndValue(serializer, TAG_VERSION, String.valueOf(compat.getVersion()));
				serializeKeyAndValue(serializer, TAG_MODIFYDATE, compat.getModifyDate());
				serializeKeyAndValue(serializer, TAG_MISSINGCOUNT, String.valueOf(compat.getMissingCount()));
				serializeKeyAndValue(serializer, TAG_CONTENT_TYPE, String.valueOf(compat.getContentType()));
				serializeKeyAndValue(serializer, TAG_FAVORITE, String.valueOf(compat.isFavorite()));
				serializeKeyAndValue(serializer, TAG_PLAYDURATION, String.valueOf(compat.getPlayLength()));
				int tint = compat.getTintColor();
				// A scene tint is written only when positive, so 0 and colors with alpha 0x80 or
				// above (negative ints) are left out.
				if (tint > 0)
				{
					serializeKeyAndValue(serializer, TAG_TINT, String.valueOf(tint));
				}
				
				serializer.startTag("", TAG_SOUNDS);
				
				List<SoundInfoCompat> sounds = compat.getAllSounds();
				for (SoundInfoCompat sound : sounds)
				{
					serializer.startTag("", TAG_SOUNDINFO);
					
					serializeKeyAndValue(serializer, TAG_UID, sound.getUUID());
					serializeKeyAndValue(serializer, TAG_TITLE, sound.getTitle());
					serializeKeyAndValue(serializer, TAG_LABEL, sound.getLabel());
					// A sound's tint, unlike the scene's, is written unconditionally, including 0.
					serializeKeyAndValue(serializer, TAG_TINT, String.valueOf(sound.getTintColor()));
					serializeKeyAndValue(serializer, TAG_FILENAME, sound.getFilename());
					serializeKeyAndValue(serializer, TAG_DESCRIPTION, sound.getDescription());
					
					// Favorite is written only when true, and the sound index only when above 0,
					// so a missing element means false or 0.
					if (sound.isFavorite())
					{
						serializeKeyAndValue(serializer, TAG_FAVORITE, String.valueOf(sound.isFavorite()));
					}
					
					if (sound.getSoundIndex() > 0)
					{
						serializeKeyAndValue(serializer, TAG_SOUNDINDEX, String.valueOf(sound.getSoundIndex()));
					}
					
					serializeKeyAndValue(serializer, TAG_FOCUSX, String.valueOf(sound.getFocusX()));
					serializeKeyAndValue(serializer, TAG_FOCUSY, String.valueOf(sound.getFocusY()));
					
					serializeKeyAndValue(serializer, TAG_XPOS, String.valueOf(sound.getXPos()));
					serializeKeyAndValue(serializer, TAG_YPOS, String.valueOf(sound.getYPos()));
					serializeKeyAndValue(serializer, TAG_ZPOS, String.valueOf(sound.getZPos()));
					
					serializeKeyAndValue(serializer, TAG_VOLUME, String.valueOf(sound.getVolume()));
					serializeKeyAndValue(serializer, TAG_PITCH, String.valueOf(sound.getPitch()));
					serializeKeyAndValue(serializer, TAG_SPEED, String.valueOf(sound.getSpeed()));
					serializeKeyAndValue(serializer, TAG_RADIUS, String.valueOf(sound.getRadius()));
					
					String source = sound.getSource();
					serializeKeyAndValue(serializer, TAG_SOURCE, source);
					// Recording metadata follows only for a "recorder" source in any letter case.
					// Latitude, longitude and distance default to 0 when absent, and gpsDrop is
					// written as a boolean, so those four elements are always present for
					// recordings.
					if ("recorder".equalsIgnoreCase(source))
					{
						serializeKeyAndValue(serializer, TAG_RECORDINGVERSION, sound.getStringForKey(TAG_RECORDINGVERSION));
						serializeKeyAndValue(serializer, TAG_RECORDINGOSVERSION, sound.getStringForKey(TAG_RECORDINGOSVERSION));
						serializeKeyAndValue(serializer, TAG_RECORDINGDEVICE, sound.getStringForKey(TAG_RECORDINGDEVICE));
						
						float lat = sound.getFloatForKey(TAG_RECORDINGLAT, 0f);
						serializeKeyAndValue(serializer, TAG_RECORDINGLAT, String.valueOf(lat));
						
						float lon = sound.getFloatForKey(TAG_RECORDINGLONG, 0f);
						serializeKeyAndValue(serializer, TAG_RECORDINGLONG, String.valueOf(lon));

						float dis = sound.getFloatForKey(TAG_RECORDINGDISTANCE, 0f);
						serializeKeyAndValue(serializer, TAG_RECORDINGDISTANCE, String.valueOf(dis));
						
						serializeKeyAndValue(serializer, TAG_RECORDINGSTATE, sound.getStringForKey(TAG_RECORDINGSTATE));
						serializeKeyAndValue(serializer, TAG_RECORDINGCOUNTRY, sound.getStringForKey(TAG_RECORDINGCOUNTRY));
						serializeKeyAndValue(serializer, TAG_RECORDINGLOCATION, sound.getStringForKey(TAG_RECORDINGLOCATION));
					
						boolean gpsdrop = sound.getBoolForKey(TAG_RECORDINGDROP);
						serializeKeyAndValue(serializer, TAG_RECORDINGDROP, String.valueOf(gpsdrop));
						
						serializeKeyAndValue(serializer, TAG_RECORDINGCITY, sound.getStringForKey(TAG_RECORDINGCITY));

					}
					// Generator settings likewise depend on a "generator" source, compared without
					// regard to case.
					if ("generator".equalsIgnoreCase(source))
					{
						serializeKeyAndValue(serializer, TAG_GENERATORCOLOR, sound.getGeneratorColor());
						serializeKeyAndValue(serializer, TAG_GENERATORRAWCOLOR, String.valueOf(sound.getGeneratorRawColor()));
						serializeKeyAndValue(serializer, TAG_GENERATORLOWPASS, String.valueOf(sound.getGeneratorLowPass()));
						serializeKeyAndValue(serializer, TAG_GENERATORHIGHPASS, String.valueOf(sound.getGeneratorHighPass()));
					}
					
					serializeKeyAndValue(serializer, TAG_TAGS, sound.getStringForKey(TAG_TAGS));
					serializeKeyAndValue(serializer, TAG_UPGRADE, sound.getStringForKey(TAG_UPGRADE));
					// Market and stock are written only when the dictionary has the key, so a
					// stored false stays distinct from an absent value.
					boolean market = sound.getDictionary().hasKey(TAG_MARKET);
					if (market)
					{
						serializeKeyAndValue(serializer, TAG_MARKET, String.valueOf(sound.getBoolForKey(TAG_MARKET)));
					}
					boolean stock = sound.getDictionary().hasKey(TAG_STOCK);
					if (stock)
					{
						serializeKeyAndValue(serializer, TAG_STOCK, String.valueOf(sound.getBoolForKey(TAG_STOCK)));
					}

					// write any extra keys not covered above
					String[] keys = sound.getDictionary().allKeys();
					for (int i = 0; i < keys.length; i++)
					{
						String key = keys[i];
						// Keys outside TAG_ALL_KEYS_SET become elements named after the key, with
						// the value turned into text by String.valueOf; a null value becomes the
						// text "null".
						if (TAG_ALL_KEYS_SET.contains(key) == false)
						{
							Log.d(LOG_TAG, "Adding New Sound Info Meta " + key);
							Object nsobject = sound.getDictionary().get(key);
							String value = String.valueOf(nsobject);
							serializeKeyAndValue(serializer, key, value);		
						}
					}
					
					serializer.endTag("", TAG_SOUNDINFO);
				}
				
				serializer.endTag("", TAG_SOUNDS);
				
				serializer.endTag("", TAG_SCENE);
			}

			serializer.endTag("", rootName);
			serializer.endDocument();
			String result = w.toString();
			return result;
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Exception serializing sound scene: " + e.getMessage());
		}
		
		return "";
	}
    
    /**
     * Serializes the scenes and writes them to the named file in the app's files directory through
     * AtomicFile, so the file holds either the old content or the complete new content.
     * Serialization runs before the per-name lock is taken, and only the file write is locked. If
     * the XML comes back empty, the write is abandoned with failWrite and the existing file is
     * left as it was.
     */
    public static void writeSoundSceneCompats(Context context, String fileName, ArrayList<SoundSceneCompat> compats)
	{
		if (context == null || compats == null || fileName == null || fileName.length() == 0)
		{
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}
		
		File file = context.getFileStreamPath(fileName);
		AtomicFile sfw = new AtomicFile(file);

		// The root element is the file name with ".xml" removed, for example "scenes.xml" gives a
		// root element named scenes.
		String rootName = fileName.replace(".xml", "");
		String xmlString = serializeSoundSceneCompat(context, compats,rootName);
		
		// getBytes uses the platform default charset, UTF-8 on Android, matching the encoding
		// declared in the XML header.
		byte[] bytes = xmlString.getBytes();
		FileOutputStream stream = null;
	    
    	synchronized(getFileLock(fileName))
    	{
        	try
        	{
        		stream = sfw.startWrite();
        		if (bytes.length > 0)
    			{
    				stream.write(xmlString.getBytes());
    				sfw.finishWrite(stream);
    				Log.d(LOG_TAG, "Saved " + compats.size() + " scenes to " + file.getAbsolutePath() + " bytes= " + bytes.length);
    			}
    			else
    			{
    				Log.e(LOG_TAG, "Failed to save scenes for " + fileName + ". Invalid byte size.");
    				sfw.failWrite(stream);
    			}
        	
        	}
        	catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Exception saving soundlist: " + e.getMessage());
        		// failWrite discards the partial new file and keeps the previous one.
        		sfw.failWrite(stream);
        	}
    	}
	}
    
    
    /**
     * Writes the scenes as an XML property list: a root array holding each scene's export
     * dictionary in list order, written through AtomicFile under the same per-name locking and
     * empty-result handling as the XML writer.
     */
    public static void writeSoundSceneCompatsPList(Context context, String fileName, ArrayList<SoundSceneCompat> compats)
	{
		if (context == null || compats == null || fileName == null || fileName.length() == 0)
		{
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}

		File file = context.getFileStreamPath(fileName);
		AtomicFile sfw = new AtomicFile(file);
		
		// The array is created at its final size and filled by index, so element i holds the i-th
		// scene.
		PListArray root = new PListArray(compats.size());
		int index = 0;
		for (SoundSceneCompat compat : compats)
		{
			root.setValue(index++, compat.makeExportPListDictionary());
			
		}
		// The whole property list is rendered to a string before the lock is taken; only the file
		// write below runs under it.
		String xmlString = root.toXmlPropertyList();
		
		byte[] bytes = xmlString.getBytes();
		FileOutputStream stream = null;
	    
    	synchronized(getFileLock(fileName))
    	{
        	try
        	{
        		stream = sfw.startWrite();
        		if (bytes.length > 0)
    			{
    				stream.write(xmlString.getBytes());
    				sfw.finishWrite(stream);
    				Log.d(LOG_TAG, "Saved " + compats.size() + " scenes to " + file.getAbsolutePath() + " bytes= " + bytes.length);
    			}
    			else
    			{
    				Log.e(LOG_TAG, "Failed to save scenes for " + fileName + ". Invalid byte size.");
    				sfw.failWrite(stream);
    			}
        	
        	}
        	catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Exception saving soundlist: " + e.getMessage());
        		sfw.failWrite(stream);
        	}
    	}

	}
    
    
}
