/*
 * Renames the keys and maps the values of a JSONObject in place, recursively, using lookups loaded
 * from the snomed.properties asset. applyTermMap uses the file's key-to-value map and applyCodeMap
 * uses the reversed map. Both maps are static and stay empty until loadSnomed runs.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import app.log.ResponseError;
import org.daldanex.ncd.anm.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SnomedMapper {
	private static HashMap<String, String> snomedTerms = new HashMap<>();
	private static HashMap<String, String> snomedCodes = new HashMap<>();

	/**
	 * Key names are copied out first because the loop removes and re-adds keys on obj, which would
	 * disturb the live iterator. For example, with mapping {"a":"b"} the object {"a":" a "}
	 * becomes {"b":"b"}: the value is trimmed to "a", mapped to "b", and then the key is renamed.
	 */
	private static JSONObject translateObject(JSONObject obj, Iterator<String> it, HashMap<String, String> mapping) {
		if (obj != null) {

			ArrayList<String> temp = new ArrayList<String>();
			while (it.hasNext()) {
				temp.add(it.next());
			}
			for (String key : temp) {
				JSONObject val = null;
				Object val1 = null;
				try {
					val = obj.getJSONObject(key);
				} catch (JSONException e) {
					new ResponseError("JSON Exception", e);
				}
				// A non-object value makes getJSONObject throw. The error is logged, val stays
				// null, and the value is read as is instead, with strings trimmed.
				if (val != null) {
					val1 = translateObject(val, val.keys(), mapping);
				} else {
					try {
						val1 = obj.get(key);
					} catch (JSONException e) {
						new ResponseError("JSON Exception", e);
					}
					if (val1 instanceof String)
						val1 = ((String) val1).trim();

					if (mapping.containsKey(val1))
						val1 = mapping.get(val1);
				}

				if (mapping.containsKey(key)) {
					obj.remove(key);
					key = mapping.get(key);
				}

				// keys starting with this SNOMED code are stored under a fixed name
				if (key.startsWith("363354003")) {
					obj.remove(key);
					key = "crvCancr";
				}

				try {
					obj.put(key, val1);
				} catch (JSONException e) {
					new ResponseError("JSON Exception", e);
				}

			}
		}
		return obj;
	}

	public static boolean isEhrEnabled() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.getInstance2());
		return sharedPreferences.getBoolean("EHR", false);
	}

	/** True until loadSnomed has filled the term map. */
	public static boolean needsLoading() {
		return snomedTerms.isEmpty();
	}

	public static void loadSnomed(Context context) {
		AssetManager assetManager = context.getAssets();

		InputStream inputStream;
		try {
			Properties postProperties = new Properties();

			inputStream = assetManager.open("snomed.properties");
			try {
				postProperties.load(inputStream);
			} finally {
				inputStream.close();
			}

			snomedTerms = new HashMap<>((Map) postProperties);

			// This reverses the map; if two terms share one code, whichever entry the HashMap
			// visits last wins.
			for (Entry<String, String> entry : snomedTerms.entrySet()) {
				snomedCodes.put(entry.getValue(), entry.getKey());
			}
		} catch (IOException e) {
			// An unreadable asset is logged and leaves both maps as they were, so needsLoading
			// stays true if nothing was loaded before.
			new ResponseError("IOException", e);
		}
	}

	public static JSONObject applyTermMap(JSONObject obj) {
		return translateObject(obj, obj.keys(), snomedTerms);
	}

	public static String lookupTerm(String term) {
		return snomedTerms.get(term);
	}

	public static JSONObject applyCodeMap(JSONObject obj) {
		return translateObject(obj, obj.keys(), snomedCodes);
	}
}
