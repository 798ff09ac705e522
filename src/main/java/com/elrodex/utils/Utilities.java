/*
 * Static helpers that read and change state held in one shared object set through init, so init
 * must run before any method that touches g. They cover small string and number formatting, a
 * seven-bit text decoder, zip extraction and zip building for NFC beaming, stream and file
 * copying, Wi-Fi and NFC setup, toasts, notifications and broadcasts, and queries over match
 * lists, inspection rubrics and labelled match comments. The largest path is processGetUpdate,
 * which merges a server update into local state, stashes and restores judging topics through
 * deleteTopic and restoreTopic, and queues follow-up network requests. loadRubricFile picks rubric
 * text from a newer local file or a built-in resource.
 */
package com.elrodex.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrodex.gms.G;
import com.elrodex.gms.Login;
import com.elrodex.gms.MessageDialog;
import com.elrodex.gms.NetTask;
import com.elrodex.gms.NetUpdate;
import com.elrodex.gms.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utilities {

    /**
     * Shared object read by many methods here; it stays null until init is called, and toast,
     * alert, createZipFile and others dereference it without a check.
     */
    private static G g;

    public static void init(G g) {
        Utilities.g = g;
    }

    /**
     * Splits at the last occurrence of character c: "a.b.c" with '.' gives {"a.b", "c"}, and a
     * trailing separator gives an empty second part. With no separator the result has one element
     * holding the whole string, so callers must check the length before reading index 1.
     */
    public static String[] rsplit(String s, int c) {
        int i = s.lastIndexOf(c);
        String[] ss;
        if (i < 0) {
            ss = new String[]{s};
        } else {
            ss = new String[]{s.substring(0, i), s.length() > i ? s.substring(i + 1) : ""};
        }
        return ss;
    }

    /**
     * Puts j only before the second and later values, so {1, 2, 3} with "," gives "1,2,3" and an
     * empty array gives "".
     */
    public static String join(String j, int[] a) {
        String s = "";
        for (int i : a) {
            if (s.length() > 0)
                s += j;
            s += Integer.toString(i);
        }
        return s;
    }

    /**
     * Formats with one decimal in the default locale and drops a trailing ".0", so 3.0 becomes "3"
     * while 2.5 stays "2.5".
     */
    public static String toString(Float y) {
        String s = String.format(Locale.getDefault(), "%.1f", y);
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return s;
    }

    /**
     * Each character's byte supplies 7 bits, placed above any bits still pending, and every full 8
     * bits are emitted low byte first. For input bytes 0x01, 0x01: after the first, data is 1 with
     * 7 bits; the second ORs in 0x80, giving 0x81 with 14 bits, so 0x81 is emitted and 6 bits of
     * value 0 remain, which the tail step emits as a final 0x00.
     */
    public static byte[] b128decode(String s) {
        byte[] ss = {};
        ArrayList out = new ArrayList();
        try {
            // ISO-8859-1 maps each char to exactly one byte, which the 7-bit arithmetic relies on;
            // the charset is a standard one, so the exception path leaves ss empty only in theory.
            ss = s.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        int data = 0;
        int bits = 0;
        for (int in : ss) {
            data |= in << bits;
            bits += 7;
            if (bits >= 8) {
                out.add((byte)(data & 0xFF));
                data >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits below 8 still become one last byte, so n input characters yield 7n/8 bytes
        // rounded up: 2 characters give 2 bytes, 8 give 7.
        if (bits > 0) {
            out.add((byte)data);
        }
        ss = new byte[out.size()];
        int index=0;
        for (Object b : out) {
            ss[index++] = (Byte)b;
        }
        return ss;
    }

    /**
     * Extracts every entry of the zip stream under destDir and returns a fixed file name on
     * success, or null after any failure, which has already been reported through alert with id
     * 110 (at or above 100, so the warning icon). The finally block closes the zip stream even on
     * failure; files written before a failure stay on disk.
     */
    public static String unzipManual(String destDir, InputStream is) {
        String html = null;
        ZipInputStream zipIS = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[0x2000];

        File file = null;
        try {
            while ((ze = zipIS.getNextEntry()) != null) {
                file = new File(destDir, ze.getName());
                // reject entries that would be written outside destDir
                String destPath = new File(destDir).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Equality accepts destDir itself, and the added separator stops a sibling such as
                // "/data/out2" from passing as a prefix of "/data/out"; an entry like "../x"
                // resolves outside and aborts the whole extraction.
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator))
                    throw new IOException("Invalid zip entry: " + ze.getName());
                // Directory entries create themselves and file entries create their parent, since
                // a zip need not list parent directories before their files.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to make directory: " + dir.getAbsolutePath());
                if (ze.isDirectory()) continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zipIS.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
            // Set only after the loop finishes without error, so a null return tells callers the
            // extraction failed.
            html = "gameManual.htm";
        }
        catch (Exception e) {
            System.out.println("unzipManual: malformed zip game manual? " + e.getMessage());
            alert("Malformed Game manual received", 110);
        }
        finally {
            // we must always close the zip file.
            try { zipIS.close(); } catch(Exception e) {}
        }

        return html;
    }

    /**
     * Runs one inflate call into a 1024-byte buffer and returns just the bytes produced, so the
     * result holds at most 1024 bytes; malformed input leaves it null. end() frees the inflater's
     * native state in both cases.
     */
    public static byte[] unzip(byte[] bb) {
        byte[] bo = null;
        Inflater decompressor = new Inflater();
        decompressor.setInput(bb);
        byte[] buf = new byte[1024];
        try {
            int count = decompressor.inflate(buf);
            bo = new byte[count];
            System.arraycopy(buf, 0, bo, 0, count);
        } catch (DataFormatException de) {}
        decompressor.end();
        return bo;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which the
     * catch turns into false.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The secure setting holds the enabled listener component names in one string, so a substring
     * match on the package name counts the app as enabled. Otherwise the listener settings screen
     * is opened and a toast asks the user to enable it; the caller gets false and has to check
     * again after the user returns.
     */
    public static boolean checkNotificationEnabled(Activity activity) {
        String enabledListeners = Settings.Secure.getString(activity.getContentResolver(),
                "enabled_notification_listeners");
        String packageName = activity.getPackageName();
        boolean r = (enabledListeners != null && enabledListeners.contains(packageName));
        if (!r) {
            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            toast("Please enable Notification for GMS");
        }
        return r;
    }

    /**
     * A square display counts as not portrait, since only a strictly greater height returns true.
     */
    public static boolean isPortraitMode(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return  (height > width);
    }


    /**
     * On the main thread the toast is shown at once with g as context and a long duration; from
     * another thread it is posted to g.activity's UI thread with a short duration, since a Toast
     * must be created on a thread with a looper.
     */
    public static void toast(final String msg) {
        System.out.println("Toast: " + msg);
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Toast.makeText(g, msg, Toast.LENGTH_LONG).show();
        } else {
            g.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(g.activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * CLEAR_TOP brings an existing instance of c to the front and finishes the activities above it
     * instead of stacking a copy. A null position adds no extra; processGetUpdate passes a message
     * index string here.
     */
    public static void startActivity(Activity activity, Class<?> c, String position) {
        Intent intent = new Intent(activity, c);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (position != null) {
            intent.putExtra("com.elrodex.gms.extra.TEAM", position);
        }
        activity.startActivity(intent);
    }

    /**
     * The authority, the package name plus ".fileProvider", must equal the one declared for the
     * FileProvider in the manifest; FileProvider throws IllegalArgumentException for a file
     * outside its configured paths.
     */
    public static Uri getUri(Activity activity, File file) {
        String ftype = g.getApplicationContext().getPackageName() + ".fileProvider";
        return FileProvider.getUriForFile(activity, ftype, file);
    }

    /**
     * Created by getNfcAdapter and registered by ndefInitialize, so getNfcAdapter has to succeed
     * first or ndefInitialize does nothing.
     */
    private static Beamer beamer;

    /**
     * Supplies the file Android Beam sends: each beam request builds a fresh zip of state and
     * notes through createZipFile and hands its file URI to NFC.
     */
    @TargetApi(16)
    public static class Beamer implements NfcAdapter.CreateBeamUrisCallback, NfcAdapter.OnNdefPushCompleteCallback {

        /**
         * The last zip built for a beam, kept so deleteBeamFile can remove it.
         */
        File zipFile = null;

        // Defined in NfcAdapter.CreateBeamUrisCallback interface
        @Override
        public Uri[] createBeamUris(NfcEvent event) {
            zipFile = Utilities.createZipFile();
            // Nothing is beamed when the zip could not be built.
            if (zipFile == null)
                return null;
            // Readable by every user id (owner-only is false) so the system NFC service, running
            // as another user, can open the file.
            zipFile.setReadable(true, false);
            return new Uri[]{Uri.fromFile(zipFile)};
        }

        // Defined in NfcAdapter.OnNdefPushCompleteCallback interface
        @Override
        public void onNdefPushComplete(NfcEvent event) {
            System.out.println("onNdefPushComplete: event=" + event);
        }

        /**
         * Expects a zip left by createBeamUris; it deletes the file and clears the field so the
         * next beam builds a new one.
         */
        public void deleteBeamFile() {
            zipFile.delete();
            zipFile = null;
        }
    }

    /**
     * Returns the default adapter only on API 16 or later with the NFC feature present, and along
     * the way prompts the user to turn NFC on and creates the Beamer. Any exception, including one
     * from checkNfcEnabled when the adapter is null, is swallowed and null returned, and then no
     * Beamer is created.
     */
    public static NfcAdapter getNfcAdapter(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                if (activity.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_NFC)) {
                    NfcAdapter nfcAdapter = NfcAdapter
                            .getDefaultAdapter(activity);
                    System.out.println("Utilities: getNfcAdapter: " + nfcAdapter);
                    checkNfcEnabled(nfcAdapter, activity);
                    beamer = new Beamer();
                    return nfcAdapter;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @TargetApi(16)
    public static boolean checkNfcEnabled(NfcAdapter nfcAdapter, Activity activity) {
        boolean r;
        // Both NFC and NDEF push must be on; the assignment inside the test keeps the combined
        // result for the return value.
        if (!(r = nfcAdapter.isEnabled() && nfcAdapter.isNdefPushEnabled())) {
            toast("Please turn on NFC and Android Beam");
            // ACTION_NFC_SETTINGS exists from API 17; older versions get the general wireless
            // settings screen.
            String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.ACTION_NFC_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS;
            activity.startActivity(new Intent(action));
        }
        return r;
    }

    /**
     * Registers the Beamer with g.nfcAdapter for this activity; both g.nfcAdapter and beamer must
     * be set beforehand or nothing happens, and registration errors are ignored.
     */
    @TargetApi(16)
    public static void ndefInitialize(Activity activity) {
        if (g != null && g.nfcAdapter != null) {
            if (beamer != null) {
                try {
                    g.nfcAdapter.setBeamPushUrisCallback(beamer, activity);
                    g.nfcAdapter.setOnNdefPushCompleteCallback(beamer, activity);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds state.zip in g.userDirName holding a freshly written state.txt plus the existing
     * media files of the current user's notes, overwriting any earlier state.zip. On any exception
     * it returns null, and the Beamer then sends nothing; the state file is deleted only after
     * zipping succeeds.
     */
    public static File createZipFile() {
        byte[] buffer = new byte[2048];
        File stateFile, zipFile;
        ArrayList<String> filenames;
        try
        {
            // state.txt lives in the cache dir and is recreated on each call; g.writePitGame fills
            // it and the writer is closed before zipping so every buffered byte reaches the file.
            stateFile = new File(g.getCacheDir(), "state.txt");
            stateFile.createNewFile();

            FileOutputStream out = new FileOutputStream(stateFile);
            OutputStreamWriter ow = new OutputStreamWriter(out);
            BufferedWriter writer = new BufferedWriter(ow);
            g.writePitGame(writer);
            writer.close();

            filenames = new ArrayList<>();
            filenames.add(stateFile.getAbsolutePath());

            for (String teamNum : g.noteListMap.keySet()) {
                G.Team team = g.teamList.findTeam(teamNum);
                for (G.Note note : g.noteListMap.get(team.teamNum)) {
                    // Only notes whose userId equals g.userName, ignoring case, count, and of
                    // those only Picture, Video or Draw notes whose file exists.
                    if (g.userName.equalsIgnoreCase(note.userId)) {
                        File f = note.file();
                        if (f.exists() && ("Picture".equals(note.type) ||
                                           "Video".equals(note.type) ||
                                           "Draw".equals(note.type))) {
                            String filename = f.getAbsolutePath();
                            // Two notes pointing at one file would otherwise add it twice, and a
                            // repeated entry name makes putNextEntry throw a ZipException.
                            if (!filenames.contains(filename)) {
                                filenames.add(filename);
                            }
                        }
                    }
                }
            }

            zipFile = new File(g.userDirName, "state.zip");
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));

            for (String filename : filenames) {
                System.out.println("createZipFile: " + filename);
                FileInputStream fi = new FileInputStream(filename);
                BufferedInputStream bin = new BufferedInputStream(fi, 2048);
                // The entry name is the text after the last "/", so entries are stored flat
                // without their directories.
                ZipEntry entry = new ZipEntry(
                        filename.substring(filename.lastIndexOf("/") + 1));
                zipOut.putNextEntry(entry);
                int count = 0;
                while ((count = bin.read(buffer, 0, 2048)) != -1)
                {
                    zipOut.write(buffer, 0, count);
                }
                bin.close();
            }

            // Closing writes the zip's central directory; the archive is only complete after this.
            zipOut.close();
            stateFile.delete();
            return zipFile;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies at most fsize bytes into filepath, creating parent directories and truncating an
     * existing file, and returns the bytes written. Each read asks for no more than the remaining
     * count, so no byte past fsize is consumed: fsize 10000 reads 4096, 4096, then 1808. An early
     * end of stream stops with a smaller return; inStream stays open for the caller.
     */
    public static int copyStreamToFile(String filepath, InputStream inStream, int fsize) throws IOException {
        File f = new File(filepath);
        File dir = f.getParentFile();
        if (!dir.exists()) dir.mkdirs();
        if (!f.exists()) f.createNewFile();
        byte[] buffer = new byte[4096];
        int transferred = 0;
        try (FileOutputStream outStream = new FileOutputStream(f)) {
            while (fsize > 0) {
                int bufsize = buffer.length > fsize ? fsize : buffer.length;
                int r = inStream.read(buffer, 0, bufsize);
                if (r <= 0) break;
                transferred += r;
                fsize -= r;
                outStream.write(buffer, 0, r);
            }
            outStream.flush();
        }
        return transferred;
    }

    // copy file to output stream
    public static int copyFileToStream(File file, OutputStream outStream) throws IOException {
        byte[] buffer = new byte[4096];
        int transferred = 0;
        try (FileInputStream inStream = new FileInputStream(file)) {
            while (true) {
                int r = inStream.read(buffer);
                if (r < 0) break;
                outStream.write(buffer, 0, r);
                transferred += r;
            }
        }
        return transferred;
    }

    /**
     * Joins a WPA network with the given passphrase: Wi-Fi is turned on, the current link dropped,
     * a saved network with the same SSID updated on API 21 and later or a new one added, then
     * enabled and reconnected.
     */
    @SuppressWarnings("deprecation")
    public static void setWiFi(String SSID, String KEY, Context context) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects string SSIDs and ASCII passphrases wrapped in double quotes;
        // unquoted values are read as hex.
        wifiConfig.SSID = "\"" + SSID + "\"";
        wifiConfig.preSharedKey = "\"" + KEY + "\"";

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        wifiManager.disconnect();

        int netId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration wc : configuredNetworks) {
                    if (wc.SSID.equals(wifiConfig.SSID)) {  //already configured (names are stored quoted), update it
                        wifiConfig.networkId = wc.networkId;
                        // updateNetwork returns -1 on failure, which leaves netId negative so
                        // addNetwork below runs instead.
                        netId = wifiManager.updateNetwork(wifiConfig);
                    }
                }
            }
        }

        if (netId < 0) {
            netId = wifiManager.addNetwork(wifiConfig);
        }
        // Passing true disables every other saved network so the device attaches to this one.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    /**
     * Counts rubric lines containing "?" whose response, keyed by the line's index as a string, is
     * missing or is neither "OK" nor "N/A". With rubrics {"Size?", "Note", "Weight?"} and
     * responses {"0":"OK"}, index 2 is pending and the result is 1. A null response map gives 0.
     */
    public static int countPending(G.Inspection inspection) {
        int count = 0;
        for (int i=0; i<g.inspectorRubrics.size(); i++) {
            if (g.inspectorRubrics.get(i).indexOf("?") >= 0) {
                if (inspection.inspectorResponses != null) {
                    String j = Integer.toString(i);
                    String response = inspection.inspectorResponses.get(j);
                    if (response == null || (!response.equals("OK") && !response.equals("N/A"))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns the number one greater: "0" gives "1". A non-numeric string throws
     * NumberFormatException.
     */
    public static String externalRepresentation(String rank) {
        int r = Integer.parseInt(rank) + 1;
        return Integer.toString(r);
    }

    /**
     * Shows a thumbnail for a file under the notes directory, using a cached PNG in
     * notes/thumbnails when it decodes, otherwise building one (a micro-kind video frame, or a
     * centered 96 by 96 crop of the image) and caching it. Returns false and shows the warning
     * drawable when the file is missing or no bitmap can be made.
     */
    public static boolean setThumbnail(String filename, ImageView imageView, boolean isVideo) {
        Bitmap imageBitmap = null;
        System.out.println("setThumbnail: " + filename);

        File notesDir = new File(g.userDirName + "/notes");
        File mediaFile = new File(notesDir, filename);
        if (mediaFile.exists() && !mediaFile.isDirectory()) {
            File thumbDir = new File(notesDir, "thumbnails");
            File thumbFile = new File(thumbDir, filename);
            String mediaFilePath = mediaFile.getAbsolutePath();
            // A missing or unreadable cached thumbnail decodes to null, which triggers
            // regeneration below.
            imageBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
            if (imageBitmap == null) {
                if (isVideo)
                    imageBitmap = ThumbnailUtils.createVideoThumbnail(mediaFilePath,
                        MediaStore.Images.Thumbnails.MICRO_KIND);
                else {
                    Bitmap imageBitmap0 = BitmapFactory.decodeFile(mediaFilePath);
                    if (imageBitmap0 != null)
                        imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap0, 96, 96);
                }
                // Failures while writing the cache are only logged; the new bitmap is still shown.
                if (imageBitmap != null) {
                    FileOutputStream outputStream = null;
                    try {
                        thumbDir.mkdirs();
                        if (!thumbFile.exists()) thumbFile.createNewFile();
                        outputStream = new FileOutputStream(thumbFile);
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } catch (Exception e) {
                        System.out.println("setThumbnail: Exception " + e);
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap);
            return true;
        }

        System.out.println("setThumbnail: file not found " + filename);
        imageView.setImageResource(R.drawable.warning);
        return false;
    }

    /**
     * Returns the first note for the team whose text begins with "Compliance signature", skipping
     * notes whose fileName is "Deleted"; null when none matches or the team has no note list.
     */
    public static G.Note getComplianceSignatureNote(String teamNum) {
        G.NoteList noteList;
        noteList = g.noteListMap.find(teamNum);
        if (noteList != null) {
            for (G.Note note : noteList) {
                if (note.text.startsWith("Compliance signature") && !note.fileName.equals("Deleted")) {
                    return note;
                }
            }
        }
        return null;
    }

    /**
     * Collects up to n indexes into matchList, from start onward, of matches whose first time does
     * not end in "X"; those marked matches are skipped the same way by getMatchList and
     * insertMatchInList. With entries 2 and 3 marked, start 1 and n 3 give {1, 4, 5} when the list
     * is long enough.
     */
    public static ArrayList<Integer> getQueuingMatches(G.MatchList matchList, int start, int n) {
        ArrayList<Integer> queuingMatches = new ArrayList<>();
        int i = start;
        while (i < matchList.size() && queuingMatches.size() < n) {
            if (!matchList.get(i).times[0].endsWith("X")) queuingMatches.add(i);
            i++;
        }
        return queuingMatches;
    }

    /**
     * Index of the first unmarked match at or after startMatch, or -1 when none remains.
     */
    public static int getNextMatchNumber(G.MatchList matchList, int startMatch) {
        int r = -1;
        ArrayList<Integer> l = getQueuingMatches(matchList, startMatch, 1);
        if (l.size() == 1) r = l.get(0);
        return r;
    }

    /**
     * Returns a new list without the marked matches; the source list is unchanged and the copy
     * holds the same Match objects.
     */
    public static G.MatchList getMatchList(G.MatchList matchList) {
        G.MatchList tmp = g.new MatchList();
        for (G.Match m : matchList) if (!m.times[0].endsWith("X")) tmp.add(m);
        return tmp;
    }

    /**
     * Filters the stored list for the named phase; the no-argument form below uses the current
     * phase.
     */
    public static G.MatchList getMatchList(String phase) {
        return getMatchList(g.game.results.get(phase));
    }

    public static G.MatchList getMatchList() {
        return getMatchList(g.game.currentPhase);
    }

    /**
     * Inserts match after the first nmatches unmarked matches; marked ones do not count. For
     * nmatches 2 and the list A, Bx, C, D, A and C bring the count to zero at index 3, so match
     * goes before D. If the list runs out first, or is empty, match is appended; after an insert i
     * is below the new size, so the tail check cannot add it twice.
     */
    public static void insertMatchInList(int nmatches, G.Match match, G.MatchList matchList) {
        int i = 0;
        while (i < matchList.size()) {
            if (nmatches == 0) {
                matchList.add(i, match);
                break;
            }
            if (!matchList.get(i).times[0].endsWith("X")) nmatches--;
            i++;
        }
        if (i == matchList.size()) {
            matchList.add(match);
        }
    }

    /**
     * Finds the first index after matchNumber whose alliance contains team, or -1; marked matches
     * are not skipped here.
     */
    public static int nextMatchForTeam(G.Team team, int matchNumber,
                                       G.MatchList matchList) {
        int nextMatch = -1;
        for (int i=matchNumber+1; i<matchList.size(); i++) {
            G.Match m = matchList.get(i);
            if (m.alliance.contains(team)) {
                nextMatch = i;
                break;
            }
        }
        return nextMatch;
    }

    /**
     * Returns 1 when any comment is "label:value" with a matching label and, unless value is null,
     * a matching value; otherwise 0. Splitting at the first colon lets the value contain colons,
     * and one comment array adds at most 1 to countLabel.
     */
    private static int findlabel(String label, String value, String[] comments) {
        int cnt = 0;
        for (String comment : comments) {
            if (comment.length() > 0) {
                String[] parts = comment.split(":", 2);
                if (parts.length > 1) {
                    if (parts[0].equals(label)) {
                        if (value == null || parts[1].equals(value)) {
                            cnt = 1;
                            break;
                        }
                    }
                }
            }
        }
        return cnt;
    }

    /**
     * Counts comment arrays holding the label across every phase in g.game.results. Each match's
     * comments[i] belongs to the team at alliance position i, so with a team number only that
     * team's arrays count, and a position beyond the alliance size never matches; a null team
     * counts every position.
     */
    public static int countLabel(String label, String value, String teamNum) {
        int cnt = 0;
        for (G.MatchList matchList : g.game.results.values()) {
            for (G.Match match : matchList) {
                for (int i=0; i<match.comments.length; i++) {
                    boolean found = teamNum == null;
                    if (!found) {
                        found = i < match.alliance.size() &&
                                         teamNum.equals(match.alliance.get(i).teamNum);
                    }
                    if (found) cnt += findlabel(label, value, match.comments[i]);
                }
            }
        }
        return cnt;
    }

    /**
     * Adds the value of the first "name:value" comment, skipping "ERASED", to the rubric:
     * values[0] holds the running sum, values[1] the count, and maxValue and minValue the
     * extremes. A value that is not a number makes parseFloat throw NumberFormatException out of
     * countCounter.
     */
    private static boolean findCounter(String name, String[] comments, G.Rubric rubric) {
        boolean found = false;
        for (String comment : comments) {
            if (comment.length() > 0) {
                String[] parts = comment.split(":", 2);
                if (parts.length > 1) {
                    if (parts[0].equals(name)) {
                        if (!parts[1].equals("ERASED")) {
                            float v = Float.parseFloat(parts[1]);
                            rubric.values[0] += v;
                            rubric.values[1] += 1;
                            if (rubric.maxValue < v) rubric.maxValue = v;
                            if (rubric.minValue > v) rubric.minValue = v;
                            found = true;
                            break;
                        }
                    }

                }
            }
        }
        return found;
    }

    /**
     * Averages the counter over every matching comment array, accumulating into whatever the
     * rubric passed in already holds. Values 3 and 5 give a sum of 8, a count of 2 and a result of
     * 4. With no values found the result is 0 and both extremes are reset to 0.
     */
    public static float countCounter(String name, String teamNum, G.Rubric rubric) {
        for (G.MatchList matchList : g.game.results.values()) {
            for (G.Match match : matchList) {
                for (int i=0; i<match.comments.length; i++) {
                    boolean found = teamNum == null;
                    if (!found) {
                        found = i < match.alliance.size() &&
                                         teamNum.equals(match.alliance.get(i).teamNum);
                    }
                    if (found && findCounter(name, match.comments[i], rubric)) {
                        System.out.println("countCounter: " + teamNum + " match " + match.matchId + " i=" + i);
                    }
                }
            }
        }
        float avg;
        if (rubric.values[1] != 0)
            avg = rubric.values[0] / rubric.values[1];
        else {
            avg = 0;
            rubric.maxValue = 0;
            rubric.minValue = 0;
        }
        return avg;
    }

    /**
     * True when the team has an interview in the first assignment of the selected period; later
     * assignments are not consulted, and an empty list gives false.
     */
    public static boolean checkTeamAssignment(String teamNum) {
        G.Team team = g.teamList.findTeam(teamNum);
        G.AssignmentList assignments = g.game.periods.periods[g.game.selectedPeriod].assignments;
        return assignments.size() > 0 && assignments.get(0).findInterview(team) != null;
    }

    /**
     * Saves a topic that has responses or a rating into g.game.deletedTopics under award name, a
     * tab and team number, so restoreTopic can put it back if the server lists it again. An
     * existing stash takes the new rating only when it is positive, and merges responses with the
     * new ones winning on equal keys.
     */
    private static void deleteTopic(G.Team team, G.Topic topic) {
        if (topic.responses.size() > 0 || topic.rating > 0) {
            String key = topic.award.awardName + "\t" + team.teamNum;
            G.Topic t = g.game.deletedTopics.get(key);
            if (t == null) {
                g.game.deletedTopics.put(key, topic);
            } else {
                if (topic.rating > 0) t.rating = topic.rating;
                t.responses.putAll(topic.responses);
            }
        }
    }

    /**
     * Copies a stashed positive rating and the stashed responses into a topic the server has just
     * added, then drops the stash entry so it is used once.
     */
    private static void restoreTopic(G.Team team, G.Topic topic) {
        String key = topic.award.awardName + "\t" + team.teamNum;
        G.Topic t = g.game.deletedTopics.get(key);
        if (t != null) {
            if (t.rating > 0) topic.rating = t.rating;
            topic.responses.putAll(t.responses);
            g.game.deletedTopics.remove(key);
        }
    }

    /**
     * Applies a server update in order: event info, match phase and list, rankings, judging
     * assignments, inspections, messages and notes, then, with notify set, queues requests for a
     * changed manual, pit data and user groups. It does nothing before registration, and stops
     * after an alert when the server names another event, leaving local state untouched.
     */
    public static void processGetUpdate(G.GetUpdatePDU gp, boolean notify) {

        if (g.password.length() == 0) {
            // not yet registered
            return;
        }
        // game info
        if (!g.eventInfo.eventName.equals(gp.eventInfo.eventName)) {
            alert("Event changed on server to " + gp.eventInfo.eventName, 1);
            return;
        }

        // turn on/off auto update
        if (!g.eventInfo.autoUpdate() && gp.eventInfo.autoUpdate()) {
            // The update service is started or stopped only when the server flips the auto-update
            // flag relative to the local one.
            g.startService(new Intent(g, NetUpdate.class));
        }
        if (g.eventInfo.autoUpdate() && !gp.eventInfo.autoUpdate()) {
            g.stopService(new Intent(g, NetUpdate.class));
        }

        g.eventInfo.copy(gp.eventInfo);

        // match info
        if (!g.game.currentPhase.equals(gp.currentPhase)) {
            // A phase change snaps the view back to the current match.
            g.game.currentPhase = gp.currentPhase;
            g.game.viewingCurrentMatch = true;
        }
        g.game.timeOffset = gp.timeOffset;
        g.game.currentMatch = gp.currentMatch;
        if (g.game.viewingCurrentMatch) {
            g.game.viewingMatch = g.game.currentMatch;
        }
        G.MatchList matchList = g.game.results.get(g.game.currentPhase);
        matchList.update(gp.matchList);
        g.eventInfo.versions.matchList = gp.eventInfo.versions.matchList;

        // rankings
        if (g.eventInfo.versions.rankings != gp.eventInfo.versions.rankings) {
            g.rankings = gp.rankings;
            g.eventInfo.versions.rankings = gp.eventInfo.versions.rankings;
        }

        // assignments
        for (int i = 0; i < G.PeriodList.maxPeriods; i++) {
            G.Period period = g.game.periods.periods[i];
            G.Period p = gp.periods.periods[i];
            period.periodName = p.periodName;
            period.locked = p.locked;
            period.awardInitialInterviews = p.awardInitialInterviews;
            period.awardReinterviews = p.awardReinterviews;
            period.timeRemaining = p.timeRemaining;
            // Both sides get at least one assignment so get(0) below cannot fail; only the first
            // assignment of each period is synced.
            if (period.assignments.size() == 0) period.assignments.add(g.new Assignment());
            if (p.assignments.size() == 0) p.assignments.add(g.new Assignment());
            G.Assignment a = period.assignments.get(0);
            G.Assignment pa = p.assignments.get(0);
            a.judgeGroup = pa.judgeGroup;

            // sync but merge so topic deletions / restores are handled gracefully
            // first check & delete missing
            G.Interview interview;
            // Interviews the server no longer lists are gathered first and removed in a separate
            // loop rather than while iterating a.interviews, and each of their topics is stashed
            // by deleteTopic.
            G.InterviewList lp = g.new InterviewList();
            for (G.Interview i0 : a.interviews) {
                interview = pa.interviews.findInterviewByTeam(i0.team, false);
                if (interview == null) lp.add(i0);
            }
            for (G.Interview i0 : lp) {
                a.interviews.remove(i0);
                for (G.Topic topic : i0.topics) {
                    deleteTopic(i0.team, topic);
                }
            }
            // second pass - add new and copy over topic info
            for (G.Interview i2 : pa.interviews) {
                // New interviews are taken from the server object as is, with stashed topic data
                // restored. For known ones the state is copied, topics the server dropped are
                // stashed and removed, new topics are restored, and kept topics get only nominated
                // and rubrics overwritten, so local ratings and responses survive.
                interview = a.interviews.findInterviewByTeam(i2.team, false);
                if (interview == null) {
                    // new interview
                    a.interviews.add(i2);
                    for (G.Topic t2 : i2.topics) {
                        restoreTopic(i2.team, t2);
                    }
                } else {
                    interview.state = i2.state;
                    G.TopicList tp = g.new TopicList();
                    for (G.Topic topic : interview.topics) {
                        G.Topic t2 = i2.topics.findTopicByAwardName(topic.award.awardName);
                        if (t2 == null) tp.add(topic);
                    }
                    for (G.Topic topic : tp) {
                        interview.topics.remove(topic);
                        deleteTopic(interview.team, topic);
                    }
                    for (G.Topic t2 : i2.topics) {
                        G.Topic topic = interview.topics.findTopicByAwardName(t2.award.awardName);
                        if (topic == null) {
                            interview.topics.add(t2);
                            restoreTopic(interview.team, t2);
                        } else {
                            topic.nominated = t2.nominated;
                            topic.rubrics = t2.rubrics;
                        }
                    }
                }
            }
        }
        g.eventInfo.versions.assignments = gp.eventInfo.versions.assignments;

        g.game.currentPeriod = gp.currentPeriod;
        g.currentState = gp.currentState;

        // inspection info
        g.inspectionMap.putAll(gp.inspectionMap);
        g.inspectionQueue = gp.inspectionQueue;
        // The queue was read against the old inspections; point it at the ones just merged
        for (int i = 0; i < g.inspectionQueue.size(); i++) {
            g.inspectionQueue.set(i, g.inspectionMap.find(g.inspectionQueue.get(i).team));
        }
        g.eventInfo.versions.inspectionList = gp.eventInfo.versions.inspectionList;
        // Inspectors track which inspections name them as currentRI: a newly named one is added
        // and raises an alert with id 1, and one now held by someone else is dropped from
        // g.assignedInspections.
        int role = Role.RobotInspector | Role.LeadRobotInspector;
        if (g.role.test(role)) {
            for (G.Inspection inspection : g.inspectionMap.values()) {
                String teamNum = inspection.team.teamNum;
                boolean found = g.assignedInspections.contains(teamNum);
                if (inspection.currentRI.equals(g.userName)) {
                    if (!found) {
                        g.assignedInspections.add(teamNum);
                        alert("New assignment received: " + teamNum, 1);
                    }
                }
                else {
                    if (found) g.assignedInspections.remove(teamNum);
                }
            }
        }
        else if (g.role.test(Role.Judge | Role.JudgeAssistant | Role.JudgeAdvisor | Role.MatchObserver)) {
        }

        // message info
        int nmsgs = 0;
        // Messages are walked from last to first and appended in that order; the user's own
        // messages, matched ignoring case, are stored but not counted. For a text message with
        // playOnArrival, the index just appended is passed to MessageDialog; an audio message
        // queues a getMsgFile request at position 0.
        for (int i=gp.messageList.size()-1; i>=0; i--) {
            G.Message msg = gp.messageList.get(i);
            g.messageList.add(msg);
            if (!msg.sender.userID.equalsIgnoreCase(g.userName)) {
                nmsgs++;
                if (notify) {
                    if (g.playOnArrival) {
                        if (msg.type.equals("text")) {
                            String j = Integer.toString(g.messageList.size() - 1);
                            startActivity(g.activity, MessageDialog.class, j);
                        } else if (msg.type.equals("audio")) {
                            NetTask.NetRequest req = new NetTask.NetRequest("getMsgFile", msg.filename);
                            req.insert(0);
                        }
                    }
                }
            }
        }
        // The count alert fires only when messages are not already being played on arrival.
        if (nmsgs > 0) {
            if (g.alertOnArrival && !g.playOnArrival) {
                alert(nmsgs + " new message(s)", 0);
            }
        }
        g.eventInfo.versions.messageList = gp.eventInfo.versions.messageList;

        // notes
        for (String tn : gp.noteListMap.keySet()) {
            // Incoming notes are merged into the team's local list, which is created and stored
            // first when the team had none.
            G.NoteList notes = gp.noteListMap.get(tn);
            G.NoteList l = g.noteListMap.get(tn);
            if (l == null) {
                l = g.new NoteList();
                g.noteListMap.put(tn, l);
            }
            l.merge(notes);
        }
        g.eventInfo.versions.noteList = gp.eventInfo.versions.noteList;

        if (notify) {
            // new game manual?
            if (gp.eventInfo.versions.gameManual != 0) {
                // Each fetch is queued at the front only when the server version is nonzero and
                // differs from the local one; user lists and message groups share one request,
                // sent only in online login mode.
                if (gp.eventInfo.versions.gameManual != g.eventInfo.versions.gameManual) {
                    NetTask.NetRequest req = new NetTask.NetRequest("getGameManual");
                    req.insert(0);
                }
            }

            // new pit admin messages?
            if (gp.eventInfo.versions.pitAdminMsgList != 0) {
                if (gp.eventInfo.versions.pitAdminMsgList != g.eventInfo.versions.pitAdminMsgList) {
                    NetTask.NetRequest req = new NetTask.NetRequest("getPitAdminMsgs");
                    req.insert(0);
                }
            }

            // new pit map
            if (gp.eventInfo.versions.pitMapXYList != 0) {
                if (gp.eventInfo.versions.pitMapXYList != g.eventInfo.versions.pitMapXYList) {
                    NetTask.NetRequest req = new NetTask.NetRequest("getPitMapXY");
                    req.insert(0);
                }
            }

            // new user list or message groups?
            if (g.loginMode == G.loginOnline) {
                if ((gp.eventInfo.versions.userList != 0 && gp.eventInfo.versions.userList != g.eventInfo.versions.userList)
                        || (gp.eventInfo.versions.msgGroupList != 0 && gp.eventInfo.versions.msgGroupList != g.eventInfo.versions.msgGroupList)) {
                    NetTask.NetRequest req = new NetTask.NetRequest("getUserGroups");
                    req.insert(0);
                }
            }
        }
    }

    /**
     * A nonzero code broadcasts function with obj as data when obj is a String, empty otherwise,
     * and returns. Code 0 is the error path: a response message containing "auth:" opens the login
     * screen, any other broadcasts "Error" with the function name; then the error is logged and,
     * if enabled, raised through alert with G.errNetwork.
     */
    public static void processRetVal(int code, String function, Object obj) {

        if (code != 0) {
            String data = "";
            if (obj != null && obj instanceof String) {
                data = (String)obj;
            }
            sendNotify(function, data);
            return;
        }
        if (g.responseMsg.indexOf("auth:") >= 0) {
            startActivity(g.activity, Login.class, null);
        } else {
            sendNotify("Error", function);
        }
        String s = function + " " + g.responseCode + " " + g.responseMsg;
        System.out.println("NetTask: error: " + s);
        if (g.alertOnError) {
            alert(s, G.errNetwork);
        }
    }

    /**
     * The id selects both notification slot and icon: ids under 100 use the alarm icon, others the
     * warning icon, and a later alert with the same id replaces the earlier one. With
     * vibrateOnAlert the text is also toasted, the device vibrates for one second and the
     * notification uses default sound, vibration and lights.
     */
    @SuppressLint("NewApi")
    public static void alert(final String text, int id) {

        int defaults = 0;
        if (g.vibrateOnAlert) {
            toast(text);
            ((Vibrator) g.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
            defaults |= Notification.DEFAULT_ALL;
        }
        int resid = id < 100 ? R.drawable.ic_action_alarms : R.drawable.ic_action_warning;
        Intent i = new Intent();
        PendingIntent p = PendingIntent.getActivity(g, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // build notification
        Notification n = new NotificationCompat.Builder(g.activity, "GMSalert")
                .setContentTitle("GMS")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(resid)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(p)
                .build();
        // From API 26 a notification needs a channel with the id given to the builder; creating a
        // channel whose id already exists keeps its importance, so the call can repeat on each
        // alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("GMSalert",
                    "GMS alert",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("GMS Alert");
            g.notificationManager.createNotificationChannel(channel);
        }
        g.notificationManager.notify(id, n);
    }

    /**
     * The action ends in the function name, so receivers register per function; the name and data
     * also travel as extras.
     */
    public static void sendNotify(String function, String data) {
        Intent intent = new Intent("com.elrodex.gms.NOTIFICATION."+function);
        intent.putExtra("Function", function);
        intent.putExtra("Data", data);
        g.sendBroadcast(intent);
        System.out.println("sendNotify: sending broadcast: " + function);
    }

    /**
     * Asks NetTask for a refresh after delay only when auto update is off; with it on, nothing is
     * requested here.
     */
    public static void refreshUpdate(int delay) {
        System.out.println("Utilities:refreshUpdate: auto=" + g.eventInfo.autoUpdate());
        if (!g.eventInfo.autoUpdate()) {
            NetTask.refreshUpdate(delay);
        }
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory; a plain file is
     * simply deleted.
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            for (String child : dir.list()) {
                deleteDir(new File(dir, child));
            }
        }
        dir.delete();
    }

    /**
     * Removes every subdirectory tree of dir but keeps the files directly inside it.
     */
    public static void deleteSubdirs(File dir) {
        for (String child : dir.list()) {
            File subdir = new File(dir, child);
            if (subdir.isDirectory()) deleteDir(subdir);
        }
    }

    /**
     * Creates g.homeDirName along with any missing parents.
     */
    public static void initAppDirectory() {
        File d = new File(g.homeDirName);
        if (!d.exists()) {
            d.mkdirs();
        }
    }

    /**
     * Loads rubric lines for the pit resource or, otherwise, match rubrics, where the FTA role
     * swaps in the FTA resource and file name. A file of that name in g.homeDirName wins when its
     * modification time in seconds is newer than the stored version, which then becomes that time;
     * otherwise the built-in resource is read with version 0, but only if no rubrics are held.
     * When neither applies, the held rubrics and version are written back unchanged.
     */
    public static void loadRubricFile(int resid) {
        String filename;
        BufferedReader reader = null;
        InputStream inputStream;
        int version;
        G.Rubrics rubrics;

        if (resid == R.raw.pit_rubrics) {
            // inspector rubrics
            filename = "pit_rubrics.txt";
            version = g.eventInfo.versions.inspectorRubrics;
            rubrics = g.inspectorRubrics;
        }
        else {
            if (g.role.test(Role.FTA)) {
                filename = "fta_rubrics.txt";
                resid = R.raw.fta_rubrics;
            }
            else {
                filename = "match_rubrics.txt";
            }
            version = g.eventInfo.versions.matchRubrics;
            // Match rubrics loaded for a different role count as absent, forcing a reload; the
            // role in effect is recorded after loading.
            if (g.role.test(g.matchRubricsRole)) {
                rubrics = g.matchRubrics;
            }
            else {
                rubrics = null;
            }
        }

        try {
            File file = new File(g.homeDirName, filename);
            if (file.exists() && !file.isDirectory()) {
                // Stored version 1000 and a file modified at 1200 seconds give a read and version
                // 1200; a later call with the same file finds 1200 not newer and keeps the rubrics
                // in memory.
                int modifiedTime = (int) (file.lastModified() / 1000);
                if (modifiedTime > version) {
                    FileReader fileReader = new FileReader(file);
                    reader = new BufferedReader(fileReader);
                    version = modifiedTime;
                    System.out.println("loadRubricFile: read from file " + filename);
                }
            }
            if (reader == null && (rubrics == null || rubrics.size() == 0)) {
                inputStream = g.getResources().openRawResource(resid);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                version = 0;
                System.out.println("loadRubricFile: load builtin " + filename);
            }
            if (reader != null) {
                rubrics = g.new Rubrics();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line is trimmed and kept, blank ones included, so list positions
                    // follow line order; countPending uses these positions as response keys.
                    rubrics.add(line.trim());
                }
            }
            if (resid == R.raw.pit_rubrics) {
                // inspector rubrics
                g.eventInfo.versions.inspectorRubrics = version;
                g.inspectorRubrics = rubrics;
            }
            else {
                g.eventInfo.versions.matchRubrics = version;
                g.matchRubrics = rubrics;
                g.matchRubricsRole = g.role.role;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether it wraps the file or the resource; an error while
            // reading is only logged, and the previously held rubrics stay in place.
            if (reader != null) try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
