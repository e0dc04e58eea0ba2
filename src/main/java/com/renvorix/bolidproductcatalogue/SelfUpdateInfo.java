/*
 * Holds the catalogue's update manifest, which lists update files, categories, category sets and
 * version info, together with the MD5 string that identifies it. An instance is built in one of
 * two ways. From the network, it downloads update.json over HTTPS and then the published
 * update.json.md5. Locally, it reads the copies of both that save() wrote into the app files
 * directory. The nested types are both LoganSquare JSON objects and Parcelables, so each
 * writeToParcel must write its fields in exactly the order its Parcel constructor reads them. The
 * user's choice of categories is kept separately in SharedPreferences and merged back through
 * applyCategories.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonIgnore;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.bluelinelabs.logansquare.annotation.OnJsonParseComplete;

import app.http.HttpRequester;
import app.http.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelfUpdateInfo implements Parcelable, Cloneable {
    /**
     * This value is appended to the files directory to give the local path, and it is also the URL
     * path on the server. The MD5 companion file appends ".md5" to it.
     */
    public static final String INTERNAL_UPDATE_FILENAME = "/update.json";
    /**
     * The server address for both downloads. It is set by the network constructor or restored from
     * a parcel, and left unset by the Context constructor.
     */
    private String host;
    private int port;

    private UpdateData data;
    /**
     * Identifies the manifest for change checks. After a download it holds the server's published
     * MD5; after a local load it holds the saved .md5 file.
     */
    private String md5 = null;

    /**
     * A lazy index from id to category, built by getCategories. It is not parcelled and never
     * rebuilt.
     */
    private SparseArray<UpdateCategory> categoryCache = null;

    /**
     * Turns the files directory, and the directory plus the relative path, into canonical form,
     * which folds ".." segments and symbolic links. The target is accepted only if it equals the
     * base or lies below it. Example: with base /data/files, "/a/b.pdf" resolves to
     * /data/files/a/b.pdf and passes, while "/../x" resolves to /data/x and fails. The separator
     * is added to the prefix so that a sibling directory whose name merely starts with the base
     * name does not match. Any IOException counts as outside.
     */
    private static boolean isInsideFilesDirectory(String relative) {
        try {
            String base = new File(String.valueOf(Catalogueapp.getFilesDirectory())).getCanonicalPath();
            String target = new File(Catalogueapp.getFilesDirectory() + relative).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }
        catch(IOException e) {
            return false;
        }
    }

    /**
     * The root of the manifest.
     */
    @JsonObject
    public static class UpdateData implements Parcelable {
        @JsonField
        public UpdateInfo info;
        @JsonField
        public UpdateCategory[] categories;
        @JsonField
        public UpdateCategorySet[] sets;
        @JsonField
        public HashMap<String, UpdateFile> files;

        /**
         * The defaults keep every field non-null, so JSON that omits a field still leaves empty
         * arrays and an empty map. JSON null for these fields does set them to null through the
         * mapper.
         */
        public UpdateData() {
            info = new UpdateInfo();
            categories = new UpdateCategory[0];
            sets = new UpdateCategorySet[0];
            files = new HashMap<>();
        }

        /**
         * Compares only info and files and ignores categories and sets. hashCode sums the same two
         * hashes, so it stays consistent with this method.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o)
                return true;
            if(o == null)
                return false;
            if(!(o instanceof UpdateData))
                return false;
            UpdateData lhs = (UpdateData)o;
            if(!info.equals(lhs.info))
                return false;
            if(!files.equals(lhs.files))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            int r = info.hashCode();
            r += files.hashCode();
            return r;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Runs after the mapper has read every field. It removes entries whose key fails
         * isInsideFilesDirectory, then sets each remaining file's clientPath to its map key, so
         * any clientpath given in the JSON is discarded. Removal goes through the iterator,
         * because removing from the map directly inside this loop would throw
         * ConcurrentModificationException.
         */
        @OnJsonParseComplete
        void fillFilePaths() {
            Iterator<Map.Entry<String, UpdateFile>> it = files.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, UpdateFile> e = it.next();
                if(!isInsideFilesDirectory(e.getKey())) {
                    it.remove();
                    continue;
                }
                e.getValue().clientPath = e.getKey();
            }
        }

        public static final Parcelable.Creator<UpdateData> CREATOR
                = new Parcelable.Creator<UpdateData>() {
            public UpdateData createFromParcel(Parcel in) {
                return new UpdateData(in);
            }

            public UpdateData[] newArray(int size) {
                return new UpdateData[size];
            }
        };

        /**
         * Only the map's values are written. The Parcel constructor rebuilds the keys from each
         * file's clientPath, which fillFilePaths made equal to the key. The order info, sets,
         * categories, files must match the reading constructor.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(info, flags);
            dest.writeTypedArray(sets, flags);
            dest.writeTypedArray(categories, flags);
            UpdateFile[] files_arr = new UpdateFile[files.size()];
            dest.writeTypedArray(files.values().toArray(files_arr), flags);
        }

        protected UpdateData(Parcel in) {
            info = in.readParcelable(UpdateInfo.class.getClassLoader());
            sets = in.createTypedArray(UpdateCategorySet.CREATOR);
            categories = in.createTypedArray(UpdateCategory.CREATOR);
            UpdateFile[] files_array = in.createTypedArray(UpdateFile.CREATOR);
            files = new HashMap<>(files_array.length);
            for(UpdateFile f : files_array) {
                files.put(f.clientPath, f);
            }
        }
        /**
         * Copies the saved checked flag onto each category that is neither required nor hidden,
         * but only when its id is found in states and its set is unchanged. Example: saved id 5 in
         * set 1 is checked, and the new manifest has id 5 in set 1, so it becomes checked. If the
         * manifest now puts id 5 in set 0, the saved choice is ignored and the manifest value
         * stays. The field is assigned directly, bypassing setChecked.
         */
        private void updateCategoryStates(SparseArray<UpdateCategory> states) {
            for(UpdateCategory cat : categories) {
                if(!cat.required && !cat.hidden) {
                    UpdateCategory s = states.get(cat.id);
                    if(s != null && cat.set == s.set)
                        cat.checked = s.checked;
                }
            }
        }
    };

    /**
     * The manifest's version, date string and change notes. The non-null defaults matter because
     * equals and hashCode call methods on date and changes.
     */
    @JsonObject
    public static class UpdateInfo implements Parcelable {
        @JsonField
        int version = 0;
        /**
         * getDate parses this field. The default has no zone offset, so it does not fit that
         * pattern and getDate returns the epoch.
         */
        @JsonField
        String date = "1970-01-01T00:00:00";
        @JsonField
        String changes = "";

        public UpdateInfo() { }

        @Override
        public boolean equals(Object o) {
            if(this == o)
                return true;
            if(o == null)
                return false;
            if(!(o instanceof UpdateInfo))
                return false;
            UpdateInfo lhs = (UpdateInfo)o;
            if(version != lhs.version)
                return false;
            if(!date.equals(lhs.date))
                return false;
            if(!changes.equals(lhs.changes))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int r = version;
            r += date.hashCode();
            r += changes.hashCode();
            return r;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<UpdateInfo> CREATOR
                = new Parcelable.Creator<UpdateInfo>() {
            public UpdateInfo createFromParcel(Parcel in) {
                return new UpdateInfo(in);
            }

            public UpdateInfo[] newArray(int size) {
                return new UpdateInfo[size];
            }
        };

        /**
         * Written in the order version, date, changes, which the Parcel constructor reads back in
         * the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(version);
            dest.writeString(date);
            dest.writeString(changes);
        }

        protected UpdateInfo(Parcel in) {
            version = in.readInt();
            date = in.readString();
            changes = in.readString();
        }
    }

    @JsonObject
    public static class UpdateCategorySet implements Parcelable, Cloneable {
        @JsonField
        public int id;
        @JsonField
        public String name;

        @JsonIgnore
        public static final int SET_PRODUCTS = 1;
        @JsonIgnore
        public static final int SET_GENERAL = 0;

        protected UpdateCategorySet() {
            id = SET_GENERAL; // Default.
            name = null;
        }

        /**
         * Reads the list stored under SAVED_SETS as JSON. If nothing is stored, it returns an
         * empty mutable list. Malformed JSON surfaces as an IOException thrown by the Jackson
         * parser.
         */
        public static List<UpdateCategorySet> loadSets(Context context) throws IOException {
            List<UpdateCategorySet> set_cache;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String set_str = sp.getString("SAVED_SETS", null);

            if(set_str == null) {
                set_cache = new ArrayList<UpdateCategorySet>();
            }
            else {
                set_cache = LoganSquare.parseList(set_str, UpdateCategorySet.class);
            }

            return set_cache;
        }

        /**
         * Serializes the whole array as a JSON list under SAVED_SETS, replacing what was there.
         * apply() writes to disk asynchronously, but a later loadSets in the same process sees the
         * new value from the in-memory preferences.
         */
        public static void saveSets(UpdateCategorySet[] sets, Context context) throws IOException {
            String set_str = LoganSquare.serialize(Arrays.asList(sets), UpdateCategorySet.class);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("SAVED_SETS", set_str);
            editor.apply();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);

        }

        protected UpdateCategorySet(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
        }

        public static final Creator<UpdateCategorySet> CREATOR
                = new Creator<UpdateCategorySet>() {
            @Override
            public UpdateCategorySet createFromParcel(Parcel source) {
                return new UpdateCategorySet(source);
            }

            @Override
            public UpdateCategorySet[] newArray(int size) {
                return new UpdateCategorySet[size];
            }
        };

    }

    @JsonObject
    public static class UpdateCategory implements Parcelable, Cloneable {
        @JsonField
        public String name = "";
        @JsonField
        public int id = -1;
        @JsonField
        public boolean required = false;
        @JsonField
        public boolean hidden = false;
        /**
         * The stored choice only. isChecked combines it with required, and setChecked pins it to
         * true for required or hidden categories.
         */
        @JsonField
        private boolean checked;
        /**
         * Index of the set this category belongs to. isAllCategoriesChecked uses it directly as an
         * array index.
         */
        @JsonField
        private int set = UpdateCategorySet.SET_GENERAL;

        @JsonIgnore
        final static public int CATEGORY_ARCHIVE = 1;
        @JsonIgnore
        final static public int CATEGORY_CERTIFICATES = 2;
        @JsonIgnore
        final static public int CATEGORY_ENGLISH = 3;
        @JsonIgnore
        final static public int CATEGORY_BOOKLETS = 4;
        @JsonIgnore
        final static public int CATEGORY_NORMATIVES = 5;
        @JsonIgnore
        final static public int CATEGORY_DOCUMENTS = 6;
        @JsonIgnore
        final static public int CATEGORY_DB = 7;
        @JsonIgnore
        final static public int CATEGORY_GENERAL = 8;
        @JsonIgnore
        final static public int CATEGORY_TAG_OFFSET = 1000;

        public UpdateCategory() { }

        /**
         * Rebuilds the saved user choices as a SparseArray keyed by id. If the stored list repeats
         * an id, append behaves like put and the later entry wins.
         */
        public static SparseArray<UpdateCategory> loadCategories(Context context) throws IOException {
            List<UpdateCategory> cache;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String cats_str = sp.getString("SAVED_CATEGORIES", null);

            if(cats_str == null) {
                cache = new ArrayList<UpdateCategory>();
            }
            else {
                cache = LoganSquare.parseList(cats_str, UpdateCategory.class);
            }

            SparseArray<UpdateCategory> result = new SparseArray<>(cache.size());
            for(UpdateCategory cat : cache)
                result.append(cat.id, cat);
            return result;
        }

        /**
         * Flattens the SparseArray into a list in ascending key order and stores it under
         * SAVED_CATEGORIES in the same JSON list form that loadCategories reads.
         */
        public static void saveCategories(SparseArray<UpdateCategory> cats, Context context) throws IOException {
            List<UpdateCategory> cache = new ArrayList<>(cats.size());
            for(int i=0; i<cats.size(); i++)
                cache.add(cats.valueAt(i));
            String cats_str = LoganSquare.serialize(cache, UpdateCategory.class);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("SAVED_CATEGORIES", cats_str);
            editor.apply();
        }

        /**
         * A required category counts as checked even when its own flag is false. A hidden category
         * relies on setChecked having set the flag.
         */
        public boolean isChecked() {
            return checked || required;
        }

        public int getSet() {
            return set;
        }

        @Override
        public String toString() {
            return "[" + String.valueOf(id) + "] " + name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Packs the three booleans into one byte: required = 1, hidden = 2, checked = 4. For
         * example, a category that is required and checked writes 5. The set index is narrowed to
         * one byte, so only values from -128 to 127 come back unchanged.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(id);
            byte bitmap = 0;
            if(required)
                bitmap += 0x1;
            if(hidden)
                bitmap += 0x2;
            if(checked)
                bitmap += 0x4;
            dest.writeByte(bitmap);
            dest.writeByte((byte)set);
        }

        public void setSet(int s) {
            set = s;
        }

        /**
         * For a required or hidden category, value is ignored and the flag stays true.
         */
        public void setChecked(boolean value) {
            if(required || hidden)
                checked = true;
            else
                checked = value;
        }

        protected UpdateCategory(Parcel in) {
            name = in.readString();
            id = in.readInt();

            // Decodes the flag byte written by writeToParcel. For example, 5 gives required and
            // checked but not hidden.
            byte bitmap = in.readByte();
            required = (bitmap & 0x1) > 0;
            hidden = (bitmap & 0x2) > 0;
            checked = (bitmap & 0x4) > 0;

            set = in.readByte();
        }

        public static final Creator<UpdateCategory> CREATOR = new Creator<UpdateCategory>() {
            @Override
            public UpdateCategory createFromParcel(Parcel source) {
                return new UpdateCategory(source);
            }

            @Override
            public UpdateCategory[] newArray(int size) {
                return new UpdateCategory[size];
            }
        };
    };

    @JsonObject
    public static class UpdateFile implements Parcelable {
        @JsonField
        public int version = 0;
        @JsonField
        public String md5 = "";
        @JsonField
        public int size = 0;
        @JsonField
        public String filename = null;
        /**
         * Appended directly to Catalogueapp.getFilesDirectory() to form the local path. After
         * parsing, the files map key overwrites it.
         */
        @JsonField
        public String clientPath = null;
        @JsonField
        public int[] categories = new int[0];

        public UpdateFile() { }

        /**
         * Returns true if any of the file's category ids maps to a required category in the given
         * index. Ids missing from the index are ignored, and a file with no categories returns
         * false.
         */
        public boolean hasRequiredCategory(SparseArray<UpdateCategory> categories) {
            for(int ci : this.categories) {
                UpdateCategory uc = categories.get(ci);
                if(uc != null && uc.required)
                    return true;
            }
            return false;
        }

        /**
         * Rejects a path that resolves outside the files directory before touching the file
         * system, so only files below that directory can report as present.
         */
        public boolean existsLocally() {
            if(!isInsideFilesDirectory(clientPath))
                return false;
            File file = new File(Catalogueapp.getFilesDirectory() + clientPath);
            return file.exists();
        }

        @Override
        public boolean equals(Object o) {
            if(this == o)
                return true;
            if(o == null)
                return false;
            // Uses an exact class comparison rather than instanceof, so a subclass instance never
            // equals an UpdateFile. Category ids must match in the same order.
            if(UpdateFile.class != o.getClass())
                return false;

            UpdateFile other = (UpdateFile)o;
            if(version != other.version)
                return false;
            if(clientPath == null) {
                if(other.clientPath != null)
                    return false;
            }
            else if(!clientPath.equals(other.clientPath)) {
                return false;
            }

            if(md5 == null) {
                if(other.md5 != null)
                    return false;
            }
            else if(!md5.equals(other.md5)) {
                return false;
            }

            if(filename == null) {
                if(other.filename != null)
                    return false;
            }
            else if(!filename.equals(other.filename)) {
                return false;
            }

            if(size != other.size) {
                return false;
            }
            if(categories.length != other.categories.length) {
                return false;
            }
            for(int i=0; i<categories.length; ++i) {
                if(categories[i] != other.categories[i])
                    return false;
            }
            return true;
        }

        /**
         * Hashes only the number of category ids, not the ids themselves. Objects that are equal
         * have equal arrays and therefore the same count, so the equals/hashCode contract holds.
         */
        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + ((clientPath == null) ? 0 : clientPath.hashCode());
            result = 31 * result + ((md5 == null) ? 0 : md5.hashCode());
            result = 31 * result + categories.length;
            result = 31 * result + ((filename == null) ? 0 : filename.hashCode());
            result = 31 * result + size;
            result = 31 * result + version;
            return result;
        }

        /**
         * set_probes tracks each set: -1 means none of the file's categories is in that set, 0
         * means found but none checked so far, and 1 means at least one is checked. A 1 is never
         * overwritten. The result is true only if no set ends at 0, and a file without categories
         * returns false. Example: categories [3, 5] both in set 0, with 3 unchecked and 5 checked.
         * Probe 0 goes to 0 and then 1, so the result is true. Ids absent from all_categories are
         * ignored.
         */
        public boolean isAllCategoriesChecked(SparseArray<UpdateCategory> all_categories, int set_count) {
            if(categories.length == 0)
                return false;
            int[] set_probes = new int[set_count];
            for(int i=0; i<set_count; i++)
                set_probes[i] = -1;
            for(int i=0; i<categories.length; i++)
            {
                UpdateCategory category = all_categories.get(categories[i]);
                if(category == null)
                    continue;
                if(set_probes[category.set] == 1)
                    continue;
                set_probes[category.set] = category.isChecked() ? 1 : 0;
            }
            for(int i=0; i<set_count; i++)
            {
                if(set_probes[i] == 0)
                    return false;
            }
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Strings are written as UTF-8 byte arrays in the order version, size, md5, filename,
         * clientPath, then categories, and the Parcel constructor reads them in that order.
         * getBytes with a charset name declares a checked exception, so it is rethrown as an
         * unchecked one.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            try {
                dest.writeInt(version);
                dest.writeInt(size);
                dest.writeByteArray(md5.getBytes("UTF-8"));
                dest.writeByteArray(filename.getBytes("UTF-8"));
                dest.writeByteArray(clientPath.getBytes("UTF-8"));
                dest.writeIntArray(categories);
            }
            catch(Exception e) {
                throw new RuntimeException("Encoding!", e);
            }
        }

        public static final Parcelable.Creator<UpdateFile> CREATOR
                = new Parcelable.Creator<UpdateFile>() {
            public UpdateFile createFromParcel(Parcel in) {
                return new UpdateFile(in);
            }

            public UpdateFile[] newArray(int size) {
                return new UpdateFile[size];
            }
        };

        protected UpdateFile(Parcel in) {
            try {
                version = in.readInt();
                size = in.readInt();
                byte[] bfield = in.createByteArray();
                md5 = new String(bfield, "UTF-8");
                bfield = in.createByteArray();
                filename = new String(bfield, "UTF-8");
                bfield = in.createByteArray();
                clientPath = new String(bfield, "UTF-8");

                categories = in.createIntArray();
            }
            catch(java.io.UnsupportedEncodingException e) {
                throw new RuntimeException("Encoding!", e);
            }
        }
    }

    /**
     * Fetches update.json.md5 over HTTPS from host:port and returns the body decoded as US-ASCII.
     * The buffer is sized from Content-Length. If the length is unknown (-1), 32 bytes are used,
     * which is the length of an MD5 hex string.
     */
    public static String downloadMd5(String host, int port) throws HttpRequester.ProxyAuthException, IOException {
        URI md5_uri;
        try {
            md5_uri = new URI("https", null, host, port, INTERNAL_UPDATE_FILENAME + ".md5", null, null);
        }
        catch(URISyntaxException e) {
            throw new IOException();
        }
        URL md5_url = md5_uri.toURL();
        int length = -1;
        int read = -2;
        byte[] md5_obuffer = null;
        {
            HttpRequester.ResponseStream is = null;
            try {
                is = HttpRequester.fetchStream(md5_url, true);
                length = (int)is.contentLength();
                if(length == -1)
                    length = 32; // Один фиг меньше быть не может!
                md5_obuffer = new byte[length];
                // The body may come in several chunks.
                read = 0;
                // Keeps reading until the buffer is full or the stream ends. Any short body makes
                // the check below throw. For example, a declared length of 32 with only 20 bytes
                // received leaves read at 20.
                for(int n; read < length && (n = is.read(md5_obuffer, read, length - read)) > 0; )
                    read += n;
            }
            catch(InterruptedException e) {
                // If fetching is interrupted before the read loop, read keeps its starting value
                // of -2, which never equals length, so the check below throws.
                e.printStackTrace();
            }
            finally {
                if(is != null) {
                    try {
                        is.close();
                    }
                    catch(IOException ignore) { }
                }
            }
        }
        if(read != length) {
            throw new IOException("Unexpected end of stream");
        }
        // StandardCharsets exists only from API 19 (KITKAT), so older devices look up the charset
        // by name.
        Charset charset = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? StandardCharsets.US_ASCII : Charset.forName("US-ASCII");
        return new String(md5_obuffer, 0, md5_obuffer.length, charset);
    }

    /**
     * A failure while reading or parsing update.json propagates, and the Context constructor then
     * falls back to an empty manifest with md5 still null. The .md5 file is read separately, and a
     * failure there does not fail the load.
     */
    private void loadLocalData() throws IOException {
        File local_info = new File(Catalogueapp.getFilesDirectory() + INTERNAL_UPDATE_FILENAME);

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(local_info);

            byte[] ibuffer = new byte[(int)local_info.length()];

            fis.read(ibuffer);

            parseData(ibuffer);
        }
        finally {
            if(fis != null) {
                try {
                    fis.close();
                }
                catch (Exception ignore) {
                }
            }
        }

        fis = null;
        try {
            local_info = new File(Catalogueapp.getFilesDirectory() + INTERNAL_UPDATE_FILENAME + ".md5");
            fis = new FileInputStream(local_info);

            // 32 bytes is the length of an MD5 hex string, as save() writes it.
            byte[] ibuffer = new byte[32];
            fis.read(ibuffer, 0, ibuffer.length);
            Charset charset = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? StandardCharsets.US_ASCII : Charset.forName("US-ASCII");
            md5 = new String(ibuffer, charset);
        }
        catch(Exception ignore) {
            // If the .md5 file is missing or unreadable, md5 falls back to the value Catalogueapp
            // reports for the current manifest.
            md5 = Catalogueapp.getCurrentUpdateXmlMd5();
        }
        finally {
            if(fis != null) {
                try {
                    fis.close();
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Parsing ends by running fillFilePaths, so data never holds file entries whose key points
     * outside the files directory.
     */
    private void parseData(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        this.data = LoganSquare.parse(bais, UpdateData.class);
    }

    public static final Parcelable.Creator<SelfUpdateInfo> CREATOR
            = new Parcelable.Creator<SelfUpdateInfo>() {
        public SelfUpdateInfo createFromParcel(Parcel in) {
            return new SelfUpdateInfo(in);
        }

        public SelfUpdateInfo[] newArray(int size) {
            return new SelfUpdateInfo[size];
        }
    };

    /**
     * Streams update.json into memory while a DigestInputStream computes the MD5 of the same
     * bytes, so no second pass is needed. The body is parsed only after all streams are closed.
     * The buffer starts at 3 MiB and grows if needed.
     */
    private void downloadUpdateJson() throws HttpRequester.RequestException, IOException {
        URI upd_uri;
        try {
            upd_uri = new URI("https", null, host, port, INTERNAL_UPDATE_FILENAME, null, null);
        }
        catch(URISyntaxException e) {
            throw new HttpRequester.RequestException("Поблема при загрузке update.json", e);
        }
        URL upd_url = upd_uri.toURL();

        ByteArrayOutputStream os = new ByteArrayOutputStream(3*1024*1024); // 3 Мб

        HttpRequester.ResponseStream is = null;
        DigestInputStream dis = null;
        BufferedInputStream bis = null;
        try {
            is = HttpRequester.fetchStream(upd_url, true);
            bis = new BufferedInputStream(is);
            dis = new DigestInputStream(bis, MessageDigest.getInstance("MD5"));
            IoUtils.copy(dis, os, null);
            byte[] digest = dis.getMessageDigest().digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Formats each digest byte as two lowercase hex digits. A negative byte such as -1
                // prints as "ff", so the 16-byte digest gives a 32-character string.
                sb.append(String.format("%02x", b));
            }
            // The network constructor later replaces this locally computed digest with the
            // server's published MD5.
            md5 = sb.toString();
        }
        catch(IoUtils.WrappedIoException e) {
            throw new HttpRequester.RequestException("Поблема при загрузке update.json", e);
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch(InterruptedException e) {
            // Restores the interrupt flag before converting to InterruptedIOException, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Загрузка update.json прервана");
        }
        finally {
            // Closes the outermost wrapper first. Each close is attempted even if an earlier one
            // fails.
            if(dis != null)
                try {
                    dis.close();
                }
                catch(Exception ignore) { }
            if(bis != null)
                try {
                    bis.close();
                }
                catch(Exception ignore) { }
            if(is != null)
                try {
                    is.close();
                }
                catch(Exception ignore) { }
        }

        // A parse failure propagates as an IOException.
        parseData(os.toByteArray());
    }

    private String fetchRemoteMd5() throws HttpRequester.ProxyAuthException, IOException {
        return downloadMd5(host, port);
    }

    /**
     * Merges saved user choices into this manifest's categories. Only optional, visible categories
     * whose set is unchanged are affected.
     */
    public void applyCategories(SparseArray<UpdateCategory> states) {
        data.updateCategoryStates(states);
    }

    /**
     * Null-safe: two nulls match, and a single null never does.
     */
    public boolean matchesMd5(String other_md5) {
        return md5 == null ? other_md5 == null : md5.equals(other_md5);
    }

    /**
     * False when the server's update.json.md5 no longer matches this update, or can't be read.
     */
    public boolean isValid() {
        // Every failure, including network errors and proxy authentication, counts as invalid
        // instead of propagating.
        try {
            return this.matchesMd5(fetchRemoteMd5());
        }
        catch(Exception e) {
            return false;
        }
    }

    public String getChanges() { return data.info.changes; }

    /**
     * Equality depends only on data; md5, host and port are ignored. hashCode follows the same
     * rule.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;
        if(o == null)
            return false;
        if(SelfUpdateInfo.class != o.getClass())
            return false;

        SelfUpdateInfo lhs = (SelfUpdateInfo)o;
        if(!data.equals(lhs.data))
            return false;
        return true;
    }

    public Date getDate()
    {
        // The zone field requires an offset after the seconds. A date without one, like the
        // UpdateInfo default, cannot be parsed and yields the epoch.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        try {
            return df.parse(data.info.date);
        }
        catch (ParseException e) {
            return new Date(0);
        }
    }

    public Collection<UpdateFile> getFiles()
    {
        // Returns the map's live values view, so removing through it changes the manifest.
        return data.files.values();
    }

    public String getMd5()
    {
        return md5;
    }

    @Override
    public int hashCode() {
        if(data == null)
            return 0;
        return data.hashCode();
    }

    /**
     * Built once from data.categories. If ids repeat, the later category wins, because append
     * falls back to put. data is assigned only during construction, so the cache does not go
     * stale.
     */
    public SparseArray<UpdateCategory> getCategories()
    {
        if(categoryCache != null)
            return categoryCache;
        categoryCache = new SparseArray<>(data.categories.length);
        for(int i=0; i<data.categories.length; i++) {
            categoryCache.append(data.categories[i].id, data.categories[i]);
        }
        return categoryCache;
    }

    public UpdateCategorySet[] getCategorySets() {
        // Returns the manifest's own array, not a copy.
        return data.sets;
    }

    public int getVersion() {
        return data.info.version;
    }

    /**
     * Writes data as JSON to update.json, then the md5 string to update.json.md5, the same two
     * files loadLocalData reads. If the first write throws, the second file is not written.
     */
    public void save() throws IOException {
        File data_file = new File(Catalogueapp.getFilesDirectory() + INTERNAL_UPDATE_FILENAME);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(data_file);
            LoganSquare.serialize(this.data, fos);
        }
        finally {
            if(fos != null) {
                try {
                    fos.close();
                }
                catch(Exception ignore) { }
            }
        }

        File md5_file = new File(Catalogueapp.getFilesDirectory() + INTERNAL_UPDATE_FILENAME + ".md5");
        fos = null;
        try {
            fos = new FileOutputStream(md5_file);
            Charset charset = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? StandardCharsets.US_ASCII : Charset.forName("US-ASCII");
            fos.write(this.md5.getBytes(charset));
        }
        finally {
            if(fos != null) {
                try {
                    fos.close();
                }
                catch(Exception ignore) { }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order data, md5, host, port must match the Parcel constructor. categoryCache is not
        // written and is rebuilt on demand.
        dest.writeParcelable(data, flags);
        dest.writeString(md5);
        dest.writeString(host);
        dest.writeInt(port);
    }

    private SelfUpdateInfo(Parcel in) {
        data = in.readParcelable(UpdateData.class.getClassLoader());
        md5 = in.readString();
        host = in.readString();
        port = in.readInt();
    }

    /**
     * Downloads the manifest first, then fetches the server's MD5, which replaces the digest
     * computed during the download. An IOException from either step, including
     * InterruptedIOException, is rethrown as RequestException.
     */
    public SelfUpdateInfo(String s_host, int s_port) throws HttpRequester.RequestException {
        host = s_host;
        port = s_port;

        try {
            downloadUpdateJson();
            md5 = fetchRemoteMd5();
        }
        catch(IOException e) {
            throw new HttpRequester.RequestException("Не удалось получить SelfUpdateInfo по сети", e);
        }
    }

    /**
     * Loads the saved manifest. On any failure it starts with an empty UpdateData, leaving md5 as
     * loadLocalData set it, possibly null. host and port stay null and 0.
     */
    public SelfUpdateInfo(Context context) {
        try {
            loadLocalData();
        }
        catch(Exception e) {
            data = new UpdateData();
        }
    }

    /**
     * If the entry exists, updates its version and returns true. If it is missing and version is
     * nonzero, adds a file keyed and named by client_path with an empty md5, and returns false. If
     * it is missing and version is 0, changes nothing and returns false.
     */
    public boolean setFileVersion(String client_path, int version) {
        UpdateFile f = data.files.get(client_path);
        if(f != null) {
            f.version = version;
            return true;
        }
        else if(version != 0) {
            f = new UpdateFile();
            f.version = version;
            f.filename = client_path;
            f.clientPath = client_path;
            f.md5 = "";
            data.files.put(client_path, f);
        }
        return false;
    }

    /**
     * Returns -1 when there is no file map or no entry for filename, which callers can tell apart
     * from a stored version of 0.
     */
    public int getFileVersion(String filename) {
        if(data.files == null)
            return -1;
        if(!data.files.containsKey(filename))
            return -1;
        return data.files.get(filename).version;
    }

    /**
     * Returns false when the file is not listed. Otherwise it returns true unless every set
     * touched by the file has a checked category, using the manifest's set count. A listed file
     * with no categories always reports true.
     */
    public boolean needsFileUpdate(String filename, SparseArray<UpdateCategory> checked_categories) {
        if(data.files == null)
            return false;
        if(!data.files.containsKey(filename))
            return false;

        return !data.files.get(filename).isAllCategoriesChecked(checked_categories, data.sets.length);
    }
}
