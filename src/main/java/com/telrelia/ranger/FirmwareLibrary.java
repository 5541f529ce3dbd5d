/*
 * Keeps a firmware zip in the server data directory, whose "properties" entry holds the library
 * version, the description, a folder per family ("family.<id>"), an upgrade method per family and
 * per-firmware versions. An upgrade is copied to a staged file, validated and renamed over the
 * current library. Readers of the shared ZipFile are reference-counted under one lock, so a switch
 * requested while images are open is deferred until the last reader releases. The loaded
 * properties are swapped in whole, and every openFirmware result must be released with
 * closeFirmware.
 */
package com.telrelia.ranger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Firmware library - zip file of firmware images, indexed by family
 */
public class FirmwareLibrary {
    private static final String FIRMWARELIB_NAME = "firmware.zip";
    /**
     * A new library sits under this name until it validates and is renamed over FIRMWARELIB_NAME.
     */
    private static final String NEW_FIRMWARELIB_NAME = "firmware.zip.1";
    /**
     * Guards open_cnt, pending_new, open_lib and fwlib_prop; switchToNewLibrary and doClose
     * re-enter it, which Java monitors allow.
     */
    private static Object sync = new Object();
    /**
     * Number of current holders of open_lib: the zip is opened when the count goes from 0 to 1 and
     * closed when it drops back to 0.
     */
    private static int open_cnt = 0;
    /**
     * Set when a switch is asked for while holders exist; doClose performs the switch when the
     * count reaches zero.
     */
    private static boolean pending_new = false;
    private static ZipFile open_lib = null;
    /**
     * Properties of the current library, replaced whole by loadLibraryInfo; they stay empty until
     * loaded, so the getters return their defaults.
     */
    private static Properties fwlib_prop = new Properties();
    
    /**
     * One image entry's stream plus its size from ZipEntry.getSize, which is -1 when the zip does
     * not record it.
     */
    public static class FirmwareStream {
        public InputStream stream;
        public long length;
    };
    /**
     * Upgrade library - copy from provided stream to library file, validate, and switch
     * @throws IOException if unable to upgrade file (won't switch in this case)
     */
    public static void upgradeLibrary(InputStream ins) throws IOException {
        byte[] buf = new byte[4096];
        File d = RangerServer.getDataDir();
        File f = new File(d, NEW_FIRMWARELIB_NAME);
        FileOutputStream fw = null;
        try {
            fw = new FileOutputStream(f);
            int len;
            // read returns -1 only at end of stream, so zero-length reads are skipped and the loop
            // continues.
            while ((len = ins.read(buf)) >= 0) {
                if (len > 0) {
                    fw.write(buf, 0, len);
                }
            }
        } finally {
            // The close runs in finally, so a failed copy still releases the file handle; the
            // exception then propagates before validation, and no switch happens.
            if (fw != null) { 
                try { fw.close(); } catch (IOException iox) {}
                fw = null;
            }
        }
        // Validation opens the staged zip and requires a properties entry with both version and
        // description.
        if (checkLibrary(NEW_FIRMWARELIB_NAME)) {
            // The rename may be deferred here if firmware streams are open.
            switchToNewLibrary();
            RangerServer.updateConfigHash();
        } else {
            // An invalid staged file is removed and the current library is left in place.
            f.delete();
            throw new IOException("Invalid " + FIRMWARELIB_NAME);
        }
    }
    /**
     * Initialize - check library files, move new file if needed, and open current library
     */
    public static void initialize() throws IOException {        
        // At startup, a valid staged file still on disk is promoted before the current library is
        // checked.
        if (checkLibrary(NEW_FIRMWARELIB_NAME)) {
            switchToNewLibrary();
        }
        // After any promotion, the current library must be valid or initialization fails.
        if (!checkLibrary(FIRMWARELIB_NAME)) {
            throw new IOException("Missing or corrupted " + FIRMWARELIB_NAME);
        }
        loadLibraryInfo();
    }
    /**
     * Check library file validity
     * @return true if good, false if bad
     */
    public static boolean checkLibrary(String fn) {
        // Any IOException gives false, including a missing file or a non-zip file (ZipException is
        // an IOException), a missing properties entry, or a missing version or description.
        boolean good = true;
        ZipFile zf = null;
        
        try {
            zf = new ZipFile(new File(RangerServer.getDataDir(), fn));
            ZipEntry ze = zf.getEntry("properties");
            if (ze == null) throw new IOException("missing properties");
            Properties p = new Properties();
            p.load(zf.getInputStream(ze));
            String ver = p.getProperty("version");
            String desc = p.getProperty("description");
            if ((ver == null) || (desc == null)) throw new IOException("invalid properties");
        } catch (IOException iox) {
            good = false;
        } finally {
            if (zf != null) {
                try { zf.close(); } catch (IOException ix) {}
                zf = null;
            }
        }
        return good;
    }
    /**
     * If pending new file, switch to it (assumes file exists and is valid)
     */
    public static void switchToNewLibrary() {
        // Holding sync for the whole check-and-rename stops openFirmware from opening the zip in
        // between.
        synchronized(sync) {
            // Readers hold the zip, so only a flag is set here; the last doClose calls back into
            // this method.
            if (open_cnt > 0) {
                pending_new = true;
            } else {
                File libf = new File(RangerServer.getDataDir(), FIRMWARELIB_NAME);
                File newlibf = new File(RangerServer.getDataDir(), NEW_FIRMWARELIB_NAME);
                // Without a staged file nothing changes apart from clearing pending_new.
                if (newlibf.exists()) {
                    if (libf.exists()) libf.delete();
                    newlibf.renameTo(libf);
                    // When called from doClose, pending_new is still true, so the doClose inside
                    // loadLibraryInfo calls back here once more; the staged file is already
                    // renamed by then, so that nested call only clears the flag.
                    loadLibraryInfo();
                }
                pending_new = false;
            }
        }
    }
    /**
     * Open firmware for given family
     * @return input stream for firmware, or null if failure
     */
    public static FirmwareStream openFirmware(String family_id) {
        // True while this call holds a count increment that it must release itself.
        boolean do_close = false;
        try {
            synchronized(sync) {
                // The first holder opens the zip and later holders share that instance.
                if (open_cnt == 0) {
                    open_lib = new ZipFile(new File(RangerServer.getDataDir(), FIRMWARELIB_NAME));
                }
                open_cnt++;
            }
            // The count is now held, so every exit below releases it unless a stream is handed
            // out.
            do_close = true;
            // The property names a folder inside the zip, and a trailing slash is added so that
            // the prefixes match whole folder names: with family.X=fw, the prefix "fw/" matches
            // "fw/A.IMG" but not "fw2/A.IMG" or "fw/sub/A.IMG".
            String fwname = fwlib_prop.getProperty("family." + family_id);
            if (fwname == null) throw new IOException("family not found");
            if (!fwname.endsWith("/")) {
                fwname = fwname + "/";
            }
            ZipEntry ze;
            // Entries are scanned in zip order, and the first .IMG directly in the folder wins.
            for (Enumeration<? extends ZipEntry> fe = open_lib.entries(); fe.hasMoreElements();) {
                ze = fe.nextElement();
                String zen = ze.getName();
                if (zen.startsWith(fwname) && zen.endsWith(".IMG") && (zen.indexOf('/', fwname.length()) == -1)) {
                    // On success the count stays held until closeFirmware is called for this
                    // stream.
                    do_close = false;
                    FirmwareStream fws = new FirmwareStream();
                    fws.stream = open_lib.getInputStream(ze);
                    fws.length = ze.getSize();
                    return fws;
                }
            }
        } catch (IOException iox) {
            // This also covers a getInputStream failure after do_close was cleared; if opening the
            // zip itself failed, the count is still 0 and doClose does nothing.
            do_close = true;
        } finally {
            if (do_close) doClose();
        }
        // A family with no matching image also returns null, and the finally block has already
        // released the count.
        return null;
    }
    /**
     * Close firmware stream
     * @param ins - open firmware stream
     */
    public static void closeFirmware(FirmwareStream ins) {
        // The count is released even when ins or its stream is null, so this must be called
        // exactly once per stream openFirmware returned.
        if ((ins != null) && (ins.stream != null)) {
            try { ins.stream.close(); } catch (IOException iox) {}
            ins.stream = null;
        }
        doClose();
    }
    /**
     * Check if family 'firmware' is in library
     * @param family_id - family ID for firmware
     * @return true if exists in library, false if not
     */
    public static boolean checkFirmware(String family_id) {
        synchronized(sync) {
            // Only the loaded properties are consulted; the zip is not checked for an image.
            return fwlib_prop.getProperty("family." + family_id) != null;
        }
    }
    /**
     * Return type of firmware upgrade to use for given family
     */
    public static String getFirmwareMethod(String family_id) {
        synchronized(sync) {
            // Returns null when the library gives no method for the family.
            return fwlib_prop.getProperty("method." + family_id);
        }
    }
    /**
     * Close open library reference
     */
    private static void doClose() {
        synchronized(sync) {
            // The guard keeps the count from going below zero.
            if (open_cnt > 0) {
                open_cnt--;
                if (open_cnt == 0) {
                    try { open_lib.close(); } catch (IOException io) {}
                    open_lib = null;
                    if (pending_new) {
                        // A deferred switch runs now that no holder remains.
                        switchToNewLibrary();                        
                    }
                }
            }
        }
    }
    /**
     * Load library information - assumes current library file is good
     */
    private static void loadLibraryInfo() {
        // Takes a count reference the same way openFirmware does, so it cannot close the zip under
        // an active reader.
        boolean do_close = false;
        try {
            synchronized(sync) {
                if (open_cnt == 0) {
                    open_lib = new ZipFile(new File(RangerServer.getDataDir(), FIRMWARELIB_NAME));
                }
                open_cnt++;
            }
            do_close = true;
            ZipEntry ze = open_lib.getEntry("properties");
            if (ze == null) throw new IOException("missing properties");
            Properties p = new Properties();
            InputStream in = open_lib.getInputStream(ze);
            p.load(in);
            in.close();
            synchronized(sync) {
                // The swap happens only after a full load, so a failure keeps the old properties
                // and readers see one set or the other.
                fwlib_prop = p; /* Assign when done */
            }
        } catch (IOException iox) {
            do_close = true;
        } finally {
            if (do_close) doClose();
        }        
    }
    /**
     * Return version
     */
    public static String getVersion() {
        synchronized(sync) {
            // Returns "" both before loading and when the key is absent.
            return fwlib_prop.getProperty("version", "");
        }
    }
    /**
     * Get description
     */
    public static String getDescription() {
        synchronized(sync) {
            return fwlib_prop.getProperty("description", "");
        }
    }
    /**
     * Get list of firmware/version pairs in library
     */
    public static Map<String,String> getFirmwareVersions() {
        // The map is built under sync and returned as a separate snapshot.
        HashMap<String,String> vmap = new HashMap<String,String>();
        synchronized(sync) {
            for (Enumeration<?> pname = fwlib_prop.propertyNames();pname.hasMoreElements();) {
                String pn = (String)pname.nextElement();
                if (pn.startsWith("version.")) {
                    // substring(8) drops the "version." prefix, so "version.fw1=2.0" gives the key
                    // "fw1"; the plain "version" key does not match the prefix.
                    vmap.put(pn.substring(8), fwlib_prop.getProperty(pn));
                }
            }
        }
        return vmap;
    }
}
