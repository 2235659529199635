/*
 * Keeps device settings and shared Wi-Fi records in one SQLite database, with a user_info table
 * and two Wi-Fi tables, wifi_server and wifi_local. open must run before any other call, because
 * every query goes through the database field that open fills. Names and passwords written to
 * wifi_server are encrypted with CipherUtil by default and decrypted again in cursorToWifi, while
 * wifi_local stores them as given. A successful save to wifi_server deletes the wifi_local row
 * with the same id. Wi-Fi ids are uppercased with the default locale on each write and lookup. The
 * four bulk reads query on an AsyncTask and hand results to callbacks on the main thread.
 */
package vn.me.wifishare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.util.CipherUtil;

public class WifiShareDatabaseHandler {
    private static String TAG = "WifiShareDatabaseHandler";
    private WifiShareHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * The order matters: each getter finds a column by its position in this array through
     * userInfoColumnList. That position matches the cursor only because every user_info query
     * projects this same array.
     */
    private String[] allUserInfoColumns = {
            "device_id",
            "gcm_id",
            "secret_key",
            "encryption_key",
            "link_shared_facebook",
            "name_shared_facebook"
    };

    /**
     * cursorToWifi reads columns by their position in this array, so any cursor passed to it must
     * list its columns in this order. The query calls pass this array to get that order; the raw
     * SELECT * queries depend on the table's own column order.
     */
    private String[] wifiColumns = {
            "_id",
            "wifi_name",
            "wifi_password",
            "unchecked_wifi_password",
            "wifi_id",
            "user_id",
            "longitude",
            "latitude"
    };

    /**
     * Built once in the constructor so positions can be found by name with indexOf. For example,
     * "wifi_id" is at index 4 and "device_id" at index 0.
     */
    private List<String> wifiColumnList;
    private List<String> userInfoColumnList;

    /**
     * Creates only the helper; no database is opened until open is called.
     */
    public WifiShareDatabaseHandler(Context context) {
        dbHelper = new WifiShareHelper(context);
        wifiColumnList = Arrays.asList(wifiColumns);
        userInfoColumnList = Arrays.asList(allUserInfoColumns);
    }


    /**
     * Every query below uses the database this assigns, so calling them before open throws a
     * NullPointerException on the null field.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The null check covers a handler on which open was never called.
     */
    public boolean isOpen() {
        return (database != null && database.isOpen());
    }

    /**
     * After this, open must be called again before any further query.
     */
    public void close() {
        database.close();
    }

    /**
     * Any exception from the asset copy is only logged, so the method returns normally whether or
     * not the copy succeeded.
     */
    public void createDatabase(String db_name) throws SQLException {
        try {
            dbHelper.createDatabaseFromAsset(db_name);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Whether this adds a new user_info row or overwrites device_id on every row depends on
     * whether an encryption key is stored; see insertOrUpdateUserInfo.
     */
    public boolean saveDeviceID(String deviceID) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceID);
        return insertOrUpdateUserInfo(values);
    }

    /**
     * Keeps the value from the last row that holds one, so a later row saved for another field
     * (with a null device id) does not hide it. Returns "" when the table is empty.
     */
    public String getDeviceID() {
        String deviceID = "";
        Cursor cursor = database.query(
                "user_info",
                allUserInfoColumns,
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                // Index 0 is device_id's position in allUserInfoColumns. It matches the cursor
                // because the query projects that array.
                if (!cursor.isNull(userInfoColumnList.indexOf("device_id"))) deviceID = cursor.getString(userInfoColumnList.indexOf("device_id"));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return deviceID;
    }

    public boolean saveGCMID(String registrationId) {
        ContentValues values = new ContentValues();
        values.put("gcm_id", registrationId);
        return insertOrUpdateUserInfo(values);
    }

    /**
     * Uses the same last-non-null scan as getDeviceID, because gcm_id may have been saved in a
     * separate row. Returns "" when no row holds a value.
     */
    public String getGCMID() {
        String gcmID = "";
        Cursor cursor = database.query(
                "user_info",
                allUserInfoColumns,
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                if (!cursor.isNull(userInfoColumnList.indexOf("gcm_id"))) gcmID = cursor.getString(userInfoColumnList.indexOf("gcm_id"));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return gcmID;
    }

    public boolean saveSecretKey(String secretKey) {
        ContentValues values = new ContentValues();
        values.put("secret_key", secretKey);
        return insertOrUpdateUserInfo(values);
    }

    /**
     * Unlike getDeviceID, this keeps the first non-null value and stops there. It returns "" only
     * for an empty table. If rows exist but every secret_key is null, the loop leaves null in the
     * variable, so null is returned.
     */
    public String getSecretKey() {
        String secretKey = "";
        Cursor cursor = database.query(
                "user_info",
                allUserInfoColumns,
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                secretKey = cursor.getString(userInfoColumnList.indexOf("secret_key"));
                if(secretKey != null) break;
                cursor.moveToNext();
            }
        }
        cursor.close();
        return secretKey;
    }

    /**
     * Takes the value from the last row even when it is null, so a non-null value in an earlier
     * row is overwritten by a later null.
     */
    public String getLinkShareFacebook() {
        String linkShareFacebook = null;
        Cursor cursor = database.query(
                "user_info",
                allUserInfoColumns,
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                linkShareFacebook = cursor.getString(userInfoColumnList.indexOf("link_shared_facebook"));
                cursor.moveToNext();
            }
        }
        cursor.close();

        // Covers both an empty table and a null in the last row. In either case the fixed default
        // link is returned instead of null.
        if(linkShareFacebook == null) {
            linkShareFacebook = "http://app.example/download"; /// link share mac dinh
        }

        return linkShareFacebook;
    }

    /**
     * Goes through insertOrUpdateUserInfo like the other savers, so before a key exists it adds a
     * row of its own.
     */
    public boolean saveLinkShareFacebook(String linkShareFacebook) {
        ContentValues values = new ContentValues();
        values.put("link_shared_facebook", linkShareFacebook);
        return insertOrUpdateUserInfo(values);
    }

    public boolean saveNameShareFacebook(String nameShareFacebook) {
        ContentValues values = new ContentValues();
        values.put("name_shared_facebook", nameShareFacebook);
        return insertOrUpdateUserInfo(values);
    }

    /**
     * Like getLinkShareFacebook, this keeps the last row's value, but with no default: an empty
     * table or a null in the last row gives null.
     */
    public String getNameShareFacebook() {
        String nameShareFacebook = null;
        Cursor cursor = database.query(
                "user_info",
                allUserInfoColumns,
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                nameShareFacebook = cursor.getString(userInfoColumnList.indexOf("name_shared_facebook"));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return nameShareFacebook;
    }

    /**
     * The first key is stored when no key exists yet. Once one is stored, a different key clears
     * every row of wifi_server, which the old key encrypted, and is stored in its place. The same
     * key is a no-op that returns true.
     */
    public boolean saveEncryptionKey(String encryptionKey) {
        String oldKey = getEncryptionKey();
        boolean res = true;
        // getEncryptionKey returns "" for an empty table and null when rows exist without a key,
        // so both count as no key.
        if(oldKey == null || oldKey.length() == 0)  {
            // chua co key
            resetDBWithNewKey(getEncryptionKey(), encryptionKey);

            // Update new key
            ContentValues values = new ContentValues();
            values.put("encryption_key", encryptionKey);
            // No key is stored yet, so insertOrUpdateUserInfo takes its insert path. This adds a
            // new row holding only encryption_key. Example: a table with one device_id row gains a
            // second row, and getEncryptionKey then finds the key in that second row.
            res = insertOrUpdateUserInfo(values);
            CipherUtil.resetKey();
        } else {
            // da co key
            if(oldKey.equals(encryptionKey)) {
                Log.d("WifiShareDababase", "2 key giong nhau. Khong can luu");

            } else {
                Log.d("WifiShareDababase", "2 key khac nhau, can update db");

                // The server rows are deleted before the new key is written, so no row encrypted
                // with the old key remains once the new key is in use.
                database.delete("wifi_server",null, null);

                ContentValues values = new ContentValues();
                values.put("encryption_key", encryptionKey);
                // A key already exists at this point, so insertOrUpdateUserInfo updates
                // encryption_key on every user_info row.
                res = insertOrUpdateUserInfo(values);
                CipherUtil.resetKey();
            }
        }
        return res;
    }

    /**
     * Runs its query only when wifi_server has rows. It reads the rows whose wifi_password is a
     * single space, then closes the cursor without writing anything.
     */
    private void resetDBWithNewKey(String oldKey, String newKey) {
        if(!isEmptyServerData()) {
            Cursor cursor = database.query(
                    "wifi_server",
                    wifiColumns,
                    "wifi_password= \" \"",
                    null,
                    null, null, null);
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    cursor.getString(userInfoColumnList.indexOf("secret_key"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Returns the first non-null key. The result is "" when the table is empty and null when rows
     * exist but none holds a key. Callers test for both.
     */
    public String getEncryptionKey() {
        String encryptionKey = "";
        Cursor cursor = database.query(
                "user_info",
                allUserInfoColumns,
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                encryptionKey = cursor.getString(userInfoColumnList.indexOf("encryption_key"));
                if(encryptionKey != null) break;
                cursor.moveToNext();
            }
        }
        cursor.close();
        return encryptionKey;
    }

    /**
     * Only _id is fetched, since the test is just whether moveToFirst finds a first row.
     */
    public boolean isEmptyServerData() {
        boolean res = false;
        Cursor cursor = database.query(
                "wifi_server",
                new String[]{"_id"},
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            res = false;
            cursor.close();
        } else {
            res = true;
            cursor.close();
        }
        return res;
    }

    /**
     * Same test as isEmptyServerData, applied to wifi_local.
     */
    public boolean isEmptyLocalData() {
        boolean res = false;
        Cursor cursor = database.query(
                "wifi_local",
                new String[]{"_id"},
                null,
                null,
                null, null, null);
        if (cursor.moveToFirst()) {
            res = false;
            cursor.close();
        } else {
            res = true;
            cursor.close();
        }
        return res;
    }





    /**
     * The stored key picks the path. With no key, each call inserts a new row holding only the
     * given columns. With a key, the update has no where clause, so it rewrites those columns in
     * every row. Example: saveDeviceID and then saveGCMID before a key exists leave two rows, one
     * per value. This is why the getters scan all rows.
     */
    private boolean insertOrUpdateUserInfo(ContentValues values) {
        String encryptionKey = getEncryptionKey();
        if(encryptionKey == null || encryptionKey.length() == 0) {
            long insertID = database.insertWithOnConflict(
                    "user_info",
                    "",
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 on failure and the new row id otherwise.
            return (insertID != -1);
        } else {
            int numRow = database.updateWithOnConflict(
                    "user_info",
                    values,
                    null,
                    null,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // An update that matches no row, for example on an empty table, falls through and
            // returns false.
            if(numRow > 0) return true;
        }
        return false;
    }

    public boolean insertWifiServer(Wifi wifi) {
        // Encrypts by default, because cursorToWifi decrypts every wifi_server row it reads.
        return insertWifiServer(wifi, true);
    }

    /**
     * Pass needEncrypt false only when the Wifi already holds ciphertext. Otherwise the values are
     * stored as plain text and cursorToWifi will try to decrypt them.
     */
    public boolean insertWifiServer(Wifi wifi, boolean needEncrypt) {
        String wifiName = wifi.getWifiName(),
                wifiPassword = wifi.getWifiPassword(),
                unCheckWifiPassword = wifi.getUnCheckWifiPassword();

        if(needEncrypt) {
            // If one encrypt call throws, the fields not yet replaced keep their plain values, and
            // the row is still written.
            try {
                wifiName = CipherUtil.encrypt(wifiName);
                wifiPassword = CipherUtil.encrypt(wifiPassword);
                unCheckWifiPassword = CipherUtil.encrypt(unCheckWifiPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An existing row is looked up by its BSSID alone, the key the update below uses.
        if(getWifiServer(wifi.getWifiId()) != null) {
            ContentValues values = new ContentValues();
            values.put("wifi_name", wifiName);
            values.put("wifi_password", wifiPassword);
            values.put("unchecked_wifi_password", unCheckWifiPassword);
            values.put("user_id", wifi.getUserId());
            values.put("longitude", wifi.getLongitude());
            values.put("latitude", wifi.getLatitude());

            String whereClause = "wifi_id=?";
            String[] whereArgs = {wifi.getWifiId().toUpperCase(Locale.getDefault())};
            // The update leaves wifi_id out of the values and matches on the uppercased id, so the
            // stored key does not change.
            int numRow = database.update("wifi_server", values, whereClause, whereArgs);
            if(numRow > 0) {
                // After a successful save, the local copy with the same id is removed, so a saved
                // network stays in wifi_server and leaves wifi_local.
                deleteWifiLocal(wifi);
                return true;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("wifi_name", wifiName);
            values.put("wifi_password", wifiPassword);
            values.put("unchecked_wifi_password", unCheckWifiPassword);
            values.put("wifi_id", wifi.getWifiId().toUpperCase(Locale.getDefault()));
            values.put("user_id", wifi.getUserId());
            values.put("longitude", wifi.getLongitude());
            values.put("latitude", wifi.getLatitude());

            // CONFLICT_REPLACE replaces an existing row that clashes with a unique column instead
            // of failing the insert.
            long insertID = database.insertWithOnConflict(
                    "wifi_server",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // The local copy is deleted only when the insert succeeded. A failed insert leaves
            // wifi_local unchanged.
            if(insertID != -1) {
                deleteWifiLocal(wifi);
                return true;
            }

        }
        return false;
    }

    /**
     * Stores name and passwords exactly as given, with no encryption. isSavedWifiLocal decides
     * between update and insert by id.
     */
    public  boolean insertWifiLocal(Wifi wifi) {
        if(isSavedWifiLocal(wifi.getWifiId())) {
            ContentValues values = new ContentValues();
            values.put("wifi_name", wifi.getWifiName());
            values.put("wifi_password", wifi.getWifiPassword());
            values.put("unchecked_wifi_password", wifi.getUnCheckWifiPassword());
            values.put("user_id", wifi.getUserId());
            values.put("longitude", wifi.getLongitude());
            values.put("latitude", wifi.getLatitude());

            String whereClause = "wifi_id=?";
            String[] whereArgs = {wifi.getWifiId().toUpperCase(Locale.getDefault())};
            // If the update matches no row, the method falls through and returns false.
            int numRow = database.update("wifi_local", values, whereClause, whereArgs);
            if(numRow > 0) return true;
        } else {
            ContentValues values = new ContentValues();
            values.put("wifi_name", wifi.getWifiName());
            values.put("wifi_password", wifi.getWifiPassword());
            values.put("unchecked_wifi_password", wifi.getUnCheckWifiPassword());
            values.put("wifi_id", wifi.getWifiId().toUpperCase(Locale.getDefault()));
            values.put("user_id", wifi.getUserId());
            values.put("longitude", wifi.getLongitude());
            values.put("latitude", wifi.getLatitude());

            long insertID = database.insertWithOnConflict(
                    "wifi_local",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            if(insertID != -1) return true;
        }
        return false;
    }

    /**
     * Receives the whole result once, on the main thread, because it is called from onPostExecute.
     */
    public interface DatabaseCallback {
        void onComplete(Object result);
    }

    /**
     * onProgress receives one Wifi per row as each is read; onComplete is then called with null.
     */
    public interface DatabaseProgressUpdateCallback {
        void onComplete(Object result);
        void onProgress(Object value);
    }


    /**
     * The query runs on a background thread through the shared database field, so the handler must
     * stay open until the task ends. The callback gets a list of decrypted records, which is empty
     * when the table is empty.
     */
    public void getWifisServer(final DatabaseCallback onComplete) {

        AsyncTask<Void, Void, List<Wifi>> task = new AsyncTask<Void, Void, List<Wifi>>() {
            @Override
            protected List<Wifi> doInBackground(Void... params) {
                List<Wifi> wifis = new ArrayList<Wifi>();
                Cursor cursor = database.query(
                        "wifi_server",
                        wifiColumns,
                        null,
                        null,
                        null, null, null);
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    Wifi wifi = cursorToWifi(cursor, true);
                    wifis.add(wifi);
                    cursor.moveToNext();
                }
                cursor.close();
                return wifis;
            }

            @Override
            protected void onPostExecute(List<Wifi> result) {
                super.onPostExecute(result);
                if(onComplete != null) onComplete.onComplete(result);
            }
        };
        task.execute();
    }

    /**
     * With bounds, only rows strictly inside the box pass, since a point on an edge fails the
     * strict comparisons. With null bounds, the whole table is read. Both cases stop at 500 rows
     * and have no ordering. Example: with 800 matching rows there are 500 onProgress calls, and
     * SQLite decides which 500.
     */
    public void getWifisServerAsync(final DatabaseProgressUpdateCallback callback, final LatLngBounds latLngBounds) {
        AsyncTask<Void, Wifi, Void> task = new AsyncTask<Void, Wifi, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String selection = null;
                String[] selectionArgs = null;
                if (latLngBounds != null) {
                    selection = "longitude>? AND longitude<? AND latitude>? AND latitude<?";
                    selectionArgs = new String[]{
                            String.valueOf(latLngBounds.southwest.longitude),
                            String.valueOf(latLngBounds.northeast.longitude),
                            String.valueOf(latLngBounds.southwest.latitude),
                            String.valueOf(latLngBounds.northeast.latitude)};
                }
                Cursor cursor = database.query(
                        "wifi_server",
                        wifiColumns,
                        selection,
                        selectionArgs,
                        null, null, null, "500"); // limit number of wifis returned
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Wifi wifi = cursorToWifi(cursor,true);
                    publishProgress(wifi);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
                return null;
            }

            @Override
            protected void onProgressUpdate(Wifi... values) {
                super.onProgressUpdate(values);
                // values[0] is enough because each publishProgress call passes exactly one Wifi.
                if(callback != null) callback.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Completion carries no data, because every record has already been delivered
                // through onProgress.
                if(callback != null) callback.onComplete(null);
            }
        };
        task.execute();
    }

    /**
     * Looks up by uppercased id and decrypts the row. If several rows match, the last one is
     * returned; if none match, null.
     */
    public Wifi getWifiServer(String BSSID) {
        Wifi wifi = null;
        String whereClause = "wifi_id=?";
        String[] whereArgs = {BSSID.toUpperCase(Locale.getDefault())};
        Cursor cursor = database.query(
                "wifi_server",
                wifiColumns,
                whereClause,
                whereArgs, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            wifi = cursorToWifi(cursor, true);
            cursor.moveToNext();
        }
        cursor.close();
        return wifi;
    }

    /**
     * Same as getWifisServer but on wifi_local, and without decryption, because local rows are
     * stored as given.
     */
    public void getWifisLocal(final DatabaseCallback onComplete) {

        AsyncTask<Void, Void, List<Wifi>> task = new AsyncTask<Void, Void, List<Wifi>>() {
            @Override
            protected List<Wifi> doInBackground(Void... params) {
                List<Wifi> wifis = new ArrayList<Wifi>();
                Cursor cursor = database.query(
                        "wifi_local",
                        wifiColumns,
                        null,
                        null,
                        null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    Wifi wifi = cursorToWifi(cursor, false);
                    wifis.add(wifi);
                    cursor.moveToNext();
                }
                cursor.close();
                return wifis;
            }

            @Override
            protected void onPostExecute(List<Wifi> wifis) {
                super.onPostExecute(wifis);
                if(onComplete != null) onComplete.onComplete(wifis);
            }
        };
        task.execute();
    }

    /**
     * Streams every wifi_local row without a bounds filter or row limit, unlike
     * getWifisServerAsync.
     */
    public void getWifisLocalAsync(final DatabaseProgressUpdateCallback callback) {
        AsyncTask<Void, Wifi, Void> task = new AsyncTask<Void, Wifi, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Cursor cursor = database.query(
                        "wifi_local",
                        wifiColumns,
                        null,
                        null,
                        null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Wifi wifi = cursorToWifi(cursor, false);
                    publishProgress(wifi);
                    cursor.moveToNext();
                }
                cursor.close();
                return null;
            }

            @Override
            protected void onProgressUpdate(Wifi... values) {
                super.onProgressUpdate(values);
                if(callback != null) callback.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(callback != null) callback.onComplete(null);
            }
        };
        task.execute();
    }

    /**
     * Local counterpart of getWifiServer: the last matching row is returned undecrypted, or null
     * if none matches.
     */
    public Wifi getWifiLocal(String BSSID) {
        Wifi wifi = null;
        String whereClause = "wifi_id=?";
        String[] whereArgs = {BSSID.toUpperCase(Locale.getDefault())};
        Cursor cursor = database.query(
                "wifi_local",
                wifiColumns,
                whereClause,
                whereArgs, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            wifi = cursorToWifi(cursor, false);
            cursor.moveToNext();
        }
        cursor.close();
        return wifi;
    }

    /**
     * unchecked_wifi_password is not in the values, so that column keeps its stored value. Returns
     * false when no row has the id.
     */
    public boolean updateWifiLocal(Wifi wifi) {
        ContentValues values = new ContentValues();
        values.put("wifi_name", wifi.getWifiName());
        values.put("wifi_password", wifi.getWifiPassword());
        values.put("wifi_id", wifi.getWifiId().toUpperCase(Locale.getDefault()));
        values.put("user_id", wifi.getUserId());
        values.put("longitude", wifi.getLongitude());
        values.put("latitude", wifi.getLatitude());

        String whereClause = "wifi_id=?";
        String[] whereArgs = {wifi.getWifiId().toUpperCase(Locale.getDefault())};
        int numRow = database.update("wifi_local", values, whereClause, whereArgs);
        if(numRow > 0) return true;
        return false;
    }

    /**
     * Returns true when at least one local row with this id was removed. insertWifiServer calls it
     * after each successful save.
     */
    public boolean deleteWifiLocal(Wifi wifi) {
        String whereClause = "wifi_id=?";
        String[] whereArgs = {wifi.getWifiId().toUpperCase(Locale.getDefault())};
        int numRow = database.delete("wifi_local", whereClause, whereArgs);
        if(numRow > 0) return true;
        return false;
    }

    private LatLngBounds getBoundFromLocation(Location location, double latMeters, double longMeters) {
        // Uses 111,325 meters per degree of latitude
        double latspan = latMeters / 111325;
        // A degree of longitude shrinks with cos(latitude), so the span is widened by 1/cos.
        // Example: for 100 m, latspan ≈ 0.000898°. At the equator longspan is the same, and at
        // latitude 60 it is ≈ 0.001797°, giving a box of about 200 m per side.
        double longspan = longMeters / 111325 * (1/Math.cos(Math.toRadians(location.getLatitude())));
        return new LatLngBounds(
                new LatLng(location.getLatitude() - latspan, location.getLongitude() - longspan),
                new LatLng(location.getLatitude() + latspan, location.getLongitude() + longspan));
    }

    /**
     * Matches on the encrypted SSID inside a box of about 100 m around the stored location. It
     * finds a row only when CipherUtil.encrypt returns the same text it did when the row was
     * saved. Any exception is printed, and the result is false.
     */
    public boolean isSavedSSID(String SSID) {
        Location loc = WifiPreference.getInstance().getMyLocation();
        LatLngBounds latLngBounds = getBoundFromLocation(loc, 100, 100);
        try {
            String selection;
            String[] selectionArgs;
            if (latLngBounds != null) {
                selection = "wifi_name= ? AND longitude>? AND longitude<? AND latitude>? AND latitude<?";
                selectionArgs = new String[]{
                        CipherUtil.encrypt(SSID),
                        String.valueOf(latLngBounds.southwest.longitude),
                        String.valueOf(latLngBounds.northeast.longitude),
                        String.valueOf(latLngBounds.southwest.latitude),
                        String.valueOf(latLngBounds.northeast.latitude)};
            } else {
                selection = "wifi_name= ?";
                selectionArgs = new String[]{CipherUtil.encrypt(SSID)};
            }
            Cursor cursor = database.query(
                    "wifi_server",
                    wifiColumns,
                    selection,
                    selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks both tables in one UNION query. If the database field is null because open was never
     * called, it returns false rather than throwing.
     */
    public boolean isSavedWifi(String BSSID) {
        boolean res = false;
        if(database != null) {
            String query = "SELECT * FROM wifi_local WHERE wifi_id=? UNION SELECT * FROM wifi_server WHERE wifi_id= ?";
            Cursor cursor = database.rawQuery(query, new String[]{
                    BSSID.toUpperCase(Locale.getDefault()),
                    BSSID.toUpperCase(Locale.getDefault())});
            if (cursor.moveToFirst()) {
                res = true;
                cursor.close();
            } else {
                res = false;
                cursor.close();
            }
        }
        return res;
    }

    /**
     * SELECT * hands cursorToWifi the table's own column order. The last matching row is returned
     * undecrypted, or null.
     */
    public Wifi getLocalSavedWifi(String BSSID) {
        Wifi wifi = null;
        String query = "SELECT * FROM wifi_local WHERE wifi_id= ?";
        Cursor cursor = database.rawQuery(query, new String[]{BSSID.toUpperCase(Locale.getDefault())});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            wifi = cursorToWifi(cursor, false);
            cursor.moveToNext();
        }
        cursor.close();
        return wifi;
    }

    /**
     * The query already filters by the uppercased id, so the loop stops at the first row whose id
     * equals BSSID ignoring case. Returns null when nothing matches.
     */
    public Wifi getServerSavedWifi(String BSSID) {
        Wifi wifi = null;
        String query = "SELECT * FROM wifi_server WHERE wifi_id= ?";
        Cursor cursor = database.rawQuery(query, new String[]{BSSID.toUpperCase(Locale.getDefault())});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            wifi = cursorToWifi(cursor, true);
            if(wifi.getWifiId().equalsIgnoreCase(BSSID)) {
                // Find it
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return wifi;
    }

    /**
     * Compares the SSID as plain text because local rows are not encrypted. A row matching by name
     * or by id qualifies, with no location check, and the last qualifying row is returned.
     */
    public Wifi findLocalSavedWifi(String BSSID, String SSID) {
        Wifi wifi = null;
        String query = "SELECT * FROM wifi_local WHERE wifi_name= ? OR wifi_id= ?";
        Cursor cursor = database.rawQuery(query, new String[]{SSID, BSSID.toUpperCase(Locale.getDefault())});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            wifi = cursorToWifi(cursor, false);
            cursor.moveToNext();
        }
        cursor.close();
        return wifi;
    }

    /**
     * A row qualifies by encrypted name inside the ~100 m box, or by id anywhere. The scan stops
     * at an id match, so that row wins. Otherwise the last name-only match is returned. Example:
     * rows A, a nearby same-name network, then B, an id match, give B. Any exception is printed,
     * and the row held so far, or null, is returned.
     */
    public Wifi findServerSavedWifi(String BSSID, String SSID) {
        Wifi wifi = null;
        try {
            Location loc = WifiPreference.getInstance().getMyLocation();
            LatLngBounds latLngBounds = getBoundFromLocation(loc, 100, 100);
            String selection;
            String[] selectionArgs;

            if (latLngBounds != null) {
                selection = "(wifi_name=? AND longitude>? AND longitude<? AND latitude>? AND latitude<?) OR wifi_id=?";
                selectionArgs = new String[]{
                        CipherUtil.encrypt(SSID),
                        String.valueOf(latLngBounds.southwest.longitude),
                        String.valueOf(latLngBounds.northeast.longitude),
                        String.valueOf(latLngBounds.southwest.latitude),
                        String.valueOf(latLngBounds.northeast.latitude),
                        BSSID.toUpperCase(Locale.getDefault())};
            } else {
                selection = "wifi_name=? OR wifi_id=?";
                selectionArgs = new String[]{CipherUtil.encrypt(SSID), BSSID.toUpperCase(Locale.getDefault())};
            }

            Cursor cursor = database.query(
                    "wifi_server",
                    wifiColumns,
                    selection,
                    selectionArgs, null, null, null, null);

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                wifi = cursorToWifi(cursor, true);
                if(wifi.getWifiId().equalsIgnoreCase(BSSID)) {
                    // Find it
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifi;
    }
    
    /**
     * Unlike isSavedSSID, the name match here has no location box, so the same SSID anywhere in
     * the table counts.
     */
    public boolean isSavedWifiServer(String BSSID, String SSID) {
        try {
            Cursor cursor = database.query(
                    "wifi_server",
                    new String[] {"wifi_id"},
                    "wifi_id= ? OR wifi_name= ?",
                    new String[] {BSSID.toUpperCase(Locale.getDefault()), CipherUtil.encrypt(SSID) }, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches only wifi_id, since presence of a row is all that is needed. insertWifiLocal uses
     * this to choose between update and insert.
     */
    public boolean isSavedWifiLocal(String BSSID) {
        boolean res = false;
        Cursor cursor = database.query(
                "wifi_local",
                new String[] {"wifi_id"},
                "wifi_id= ?",
                new String[] {BSSID.toUpperCase(Locale.getDefault())}, null, null, null);
        if (cursor.moveToFirst()) {
            res = true;
            cursor.close();
        } else {
            res = false;
            cursor.close();
        }
        return res;
    }

    /**
     * For server rows, wifi_name is always decrypted, and null or empty passwords become ""
     * without a decrypt call. Local rows are returned as stored, so their passwords may be null.
     */
    private Wifi cursorToWifi(Cursor cursor, boolean isServerDatabase) {
        String wifiName = null, wifiPassword = null, wifiUncheckPass = null;
        try {
            wifiName = cursor.getString(wifiColumnList.indexOf("wifi_name"));
            wifiPassword = cursor.getString(wifiColumnList.indexOf("wifi_password"));
            wifiUncheckPass = cursor.getString(wifiColumnList.indexOf("unchecked_wifi_password"));
            if(isServerDatabase) {
                wifiName = CipherUtil.decrypt(wifiName);
                if(wifiPassword != null && wifiPassword.length() != 0) wifiPassword = CipherUtil.decrypt(wifiPassword);
                else wifiPassword = "";
                if(wifiUncheckPass != null && wifiUncheckPass.length() != 0) wifiUncheckPass = CipherUtil.decrypt(wifiUncheckPass);
                else wifiUncheckPass = "";
            }
        } catch (Exception e) {
            // If a decrypt throws, that field and the ones after it keep the text read from the
            // cursor. The record is still built.
            e.printStackTrace();
        }
        Wifi wifi = new Wifi();
        wifi.setWifiName(wifiName);
        wifi.setWifiPassword(wifiPassword);
        wifi.setUnCheckWifiPassword(wifiUncheckPass);
        // These fields are stored unencrypted in both tables, so they are read outside the try
        // block with no decryption.
        wifi.setWifiId(cursor.getString(wifiColumnList.indexOf("wifi_id")));
        wifi.setUserId(cursor.getString(wifiColumnList.indexOf("user_id")));
        wifi.setLongitude(cursor.getDouble(wifiColumnList.indexOf("longitude")));
        wifi.setLatitude(cursor.getDouble(wifiColumnList.indexOf("latitude")));
        return wifi;
    }
}
