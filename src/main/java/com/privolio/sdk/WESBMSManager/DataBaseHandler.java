/*
 * Keeps an Android SDK's local SQLite data in one static connection shared by every method, with a
 * key/value table, a beacon place table, a position queue and a place-type lookup. init() must run
 * first to store the context and file name, and start() then opens the file through the nested
 * helper, whose onCreate builds and seeds the tables on first open. Readers copy cursor rows into
 * typed arrays, and writers first look a row up and then either UPDATE it or INSERT it. Each
 * public operation catches its own exceptions and hands back an ExtendedReturnValue (i1 0 or -1,
 * with e1 holding the exception on -1), so only start() lets errors escape.
 */
package com.privolio.sdk.WESBMSManager;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class DataBaseHandler extends Application {

	/**
	 * Set only by init(); start(), existDatabase(), deleteDatabase() and exportDatabase() all
	 * dereference it, so init() has to come first.
	 */
	private static Context context;
	private static DatabaseHelper databaseHelper;
	/**
	 * The single connection that every reader and writer uses; it is written by onCreate and by
	 * start(), and stop() closes it without clearing the field, so later calls fail until start()
	 * runs again.
	 */
	private static SQLiteDatabase database;
	private static String databaseName = "";
	
	// DatabaseHelper
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * The version is fixed at 1, so onCreate runs only for a missing file; raising it would
		 * make the framework call onUpgrade, which leaves the schema unchanged.
		 */
		DatabaseHelper(final Context context) {
			super(context, databaseName, null, 1);
		} 

		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// This runs only when the file did not exist yet, inside getWritableDatabase and so before
			// start() stores the connection: the static field is set from db first. A failure is
			// thrown, so the file keeps version 0 and the next start() builds the tables again.
			database = db;
			final ExtendedReturnValue retVal = DataBaseHandler.createDatabase();
			// createDatabase() reports failure only through i1 rather than by throwing, so this
			// conversion is what makes the helper roll back its open transaction instead of
			// committing a half-built schema.
			if(retVal.i1 == -1) {
				throw new SQLiteException("Database could not be created", retVal.e1);
			}
		}
	}
	
	// init
	public static void init(final Context _context, final String _dataBaseName) {
		// The context is held in a static field for the life of the process, and the name is read
		// again by each later start(), existDatabase(), exportDatabase() or deleteDatabase() call.
		context = _context;
		databaseName = _dataBaseName;
	}
	
	// start
	public static void start() {
		// A new helper is built on each call, so a name passed to init() later is used from the
		// next start() on. getWritableDatabase creates the file and calls onCreate, which builds
		// the tables and seed rows, when it is missing.
		databaseHelper = new DatabaseHelper(context);
		// Nothing here catches, so an SQLiteException from opening or from onCreate reaches the
		// caller of start(). On success the field is set again to the same connection that
		// onCreate may already have stored.
		database = databaseHelper.getWritableDatabase();
	}
	
	// stop
	public static ExtendedReturnValue stop() {
		// Closing both objects is enough to release the file; the fields still point at the closed
		// objects afterwards.
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		
		try {
			// The null checks let stop() run safely even when start() was never called.
			if(database != null) {
				database.close();
			}

			if(databaseHelper != null) {
				databaseHelper.close();
			}
	
			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = null;
		} catch (Exception e1) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e1;
		}
		
		return retVal;
	}
	
	// existDatabase
	public static boolean existDatabase() {
		boolean retVal = false;

		// Check if file exists
		if(context.getDatabasePath(databaseName).exists()){
			retVal = true;
		}
		
		return(retVal);
	}
	
	// createDatabase
	public static ExtendedReturnValue createDatabase() {
		// i1 starts at 0 and only the catch below changes it. Seeding goes through
		// newOrUpdateGeneral and newOrUpdateLookupSubplaceTypes, which catch their own errors, so
		// in practice a -1 comes from a CREATE TABLE statement or a null connection.
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		retVal.i1 = 0;
		retVal.s1 = "";
		retVal.o1 = null;
		retVal.e1 = null;
		
		try {
			// The general table is created first because the seed rows right after it are written
			// into it before the other three tables exist.
			database.execSQL("CREATE TABLE general (generalId INTEGER PRIMARY KEY AUTOINCREMENT, userEditable INTEGER(1), generalKey TEXT(255), generalValue TEXT(255));");
			
			try {
		        // 500 sleeps of one millisecond pause the thread for at least half a second. An
		        // interruption is only logged, and seeding goes on.
		        for (int i = 0; i < 500; i++) {
		            Thread.sleep(1);
		        }
		    } catch (Exception e) {
		    	Log.e("DataBaseHandler", "Sleep error: " + e.toString());
		    }
			
			// Each seed uses generalId -1, so AUTOINCREMENT assigns ids in call order on a fresh
			// table: lastBackendCommunication gets 1, receivedSubplaces 2, and token 5. Every
			// value starts as an empty string with userEditable 0.
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastBackendCommunication", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "receivedSubplaces", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserInfo", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserDeviceInfo", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "token", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "internalHashId", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "os", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sdkVersion", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "deviceInfo", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "honorific", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "title", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "firstName", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastName", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "eMail", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "gender", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "language", ""));
			DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "birthday", ""));
			
			// The subplaces, position queue and lookup tables follow; any CREATE failing here
			// jumps to the catch and skips the lookup seeds.
			database.execSQL("CREATE TABLE subplaces (subplaceId INTEGER PRIMARY KEY AUTOINCREMENT, editedDateAndTime TEXT(255), editedStatus TEXT(255), lookupSubplaceTypeId INTEGER(8), name TEXT(255), iBeaconUuid TEXT(255), iBeaconMajor INTEGER(4), iBeaconMinor INTEGER(4), posXY TEXT(255), mapId INTEGER(8), lastSentToBackendTimestamp TEXT(255), lastScannedTimestamp TEXT(255), lastRssi INTEGER(2));");
			database.execSQL("CREATE TABLE sendEndUserPositionsCache (sendEndUserPositionCacheId INTEGER PRIMARY KEY AUTOINCREMENT, localTimestamp TEXT(255), subplaceId INTEGER(8), subplaceRssi INTEGER(2));");
			database.execSQL("CREATE TABLE lookupSubplaceTypes (lookupSubplaceTypeId INTEGER PRIMARY KEY AUTOINCREMENT, value INTEGER(4), name TEXT(255));");
			
			// Four lookup rows with AUTOINCREMENT ids 1 to 4 and values 1, 2, 101 and 102 are
			// stored.
			DataBaseHandler.newOrUpdateLookupSubplaceTypes(new DataBaseRowLookupSubplaceType(-1, 1, "fix"));
			DataBaseHandler.newOrUpdateLookupSubplaceTypes(new DataBaseRowLookupSubplaceType(-1, 2, "mobile"));
			DataBaseHandler.newOrUpdateLookupSubplaceTypes(new DataBaseRowLookupSubplaceType(-1, 101, "fix (POI)"));
			DataBaseHandler.newOrUpdateLookupSubplaceTypes(new DataBaseRowLookupSubplaceType(-1, 102, "mobile (POI)"));
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e;
		}
		
		// These run after the try whatever its outcome, and their return values are ignored. Each
		// key already exists from the seeding above, so each takes the update path and writes an
		// empty value with userEditable 0 again. lastBackendCommunication and receivedSubplaces
		// are not among them.
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "token", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "internalHashId", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "os", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sdkVersion", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "deviceInfo", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserInfo", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserDeviceInfo", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "honorific", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "title", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "firstName", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastName", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "eMail", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "gender", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "language", ""));
		newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "birthday", ""));
		
		return retVal;
	}
	
    // deleteDatabase
	public static ExtendedReturnValue deleteDatabase() {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		
		try {
			// The boolean that Context.deleteDatabase returns is not checked, so i1 is 0 even when
			// no file was removed. The static connection is left as it is.
			context.deleteDatabase(databaseName);

			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e;
		}
		
		return retVal;
	}
	
    // exportDatabase
	public static ExtendedReturnValue exportDatabase(final String destinationPath) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		
		try {
			// The export copies the database file's bytes as they are on disk, using the path
			// resolved from the current name.
			final String source = context.getDatabasePath(databaseName).getPath();
			// Try-with-resources closes both streams, and their channels with them, on success and
			// on error. FileOutputStream creates the destination or truncates an existing one.
			try (final FileInputStream fis = new FileInputStream(source);
					final FileOutputStream fos = new FileOutputStream(destinationPath)) {
				final FileChannel src = fis.getChannel();
				final FileChannel dst = fos.getChannel();
				
				// A single transferTo call is asked to copy src.size() bytes starting at offset 0.
				src.transferTo(0, src.size(), dst);
			}
			
			retVal.i1 = 0;
			// For a name a.db and a destination /tmp/b.db, s1 becomes "a.db" exported to
			// "/tmp/b.db", with the quotes.
			retVal.s1 = "\"" + databaseName + "\" exported to " + "\"" + destinationPath + "\"";
			retVal.o1 = null;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e;
		}
		
		return retVal;
	}
	
    // readAllDataBaseRowSubplaces
	public static ExtendedReturnValue readAllDataBaseRowSubplaces() {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		DataBaseRowSubplaces[] dataBaseRowSubplaces = new DataBaseRowSubplaces[0];
		
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery("SELECT subplaceId, editedDateAndTime, editedStatus, lookupSubplaceTypeId, name, iBeaconUuid, iBeaconMajor, iBeaconMinor, posXY, mapId, lastSentToBackendTimestamp, lastScannedTimestamp, lastRssi FROM subplaces ORDER BY subplaceId ASC", null);
			
			// The array is sized from the row count, so counter never passes its end. An empty
			// table gives a zero-length array, and moveToFirst is false so the loop is skipped.
			dataBaseRowSubplaces = new DataBaseRowSubplaces[cursor.getCount()];
			int counter = 0;
			
			// Looping through all rows and adding to array
			if(cursor.moveToFirst()) {
			    do {
			    	// Column indexes follow the SELECT list: 0 subplaceId through 12 lastRssi,
			    	// with getLong for the id columns and getInt for major, minor and rssi.
			    	dataBaseRowSubplaces[counter] = new DataBaseRowSubplaces(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8), cursor.getLong(9), cursor.getString(10), cursor.getString(11), cursor.getInt(12));
			    	counter++;
			    } while(cursor.moveToNext());
			}

			retVal.i1 = 0;
			retVal.s1 = "";
			// On success o1 holds the array, which is empty for an empty table; on failure o1 is
			// null, so callers must check i1 before casting.
			retVal.o1 = dataBaseRowSubplaces;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			// Closing happens in finally so that the cursor is released on the error path too.
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // readAllDataBaseRowSendEndUserPositionsCache
	public static ExtendedReturnValue readAllDataBaseRowSendEndUserPositionsCache() {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		DataBaseRowSendEndUserPositionCache[] dataBaseRowSendEndUserPositionCache = new DataBaseRowSendEndUserPositionCache[0];
		
		try {
			// There is no ORDER BY, so the array's order is whatever SQLite returns;
			// readFirstSendEndUserPositionsCache is the variant that sorts by id.
			cursor = database.rawQuery("SELECT sendEndUserPositionCacheId, localTimestamp, subplaceId, subplaceRssi FROM sendEndUserPositionsCache", null);
			
			dataBaseRowSendEndUserPositionCache = new DataBaseRowSendEndUserPositionCache[cursor.getCount()];
			int counter = 0;
			
			// Looping through all rows and adding to array
			if(cursor.moveToFirst()) {
			    do {
			    	// subplaceId is read with getInt here, while
			    	// readFirstSendEndUserPositionsCache reads the same column with getLong.
			    	dataBaseRowSendEndUserPositionCache[counter] = new DataBaseRowSendEndUserPositionCache(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
					counter++;
			    } while(cursor.moveToNext());
			}
			
			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = dataBaseRowSendEndUserPositionCache;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // readAllDataBaseRowLookupSubplaceTypes
	public static ExtendedReturnValue readAllDataBaseRowLookupSubplaceTypes() {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		DataBaseRowLookupSubplaceType[] dataBaseRowLookupSubplaceType = new DataBaseRowLookupSubplaceType[0];
		
		try {
			cursor = database.rawQuery("SELECT lookupSubplaceTypeId, value, name FROM lookupSubplaceTypes", null);
			
			dataBaseRowLookupSubplaceType = new DataBaseRowLookupSubplaceType[cursor.getCount()];
			int counter = 0;
			
			// Looping through all rows and adding to array
			if(cursor.moveToFirst()) {
			    do {
			    	// Index 0 is the row id, 1 the numeric value and 2 the name, for example (3,
			    	// 101, "fix (POI)") for the seeded rows.
			    	dataBaseRowLookupSubplaceType[counter] = new DataBaseRowLookupSubplaceType(cursor.getLong(0), cursor.getInt(1), cursor.getString(2));
					counter++;
			    } while(cursor.moveToNext());
			}
			
			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = dataBaseRowLookupSubplaceType;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // readGeneralValue
	public static String readGeneralValue(final String generalKey) {
		// The method returns "" for a missing key, a query error or a closed connection, so
		// callers cannot tell these apart from a stored empty value.
		String retVal = "";
		Cursor cursor = null;
		
		try {
			// String.valueOf turns a null key into the text "null", which then matches only a row
			// whose key is literally that text.
			cursor = database.rawQuery("SELECT generalId, userEditable, generalKey, generalValue FROM general WHERE generalKey=?", new String[] { String.valueOf(generalKey) });
			
			if(cursor.getCount() > 0) {
				// The key column has no unique constraint, so if several rows share a key only the
				// first row returned is used.
				cursor.moveToFirst();
				DataBaseRowGeneral dataBaseRowGeneralTemp = new DataBaseRowGeneral(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
				retVal = dataBaseRowGeneralTemp.generalValue;
			}
		} catch (Exception e) {
			// Fall back to the default value
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // readFirstSendEndUserPositionsCache
	public static ExtendedReturnValue readFirstSendEndUserPositionsCache() {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		DataBaseRowSendEndUserPositionCache[] dataBaseRowSendEndUserPositionCache = new DataBaseRowSendEndUserPositionCache[0];
		
		try {
			// Despite the name, every queued row is returned, sorted by ascending id, so element 0
			// is the row with the lowest id.
			cursor = database.rawQuery("SELECT sendEndUserPositionCacheId, localTimestamp, subplaceId, subplaceRssi FROM sendEndUserPositionsCache ORDER BY sendEndUserPositionCacheId ASC", null);
			
			retVal.s1 = "unknown";
			
			// Looping through all rows and adding to array
			if(cursor.getCount() > 0) {
				// An empty queue leaves the zero-length array from above in o1, with i1 0.
				dataBaseRowSendEndUserPositionCache = new DataBaseRowSendEndUserPositionCache[cursor.getCount()];
				int counter = 0;
				cursor.moveToFirst();
			    do {
			    	dataBaseRowSendEndUserPositionCache[counter] = new DataBaseRowSendEndUserPositionCache(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3));
					counter++;
			    } while(cursor.moveToNext());
			}
			
			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = dataBaseRowSendEndUserPositionCache;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // newOrUpdateGeneral
	public static ExtendedReturnValue newOrUpdateGeneral(final DataBaseRowGeneral dataBaseRowGeneral) {
		// Rows are matched by generalKey, not by generalId; generalId is only used when inserting.
		// For example, (-1, 0, "token", "abc") overwrites the existing token row's value, and a
		// key not yet present is inserted with an id chosen by the database.
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery("SELECT generalKey FROM general WHERE generalKey=?", new String[] { String.valueOf(dataBaseRowGeneral.generalKey) });
			
			retVal.s1 = "unknown";

			// The update touches every row with this key, rewriting userEditable and the value.
			if(cursor.getCount() > 0) {
				// Update
				try {
					// userEditable is inserted as a number literal, while the key and value are
					// bound. String.valueOf stores a null value as the text "null".
					database.execSQL("UPDATE general SET userEditable=" + dataBaseRowGeneral.userEditable + ", generalKey=?, generalValue=? WHERE generalKey=?;",
							new Object[] { String.valueOf(dataBaseRowGeneral.generalKey), String.valueOf(dataBaseRowGeneral.generalValue), String.valueOf(dataBaseRowGeneral.generalKey) });
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			} else {
				// New
				try {
					// -1 means the id is left to AUTOINCREMENT. Any other id is inserted as given,
					// and if another row already holds it the constraint error ends up in the
					// catch as -1 with "error".
					if(dataBaseRowGeneral.generalId == -1) {
						database.execSQL("INSERT INTO general (userEditable, generalKey, generalValue)" +
								"VALUES (" +
								dataBaseRowGeneral.userEditable + ", " +
								"?, " +
								"?);",
								new Object[] { String.valueOf(dataBaseRowGeneral.generalKey), String.valueOf(dataBaseRowGeneral.generalValue) });
					} else {
						database.execSQL("INSERT INTO general (generalId, userEditable, generalKey, generalValue)" +
								"VALUES (" +
								dataBaseRowGeneral.generalId + ", " +
								dataBaseRowGeneral.userEditable + ", " +
								"?, " +
								"?);",
								new Object[] { String.valueOf(dataBaseRowGeneral.generalKey), String.valueOf(dataBaseRowGeneral.generalValue) });
					}

					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // newOrUpdateSubplaces
	public static ExtendedReturnValue newOrUpdateSubplaces(final DataBaseRowSubplaces dataBaseRowSubplaces) {
		// Unlike the general table, rows here are matched by subplaceId. Given id 7, an existing
		// row 7 is overwritten in place, a missing row 7 is inserted as id 7, and -1 inserts with
		// a generated id.
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		
		try {
			// The lookup for -1 finds nothing, because AUTOINCREMENT ids start at 1, so -1 always
			// falls through to the insert branch.
			cursor = database.rawQuery("SELECT subplaceId FROM subplaces WHERE subplaceId=" + dataBaseRowSubplaces.subplaceId + "", null);
			
			retVal.s1 = "unknown";

			if(cursor.getCount() > 0) {
				// Update
				try {
					// The seven text columns are bound in order (editedDateAndTime, editedStatus,
					// name, iBeaconUuid, posXY, lastSentToBackendTimestamp, lastScannedTimestamp),
					// while numeric columns are written in as literals. Adding a placeholder means
					// adding its argument at the matching position.
					database.execSQL("UPDATE subplaces SET editedDateAndTime=?, " +
																											"editedStatus=?, " +
																											"lookupSubplaceTypeId=" + dataBaseRowSubplaces.lookupSubplaceTypeId + ", " +
																											"name=?, " +
																											"iBeaconUuid=?, " +
																											"iBeaconMajor=" + dataBaseRowSubplaces.iBeaconMajor + ", " +
																											"iBeaconMinor=" + dataBaseRowSubplaces.iBeaconMinor + ", " +
																											"posXY=?, " +
																											"mapId=" + dataBaseRowSubplaces.mapId + ", " +
																											"lastSentToBackendTimestamp=?, " +
																											"lastScannedTimestamp=?, " +
																											"lastRssi=" + dataBaseRowSubplaces.lastRssi + 
																											" WHERE subplaceId=" + dataBaseRowSubplaces.subplaceId + ";",
							new Object[] {
									String.valueOf(dataBaseRowSubplaces.editedDateAndTime),
									String.valueOf(dataBaseRowSubplaces.editedStatus),
									String.valueOf(dataBaseRowSubplaces.name),
									String.valueOf(dataBaseRowSubplaces.iBeaconUuid),
									String.valueOf(dataBaseRowSubplaces.posXY),
									String.valueOf(dataBaseRowSubplaces.lastSentToBackendTimestamp),
									String.valueOf(dataBaseRowSubplaces.lastScannedTimestamp) });
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			} else {
				// New
				try {
					if(dataBaseRowSubplaces.subplaceId == -1) {
						// The column list and the VALUES list must stay aligned. Here there are
						// twelve columns, seven of them placeholders bound in the same order as in
						// the update.
						database.execSQL("INSERT INTO subplaces (editedDateAndTime, editedStatus, lookupSubplaceTypeId, name, iBeaconUuid, iBeaconMajor, iBeaconMinor,posXY, mapId, lastSentToBackendTimestamp, lastScannedTimestamp, lastRssi)" +
								"VALUES (" +
								"?, " +
								"?, " +
								dataBaseRowSubplaces.lookupSubplaceTypeId + ", " +
								"?, " +
								"?, " +
								dataBaseRowSubplaces.iBeaconMajor + ", " +
								dataBaseRowSubplaces.iBeaconMinor + ", " +
								"?, " +
								dataBaseRowSubplaces.mapId + ", " +
								"?, " +
								"?, " +
								dataBaseRowSubplaces.lastRssi + 
								");",
								new Object[] {
										String.valueOf(dataBaseRowSubplaces.editedDateAndTime),
										String.valueOf(dataBaseRowSubplaces.editedStatus),
										String.valueOf(dataBaseRowSubplaces.name),
										String.valueOf(dataBaseRowSubplaces.iBeaconUuid),
										String.valueOf(dataBaseRowSubplaces.posXY),
										String.valueOf(dataBaseRowSubplaces.lastSentToBackendTimestamp),
										String.valueOf(dataBaseRowSubplaces.lastScannedTimestamp) });
					} else {
						// This differs from the insert above only by the explicit leading
						// subplaceId; a clash with an existing id is impossible here because that
						// case took the update branch.
						database.execSQL("INSERT INTO subplaces (subplaceId, editedDateAndTime, editedStatus, lookupSubplaceTypeId, name, iBeaconUuid, iBeaconMajor, iBeaconMinor,posXY, mapId, lastSentToBackendTimestamp, lastScannedTimestamp, lastRssi)" +
								"VALUES (" +
								dataBaseRowSubplaces.subplaceId + ", " +
								"?, " +
								"?, " +
								dataBaseRowSubplaces.lookupSubplaceTypeId + ", " +
								"?, " +
								"?, " +
								dataBaseRowSubplaces.iBeaconMajor + ", " +
								dataBaseRowSubplaces.iBeaconMinor + ", " +
								"?, " +
								dataBaseRowSubplaces.mapId + ", " +
								"?, " +
								"?, " +
								dataBaseRowSubplaces.lastRssi + 
								");",
								new Object[] {
										String.valueOf(dataBaseRowSubplaces.editedDateAndTime),
										String.valueOf(dataBaseRowSubplaces.editedStatus),
										String.valueOf(dataBaseRowSubplaces.name),
										String.valueOf(dataBaseRowSubplaces.iBeaconUuid),
										String.valueOf(dataBaseRowSubplaces.posXY),
										String.valueOf(dataBaseRowSubplaces.lastSentToBackendTimestamp),
										String.valueOf(dataBaseRowSubplaces.lastScannedTimestamp) });
					}

					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			}
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // newOrUpdateSendEndUserPositionsCache
	public static ExtendedReturnValue newOrUpdateSendEndUserPositionsCache(final DataBaseRowSendEndUserPositionCache dataBaseRowSendEndUserPositionsCache) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		
		try {
			// Queue rows are matched by their own id, so a row read earlier and passed back with
			// its id is updated instead of being queued again.
			cursor = database.rawQuery("SELECT sendEndUserPositionCacheId FROM sendEndUserPositionsCache WHERE sendEndUserPositionCacheId=" + dataBaseRowSendEndUserPositionsCache.sendEndUserPositionCacheId + "", null);
			
			retVal.s1 = "unknown";

			if(cursor.getCount() > 0) {
				// Update
				try {
					// subplaceId and subplaceRssi are written as quoted text; the columns' INTEGER
					// affinity stores numeric text like '42' as the integer 42.
					database.execSQL("UPDATE sendEndUserPositionsCache SET localTimestamp=?, subplaceId='" + dataBaseRowSendEndUserPositionsCache.subplaceId + "', subplaceRssi='" + dataBaseRowSendEndUserPositionsCache.subplaceRssi + "' WHERE sendEndUserPositionCacheId=" + dataBaseRowSendEndUserPositionsCache.sendEndUserPositionCacheId + ";",
							new Object[] { String.valueOf(dataBaseRowSendEndUserPositionsCache.localTimestamp) });
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			} else {
				// New
				try {
					// Passing -1 appends a new entry to the queue with the next AUTOINCREMENT id,
					// which places it last for readFirstSendEndUserPositionsCache.
					if(dataBaseRowSendEndUserPositionsCache.sendEndUserPositionCacheId == -1) {
						database.execSQL("INSERT INTO sendEndUserPositionsCache (localTimestamp, subplaceId, subplaceRssi)" +
								"VALUES (" +
								"?, " +
								dataBaseRowSendEndUserPositionsCache.subplaceId + ", " +
								dataBaseRowSendEndUserPositionsCache.subplaceRssi + 
								");",
								new Object[] { String.valueOf(dataBaseRowSendEndUserPositionsCache.localTimestamp) });
					} else {
						database.execSQL("INSERT INTO sendEndUserPositionsCache (sendEndUserPositionCacheId, localTimestamp, subplaceId, subplaceRssi)" +
								"VALUES (" +
								dataBaseRowSendEndUserPositionsCache.sendEndUserPositionCacheId + ", " +
								"?, " +
								dataBaseRowSendEndUserPositionsCache.subplaceId + ", " +
								dataBaseRowSendEndUserPositionsCache.subplaceRssi + 
								");",
								new Object[] { String.valueOf(dataBaseRowSendEndUserPositionsCache.localTimestamp) });
					}

					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			}
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // newOrUpdateLookupSubplaceTypes
	public static ExtendedReturnValue newOrUpdateLookupSubplaceTypes(final DataBaseRowLookupSubplaceType dataBaseRowLookupSubplaceType) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		
		try {
			// The lookup type is matched by its id. The seeded rows have ids 1 to 4, so passing
			// one of those ids with a new name renames that type.
			cursor = database.rawQuery("SELECT lookupSubplaceTypeId FROM lookupSubplaceTypes WHERE lookupSubplaceTypeId=" + dataBaseRowLookupSubplaceType.lookupSubplaceTypeId + "", null);
			
			retVal.s1 = "unknown";

			if(cursor.getCount() > 0) {
				// Update
				try {
					// value is quoted, as in the queue update, and INTEGER affinity turns it back
					// into a number.
					database.execSQL("UPDATE lookupSubplaceTypes SET value='" + dataBaseRowLookupSubplaceType.value + "', name=? WHERE lookupSubplaceTypeId=" + dataBaseRowLookupSubplaceType.lookupSubplaceTypeId + ";",
							new Object[] { String.valueOf(dataBaseRowLookupSubplaceType.name) });
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			} else {
				// New
				try {
					// As in the other writers, -1 means a generated id and any other id is
					// inserted as given.
					if(dataBaseRowLookupSubplaceType.lookupSubplaceTypeId == -1) {
							database.execSQL("INSERT INTO lookupSubplaceTypes (value, name)" +
									"VALUES (" +
									"'" + dataBaseRowLookupSubplaceType.value + "', " +
									"?);",
									new Object[] { String.valueOf(dataBaseRowLookupSubplaceType.name) });
					} else {
							database.execSQL("INSERT INTO lookupSubplaceTypes (lookupSubplaceTypeId, value, name)" +
									"VALUES (" +
									dataBaseRowLookupSubplaceType.lookupSubplaceTypeId + ", " +
									"'" + dataBaseRowLookupSubplaceType.value + "', " +
									"?);",
									new Object[] { String.valueOf(dataBaseRowLookupSubplaceType.name) });
					}
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			}
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // updateSubplacesLastSentToBackendTimestamp
	public static ExtendedReturnValue updateSubplacesLastSentToBackendTimestamp(final String iBeaconUuid, final int iBeaconMajor, final int iBeaconMinor, final String lastSentToBackendTimestamp) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		
		try {
			// Subplaces are found here by beacon identity: the UUID is bound, and major and minor
			// are written in as integers.
			cursor = database.rawQuery("SELECT subplaceId FROM subplaces WHERE iBeaconUuid=? AND iBeaconMajor=" + iBeaconMajor + " AND iBeaconMinor=" + iBeaconMinor, new String[] { String.valueOf(iBeaconUuid) });
			
			// This "unknown" is kept when no subplace matches, so callers can tell that case (i1
			// -1, s1 "unknown") from a database error (i1 -1, s1 "error", exception in e1).
			retVal.s1 = "unknown";

			if(cursor.getCount() > 0) {
				// Update
				try {
					// Every row with this UUID, major and minor gets the timestamp, not just the
					// first one found.
					database.execSQL("UPDATE subplaces SET lastSentToBackendTimestamp=? WHERE iBeaconUuid=?  AND iBeaconMajor=" + iBeaconMajor + " AND iBeaconMinor=" + iBeaconMinor + ";",
							new Object[] { String.valueOf(lastSentToBackendTimestamp), String.valueOf(iBeaconUuid) });
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			} else {
				retVal.i1 = -1;
			}
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // updateSubplacesLastScannedTimestampRssi
	public static ExtendedReturnValue updateSubplacesLastScannedTimestampRssi(final String iBeaconUuid, final int iBeaconMajor, final int iBeaconMinor, final String lastScannedTimestamp, final int lastRssi) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		Cursor cursor = null;
		
		try {
			// The lookup uses the same beacon identity match as
			// updateSubplacesLastSentToBackendTimestamp.
			cursor = database.rawQuery("SELECT subplaceId FROM subplaces WHERE iBeaconUuid=? AND iBeaconMajor=" + iBeaconMajor + " AND iBeaconMinor=" + iBeaconMinor, new String[] { String.valueOf(iBeaconUuid) });
			
			retVal.s1 = "unknown";

			if(cursor.getCount() > 0) {
				// Update
				try {
					// The scan time and the RSSI are written together in one statement, so the two
					// fields of a row always come from the same call.
					database.execSQL("UPDATE subplaces SET lastScannedTimestamp=?, lastRssi=" + lastRssi + " WHERE iBeaconUuid=?  AND iBeaconMajor=" + iBeaconMajor + " AND iBeaconMinor=" + iBeaconMinor + ";",
							new Object[] { String.valueOf(lastScannedTimestamp), String.valueOf(iBeaconUuid) });
					
					retVal.i1 = 0;
					retVal.s1 = "";
					retVal.o1 = null;
					retVal.e1 = null;
				} catch (Exception e) {
					retVal.i1 = -1;
					retVal.s1 = "error";
					retVal.o1 = null;
					retVal.e1 = e;
				}
			} else {
				retVal.i1 = -1;
			}
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return retVal;
	}
	
    // removeFirstSendEndUserPositionsCache
	public static void removeFirstSendEndUserPositionsCache() {
		// The whole queue is read and sorted just to find the lowest id; a read failure or an
		// empty queue makes this method do nothing.
		final ExtendedReturnValue retVal = DataBaseHandler.readFirstSendEndUserPositionsCache();

		if(retVal.i1 == 0){
			final DataBaseRowSendEndUserPositionCache[] dataBaseRowSendEndUserPositionCache = (DataBaseRowSendEndUserPositionCache[])retVal.o1;

			if(dataBaseRowSendEndUserPositionCache != null) {
				if(dataBaseRowSendEndUserPositionCache.length > 0) {
					// Element 0 has the lowest id because of the ascending sort, so the oldest
					// entry by id is the one removed. The delete's own result is ignored.
					deleteSendEndUserPositionsCache(dataBaseRowSendEndUserPositionCache[0].sendEndUserPositionCacheId);
				}
			}
		}
	}
	
    // deleteSendEndUserPositionsCache
	public static ExtendedReturnValue deleteSendEndUserPositionsCache(final long sendEndUserPositionCacheId) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		
		try {
			// Deleting an id that is not present is not an error: the statement matches nothing
			// and i1 is still 0.
			database.execSQL("DELETE FROM sendEndUserPositionsCache WHERE sendEndUserPositionCacheId=" + sendEndUserPositionCacheId + ";");
			
			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		}
		
		return retVal;
	}

    // deleteSubplaces
	public static ExtendedReturnValue deleteSubplaces(final long subplaceId) {
		final ExtendedReturnValue retVal = new ExtendedReturnValue();
		
		try {
			// The schema has no foreign keys, so queue rows that refer to this subplaceId remain
			// after it is deleted.
			database.execSQL("DELETE FROM subplaces WHERE subplaceId=" + subplaceId + ";");
			
			retVal.i1 = 0;
			retVal.s1 = "";
			retVal.o1 = null;
			retVal.e1 = null;
		} catch (Exception e) {
			retVal.i1 = -1;
			retVal.s1 = "error";
			retVal.o1 = null;
			retVal.e1 = e;
		}
		
		return retVal;
	}
}
