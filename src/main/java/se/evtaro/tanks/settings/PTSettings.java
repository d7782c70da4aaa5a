/*
 * Stores the player's preferences and statistics in a private SharedPreferences file, and keeps
 * remote players' names, keyed by device address, in a small SQLite table. Every preference write
 * goes through apply(), which picks asynchronous apply or blocking commit by platform version. A
 * process-wide random seed, created on first use, goes into the player info packet and is compared
 * with the peer's seed to choose the master side. Level scores share the same preferences file,
 * keyed by level name.
 */
package se.evtaro.tanks.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import se.evtaro.tanks.util.Log;

public class PTSettings {
    private final static String LOG_TAG = "PTSettings";
    private static final boolean DEBUG = true;

    private static void log (String m) {
        if (DEBUG) Log.v(m);
    }

    private final static String PREFS = "Protanks";
    private final static String PLAYER_NAME = "player_name";
    private final static String SOUND_MODE = "sound_mode";
    private final static String VIBRATION_MODE = "vibration_mode";
    private final static String MULTITOUCH_MODE = "multitouch_mode";
    private final static String LEVELS_TO_DOWNLOAD = "levels_to_download";
    private final static String GAMES_WON = "games_won";
    private final static String GAMES_LOST = "games_lost";
    private final static String GAMES_PLAYED = "games_played";
    private final static String SHOW_TUTORIAL = "show_tutorial";
    private final static String PIRACY_MODE = "piracy_mode";

    /**
     * Static, so all PTSettings instances in the process share one seed and one master flag. A
     * seed of 0 means none has been generated yet.
     */
    private static int sSeed = 0;
    private static boolean sIsMaster = false;

    private Context mContext;
    private SharedPreferences mSettings = null;

    public PTSettings (Context context) {
        mContext = context;
        mSettings = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (mSettings == null) {
            throw new IllegalArgumentException("PTSettings was unable to get shared preferences.");
        }
    }

    /**
     * Only the context is dropped, so preference reads and writes still work afterwards. The
     * remote-player methods need the context and must not be called after this.
     */
    public void kill () {
        mContext = null;
    }
    
    public void setPlayerName(String s) {
        Editor e = mSettings.edit();
        e.putString(PLAYER_NAME, s);
        apply(e);
    }

    public String getPlayerName() {
        // The default is never stored, so until a name is set each call may return a different
        // name, from Player-0 to Player-99.
        return mSettings.getString(PLAYER_NAME,"Player-" + (int)(Math.random()*100) );
    }

    public void setSoundIsEnabled(boolean soundOn) {
        Editor e = mSettings.edit();
        e.putBoolean(SOUND_MODE, soundOn);
        apply(e);
    }

    public void toggleSound() {
        if(this.soundIsEnabled()) {
            this.setSoundIsEnabled(false);
        }
        else {
            setSoundIsEnabled(true);
        }
    }

    public void setMultitouchEnabled(boolean enabled) {
        // Below Froyo the stored value is forced to false, whatever is passed in.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            Editor e = mSettings.edit();
            e.putBoolean(MULTITOUCH_MODE, enabled);
            apply(e);
        }
        else {
            Editor e = mSettings.edit();
            e.putBoolean(MULTITOUCH_MODE, false);
            apply(e);
        }
    }

    public boolean soundIsEnabled() {
        return mSettings.getBoolean(SOUND_MODE,true);
    }

    public boolean vibrationIsEnabled() {
        return mSettings.getBoolean(VIBRATION_MODE,true);
    }

    public boolean multitouchIsEnabled() {
        return mSettings.getBoolean(MULTITOUCH_MODE, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO); // only enabled by default if phone is running Froyo or newer
    }

    public void setVibrationOn(boolean vibrationOn) {
        Editor e = mSettings.edit();
        e.putBoolean(VIBRATION_MODE,vibrationOn);
        apply(e);
    }

    public void toggleVibration() {
        if(vibrationIsEnabled()) {
            setVibrationOn(false);
        }
        else {
            setVibrationOn(true);
        }
    }

    public boolean isLevelsAvailableAtMarket() {
        return mSettings.getBoolean(LEVELS_TO_DOWNLOAD,false);
    }

    public int getMySeed() {
        // Generated lazily. If the draw itself is 0, this check is still true on the next call and
        // a new seed is drawn.
        if(sSeed == 0) {
            generateNewSeed();
        }
        return sSeed;
    }

    public static void generateNewSeed() {
        // Range is 0 to Integer.MAX_VALUE - 1. For example, Math.random() of 0.5 gives 1073741823.
        sSeed = (int) (Integer.MAX_VALUE * Math.random());
    }

    public static boolean isMaster(int remoteSeed) {
        // Compares against sSeed as it stands, so getMySeed should run first. Equal seeds make
        // neither side master. The result is kept for getIsMaster, which reads false until this
        // has been called.
        sIsMaster = (sSeed > remoteSeed);
        return sIsMaster;
    }

    public boolean getIsMaster() {
        return sIsMaster;
    }

    public int getGamesWon() {
        return mSettings.getInt(GAMES_WON, 0);
    }

    public int getGamesLost() {
        return mSettings.getInt(GAMES_LOST, 0);
    }

    public int getGamesPlayed() {
        return mSettings.getInt(GAMES_PLAYED, 0);
    }

    /**
     * Reads the same key as getGamesPlayed.
     */
    public int getGamesPlayer() {
        return mSettings.getInt(GAMES_PLAYED, 0);
    }

    public boolean showTutorial () {
        return mSettings.getBoolean(SHOW_TUTORIAL, true);
    }

    public void setShowTutorial (boolean show) {
        Editor e = mSettings.edit();
        e.putBoolean(SHOW_TUTORIAL, show);
        apply(e);
    }

    private void incrementGamesPlayed() {
        // Called only from incrementGamesWon and incrementGamesLost, so the played count rises
        // once per recorded result.
        int gamesPlayed = getGamesPlayed() + 1;
        Editor e = mSettings.edit();
        e.putInt(GAMES_PLAYED, gamesPlayed);
        apply(e);
    }

    public void incrementGamesWon() {
        // Won and played are written in two separate edits. For example, starting from 2 won and 5
        // played, a win leaves 3 and 6.
        int gamesWon = getGamesWon() + 1;
        Editor e = mSettings.edit();
        e.putInt(GAMES_WON,gamesWon);
        apply(e);
        incrementGamesPlayed();
    }

    public void incrementGamesLost() {
        int gamesLost = getGamesLost() + 1;
        Editor e = mSettings.edit();
        e.putInt(GAMES_LOST,gamesLost);
        apply(e);
        incrementGamesPlayed();
    }

    public boolean getPiracyMode () {
        return mSettings.getBoolean(PIRACY_MODE, false);
    }

    public void setPiracyMode (boolean mode) {
        Editor e = mSettings.edit();
        e.putBoolean(PIRACY_MODE, mode);
        apply(e);
    }
    
    public void saveLevelScore(String levelName, int score) {
        // Only the highest score is kept. A missing level reads 0, so a score of 0 or less is
        // never stored.
        int previousScore = getLevelScore(levelName);
        if(score > previousScore) {
            Editor e = mSettings.edit();
            e.putInt(levelName, score);
            apply(e);
        }
    }

    private void apply(Editor e) {
        // Editor.apply exists from Gingerbread on and writes in the background; older versions use
        // the blocking commit.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        }
        else {
            e.commit();
        }
    }

    public int getLevelScore(String levelName) {
        return mSettings.getInt(levelName, 0);
    }

    public PlayerInfoPacket getMyInfoPacket() {
        PlayerInfoPacket info = new PlayerInfoPacket();
        info.playerName = this.getPlayerName();
        info.gameVersion = LocalConfig.GAME_VERSION;
        info.seed = this.getMySeed();
        return info;
    }

    public String getRemotePlayerNameFromAddress(String address) {
        String playerName = "";
        PTDatabase PTdb = new PTDatabase(this.mContext);
        // Opens a new helper and connection on each call, and closes both before returning.
        SQLiteDatabase db = PTdb.getReadableDatabase();
        Cursor res = getRemotePlayerNameFromAddressCursor(db, address);
        // Exactly one matching row is needed; no rows, or duplicates for an address, give an empty
        // string. Column 1 is the name because the table is (address, name) and the query selects
        // all columns.
        if (res.getCount() == 1) {
            playerName = res.getString(1); //get name from that row/address
        }
        res.close();
        db.close();
        return playerName;
    }

    private Cursor getRemotePlayerNameFromAddressCursor(SQLiteDatabase db, String address) {
        Cursor res = db.rawQuery("SELECT * FROM "+PTDatabase.REMOTEPLAYERS_TABLE_NAME+" WHERE address  = ?",
                new String[] { address }); //using these placeholders protects against SQL injection :)
        // Moved to the first row so callers can read it directly when the count is positive.
        res.moveToFirst();
        return res;
    }

    public void setRemotePlayerName(String name, String address) {
        PTDatabase PTdb = new PTDatabase(this.mContext);
        SQLiteDatabase db = PTdb.getWritableDatabase();
        Cursor res = getRemotePlayerNameFromAddressCursor(db, address);
        // For an existing address, only the first row's name is compared, and the update rewrites
        // every row with that address. An unknown address gets a new row.
        if (res.getCount()>0) {
            String storedName = res.getString(1); //name column of the matching row
            if(!storedName.equals(name)) {
                ContentValues values = new ContentValues();
                values.put(PTDatabase.ADDRESS, address);
                values.put(PTDatabase.NAME, name);
                db.update(PTDatabase.REMOTEPLAYERS_TABLE_NAME, values, "address = ?", new String[] { address });
            }
        }
        else {
            ContentValues values = new ContentValues();
            values.put(PTDatabase.ADDRESS, address);
            values.put(PTDatabase.NAME, name);
            db.insert(PTDatabase.REMOTEPLAYERS_TABLE_NAME, "error", values);
        }
        res.close();
        db.close();
    }

    /**
     * The table has no key or unique constraint, so one row per address depends on
     * setRemotePlayerName checking before it inserts.
     */
    private static class PTDatabase extends SQLiteOpenHelper {

        private static final String ADDRESS = "address";
        private static final String NAME = "name";
        public static final String REMOTEPLAYERS_TABLE_NAME = "remote_players";
        private static final String REMOTEPLAYERS_TABLE_CREATE =
            "CREATE TABLE " + REMOTEPLAYERS_TABLE_NAME + " (" +
            ADDRESS + " TEXT, " +
            NAME +" TEXT);";
        private static final String DATABASE_NAME = "protanks.db";
        private static final int DATABASE_VERSION = 1;

        // Constructor
        public PTDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            log("onCreate, creating db.");
            db.execSQL(REMOTEPLAYERS_TABLE_CREATE);
        }

        /**
         * Empty, so raising DATABASE_VERSION would leave the existing schema and rows unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
