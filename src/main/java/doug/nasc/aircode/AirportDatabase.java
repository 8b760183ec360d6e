/*
 * Wraps a bundled SQLite file of airports kept in the app's databases directory. The file is
 * copied from assets when it is missing, and the class answers the queries MainActivity needs: the
 * full list, a search, one airport's details, and toggling a favorite flag. Rows become labels of
 * the form "code - place", built from the kennzeichen and ort columns. The detail and toggle
 * lookups take the first three characters of such a label back as the key. Favorites are also held
 * in memory in the favorites list, which loadFavorites rebuilds from the table and which
 * getFavorites and the adapter read, so it has to be reloaded after each toggle.
 */
package doug.nasc.aircode;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;

public class AirportDatabase extends SQLiteOpenHelper {

    /**
     * The field is static, so it holds the Context passed to the most recent instance, and
     * getDbPath and copyDatabaseFromAssets read it.
     */
    static Context context;
    public ArrayList<String> favorites;

    public AirportDatabase(Context con) {
        // The version is 1 and onCreate and onUpgrade are empty, so the schema comes entirely from
        // the copied asset file.
        super(con, "air.db", null, 1);
        AirportDatabase.context = con;
        favorites = new ArrayList<String>();
    }

    private static String getDbPath() {
        return context.getApplicationInfo().dataDir + "/databases/" + "air.db";
    }

    public void copyDatabaseFromAssets() throws IOException {
        InputStream myInput = context.getAssets().open("air.db");
        String outFileName = getDbPath();
        File f = new File(context.getApplicationInfo().dataDir + "/databases/");

        if (!(f.exists()))
            f.mkdir();
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];

        int length;
        // The copy runs in 1 KB chunks until read signals the end of the stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String[] getAllAirports() {
        final SQLiteDatabase db = getWritableDatabase();
        final String selectQuery = "SELECT kennzeichen, ort FROM air order by kennzeichen;";
        final Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        db.close();

        int count = cursor.getCount();
        String[] returnArray = new String[count];

        if (count > 0) {
            int i = 0;
            do {
                // The label is built as code + " - " + place; for example, "ABC" and "Someplace"
                // give "ABC - Someplace".
                returnArray[i] = cursor.getString(cursor.getColumnIndex("kennzeichen")) + " - " + cursor.getString(cursor.getColumnIndex("ort"));
                i++;
            } while (cursor.moveToNext());
        }

        cursor.close();

        // With no rows the method returns null rather than an empty array, and both showMainScreen
        // and filterAirports check for null.
        if (count == 0) {
            return null;
        } else {
            return returnArray;
        }
    }

    public String getAirportDetails(String label) {
        final String selectQuery = "SELECT * FROM air where kennzeichen=?;";

        final SQLiteDatabase db = getWritableDatabase();
        // The key is the first three characters of the label, trimmed and upper-cased, so "ABC -
        // place" becomes "ABC". A label shorter than three characters makes substring throw.
        final Cursor cursor = db.rawQuery(selectQuery, new String[]{label.substring(0, 3).trim().toUpperCase()});

        cursor.moveToFirst();
        db.close();

        // The result is a small HTML fragment that showAirportDetails renders with Html.fromHtml.
        String html = "<b>IATA code:</b> " + cursor.getString(cursor.getColumnIndex("kennzeichen")) + "<br>";
        html += "<b>Airport:</b> " + cursor.getString(cursor.getColumnIndex("ort")) + "<br>";
        html += "<b>Land:</b> " + cursor.getString(cursor.getColumnIndex("land")) + "<br>";
        html += "<b>latitude:</b> " + cursor.getString(cursor.getColumnIndex("lat")) + "<br>";
        html += "<b>longitude:</b> " + cursor.getString(cursor.getColumnIndex("lng")) + "<br>";
        cursor.close();

        return html;
    }

    public String[] searchAirports(String term) {
        // normalize
        String normalized = Normalizer.normalize(term.toLowerCase(), Normalizer.Form.NFD);
        // NFD splits accented letters into a base letter plus a combining mark, and the regex
        // removes every non-ASCII character, so "São" becomes "sao". The busca column is then
        // matched against this stripped lower-case term.
        String sanitized = normalized.replaceAll("[^\\p{ASCII}]", "");

        String selectQuery = "SELECT kennzeichen, ort FROM air where ( busca like ? ) order by kennzeichen;";

        final SQLiteDatabase db = getWritableDatabase();
        // The term is wrapped in % signs for a substring LIKE match and is passed as a bound
        // argument, so quotes typed into the search are not read as SQL.
        final Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + sanitized.toLowerCase() + "%"});

        cursor.moveToFirst();
        db.close();

        int count = cursor.getCount();

        String[] returnArray = new String[count];

        if (count > 0) {
            int i = 0;
            do {
                returnArray[i] = cursor.getString(cursor.getColumnIndex("kennzeichen")) + " - " + cursor.getString(cursor.getColumnIndex("ort"));
                i++;
            } while (cursor.moveToNext());
        }

        cursor.close();

        if (count == 0) {
            return null;
        } else {
            return returnArray;
        }
    }

    public String[] getFavorites() {
        // The method copies the in-memory list instead of querying the table, so it reflects the
        // last loadFavorites call. It returns null when there are no favorites.
        if (favorites.size() > 0) {
            final String[] returnArray = new String[favorites.size()];

            for (int i = 0; i < favorites.size(); i++) {
                returnArray[i] = favorites.get(i);
            }

            return returnArray;
        } else {
            return null;
        }
    }

    public SQLiteDatabase getDatabase() {
        final File dbFile = context.getDatabasePath("air.db");

        // The asset is copied only when the file is missing, so favorite flags already written to
        // the table survive restarts. A failed copy is ignored, and openDatabase still runs,
        // creating the file if needed.
        if (!dbFile.exists()) {
            try {
                copyDatabaseFromAssets();
            } catch (Exception e) {
            }
        }

        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public String toggleFavorite(String label) {
        final String selectQuery = "SELECT is_favorites, kennzeichen FROM air where kennzeichen=?;";

        final SQLiteDatabase db = getWritableDatabase();
        // The key is the label's first three characters, trimmed.
        final Cursor cursor = db.rawQuery(selectQuery, new String[]{label.substring(0, 3).trim()});
        String result = "";

        cursor.moveToFirst();

        do {
            final String code = cursor.getString(cursor.getColumnIndex("kennzeichen"));
            final String isFav = "" + (cursor.getInt(cursor.getColumnIndex("is_favorites")));

            // The flag is flipped on each matching row: a stored 1 becomes 0, and any other value
            // becomes 1.
            if (isFav.equals("1")) {
                result = "0";
            } else {
                result = "1";
            }

            // result can only be "0" or "1", so those are the only literals concatenated into the
            // SQL, while the code itself is bound.
            db.execSQL("update air set is_favorites=" + result + " where kennzeichen=?;", new Object[]{code});
        } while (cursor.moveToNext());

        cursor.close();
        db.close();

        // The new flag is returned as "0" or "1", and updateFavoriteCheckbox uses it to set the
        // checkbox.
        return result;
    }

    public void loadFavorites() {
        // The list is cleared first so that each call replaces the favorites rather than appending
        // to them.
        favorites.clear();
        final SQLiteDatabase db = getWritableDatabase();
        // Rows are ordered by code, so favorites come out in the same order as the full list.
        final String selectQuery = "SELECT kennzeichen, ort FROM air where is_favorites='1' order by kennzeichen;";
        final Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        db.close();

        int count = cursor.getCount();

        if (count > 0) {
            do {
                String favorite = cursor.getString(cursor.getColumnIndex("kennzeichen")) + " - " + cursor.getString(cursor.getColumnIndex("ort"));
                favorites.add(favorite);
            } while (cursor.moveToNext());
        }

        cursor.close();
    }
}
