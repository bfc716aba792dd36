/*
 * Implements SharedPreferences as an in-memory ConcurrentHashMap of strings, persisted to one text
 * file. Instances are cached per file name, and each owns a HandlerThread. Its handler loads the
 * file once after construction (message 1) and rewrites the whole file after each commit or apply
 * (message 2). Entries are stored as key<:>value<gg>, and the typed getters and putters convert
 * values to and from strings. Map reads and changes run on the caller's thread while disk I/O runs
 * on the background thread.
 */
package app.storage;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.util.EngineLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ValueSharedPreferences implements SharedPreferences {

    private String dirPath;
    private String fileName;

    /**
     * The cache is keyed by file name alone, so a later getInstance call with the same name
     * returns the first instance and ignores its dirPath.
     */
    private static HashMap<String, ValueSharedPreferences> instances = new HashMap<String, ValueSharedPreferences>();

    /**
     * One editor is shared by every caller. Its puts change the live map at once instead of
     * staging a batch.
     */
    private ValueEditor editor;
    private ConcurrentHashMap<String, String> values;
    private HandlerThread ioThread;
    private IoHandler ioHandler;


    private ValueSharedPreferences(String dirPath, String fileName){
        this.fileName = fileName;
        this.dirPath = dirPath;
        editor = new ValueEditor();
        values = new ConcurrentHashMap<>();
        ioThread = new HandlerThread("value_sp");
        ioThread.start();
        ioHandler = new IoHandler(ioThread.getLooper());
        // Loading is asynchronous, so getters called right after construction may return defaults
        // until the load message has run.
        scheduleLoad();
    }



    /**
     * Serializes the map with toString, recreates the file (with its parent directories, mode
     * 0700), and writes the text as UTF-8. It returns true only if the write completed. Exceptions
     * are swallowed and give false.
     */
    private boolean writeToFile(){
        String value = this.toString();
        // With no entries the file is emptied, so cleared or removed entries do not load again.
        File dataFile = new File(dirPath + "/" + fileName);
        FileOutputStream fos = null;
        try{
            FileUtil.recreateFile(dataFile);
            fos = new FileOutputStream(dataFile);
            fos.write(value.getBytes("utf-8"));
            return true;
        }catch (Exception e){

        }finally {
            try{fos.close();}catch (Exception e){}
        }
        return false;
    }

    /**
     * Returns null when the directory is missing or the path is a directory. It creates an empty
     * file when none exists, and returns null if that creation did not leave a file behind.
     */
    private File openDataFile(){
        File dataDir = new File(dirPath);
        if (!dataDir.exists() || !dataDir.isDirectory()) {
            return null;
        }
        File dataFile = new File(dirPath + "/" + fileName);
        if(!dataFile.exists()){
            try{
                dataFile.createNewFile();
            }catch (Throwable e){
                EngineLog.error("ValueSharedPreferences", "load createNewFile e == " + e);
            }
        }

        if(dataFile.isDirectory()){
            return null;
        }
        if (!dataFile.exists()){
            return null;
        }
        return dataFile;
    }

    /**
     * Synchronizing on the class means two threads asking for the same name at once get the same
     * single instance.
     */
    public static synchronized ValueSharedPreferences getInstance(String dirPath, String fileName){
        ValueSharedPreferences preferences = instances.get(fileName);
        if(preferences == null){
            preferences = new ValueSharedPreferences(dirPath, fileName);
            instances.put(fileName, preferences);
        }
        return preferences;
    }

    /**
     * The load is posted in the constructor before any caller can reach commit. On the single
     * looper the file is therefore read before it is first rewritten.
     */
    private void scheduleLoad() {
        synchronized (this) {
            if(ioHandler != null){
                ioHandler.removeMessages(1);
                ioHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it as UTF-8. It splits the text on <gg>
     * into entries and each entry on <:>. For example, "a<:>1<gg>b<:>2<gg>" yields a=1 and b=2.
     * Pieces with fewer than two parts are skipped, and only the first two parts of a piece are
     * used.
     */
    private void loadFromFile(){
        File dataFile = openDataFile();
        if(dataFile == null){
            return;
        }
        FileInputStream fis = null;
        byte[] tempArray = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        int cnt = 0;
        String value = null;
        try{
            fis = new FileInputStream(dataFile);
            while ((cnt = fis.read(tempArray)) != -1){
                baos.write(tempArray, 0, cnt);
            }
            value = new String(baos.toByteArray(),"utf-8");
        }catch (Throwable e){
            EngineLog.error("ValueSharedPreferences", "load e == " + e);
        }finally {
            try{fis.close();}catch (Throwable e){}
        }
        if(value == null){
            return;
        }
        String[] valueItems = value.split("<gg>");
        for(String valueItem : valueItems){
            String[] items = valueItem.split("<:>");
            if(items.length >=2){
                // Keys put before the load ran keep their newer values.
                values.putIfAbsent(items[0], items[1]);
            }
        }
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized Editor edit() {
        return editor;
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the live backing map itself, so changes made through it show up in later reads
        // and writes.
        return values;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        // parseBoolean returns true only for "true", ignoring case, and returns false for any
        // other stored text.
        return Boolean.parseBoolean(getString(key, "" + defValue));
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        return Float.parseFloat(getString(key, "" + defValue));
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        // A stored value that is not an int, such as "1.5" from putFloat, makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getString(key, "" + defValue));
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        return Long.parseLong(getString(key, "" + defValue));
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        String value = values.get(key);
        if(value != null){
            return value;
        }
        return defValue;
    }

    @Override
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        throw new RuntimeException("unsuppored");
    }

    @Override
    public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new RuntimeException("unsuppored");
    }

    @Override
    public String toString() {
        // Entries follow the map's iteration order, which is not insertion order, so their order
        // in the file can vary. An empty map produces an empty string.
        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        Set<Map.Entry<String, String>> entrySet = values.entrySet();
        for(Map.Entry<String, String> entry : entrySet){
            String key = entry.getKey();
            String value = entry.getValue();
            buffer.append(key + "<:>");
            buffer.append(value + "<gg>");
        }
        return buffer.toString();
    }

    @Override
    public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new RuntimeException("unsuppored");
    }


    /**
     * Runs on ioThread. Because both message types share one looper, loads and writes run strictly
     * in the order they were posted, and unknown codes are ignored.
     */
    public class IoHandler extends Handler {

        public IoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Message 1: loads the file into the map.
                    loadFromFile();
                    break;
                case 2:
                    // Message 2: rewrites the file from the current map.
                    writeToFile();
                    break;
            }
        }
    }


    /**
     * Every put, remove and clear edits the shared map immediately under the instance lock. commit
     * only schedules persistence.
     */
    public class ValueEditor implements Editor {

        @Override
        public void apply() {
            commit();
        }

        @Override
        public Editor clear() {
            synchronized (ValueSharedPreferences.this) {
                values.clear();
                return editor;
            }
        }

        @Override
        public boolean commit() {
            synchronized (ValueSharedPreferences.this) {
                if(ioHandler != null){
                    ioHandler.removeMessages(2);
                    ioHandler.sendEmptyMessage(2);
                }
                return true;
            }
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putFloat(String key, float value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putInt(String key, int value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putLong(String key, long value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putString(String key, String value) {
            synchronized (ValueSharedPreferences.this) {
                // ConcurrentHashMap rejects null keys and values, so a null argument throws here.
                values.put(key, value);
                return editor;
            }
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            synchronized (ValueSharedPreferences.this) {
                throw new RuntimeException("unsuppored");
            }
        }

        @Override
        public Editor remove(String key) {
            synchronized (ValueSharedPreferences.this) {
                values.remove(key);
                return editor;
            }
        }

    }
}
