/*
 * Serves a prebuilt SQLite database shipped in the app assets. createDataBase must run before the
 * query methods. If no database file exists yet, it lets the helper create one and then overwrites
 * it with the asset's bytes. The readers return raw cursors over the keyword, action, settings and
 * instruction tables, and updateSettings writes the offline status.
 */
package com.ixdalio.spkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Static and set by each constructor call, so all helpers in the process share the last path
     * computed.
     */
    private static String DB_PATH = "";
    public static final String DATABASE_NAME="appDetection";
    public static final String KEYWORDS_TABLE_NAME="appkeywords";
    public static final String INSTRUCTIONS_TABLE_NAME="instructions";
    public static final String SETTINGS_TABLE_NAME="myappsettings";
    public static final String APPKEYWORDS_COLUMN_KWORD="kword";
    public static final String APPKEYWORDS_COLUMN_INSTRINDEX="instrindex";
    public static final String INSTRUCTIONS_COLUMN_INTENTINDEX="intentindex";
    public static final String INSTRUCTIONS_COLUMN_INSTRTEXT="instrtext";
    public static final String MYAPPSETTINGS_COLUMN_OFFLINESTATUS="offlinestatus";
    public static final String ACTIONS_TABLE_NAME="actions";
    public static final String ACTIONS_COLUMN_SYNNO="synno";
    public static final String ACTIONS_COLUMN_ACTIONSTEXT="actionstext";
    private Context mContext;

    public DBHelper(Context context) {

        super(context,DATABASE_NAME , null, 1);
        // From API 17 the data directory comes from the application info; older versions build the
        // path from the package name. Either way, the file is databases/ plus DATABASE_NAME.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        }
        else
        {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        this.mContext = context;
    }
    protected void createDataBase() throws IOException{
        boolean mDataBaseExist = checkDataBase();
        if(!mDataBaseExist) {
            // Opening and closing once makes the helper create the databases directory and an
            // empty file, so the output stream below has a folder to write into.
            this.getReadableDatabase();
            this.close();
            try {
                //Copy the database from assets
                copyDataBase();

            }
            catch (IOException mIOException) {
                // A copy failure is rethrown as an Error, so callers catching only IOException
                // will not stop it.
                throw new Error("ErrorCopyingDataBase "+mIOException.getMessage());
            }
        }
    }
    //Check that the database file exists in the databases directory
    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DATABASE_NAME);
        return dbFile.exists();
    }
    //Copy the database from assets
    private void copyDataBase() throws IOException {
        InputStream mInput = mContext.getAssets().open(DATABASE_NAME);
        String outFileName = DB_PATH + DATABASE_NAME;
        OutputStream mOutput = new FileOutputStream(outFileName);
        try {
            byte[] mBuffer = new byte[1024];
            int mLength;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte asset
            // takes writes of 1024, 1024 and 452 bytes.
            while ((mLength = mInput.read(mBuffer)) > 0)
            {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
        } finally {
            mOutput.close();
            mInput.close();
        }
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    /**
     * The caller owns the returned cursor and must close it; the same holds for the other query
     * methods.
     */
    protected Cursor getKeywords(){ //get details of registered apps
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor res=db.rawQuery("select * from "+KEYWORDS_TABLE_NAME,null);
        return res;
    }
    protected Cursor getActions(){//get details of actions for each of the registered intents
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor res=db.rawQuery("select * from "+ACTIONS_TABLE_NAME,null);
        return res;
    }
    protected Cursor getSettings(){
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor res=db.rawQuery("select * from "+SETTINGS_TABLE_NAME,null);
        return res;
    }
    protected int updateSettings(int offlinestatus){
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues newvalues= new ContentValues();
        newvalues.put(MYAPPSETTINGS_COLUMN_OFFLINESTATUS,offlinestatus);
        // With a null where clause, every row of the settings table is updated, and the returned
        // count says how many.
        int res=db.update(SETTINGS_TABLE_NAME,newvalues,null,null);

        return res;//number of affected rows
    }
    protected Cursor getInstructions(int ino,int synno){//get details of each of the registered commands from a particular intent and pertaining to a particular action
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor res;
        // A synno of 0 means no action filter: every instruction with this instrno is returned,
        // sorted by text.
        if(synno==0){ //get all registered commands for the intent
            res=db.rawQuery("select * from "+INSTRUCTIONS_TABLE_NAME+" where instrno=? order by "+INSTRUCTIONS_COLUMN_INSTRTEXT+" asc",new String[] {String.valueOf(ino)});
        }
        else {//get details of commands pertaining to an action for a particular intent
            // Otherwise, each instruction pairs with every action row of the given synno whose
            // actionstext appears anywhere in instrtext; for example, actionstext call matches
            // instrtext call number. An instruction matching several actions appears once per
            // match. The arguments bind synno first and ino second, matching the placeholder
            // order.
            res = db.rawQuery("select * from " + INSTRUCTIONS_TABLE_NAME + " INNER JOIN " + ACTIONS_TABLE_NAME + " ON (" + ACTIONS_TABLE_NAME + "." + ACTIONS_COLUMN_SYNNO + "=? AND " + INSTRUCTIONS_TABLE_NAME + "." + INSTRUCTIONS_COLUMN_INSTRTEXT + " like " + "'%' || " + ACTIONS_TABLE_NAME + "." + ACTIONS_COLUMN_ACTIONSTEXT + " || '%') where " + INSTRUCTIONS_TABLE_NAME + ".instrno=? order by "+INSTRUCTIONS_COLUMN_INSTRTEXT + " asc", new String[]{String.valueOf(synno),String.valueOf(ino)});
        }
        return res;
    }
}
