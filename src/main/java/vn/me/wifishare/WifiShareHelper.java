/*
 * Defines a SQLite schema of three tables and creates it on first open. The user info table is
 * keyed by a unique device ID, and the two Wi-Fi tables have identical columns with a unique
 * wifi_id. A version change drops every table and rebuilds them empty. The class can also place a
 * prebuilt database from assets at the app's database path. It tries the plain name, then ".zip",
 * then ".gz", unpacks the archive forms, and skips the copy when the file already exists. Two
 * static stream helpers do the unzipping and byte copying.
 */
package vn.me.wifishare;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WifiShareHelper extends SQLiteOpenHelper {
	/**
	 * Public so that query code outside this class uses the same column names as the table
	 * definitions below.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_WIFI_ID = "wifi_id";
	public static final String COLUMN_WIFI_NAME = "wifi_name";
	public static final String COLUMN_WIFI_PASSWORD = "wifi_password";
	public static final String COLUMN_UNCHECKED_WIFI_PASSWORD = "unchecked_wifi_password";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";

	public static final String TABLE_WIFI_LOCAL = "wifi_local";
	public static final String TABLE_WIFI_SERVER = "wifi_server";
	public static final String TABLE_USER_INFO = "user_info";

	public static final String COLUMN_DEVICE_ID = "device_id";
	public static final String COLUMN_GCM_ID = "gcm_id";
	public static final String COLUMN_SECRET_KEY = "secret_key";
	public static final String COLUMN_ENCRYPTION_KEY = "encryption_key";
	public static final String COLUMN_NAME_SHARE_FACEBOOK = "name_shared_facebook";
	public static final String COLUMN_LINK_SHARE_FACEBOOK = "link_shared_facebook";

	private static String TAG = "DataBaseHelper"; // Tag just for the LogCat
													// window

	public static final String DATABASE_NAME = "wifishare.db";
	/**
	 * Not read in this class; copyDatabaseFromAssets builds the ".zip" name itself by appending
	 * the suffix to the asset name.
	 */
	public static final String DATABASE_NAME_ZIP = "wifishare.db.zip";
	/**
	 * Raising this number makes onUpgrade run, which wipes all stored data.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Not read in this class; writeExtractedFileToDisk uses its own 1024-byte buffer.
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Only device_id has a constraint: it is UNIQUE, so each non-null ID appears at most once,
	 * though SQLite allows several NULL IDs.
	 */
	private static final String CREATE_TABLE_USER_INFO = "CREATE TABLE "
			+ TABLE_USER_INFO + "(" + COLUMN_DEVICE_ID + " text, "
			+ COLUMN_LINK_SHARE_FACEBOOK + " text, " 
			+ COLUMN_NAME_SHARE_FACEBOOK + " text, " 
			+ COLUMN_GCM_ID + " text, "
			+ COLUMN_SECRET_KEY + " text, " 
			+ COLUMN_ENCRYPTION_KEY + " text, " 
			+ "UNIQUE ("
			+ COLUMN_DEVICE_ID + ")" 
			+ ");";

	// Database creation sql statement
	private static final String CREATE_TABLE_WIFI_SERVER = "CREATE TABLE "
			+ TABLE_WIFI_SERVER + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_WIFI_NAME + " text, " 
			+ COLUMN_WIFI_PASSWORD + " text, " 
			+ COLUMN_UNCHECKED_WIFI_PASSWORD + " text, " 
			+ COLUMN_WIFI_ID + " text, " 
			+ COLUMN_USER_ID + " text, "
			+ COLUMN_LONGITUDE + " double, " 
			+ COLUMN_LATITUDE + " double, " 
			+ "UNIQUE ("
			+ COLUMN_WIFI_ID + ")" 
			+ ");";
	/**
	 * Same columns and constraint as the server table; wifi_id is unique within each table, not
	 * across the two.
	 */
	private static final String CREATE_TABLE_WIFI_LOCAL = "CREATE TABLE "
			+ TABLE_WIFI_LOCAL + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_WIFI_NAME + " text, " 
			+ COLUMN_WIFI_PASSWORD + " text, " 
			+ COLUMN_UNCHECKED_WIFI_PASSWORD + " text, " 
			+ COLUMN_WIFI_ID + " text, "
			+ COLUMN_USER_ID + " text, " 
			+ COLUMN_LONGITUDE + " double, " 
			+ COLUMN_LATITUDE + " double, "
			+ "UNIQUE (" + COLUMN_WIFI_ID + ")" 
			+ ");";

	private Context mContext = null;

	/**
	 * The context is kept for asset access and database path lookup during copying.
	 */
	public WifiShareHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	/**
	 * Runs when the database is created through this helper, and creates all three tables in one
	 * pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.w(WifiShareHelper.class.getName(), "Tao moi database ");
		database.execSQL(CREATE_TABLE_USER_INFO);
		database.execSQL(CREATE_TABLE_WIFI_SERVER);
		database.execSQL(CREATE_TABLE_WIFI_LOCAL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(WifiShareHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Every row, including the stored device ID and GCM ID, is discarded before onCreate
		// rebuilds the empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIFI_SERVER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIFI_LOCAL);
		onCreate(db);
	}

	/**
	 * Copies the database from the assets if it doesn't exist yet.
	 */
	public void createDatabaseFromAsset(String db_name) throws Exception {
		/**
		 * Check if the database exists to avoid re-copy the data
		 * */
		File db = mContext.getDatabasePath(db_name);
		// An existing file is never overwritten, even if it is empty or from an older schema.
		if (!db.exists()) {
			// check if database exists in assets, copy it to database path
			copyDatabaseFromAssets(db_name);
		}
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 * */
	private void copyDatabaseFromAssets(String assetName) throws Exception {
		Log.w(TAG, "copying database from assets...");
		// Assets are tried in this order: the plain name, then name + ".zip", then name + ".gz";
		// the .zip and .gz cases are unpacked.
		String outFileName = mContext.getDatabasePath(assetName)
				.getAbsolutePath();
		// isZip marks only the .zip case. A .gz asset needs no flag because GZIPInputStream
		// decompresses as it is read.
		InputStream itemStream = null;
		boolean isZip = false;
		try {
			itemStream = mContext.getAssets().open(assetName);
		} catch (IOException e) {
			try {
				// try again with compressed archive
				itemStream = mContext.getAssets().open(assetName + ".zip");
				isZip = true;
			} catch (IOException e1) {
				try {
					// try again with compressed archive
					itemStream = new GZIPInputStream(mContext.getAssets().open(assetName + ".gz"));
				} catch (IOException e3) {
					// Thrown only after all three asset names have failed; it keeps the stack
					// trace of the last failure.
					Exception se = new Exception(
							"Missing "
									+ assetName
									+ " file (or .zip, .gz archive) in assets, or target folder not writable");
					se.setStackTrace(e3.getStackTrace());
					throw se;
				}
			}
		}
		try {
			File databaseDir = new File(mContext.getDatabasePath(assetName).getParent()
					+ "/");
			// mkdir creates only the final directory level.
			if (!databaseDir.exists())
				databaseDir.mkdir();

			if (isZip) {
				// Only the first entry of the archive is extracted, whatever its name; an archive
				// with no entries ends in the exception below.
				ZipInputStream zis = getFileFromZip(itemStream);
				if (zis == null) {
					throw new Exception(
							"Archive is missing a SQLite database file");
				}
				writeExtractedFileToDisk(zis,
						new FileOutputStream(outFileName));
			} else {
				writeExtractedFileToDisk(itemStream, new FileOutputStream(
						outFileName));
			}
			Log.w(TAG, "database copy complete");

		} catch (IOException e) {
			IOException se = new IOException("Unable to write " + outFileName
					+ " to data directory");
			se.setStackTrace(e.getStackTrace());
			throw se;
		}
	}

	public static void writeExtractedFileToDisk(InputStream in,
			OutputStream outs) throws IOException {
		// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
		byte[] buffer = new byte[1024];
		int length;
		// Both streams are closed whether the copy finishes or a read or write throws.
		try {
			while ((length = in.read(buffer)) > 0) {
				outs.write(buffer, 0, length);
			}
			outs.flush();
		} finally {
			outs.close();
			in.close();
		}
	}

	public static ZipInputStream getFileFromZip(InputStream zipFileStream)
			throws IOException {
		ZipInputStream zis = new ZipInputStream(zipFileStream);
		ZipEntry ze = null;
		// The body returns on the first entry, so the loop runs at most once. The returned stream
		// is positioned at that entry's data, so reading it yields only that entry's bytes.
		while ((ze = zis.getNextEntry()) != null) {

			Log.w(TAG, "extracting file: '" + ze.getName() + "'...");
			return zis;
		}
		// Reached only when the archive has no entries.
		return null;
	}
}
