package com.telrelia.util.keys;

import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseKey {
    public static final int KEY_FORMAT_0 = 0;
    /* Targeted products for keys */
    public static final int PROD_ZONEMGR = 0;
    public static final int PROD_ASSETSERVER = 1;
    public static final int PROD_ASSETSERVER_OEM = 2;
    /* Special license count values */
    public static final int COUNT_UNLIMITED = 0;
    /* Special expiration values */
    public static final int NON_EXPIRING = 0;   /* No expiration */
    
    private int keyfmt;
    private boolean tempkey;
    private int prodid;
    private Date exp_date;
    private int license_cnt;
    private int license_idx;
    private boolean is_valid;
    private String key;
    
    /* DES key bytes */
    private static final byte[] keybyte = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    /**
     * There are 30 symbols. Changing charmap or incmap changes every key string and makes existing
     * keys undecodable.
     */
    private static final String charmap = "3456789ABCDEFGHJKLMNPQRSTUVWXY";
    private static final int[] incmap = { 47, 31, 61, 37, 53, 13, 17, 43, 23, 41, 67, 7, 29, 19, 59, 11 };
    /**
     * Each position has its own multiplier. For example, nibble 0 at position 0 gives 47*1 % 30 =
     * 17, which is 'L'.
     */
    private static char nibbleToChar(int nibble, int position) {
        return charmap.charAt((incmap[position] * (nibble+1)) % charmap.length());
    }
    /**
     * Case-insensitive. Returns -1 for a position outside 0..15 or a character with no nibble at
     * that position.
     */
    private static int charToNibble(char c, int position) {
        if((position < 0) || (position >= incmap.length))
            return -1;
        c = Character.toUpperCase(c);
        for(int i = 0; i < 16; i++) {
            if(c == charmap.charAt((incmap[position] * (i+1)) % charmap.length())) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Dashes are skipped anywhere. Any other unmapped character, or a 17th symbol, rejects the
     * key. Exactly 16 nibbles fill 8 bytes, high nibble first.
     */
    private static byte[] keyToBytes(String k) {
        byte[] msg = new byte[8];
        int ccnt = 0;
        for(int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            int v = charToNibble(c,ccnt);
            if(v >= 0) {
                msg[ccnt/2] |= (v << (4-((ccnt%2)*4)));
                ccnt++;
            }
            else if(c != '-')
                return null;
        }
        if(ccnt != 16)
            msg = null;
        return msg;
    }
    private static String bytesToKey(byte[] k) {
        StringBuilder sb = new StringBuilder();
        if(k.length != 8)
            return null;
        // Output is four dash-separated groups of four symbols.
        for(int i = 0; i < 16; i++) {
            int nibble = (0xF & (k[i/2] >> (4-((i%2)*4))));
            sb.append(nibbleToChar(nibble,i));
            if((i%4 == 3) && (i < 15))
                sb.append("-");
        }
        return sb.toString();
    }
    private static byte[] decrypt(byte[] bytes) throws GeneralSecurityException {
        SecretKeySpec key = new SecretKeySpec(keybyte, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] clrtext = new byte[8];
        // NoPadding needs exactly 8 input bytes. Both callers pass 8.
        cipher.doFinal(bytes, 0, bytes.length, clrtext, 0);
        return clrtext;
    }
    private static byte[] encrypt(byte[] bytes) throws GeneralSecurityException {
        SecretKeySpec key = new SecretKeySpec(keybyte, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] ciphertext = new byte[8];
        cipher.doFinal(bytes, 0, bytes.length, ciphertext, 0);
        return ciphertext;
    }
    /**
     * Construct and validate license key based on latin string
     * @param keystr - key string to parse (Base-30 ASCII)
     */
    public LicenseKey(String keystr) {
        // If decoding fails, key keeps the raw input and is_valid stays false.
        key = keystr;
        byte[] decoded = keyToBytes(keystr);
        if(decoded == null) {
            return;
        }
        key = bytesToKey(decoded);
        byte[] clear = null;
        try {
            clear = decrypt(decoded);
        } catch (GeneralSecurityException gsx) {
            return;
        }
        // Byte 0 holds the format in bits 7-5, the temporary flag in bit 4, and the product in
        // bits 3-0.
        keyfmt = (clear[0] >> 5) & 0x7;
        tempkey = (clear[0] & 0x10) != 0;
        prodid = clear[0] & 0xF;
        // Days since 1 Jan 2000 are stored big-endian in 16 bits, with 0 meaning non-expiring. For
        // example, 0x01,0x2C gives 300.
        int expdays = (0xFF & clear[1])*256 + (0xFF & clear[2]);
        if(expdays != 0) {
            Calendar c = Calendar.getInstance();
            // set() keeps the current time of day, so the expiration carries the time of parsing.
            c.set(2000, 0, 1);  /* jan. 1 2000*/
            c.add(Calendar.DATE, expdays);
            exp_date = c.getTime();
        }
        license_cnt = (0xFF & clear[3])*256 + (0xFF & clear[4]);
        license_idx = (0xFF & clear[5])*65536 + (0xFF & clear[6])*256 + (0xFF & clear[7]);
        // Valid here only means the string decoded. Format and field values are not checked.
        is_valid = true;
        /* Normalize output key */
        key = bytesToKey(decoded);
    }
    /**
     * Construct license key, encoding given parameters
     * @param fmt - key format
     * @param tmp - temporary key (non-permanent)
     * @param prod_id - product ID (PROD_ZONEMGR, PROD_ASSETSERVER, PROD_ASSETSERVER_OEM, etc)
     * @param expdays - days from now until expiration, or 0 if non-expiring
     * @param cnt - license count
     * @param idx - license index (key ID)
     */
    public LicenseKey(int fmt, boolean tmp, int prod_id, int expdays, int cnt, int idx) {
        keyfmt = fmt;
        tempkey = tmp;
        prodid = prod_id;
        if(expdays > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, expdays);
            exp_date = c.getTime();
        }
        license_cnt = cnt;
        license_idx = idx;
        // Only format 0 is encoded. Any out-of-range field returns early, leaving key null and
        // is_valid false.
        if(keyfmt != KEY_FORMAT_0) {
            return;
        }
        if((prodid < 0) || (prodid > 15))
            return;
        if((license_cnt < 0) || (license_cnt > 65535))
            return;
        if((license_idx < 0) || (license_idx >= (1 << 24)))
            return;
        byte[] b = new byte[8]; /* 8 bytes of message to encode */
        b[0] = (byte) ((keyfmt << 5) | (tempkey?0x10:0) | prodid);
        if(exp_date != null) {
            Calendar c2000 = Calendar.getInstance();
            c2000.set(2000, 0, 1);  /* jan. 1 2000*/
            /* Days since January 1, 2000, rounded by adding half a day */
            int days = (int)((exp_date.getTime() - c2000.getTimeInMillis() + (12*60*60*1000L))/(1000L*60*60*24));
            // Only the low 16 bits of the day count are stored.
            b[1] = (byte)((days >> 8) & 0xFF);
            b[2] = (byte)(days & 0xFF);
        }
        b[3] = (byte)((license_cnt >> 8) & 0xFF);
        b[4] = (byte)(license_cnt & 0xFF);
        // The index is stored as 24 bits, big-endian.
        b[5] = (byte)((license_idx >> 16) & 0xFF);
        b[6] = (byte)((license_idx >> 8) & 0xFF);
        b[7] = (byte)(license_idx & 0xFF);
        byte[] cipher = null;
        try {
            cipher = encrypt(b);
        } catch (GeneralSecurityException gsx) {
            return;
        }
        key = bytesToKey(cipher);
        is_valid = true;
    }
    /**
     * Get key format
     * @return format type
     */
    public int getKeyFormat() {
        return keyfmt;
    }
    /**
     * Test if is temporary key
     * @return true if temp key, 
     */
    public boolean isTransientKey() {
        return tempkey;
    }
    /**
     * Get product ID
     * @return product ID
     */
    public int getProductID() {
        return prodid;
    }
    /**
     * Get expiration date
     * @return expiration date, or null if none
     */
    public Date getExpirationDate() {
        return exp_date;
    }
    /**
     * Get licensed count for key
     * @return count
     */
    public int getLicenseCount() {
        return license_cnt;
    }
    /**
     * Get license index for key
     * @return index
     */
    public int getLicenseIndex() {
        return license_idx;
    }
    /**
     * Test if key is valid
     * @return true if valid
     */
    public boolean isKeyValid() {
        return is_valid;
    }
    /**
     * Get key string
     * @return key
     */
    public String getKeyString() {
        return key;
    }
    /**
     * Test if expired yet
     * @return true if expires and expired
     */
    public boolean isKeyExpired() {
        if((exp_date != null) && (exp_date.getTime() < System.currentTimeMillis()))
            return true;
        return false;
    }
    /**
     * Get string representation
     * @return key, prod, count, idx, type values
     */
    public String toString() {
        return ""+key+" (fmt=" + keyfmt + ", prod=" + prodid+", tmp="+tempkey+", cnt="+license_cnt+", id="+license_idx+")";
    }
    /**
     * Generate a key from command line arguments and print it
     * @param args - command line args
     */
    public static void main(String[] args) {
        // The expiry argument is optional and defaults to 0, meaning non-expiring.
        if(args.length < 3) {
            System.err.println("LicenseKey <prodid> <count> <id> <days-to-expire>");
            System.exit(1);
        }
        int exptime = 0;    /* Default to non-expiring */
        if(args.length > 3)
            exptime = Integer.parseInt(args[3]);
        LicenseKey lk1 = new LicenseKey(KEY_FORMAT_0, false, Integer.parseInt(args[0]),
                exptime, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                
        System.out.println(lk1.getKeyString());
    }
}
