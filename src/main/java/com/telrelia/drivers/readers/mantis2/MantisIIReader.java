/*
 * Drives one networked tag reader: it turns reader attributes and tag groups into an ordered list
 * of text commands, sends them one at a time over a reader session, and moves to each next step
 * from the reply callback. In the same chain it can stream a firmware image in chunks. Once the
 * chain finishes it parses incoming tag, GPS and service lines into tag links, SSI values and
 * listener notifications. Connection, diagnostic and configuration events all pass through one
 * status routine, which also starts tag-link age-out. Up-connecting readers are found through a
 * static ID map and checked with a rotating password hash.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.locationrules.GPSRule;
import com.telrelia.drivers.locationrules.impl.SimpleSSIGPSRule;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.GPS;
import com.telrelia.drivers.readers.GPSData;
import com.telrelia.drivers.readers.GPSData.Fix;
import com.telrelia.drivers.readers.GPSDefaults;
import com.telrelia.drivers.readers.ListDouble;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.ReaderFactory;
import com.telrelia.drivers.readers.ReaderGPSStatusListener;
import com.telrelia.drivers.readers.ReaderNetworkInterface;
import com.telrelia.drivers.readers.ReaderNetworkInterfaceStatusListener;
import com.telrelia.drivers.readers.ReaderServiceStatusListener;
import com.telrelia.drivers.readers.ReaderStatus;
import com.telrelia.drivers.readers.ReaderStatusListener;
import com.telrelia.drivers.readers.SerialSender;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.drivers.readers.TagType;
import com.telrelia.ranger.FirmwareLibrary;
import com.telrelia.ranger.RangerProcessor;
import com.telrelia.ranger.RangerServer;
import com.telrelia.ranger.TavisConcentratorDirectStreamHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The reader status, enabled flag and connection counter are changed by both the session handler
 * callbacks and the public setters. Almost every callback first checks whether factory is null,
 * because cleanup() sets it to null and that turns late callbacks into no-ops.
 */
public class MantisIIReader implements Reader, SerialSender, GPSDefaults.UpdateListener {
    private MantisIIReaderFactory factory;
    private MantisIIReaderSession session;
    private String readerid;
    private String readername;
    private String readernamesymbolic;
    private ReaderStatus status;
    private boolean enabled;
    /**
     * Counts connection attempts for direct connections. updateReaderStatus uses it to hide the
     * second connect try and the initializing step that follows it, resets it to 1 once the reader
     * is online, and setReaderEnabled sets it back to 0.
     */
    private int conncnt;
    /**
     * Starts as an empty map. setReaderAttributes replaces it with an unmodifiable copy, and
     * cleanup() sets it to null, which RotatePartAction checks before it rotates.
     */
    private Map<String,Object> attribs_ro = Collections.emptyMap();
    private ArrayList<ReaderStatusListener> status_listeners = new ArrayList<ReaderStatusListener>();
    /**
     * The configured groups, in the order setReaderTagGroups packed them. Pseudo-tag groups are
     * never stored here.
     */
    private MantisIITagGroup[] taggrps;
    /**
     * Tag messages are handled only while this is the same array reference as taggrps. It is
     * cleared when an init action is built and set back either when the current command list
     * finishes or when the commands did not change.
     */
    private MantisIITagGroup[] active_taggrps;
    private boolean inited;
    private MantisIIReaderChannel[] channels;
    /**
     * Noise level in dBm above which a diagnostic report sets NOISEDETECTED. Events-per-second
     * reports above evtpersec_thresh give HIGHTRAFFIC, but only while that threshold is positive.
     */
    private int noise_thresh;
    private int evtpersec_thresh;
    /**
     * The last tag capacity percentage the reader reported. It is set to -1 when tag-link age-out
     * is started, so stale capacity is not kept across a reconnect.
     */
    private int tag_cap_pct;
    private boolean merge_channels;
    private boolean join_channels;
    private boolean upconn_enabled;
    private String upconn_rdrid;
    private String upconn_pwd;
    private String last_upconn_mac;
    /**
     * Receiver partition settings. setReaderAttributes keeps part_index in 0..part_count-1 and
     * part_count in 1..32, and when both part_count > 1 and part_period > 0 it schedules rotact to
     * step part_index.
     */
    private int part_index;
    private int part_count;
    private int part_period;
    private RotatePartAction rotact;
    /**
     * When set, generateInitializationCmds builds the short upgrade command list instead of the
     * full configuration list.
     */
    private boolean upgrade_requested;
    private String sslmode = "OFF";
    
    public static final String SSLMODE_OFF = "OFF";
    public static final String SSLMODE_IFAVAIL = "IFAVAIL";
    public static final String SSLMODE_REQUIRED = "REQUIRED";
    public static final String SSLMODE_STRICT = "STRICT";
    
    private String positionsrc = "NONE";
    
    /**
     * The last generated command list. Lists are compared with equals() to see whether a re-init
     * is needed, and setting this to null forces the next comparison to report a change.
     */
    private ArrayList<String> init_cmds;
    private InetSocketAddress sockaddr;
    private String hostname; // IP hostname (null for up-connection)
    private int portnum;     // IP port number
    /**
     * Scratch buffer for the tag attribute values taken before a payload update. It is grown when
     * a tag type has more attributes, and it is shared by every tag this reader handles.
     */
    private Object[] oldvals;
    private String fw_ver = "";
    private String fw_mod = "Mantis II";
    private String fw_fam = "";
    /**
     * Version taken from field 5 of the ":ver" reply. firmwareUpgradeAvailable compares against
     * it, and getReaderFirmwareVersion returns it in place of fw_ver.
     */
    private String true_fw_ver = "";
    /**
     * The upgrade method (UPGMETH_FW or UPGMETH_TERMUPG), the open firmware stream, and the byte
     * offset already sent. upg_off is -1 after the stream ends, which firmwareUpgradeProgress
     * reports as 100 percent.
     */
    private String upg_meth;
    private FirmwareLibrary.FirmwareStream upg_fw;
    private long upg_off;
    private boolean verify_supported;
    private MantisIIGPS our_gps;
    private GPSRule our_gps_rule;
    /**
     * Reader startup time in milliseconds, taken from the "startuptime=" field of the "!rdrstatus"
     * reply. It is 0 when that field is missing or cannot be parsed.
     */
    private long startup_utc_msec = 0;
    
    /**
     * Static map from up-connection reader ID to reader, shared by every instance.
     * setReaderAttributes uses it to reject a duplicate ID, and findReaderByUpconnectionID uses it
     * to route incoming connections.
     */
    private static HashMap<String, MantisIIReader> upconn_rdrs = new HashMap<String, MantisIIReader>();
    
    /**
     * Built in InitializeReaderAction.run() in parallel with the captured group array, so index i
     * holds the type and group code of group i.
     */
    private MantisIITagType[] tagtypes;
    private String[] taggcode;
    /**
     * The newest init action. Each InitializeReaderAction stores itself here when it is built, and
     * any action whose run() or callback finds another value here stops, so only one command chain
     * advances at a time.
     */
    private InitializeReaderAction cur_act = null;
    
    /**
     * Age-out in seconds given to every link of a tag reported as sleeping or suspended, or of a
     * tag that has not yet sent a valid payload.
     */
    public static final int SLEEP_TAGLINK_AGEOUT = 5;   // Age-out time for links of sleeping tags
    private static final String UPGMETH_FW = "fw";
    private static final String UPGMETH_TERMUPG = "termupg";
    
    /**
     * Runs one init command list as a chain. run() sends the current step, and each reply callback
     * checks the result, may rewrite later steps, then moves stepnum on and sends the next step
     * with itself as listener. The list and group array are captured when the action is built, so
     * a later regeneration shows up as r.init_cmds no longer being the same object as steps.
     */
    private class InitializeReaderAction implements Runnable,
                        MantisIIReaderCommandResponseListener {
        private int stepnum;
        private ArrayList<String> steps;
        private MantisIITagGroup[] grps;
        /**
         * The standard Base64 alphabet, indexed by a 6-bit value.
         */
        private static final String base64code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        /**
         * Clears active_taggrps so tag messages are dropped until this chain finishes. It then
         * becomes cur_act, which turns any chain still running into a no-op.
         */
        public InitializeReaderAction() {
            MantisIIReader r = MantisIIReader.this;
            r.active_taggrps = null;
            steps = r.init_cmds;
            grps = r.taggrps;
            stepnum = 0;
            r.cur_act = this;
        }
        /**
         * The checks on cur_act and factory stop a superseded action, or one queued before
         * cleanup(), from touching the session.
         */
        public void run() {
            MantisIIReader r = MantisIIReader.this;
            if (r.cur_act != this)
                return;
            if (r.factory == null)
                return;
            if (r.upgrade_requested)
                r.updateReaderStatus(ReaderStatus.FIRMWAREUPGRADING);
            else
                r.updateReaderStatus(ReaderStatus.INITIALIZING);
            // Generate list of tag type references
            r.tagtypes = new MantisIITagType[grps.length];
            r.taggcode = new String[grps.length];
            for (int i = 0; i < grps.length; i++) {
                TagType tt = grps[i].getTagType();
                if (!(tt instanceof MantisIITagType)) {
                    r.factory.getSessionFactory().getLogger().error("Invalid tag type in group " + grps[i].getID());
                    r.updateReaderStatus(ReaderStatus.CONFIGFAILURE);
                    return;
                }
                r.tagtypes[i] = (MantisIITagType)tt;
                Map<String,Object> ga = grps[i].getTagGroupAttributes();
                if (ga == null) {
                    r.updateReaderStatus(ReaderStatus.CONFIGFAILURE);
                    return;
                }
                r.taggcode[i] = (String) ga.get("groupcode");
            }
            // Diagnostic pings are suppressed for the whole upgrade chain. They are turned back on
            // when a termupg stream reaches its end or a later normal init runs.
            if (r.upgrade_requested)
                r.session.setDiagPingSuppress(true);
            else
                r.session.setDiagPingSuppress(false);
            // Init restarted (e.g. after the V reply) on a session already in TLS: don't start TLS again
            if (steps.get(stepnum).startsWith("STARTTLS") && r.session.getEncrypted())
                stepnum++;
            // Only the first step is sent here; commandResponseCallback sends every later one.
            r.session.enqueueCommand(steps.get(stepnum), this);
        }
        /**
         * Encodes len bytes of buf as Base64. Whole 3-byte groups become 4 characters each, and a
         * trailing 1 or 2 bytes become 2 or 3 characters padded with "==" or "=". For len 5, the
         * loop runs only for i = 0 (while i < 3), and the two bytes left over give three
         * characters and '=', which is 8 characters in all, matching the capacity ((5+2)/3)*4.
         */
        private String base64encode(byte[] buf, int len) {
            // Figure out how long the string will be
            StringBuilder sb = new StringBuilder(((len+2)/3)*4);
            int i;
            int v;
            for (i = 0; i < len-2; i += 3) {
                v = ((buf[i]&0xFF)<<16) + ((buf[i+1]&0xFF)<<8) + (buf[i+2]&0xFF);
                sb.append(base64code.charAt((v>>18)&0x3F)).append(base64code.charAt((v>>12)&0x3F))
                    .append(base64code.charAt((v>>6)&0x3F)).append(base64code.charAt(v&0x3F));
            }
            if ((len % 3) == 1) {
                v = (buf[len-1]&0xFF)<<16;
                sb.append(base64code.charAt((v>>18)&0x3F)).append(base64code.charAt((v>>12)&0x3F))
                    .append("==");
            }
            else if ((len % 3) == 2) {
                v = ((buf[len-2]&0xFF)<<16) + ((buf[len-1]&0xFF)<<8);
                sb.append(base64code.charAt((v>>18)&0x3F)).append(base64code.charAt((v>>12)&0x3F))
                    .append(base64code.charAt((v>>6)&0x3F)).append('=');
            }
            return sb.toString();
        }
        // Add next command for firmware upgrade
        private boolean add_next_fw_command() {
            MantisIIReader r = MantisIIReader.this;
            boolean good = true;
            try {
                if (r.upg_fw == null) return false;
                if (r.upg_meth.equals(UPGMETH_FW)) {
                    boolean isend = false;
                    int len = 0;
                    // 54 bytes is a multiple of 3, so every full chunk encodes to exactly 72
                    // characters with no padding.
                    byte[] buf = new byte[54];
                    // A single read may return fewer bytes than asked for, so reads repeat until
                    // the buffer is full or end of stream is reached.
                    while (!isend && len < buf.length) {
                        int len2 = r.upg_fw.stream.read(buf, len, buf.length-len);
                        if (len2 < 0) {
                            isend = true;
                        }
                        else {
                            len += len2;
                        }
                    }
                    // Nothing was left to read, so the slot becomes the ":fw,done" marker. The
                    // stream is closed and upg_off is set to -1, so progress now reads 100
                    // percent.
                    if (len <= 0) {
                        steps.set(stepnum, ":fw,done");
                        stepnum -= 1;
                        FirmwareLibrary.closeFirmware(r.upg_fw); r.upg_fw = null; r.upg_off = -1;
                    }
                    else {
                        // buf is freshly allocated on every call, so the bytes added by rounding
                        // up are zeros. For example, 40 bytes read at end of file becomes len 42,
                        // which encodes to 56 characters with no "=".
                        if (isend && (len % 3) != 0) { // If end of file, need to round up to next 6-bit boundary
                            len += 3 - (len % 3);
                        }
                        // The command carries the offset before this chunk, then the Base64 data.
                        // For example, the third full chunk is sent as ":fw,108,..." and upg_off
                        // then becomes 162.
                        steps.set(stepnum, ":fw," + r.upg_off + "," + base64encode(buf, len));    
                        stepnum -= 1;
                        r.upg_off += len;
                    }
                }
                else {  // If termupg, 
                    // The termupg method first sends "!softwareupgrade" while upg_off is still 0.
                    // When that command's reply arrives, the slot already holds it, so the next
                    // call falls through and starts sending data.
                    if ((r.upg_off == 0) && (!steps.get(stepnum).equals("!softwareupgrade"))) {
                        steps.set(stepnum, "!softwareupgrade");
                        stepnum -= 1;
                    }
                    else {
                        // The termupg method sends chunks of up to 64 KiB as "!" followed by
                        // Base64.
                        byte[] buf = new byte[65536];
                        boolean isend = false;
                        int len = 0;
                        while (!isend && len < buf.length) {
                            int len2 = r.upg_fw.stream.read(buf, len, buf.length-len);
                            if (len2 < 0) {
                                isend = true;
                            }
                            else {
                                len += len2;
                            }
                        }
                        // A bare "!" marks the end of the data; the callback answers it by
                        // cancelling the upgrade and disconnecting. Diagnostic pings are turned
                        // back on here.
                        if (len <= 0) {
                            steps.set(stepnum, "!");    
                            stepnum -= 1;
                            FirmwareLibrary.closeFirmware(r.upg_fw); r.upg_fw = null;
                            r.upg_off = -1;
                            if (r.session != null)
                                r.session.setDiagPingSuppress(false);
                        }
                        else {
                            steps.set(stepnum, "!" + base64encode(buf, len));    
                            stepnum -= 1;
                            r.upg_off += len;
                        }
                    }
                }
            } catch (IOException iox) {
                if (r.upg_fw != null) {
                    FirmwareLibrary.closeFirmware(r.upg_fw); r.upg_fw = null;
                }
                good = false;
            }
            return good;
        }
        /**
         * Handles the reply to steps[stepnum]. Some known error replies are first cleared so they
         * count as success. On success, replies to ":ver", "V", ":fw", "!rdrstatus" and other "!"
         * steps are processed, then the next step is sent or the status becomes ACTIVE. On failure
         * the status becomes ACCESSDENIED or CONFIGFAILURE and the session is forced to
         * disconnect. In every case, if init_cmds has been replaced since this chain started, a
         * fresh chain is queued after one second.
         */
        public void commandResponseCallback(MantisIIReaderSession sess, List<String> rsp, boolean completed) {
            MantisIIReader r = MantisIIReader.this;
            if (r.cur_act != this)
                return;
            if (r.factory == null)
                return;
            // With reader-init logging on, prints each step and its reply lines, for example
            // ReaderInit: reader=r1, step='GR', rsp={}, completed=true.
            if (RangerServer.isReaderInitLoggingActive()) {
                String s = "ReaderInit: reader=" + r.readerid + ", step='" + steps.get(stepnum) + 
                    "', rsp={";
                for (int i = 0; i < rsp.size(); i++) {
                    if (i > 0) s += ",";
                    s += "'" + rsp.get(i) + "'";
                }
                s += "}, completed=" + completed;
                System.out.println(s);
            }
            // An "E,7" reply to "M,0" or "V" is treated as an empty success, and the firmware
            // family is forgotten so that ":ver" or a later "V" can set it again.
            if (completed && (steps.get(stepnum).equals("M,0") || steps.get(stepnum).equals("V")) && (rsp.size() >0) && rsp.get(0).equals("E,7")) { // Old firmware - wrong mode
                rsp.clear();
                r.fw_fam = "";    // We dont know this firmware family
            }
            else if (completed && steps.get(stepnum).equals("STARTTLS,IFAVAIL") && (rsp.size() > 0) && rsp.get(0).equals("E,2")) {
                rsp.clear();
            }
            // A step succeeds when it completed and its reply is empty or does not start with
            // "E,".
            if (completed && ((rsp.size() == 0) || (!rsp.get(0).startsWith("E,")))) {    // If control command was good
                // The ":ver" reply is split on commas. Field 3 sets the family only if "V" has not
                // already set it, and field 5 (when present) becomes true_fw_ver; replies with
                // fewer than four fields are ignored.
                if ((steps.get(stepnum).equals(":ver")) && (rsp.size() > 0)) { // Look for version info
                    String[] vs = rsp.get(0).split(",");
                    if (vs.length > 3) {
                        if (r.fw_fam.equals(""))
                            r.fw_fam = vs[3].trim();
                        if (vs.length > 5)
                            r.true_fw_ver = vs[5].trim();
                        else
                            r.true_fw_ver = ""; 
                        // Starting an upgrade needs a family whose method is "fw" or "termupg" and
                        // a firmware image that can be opened. If either check fails, the upgrade
                        // request is cancelled; that regenerates the normal command list and
                        // returns without sending another step.
                        if (r.upgrade_requested) {    // If requesting upgrade, kick it off
                            if (r.upg_fw != null) {
                                FirmwareLibrary.closeFirmware(r.upg_fw); r.upg_fw = null;
                            }
                            r.upg_meth = FirmwareLibrary.getFirmwareMethod(r.fw_fam);
                            if ((r.upg_meth == null) || ((!r.upg_meth.equals(UPGMETH_FW)) && (!r.upg_meth.equals(UPGMETH_TERMUPG)))) {    // If not version we can grab
                                r.requestFirmwareUpgrade(true); // Kill the upgrade - firmware not good
                                return;
                            }
                            r.upg_fw = FirmwareLibrary.openFirmware(r.fw_fam);
                            r.upg_off = 0;
                            if (r.upg_fw == null) { // If not available, kill it
                                r.requestFirmwareUpgrade(true); // Kill the upgrade - firmware not found
                                return;
                            }
                            // add first command after this one
                            stepnum += 1;
                            // stepnum now points at the step after ":ver". add_next_fw_command
                            // fills that slot and steps back one, and the "+1" below then sends
                            // the first chunk in the slot that held the following command.
                            this.add_next_fw_command();
                        }
                    }
                }
                else if ((steps.get(stepnum).equals("V")) && (rsp.size() > 0)) { // Look for mode verbose info
                    String[] vs = rsp.get(0).split(",");
                    if (vs.length > 3) {
                        boolean upd = false;
                        if (!r.fw_mod.equals(vs[1].trim())) {
                            r.fw_mod = vs[1].trim();
                            upd = true;
                        }
                        if (!r.fw_ver.equals(vs[2].trim())) {
                            r.fw_ver = vs[2].trim();
                            upd = true;
                        }
                        String fam = splitFromVer(r.fw_ver, true);
                        if (!fam.equals(""))
                            r.fw_fam = fam;
                        // When model or version changed outside an upgrade and the regenerated
                        // list differs, a new chain starts at once. Returning here leaves this
                        // chain abandoned, because the new action is now cur_act.
                        if (upd && !r.upgrade_requested) {    // If new version, see if we need to recalculate init
                            boolean chg = r.generateInitializationCmds();
                            if (chg) {  // If changed - go through the whole gig
                                RangerProcessor.addImmediateAction(new InitializeReaderAction());
                                return;
                            }
                        }
                    }
                }
                else if (steps.get(stepnum).startsWith(":fw") && (rsp.size() > 0)) {
                    // Each chunk is acknowledged with a reply starting "=,fw". Any other reply
                    // closes the stream, after which the chain just moves on to the next step.
                    if (rsp.get(0).startsWith("=,fw")) {   // If we are still good, move to next step
                        // The upgrade request is cleared before disconnecting, so the reconnect
                        // after the reboot runs the normal configuration list.
                        if (steps.get(stepnum).equals(":fw,done")) {
                            // Upgrade done (cancelled only now, as for termupg's "!": cancelling at EOF
                            // restarted init at once, so this disconnect never came)
                            r.requestFirmwareUpgrade(true);
                            // Disconnect to REBOOT
                            try {
                                r.session.forceDisconnect();
                            } catch (SessionException sx) {
                            }
                            return;
                        }
                        this.add_next_fw_command();
                    }
                    else {
                        if (r.upg_fw != null) { // We saw an error - trash all firmware upgrade progress
                            FirmwareLibrary.closeFirmware(r.upg_fw); r.upg_fw = null;
                        }
                    }
                }
                else if (steps.get(stepnum).equals("!rdrstatus")) {
                    if ((rsp.size() > 0) && rsp.get(0).startsWith("readerstatus:")) {
                        String rsp0 = rsp.get(0);
                        int idx = rsp0.indexOf("startuptime=");
                        if (idx >= 0) {
                            rsp0 = rsp0.substring(idx + "startuptime=".length());
                            idx = rsp0.indexOf(',');
                            if (idx >= 0)
                                rsp0 = rsp0.substring(0,idx);
                            try {
                                double ts = Double.parseDouble(rsp0);
                                r.startup_utc_msec = (long) (ts * 1000.0);
                            } catch (NumberFormatException nfx) {
                                r.startup_utc_msec = 0;
                            }
                        }
                        else {  // No time found
                            r.startup_utc_msec = 0;
                        }
                    }
                }
                else if ((steps.get(stepnum).startsWith("!"))) {   // If last-command check
                    if ((rsp.size() > 0) && (rsp.get(0).startsWith("<error>") || rsp.get(0).startsWith("E,"))) { // If error, abort
                        r.updateReaderStatus(ReaderStatus.CONFIGFAILURE);
                        r.requestFirmwareUpgrade(true);
                        try {   // Force reconnect to force reconfig command sequence
                            r.session.forceDisconnect();
                        } catch (SessionException sx) {
                        }
                        return; // Ignore any other setup
                    }
                    else if (steps.get(stepnum).equals("!")) {    // Last command is done
                        r.requestFirmwareUpgrade(true);   // Cancel firmware updating
                        try {   // Force reconnect to force reconfig command sequence
                            r.session.forceDisconnect();
                        } catch (SessionException sx) {
                        }
                        return; // Ignore any other setup
                    }
                    else {
                        this.add_next_fw_command();
                    }
                }
                // To next step
                stepnum += 1;
                // The chain is complete. The captured groups become the active groups only if the
                // list run is still init_cmds; otherwise the restart below takes over.
                if (stepnum >= steps.size()) {  // If all done
                    r.updateReaderStatus(ReaderStatus.ACTIVE);
                    if (r.init_cmds == steps) { // If setup commands, all is set now
                        r.active_taggrps = grps;
                    }
                }
                else {  // Else, add next command
                    // The same action stays as listener for each step, so replies arrive back here
                    // in order.
                    r.session.enqueueCommand(steps.get(stepnum), this);
                }
            }
            else {  // Error - kill initialization
                // "E,8" is read as a refused command, which gives ACCESSDENIED instead of
                // CONFIGFAILURE.
                if ((rsp.size() > 0) && rsp.get(0).startsWith("E,8")) { // If not permitted
                    r.updateReaderStatus(ReaderStatus.ACCESSDENIED);
                }
                else {
                    r.updateReaderStatus(ReaderStatus.CONFIGFAILURE);
                }
                // Shutdown session
                String cmd = steps.get(stepnum);
                // Commands longer than 32 characters, such as firmware chunks, are cut to 32
                // characters plus "..." in the error log.
                if (cmd.length() > 32) {
                    cmd = cmd.substring(0,32) + "...";
                }
                r.session.getLogger().error("Config command failed: reader=" + r.readerid + ", cmd='" + cmd + 
                    "', rsp='" + ((rsp.size() > 0)?rsp.get(0):"<null>") + "'");
                try {
                    r.session.forceDisconnect();
                } catch (SessionException sx) {
                }
            }
            // Runs after both branches. If the command list was regenerated while this chain was
            // running, the status is reset, any firmware stream is closed, and a new chain is
            // queued after 1000 ms.
            if (r.init_cmds != steps) { // If not configure command set
                if (r.upgrade_requested)
                    r.updateReaderStatus(ReaderStatus.FIRMWAREUPGRADING);
                else
                    r.updateReaderStatus(ReaderStatus.INITIALIZING);
                if (r.upg_fw != null) {
                    FirmwareLibrary.closeFirmware(r.upg_fw); r.upg_fw = null;
                }
                RangerProcessor.addDelayedAction(new InitializeReaderAction(), 1000);
            }
        }
    }
    /**
     * Receives session lifecycle and diagnostic events and maps them to reader status. A
     * successful connect is what starts each init chain.
     */
    private class OurReaderSessionHandler implements MantisIIReaderSessionHandler {
        public void readerSessionStartingConnect(MantisIIReaderSession s) {
            if (factory == null)
                return;
            updateReaderStatus(ReaderStatus.CONNECTING);
            // The address is pushed again just before each connect, so a refreshed DNS result is
            // used.
            if (sockaddr != null)
                session.setIPAddress(sockaddr);
        }
        public void readerSessionConnectCompleted(MantisIIReaderSession s, boolean is_connected) {
            if (factory == null)
                return;
            if (is_connected) { /* Connect succeeded, so start initialization */
                if (upgrade_requested)
                    updateReaderStatus(ReaderStatus.FIRMWAREUPGRADING);
                else
                    updateReaderStatus(ReaderStatus.INITIALIZING);
                RangerProcessor.addImmediateAction(new InitializeReaderAction());
            }
            else {
                updateReaderStatus(ReaderStatus.CONNECTFAILURE);
            
            }
        }
        public void readerSessionDisconnectCompleted(MantisIIReaderSession s) {
            if (factory == null)
                return;
            updateReaderStatus(ReaderStatus.DISCONNECTED);
            // The stored up-connection MAC belongs to the link that just dropped, so it is
            // cleared.
            last_upconn_mac = null;
        }
        /**
         * Updates each channel's noise and events-per-second values, up to the shorter of the
         * channel and report arrays; a null evt_per_sec array counts as -1. Noise above the
         * threshold on any channel wins over high traffic, which wins over ACTIVE. The status is
         * only touched while online or when a value changed, and the upd flag makes listeners hear
         * about value changes even when the status is unchanged.
         */
        public void readerSesssionChannelDiag(MantisIIReaderSession s, int[] noise_dbm, int[] evt_per_sec, int tagcappct) {
            if (factory == null)
                return;
            boolean bad = false;
            boolean badeps = false;
            boolean upd = false;
            for (int i = 0; (i < channels.length) && (i < noise_dbm.length); i++) {
                if (channels[i].getChannelNoiseLevel() != noise_dbm[i]) {
                    channels[i].setChannelNoiseLevel(noise_dbm[i]);
                    upd = true;
                }
                if (noise_dbm[i] > noise_thresh)
                    bad = true;
                int eps = -1;
                if (evt_per_sec != null)
                    eps = evt_per_sec[i];
                if (channels[i].getChannelEventsPerSec() != eps) {
                    channels[i].setChannelEventsPerSec(eps);
                    upd = true;
                }
                // An events-per-second threshold of 0 or below turns the high-traffic check off.
                if ((eps > evtpersec_thresh) && (evtpersec_thresh > 0))
                    badeps = true;
            }
            if (tag_cap_pct != tagcappct) {
                tag_cap_pct = tagcappct;
                upd = true;
            }
            if (bad) { /* If any bad, set all as bad */
                if (ReaderStatus.isOnline(status) || upd)
                    updateReaderStatus(ReaderStatus.NOISEDETECTED, upd);
            }
            else if (badeps) {  /* Else, if events per second is bad, set as that */
                if (ReaderStatus.isOnline(status) || upd)
                    updateReaderStatus(ReaderStatus.HIGHTRAFFIC, upd);
            }
            else {  /* Else, we are active */
                if (ReaderStatus.isOnline(status) || upd)
                    updateReaderStatus(ReaderStatus.ACTIVE, upd);
            }
        }
    }
    /**
     * Passes session tag and GPS lines to the parsers. It ignores them after cleanup, and a null
     * tag message means the session is closing.
     */
    private class OurTagMessageHandler implements MantisIIReaderTagMessageListener {
        public void processReaderTagMessage(MantisIIReaderSession sess, StringBuilder msg) {
            if ((factory == null) || (msg == null))    // Null message: session closing
                return;
            handleTagMessage(sess, msg);
        }
        public void processReaderGPSMessage(MantisIIReaderSession sess, StringBuilder msg) {
            if (factory == null)
                return;
            handleGPSMessage(sess, msg);
        }
    }
    /**
     * Starts DISABLED with no groups, one receiver partition, and a 16-slot attribute scratch
     * buffer. setID, setReaderAttributes and init() must follow before the reader can connect.
     */
    MantisIIReader(MantisIIReaderFactory f) {
        this.factory = f;
        this.status = ReaderStatus.DISABLED;
        this.enabled = false;
        this.inited = false;
        this.conncnt = 0;
        this.tag_cap_pct = -1;
        this.merge_channels = false;
        this.join_channels = false;
        this.upconn_enabled = false;
        this.upconn_rdrid = null;
        this.upconn_pwd = null;
        this.last_upconn_mac = null;
        this.part_index = 0;
        this.part_count = 1;
        this.readername = "";
        this.readernamesymbolic = "";
        this.taggrps = new MantisIITagGroup[0];
        this.oldvals = new Object[16];
    }
    /**
     * Does nothing on a second call. It needs either a socket address or up-connection mode, plus
     * a reader ID. It creates lettered channels, builds and starts the session, registers the
     * reader in the directory, and marks it inited before generating commands. On a session
     * failure the finally block undoes the session and directory entry, and the lifecycle create
     * callback only fires on success.
     */
    public void init() throws BadParameterException, DuplicateEntityIDException {
        if (inited)
            return;
        if ((sockaddr == null) && (!upconn_enabled))
            throw new BadParameterException("Missing hostname/port");
        else if (readerid == null)
            throw new BadParameterException("Missing reader ID"); 
        
        channels = new MantisIIReaderChannel[factory.getChannelCount()];
        for (int i = 0; i < channels.length; i++) {
            // Channel IDs are letters by index, for example index 1 gives "B" and "Channel B".
            char ch = (char)('A' + i);
            channels[i] = new MantisIIReaderChannel("" + ch, "Channel " + ch, this);
            channels[i].init();
        }
        updateChannelSettings();
        
        try {
            /* Start creating session */
            session = new MantisIIReaderSession();
            session.setReaderID(readerid);
            session.setSessionFactory(factory.getSessionFactory());
            session.setUpConnection(upconn_enabled);
            if (!upconn_enabled)
                session.setIPAddress(sockaddr);
            session.setReaderSessionHandler(new OurReaderSessionHandler());
            session.addTagListener(new OurTagMessageHandler());
            session.init();
            
            ReaderEntityDirectory.addEntity(this);  /* Add ourselves to directory */
            
            inited = true;
            updateInitialization();
        } catch (SessionException sx) {
            throw new BadParameterException(sx.getMessage());
        } finally {
            // inited is still false only when something above threw, so the partial setup is
            // undone.
            if (!inited) { /* Do cleanup if init failed */
                if (session != null) {
                    session.cleanup();
                    session = null;
                }
                ReaderEntityDirectory.removeEntity(this);
            }
        }
        /* Notify lifecycle listeners of start */
        if (inited) {
            factory.callReaderLifecycleForCreate(this);
        }
    }
    /**
     * Tears down in a fixed order: lifecycle delete and directory removal (only if init
     * succeeded), then the session, GPS rule and GPS object. Setting factory to null makes every
     * later callback return early. The up-connection ID is removed from the static map last.
     */
    public void cleanup() {
        /* Notify lifecycle listeners for delete of our reader */
        if (inited && factory != null) {
            factory.callReaderLifecycleForDelete(this);
            ReaderEntityDirectory.removeEntity(this);
            inited = false;
        }
        if (session != null) {
            session.cleanup();
            session = null;
        }
        if (our_gps_rule != null) {
            our_gps_rule.cleanup();
            our_gps_rule = null;
        }
        if (our_gps != null) {
            GPSDefaults.removeUpdateListener(this);
            our_gps.cleanup();
            our_gps = null;
        }
        factory = null;
        if (attribs_ro != null)
            attribs_ro = null;
        if (status_listeners != null) {
            status_listeners.clear();
            status_listeners = null;
        }
        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                channels[i].cleanup();
                channels[i] = null;
            }
            channels = null;
        }
        if (upconn_rdrid != null)   // If we have upconnection ID, remove
            upconn_rdrs.remove(upconn_rdrid);
    }
    /**
     * Validates and applies a new attribute map. It checks partitions, the up-connection ID and
     * SSL mode, updates the address or up-connection settings (forcing a reconnect when they
     * change), reschedules partition rotation, derives the symbolic name, and rebuilds the GPS or
     * static position source. The init commands are regenerated only if the reader is already
     * inited. Later checks read the new values, because attribs_ro is replaced first.
     */
    public void setReaderAttributes(Map<String, Object> newattribs) throws BadParameterException {
        attribs_ro = new HashMap<String,Object>(newattribs);
        
        int i;
        // Make sure ssicutoff is negative
        for (i = 0; i < factory.getChannelCount(); i++) {
            int cutoff = getAttribInteger(MantisIIReaderFactory.ATTRIB_SSICUTOFF[i], MantisIIReaderFactory.DEFAULT_CHANNEL_SSICUTOFF);
            if (cutoff > 0) {
                attribs_ro.put(MantisIIReaderFactory.ATTRIB_SSICUTOFF[i], -cutoff);
            }
        }
        noise_thresh = getAttribInteger("noisethresh", MantisIIReaderFactory.DEFAULT_NOISETHRESH);
        evtpersec_thresh = getAttribInteger("evtpersecthresh", MantisIIReaderFactory.DEFAULT_EVTPERSECTHRESH);
        merge_channels = getAttribBoolean("mergechannels", false);
        join_channels = getAttribBoolean("joinchannels", false);
        int p_idx = getAttribInteger("partindex", MantisIIReaderFactory.DEFAULT_PARTINDEX);
        int p_cnt = getAttribInteger("partcount", MantisIIReaderFactory.DEFAULT_PARTCOUNT);
        int p_period = getAttribInteger("partrotperiod", MantisIIReaderFactory.DEFAULT_PARTPERIOD);
        if ((p_cnt < 1) || (p_cnt > 32))
            throw new BadParameterException("partcount must be between 1 and 32");
        if ((p_idx < 0) || (p_idx >= p_cnt))
            throw new BadParameterException("partindex must be between 0 and partcount");
        String rdrname = getAttribString("name");
        if (rdrname == null)
            rdrname = "";
        // An empty or missing name falls back to the reader ID, which is also written back into
        // the attributes.
        if (rdrname.length() == 0) {
            rdrname = readerid;
            attribs_ro.put("name", rdrname);
        }
        boolean up_enab = getAttribBoolean("upconnenabled", false);
        boolean up_chg = up_enab != upconn_enabled;
        String rdrid = getAttribString("upconnrdrid");
        // Up-connection mode needs a non-empty ID that no other reader in the static map has
        // already claimed.
        if (up_enab) {
            if ((rdrid == null) || (rdrid.length() == 0))
                throw new BadParameterException("upconnrdrid required when upconnenabled=true");
            MantisIIReader oldrdr = upconn_rdrs.get(rdrid);
            if ((oldrdr != null) && (oldrdr != this))
                throw new BadParameterException("upconnrdrid must be unique");
        }
        String upconnpwd = getAttribString("upconnpwd");
        if (upconnpwd == null)
            upconnpwd = MantisIIReaderFactory.DEFAULT_UPCONNPWD;
        
        attribs_ro = Collections.unmodifiableMap(attribs_ro);
        updateChannelSettings();
        // If SSL mode is null or empty, change to OFF
        String ssl_mode = getAttribString("sslmode");
        // A blank SSL mode means OFF; any other value must be one of the four constants.
        if ((ssl_mode == null) || (ssl_mode.length() == 0)) ssl_mode = SSLMODE_OFF;
        // Barf if invalid value
        else if (!ssl_mode.equals(SSLMODE_IFAVAIL) && (!ssl_mode.equals(SSLMODE_REQUIRED)) &&
                 !ssl_mode.equals(SSLMODE_STRICT) && !ssl_mode.equals(SSLMODE_OFF))
            throw new BadParameterException("Invalid SSL mode - " + ssl_mode);
        
        String hn = getAttribString("hostname");
        int pn = getAttribInteger("port", X200ReaderFactory.DEFAULT_PORTNUM);
        try {
            InetSocketAddress newsock = null;
            // The direct-connection path builds a new socket address. If the address or mode
            // changed, the session gets the new address and is forced to disconnect so that it
            // reconnects there. The reader's up-connection ID is also removed from the static map.
            if (!up_enab) {
                hostname = hn;
                portnum = pn;
                newsock = new InetSocketAddress(hn, pn);
            }
            if (!up_enab) {
                if ((sockaddr == null) || (!newsock.equals(sockaddr)) || up_chg) {
                    sockaddr = newsock;
                    upconn_enabled = up_enab;
                    // If initialized, update address
                    if (session != null) {
                        session.setUpConnection(upconn_enabled);
                        session.setIPAddress(sockaddr);    // Before the reconnect: the connect-starting handler sets it too late
                        session.forceDisconnect();  // Force reconnect to get new address
                    }
                }
                if (upconn_rdrid != null) {
                    upconn_rdrs.remove(upconn_rdrid);
                }
            }
            else if (!rdrid.equals(upconn_rdrid) || !upconnpwd.equals(upconn_pwd) || up_chg) {
                hostname = null;
                if (upconn_rdrid != null) {
                    upconn_rdrs.remove(upconn_rdrid);
                }
                upconn_rdrid = rdrid;
                upconn_rdrs.put(upconn_rdrid, this);
                upconn_pwd = upconnpwd;
                upconn_enabled = up_enab;
                if (session != null) {
                    session.setUpConnection(upconn_enabled);
                    session.forceDisconnect();  // Force reconnect to get new address
                }
            }
        } catch (IOException x) {
            throw new BadParameterException("Bad hostname or port");
        }
        part_index = p_idx;
        part_count = p_cnt;
        part_period = p_period;
        // Any pending rotation is cancelled on every call and rescheduled below, so a rotation's
        // own attribute update starts the next period.
        if (rotact != null) {
            RangerProcessor.removeDelayedAction(rotact);    // Cancel rotation
            rotact = null;
        }
        // If periodic switching, set up next switch time
        if ((part_count > 1) && (part_period > 0)) {
            rotact = new RotatePartAction();
            RangerProcessor.addDelayedAction(rotact, 1000L * part_period);
        }
        // Update reader name
        readername = rdrname;
        // Characters that are not valid in a Java identifier become '_', for example "Dock 3-A"
        // becomes "Dock_3_A".
        readernamesymbolic = "";
        for (i = 0; i < readername.length(); i++) {
            char c = readername.charAt(i);
            if (Character.isJavaIdentifierPart(c))
                readernamesymbolic += c;
            else
                readernamesymbolic += '_';
        }
        // Set our position source type
        String prevsrc = positionsrc;
        positionsrc = getAttribString("positionsrc");
        if (positionsrc == null)
            positionsrc = "NONE";
        // When the position source changes, the old rule and GPS object are torn down and
        // listeners are told the fix went from its last value to NO_GPS.
        if (!positionsrc.equals(prevsrc)) {
            if (our_gps_rule != null) {
                our_gps_rule.setRuleEnabled(false);
                our_gps_rule.cleanup();
                our_gps_rule = null;
            }
            if (our_gps != null) {
                GPSData prev = our_gps.getGPSData();
                notifyGPSFixStatusChange(Fix.NO_GPS, (prev!=null)?prev.getGPSFix():Fix.NO_FIX);
                our_gps.cleanup();
                our_gps = null;
                GPSDefaults.removeUpdateListener(this);
            }
        }
        // A "GPS" source needs factory support. The GPS object is registered as "<readerid>__GPS",
        // and if its init fails it is silently discarded.
        if (positionsrc.equals("GPS")) {
            if (!factory.getGPSSupport()) {
                throw new BadParameterException("Reader does not support GPS");
            }
            if (our_gps == null) {
                our_gps = new MantisIIGPS(readerid);
                our_gps.setID(readerid + "__GPS");
                try {
                    our_gps.init();
                    GPSDefaults.addUpdateListener(this);
                } catch (DuplicateEntityIDException dex) {
                    our_gps.cleanup(); our_gps = null;
                } catch (BadParameterException bpx) {
                    our_gps.cleanup(); our_gps = null;
                }
            }
        }
        else if (positionsrc.equals("STATIC")) {    // If static source, set it there
            ListDouble pos = getAttribListDouble("staticlatlon");
            if ((pos == null) || (pos.size() < 2)) {
                pos = MantisIIReaderFactory.DEFAULT_STATICLATLON;
            }
            if (our_gps == null) {
                our_gps = new MantisIIGPS(readerid, pos);
                our_gps.setID(readerid + "__STATIC");
                try {
                    our_gps.init();
                    GPSDefaults.addUpdateListener(this);
                } catch (DuplicateEntityIDException dex) {
                    our_gps.cleanup(); our_gps = null;
                } catch (BadParameterException bpx) {
                    our_gps.cleanup(); our_gps = null;
                }
            }
            else {
                GPSData d = new GPSData(Fix.FIX_2D, pos.get(0), pos.get(1), null, null, null, null, null);
                our_gps.setGPSData(d);
            }
        }
        // The SSL mode is stored last, so generateInitializationCmds sees it together with every
        // other new value.
        sslmode = ssl_mode;
        if (inited)
            updateInitialization();
    }
    /**
     * Applies per-channel age-out, SSI cutoff and bias from the attributes. A bias change after
     * init clears init_cmds, so the next generation reports a change and starts a new init chain.
     */
    private void updateChannelSettings() {
        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                channels[i].setMissingSSIAgeOutTime(getAttribInteger(MantisIIReaderFactory.ATTRIB_AGEOUTTIME[i], MantisIIReaderFactory.DEFAULT_CHANNEL_AGEOUTTIME));
                channels[i].setSSICutoff(getAttribInteger(MantisIIReaderFactory.ATTRIB_SSICUTOFF[i], MantisIIReaderFactory.DEFAULT_CHANNEL_SSICUTOFF));
                int new_cb = getAttribInteger(MantisIIReaderFactory.ATTRIB_CHANNEL_BIAS[i], MantisIIReaderFactory.DEFAULT_CHANNEL_BIAS);
                if (new_cb != channels[i].getChannelBias()) {
                    channels[i].setChannelBias(new_cb);
                    if (inited) {   // If we're already initialized, force reinit
                        init_cmds = null;
                    }
                }
            }
        }
    }
    public Map<String, Object> getReaderAttributes() {
        return attribs_ro;
    }
    public ReaderFactory getReaderFactory() {
        return factory;
    }
    /**
     * Does nothing before init() or when the state is unchanged. The status is set before the flag
     * changes and the session is switched. If the session fails, the status becomes
     * CONNECTFAILURE, and the lifecycle enable callback still runs.
     */
    public void setReaderEnabled(boolean enable) {
        if (!inited) return;
        if (enabled == enable) return;
        try {
            if (enable) {
                // An up-connection reader waits for the reader to connect in, so it shows
                // DISCONNECTED rather than CONNECTING.
                if (upconn_enabled)
                    updateReaderStatus(ReaderStatus.DISCONNECTED); // Up connection always as if disconnected
                else
                    updateReaderStatus(ReaderStatus.CONNECTING);
            }
            else {
                updateReaderStatus(ReaderStatus.DISCONNECTING);
            }
            enabled = enable;
            conncnt = 0;
            session.setActive(enable);
        } catch (SessionException sx) {
            updateReaderStatus(ReaderStatus.CONNECTFAILURE);
        }
        /* Notify lifecycle listeners of enable */
        factory.callReaderLifecycleForEnable(this, enable);
    }
    public boolean getReaderEnabled() {
        return enabled;
    }
    public ReaderStatus getReaderStatus() {
        return status;
    }
    private void updateReaderStatus(ReaderStatus s) {
        updateReaderStatus(s, false);
    }
    /**
     * Starts age-out on every tag link of every channel. Offline uses the "offlinelinkageout"
     * time, and otherwise the tag timeout is used. Capacity is reset to unknown (-1).
     */
    private void kickTagLinkTimeoutProcessing(boolean offline) {
        // Read appropriate timeout value
        int t_o;
        if (offline)
            t_o = getAttribInteger("offlinelinkageout", MantisIIReaderFactory.DEFAULT_OFFLINELINKAGEOUT);
        else
            t_o = getTagTimeout();
        // Start tag age out processing based on that
        for (int i = 0; i < channels.length; i++) {
            for (Map.Entry<String,TagLink> tles : channels[i].getTagLinks().entrySet()) {
                ((MantisIITagLink)tles.getValue()).startLinkAgeOut(t_o);
            }
        }
        tag_cap_pct = -1;
    }
    /**
     * Central status change. It always closes an open firmware stream. For direct connections it
     * hides the second connect attempt and its INITIALIZING step, and an expected DISCONNECTED
     * while enabled on the first attempt. Init and upgrade states start link age-out. Listeners
     * are told when the status changes or upd is set, and the session's ready flag follows the
     * online state.
     */
    private void updateReaderStatus(ReaderStatus s, boolean upd) {
        if (upg_fw != null) {
            FirmwareLibrary.closeFirmware(upg_fw);
            upg_fw = null;
        }
        // If not up-connection
        if (!upconn_enabled) {
            // If connecting
            if (s == ReaderStatus.CONNECTING) {
                // On the first CONNECTING, conncnt becomes 1 and the status is reported. On the
                // second, it becomes 2, only a console line is printed, and the status is left as
                // it was.
                conncnt++;
                // If this is second try, just report the reconnect attempt
                if (conncnt == 2) {
                    System.out.println("Reader " + readerid + ": attempting reconnect");
                    return;
                }
            }
            else {
                // Else if initializing and second try, kick tag link timeouts
                if ((s == ReaderStatus.INITIALIZING) && (conncnt == 2)) {
                    // While hiding a reconnect, the links still get their normal age-out so stale
                    // tags expire, but INITIALIZING is not reported.
                    kickTagLinkTimeoutProcessing(false);
                    return;
                }
                else if ((s == ReaderStatus.DISCONNECTED) && (conncnt == 1) && enabled) {
                    if (ReaderStatus.isOnline(status)) {
                        kickTagLinkTimeoutProcessing(true); // kill off tag links with the 'offline' age out
                    }
                    return;
                }
                // If we're active or better, reset count
                if (ReaderStatus.isOnline(s))
                    conncnt = 1;
            }
        }
        // Going into init or upgrade starts normal age-out, so links that later messages do not
        // refresh expire.
        if ((s == ReaderStatus.INITIALIZING) || (s == ReaderStatus.FIRMWAREUPGRADING))
            kickTagLinkTimeoutProcessing(false);
        // If change, notify listeners
        if ((s != status) || upd) {
            ReaderStatus old_s = status;
            status = s;
            for (ReaderStatusListener l : status_listeners) {
                l.readerStatusChanged(this, old_s, status);
            }
            // Leaving an online status switches every link to the offline age-out.
            if (ReaderStatus.isOnline(old_s) && (!ReaderStatus.isOnline(status))) {
                kickTagLinkTimeoutProcessing(true); // kill off tag links with the 'offline' age out
            }
        }
        if (session != null) 
            session.setToReady(ReaderStatus.isOnline(status));
    }
    public String getReaderStatusMsg() {
        return getReaderStatus().toString();
    }
    public void addReaderStatusListener(ReaderStatusListener listener) {
        // Add and remove lock the list. The notify loops iterate it without that lock.
        synchronized(status_listeners) {    // Synching on status listener list
            status_listeners.add(listener);
        }
    }
    public void removeReaderStatusListener(ReaderStatusListener listener) {
        synchronized(status_listeners) {    // Synching on status listener list
            status_listeners.remove(listener);
        }
    }
    public TagGroup[] getReaderTagGroups() {
        return taggrps;
    }
    /**
     * Checks that each group is of this reader's group type, and drops pseudo-tag groups by
     * nulling them in the caller's array. It limits the count to the factory maximum and needs
     * each group code to be exactly 6 characters and unique. taggrps is only replaced after every
     * check passes, and the init commands are then regenerated.
     */
    public void setReaderTagGroups(TagGroup[] grps) throws BadParameterException {
        int cnt = 0;
        int i;
        for (i = 0; i < grps.length; i++) {
            if (grps[i] == null)
                throw new BadParameterException("Invalid tag group <null>");
            else if (!(grps[i] instanceof MantisIITagGroup))
                throw new BadParameterException("Invalid tag group " + grps[i].getID());
            else if (((MantisIITagGroup)grps[i]).getMantisIITagType() instanceof MantisIIReaderPseudoTagType)
                grps[i] = null; // Throw away
            else
                cnt++;
        }
        HashSet<String> gcodes = new HashSet<String>();
        if (cnt > factory.getGroupCodeMax())
            throw new BadParameterException("Too many group IDs");
        /* Repack array */
        MantisIITagGroup[] newgrps = new MantisIITagGroup[cnt];
        int j = 0;
        for (i = 0; i < grps.length; i++) {
            if (grps[i] != null) {
                newgrps[j] = (MantisIITagGroup)grps[i]; j++;
                String gcode = (String)(grps[i]).getTagGroupAttributes().get("groupcode");
                if ((gcode == null) || (gcode.length() != 6))
                    throw new BadParameterException("setReaderTagGroups(): Invalid group code - " + gcode);
                if (gcodes.contains(gcode))
                    throw new BadParameterException("Duplicate group code - " + gcode);
                gcodes.add(gcode);
            }
        }
        taggrps = newgrps;
        updateInitialization();
    }
    /**
     * Rebuilds the command list. If it changed and the reader is online or in CONFIGFAILURE, a new
     * init chain starts at once; when offline, the next connect runs the new list. An unchanged
     * list means the current groups are already configured, so they become active at once.
     */
    private void updateInitialization() {
        /* Regenerate initialization commands when modes change or tag groups change */
        if (generateInitializationCmds()) { /* If we were able to change commands to do something */
            /* If we are active or bad, we update */
            if (ReaderStatus.isOnline(status) || (status == ReaderStatus.CONFIGFAILURE)) {
                if (upgrade_requested)
                    updateReaderStatus(ReaderStatus.FIRMWAREUPGRADING);
                else
                    updateReaderStatus(ReaderStatus.INITIALIZING);
                RangerProcessor.addImmediateAction(new InitializeReaderAction());
            }
        }
        else {  /* Else, just force the active tag groups list to be the new full list */
            active_taggrps = taggrps;
        }
    }
    public int getReaderMaxTagGroupCount() {
        return factory.getGroupCodeMax();
    }
    public void setID(String id) {
        readerid = id;
    }
    public String getID() {
        return readerid;
    }
    /**
     * Command codes carried in bits 6 to 8 of the optima payload; they index optima_cmd.
     */
    private static final int OPTIMA_CC_BEACON = 0;
    private static final int OPTIMA_CC_WAKE = 1;
    private static final int OPTIMA_CC_SLEEP = 2;
    private static final int OPTIMA_CC_SUSPEND = 3;
    static void setPseudoTags(boolean enab) {
    }
    public ReaderChannel[] getChannels() {
        return channels;
    }
    public MantisIIReaderSession getReaderSession() {
        return session;
    }
    // helper: get part of version before number
    private static String splitFromVer(String v, boolean fam) {
        final String vernums = "01234567890.";
        if (v == null) v = "";
        for (int i = 0; i < v.length(); i++) {
            if (vernums.indexOf(v.charAt(i)) < 0) {   // If not in number string
                if (fam)
                    return v.substring(i);
                else
                    return v.substring(0, i);
            }
        }
        return fam ? "" : v;  // If just version: no family, and the whole string is the number
    }
    // Generate init commands - return true if commands to be used differ from last ones
    private boolean generateInitializationCmds() {
        boolean change = false;
        ArrayList<String> cmds = new ArrayList<String>();
        String vn = fw_ver;
        // An empty or unparseable version number keeps 2.41, for example before the first "V"
        // reply, when fw_ver is "".
        double ver = 2.41;  // Assume version 2.41 unless we know otherwise
        // Update firmware family
        String fam = splitFromVer(fw_ver, true);
        if (!fam.equals(""))
            fw_fam = fam;
        vn = splitFromVer(fw_ver, false);
        try {
            ver = Double.parseDouble(vn);
        } catch (NumberFormatException nfx) { }   // Silence, we just set it to 2.41
        // If we're to use SSL, start it off
        if (!sslmode.equals(SSLMODE_OFF)) {
            // STARTTLS comes first in the list, so the login command below goes out after the
            // encryption step.
            cmds.add("STARTTLS," + sslmode);
        }
        // If user ID or password, send login command
        String uid = getAttribString("userid");
        String pwd = getAttribString("password");
        // A login is sent if either the user ID or the password is non-empty; the missing one is
        // sent as an empty field.
        if (((uid != null) && (uid.length() > 0)) || ((pwd != null) && (pwd.length() > 0))) {
            cmds.add(":login," + ((uid==null)?"":uid) + "," + ((pwd==null)?"":pwd));
        }
        // If requesting upgrade, preface it up
        if (upgrade_requested) {
            // The upgrade list only switches mode and queries the version. The ":ver" reply
            // handler then starts streaming into the slot that holds "M".
            cmds.add("M,0");    // Go to non-active quiet mode send raw data
            cmds.add("V");      // Get verbose info first to verify right firmware family
            cmds.add(":ver");   // Make sure we acquire version
            cmds.add("M");    // Return to command mode
        }
        else {
            // "V" and ":ver" run both before and after "M,0", so version-dependent handling in the
            // callback sees current values.
            cmds.add("V");  // Double-check version + get mode verbose info
            cmds.add(":ver");   // Make sure we acquire version
            cmds.add("M,0");    // Go to non-active quiet mode send raw data
            cmds.add("V");  // Double-check version + get mode verbose info
            cmds.add(":ver");   // Get version/further info
            // Get reader status
            if (ver >= 2.45) {
                cmds.add("!rdrstatus");
            }
            // Turn on serial driver
            String sdrv = getAttribString("serialdriver");
            int sbaud = getAttribInteger("serialbaud", MantisIIReaderFactory.DEFAULT_SERPORT_BAUD);
            if ((sdrv != null) && (sdrv.length() > 0)) {
                cmds.add(":ser," + sdrv + "," + sbaud);
            }
            // "GR" clears every group on the reader before the G commands below add the current
            // ones.
            cmds.add("GR"); // Remove all groups first
            boolean do_triggers = getAttribBoolean("reporttriggers", false);
            if (ver >= 2.44)    // If support for enhanced payload verify mode, we're set
                verify_supported = true;
            else
                verify_supported = false;
            boolean verbose = RangerServer.isTagVerboseModeActive();
            // One "G" command per group: code, treatment, "0,1", a payload flag value, and
            // optionally three payload masks. Flag bits: 1 is always on, 4 asks for verbose
            // beacons on 2.44 and later, 2 sends triggers, and 8 turns on enhanced payload verify.
            // For example, on 2.44 with a verbose-beacon type, triggers on and verify IFSUPPORTED,
            // the value is 1|4|2|8 = 15.
            for (int i = 0; i < taggrps.length; i++) {
                MantisIITagType tt = (MantisIITagType)taggrps[i].getTagType();
                String gcode = (String) taggrps[i].getTagGroupAttributes().get("groupcode");
                TagGroup.PayloadVerify verify = taggrps[i].getEnhPayloadVerify();
                int pfimask = this.getAttribInteger("pfimask", MantisIIReaderFactory.DEFAULT_PAYLOADFAULTINMASK);  // Payload compare mask
                int pfival = this.getAttribInteger("pfivalue", MantisIIReaderFactory.DEFAULT_PAYLOADFAULTINVALUE);  // Payload compare value
                int pchgignmask = this.getAttribInteger("pchgignmask", MantisIIReaderFactory.DEFAULT_PAYLOADCHGIGNOREMASK);    // Bit-change ignore mask
                String gcmd = "G," + gcode + "," + tt.getTreatmentCode() + ",0,1";    // F=0
                int pval = 1; // Turn on payload flag always
                if ((ver >= 2.44) && tt.verboseBeaconsRequired()) {    // If 2.44 verbose beacon payloads, use them
                    pval |= 4;
                    if (do_triggers) {    // If triggers on, send them
                        pval |= 2;
                    }
                }
                else {  // Else, expect simple version
                    if ((ver >= 2.37) && do_triggers) {   // If trigger support and they want them
                        pval |= 2;
                    }
                    if (tt.verboseBeaconsRequired())  // If using verbose beacons, make sure we're ready to receive them
                        verbose = true;
                }
                if (verify_supported && (verify != TagGroup.PayloadVerify.NO)) { // If to enable payload verify
                    pval |= 8;
                }
                else if (verify == TagGroup.PayloadVerify.YES) // If supposed to be doing it & we don't have it, go verbose
                    verbose = true;
                gcmd += "," + pval;
                // Each of the three values is left-padded to three digits, for example 7 becomes
                // "007" and 255 stays "255".
                if ((ver >= 2.43) && ((pfimask != 0) || (pchgignmask != 0))) {
                    String v = Integer.toString(pfimask);
                    v = ("000".substring(v.length())) + v;
                    gcmd += "," + v;
                    v = Integer.toString(pfival);
                    v = ("000".substring(v.length())) + v;
                    gcmd += "," + v;
                    v = Integer.toString(pchgignmask);
                    v = ("000".substring(v.length())) + v;
                    gcmd += "," + v;
                }
                cmds.add(gcmd);
                // Only firmware 2.46 and later gets a per-group timeout, and only when the group
                // does not defer to the reader setting.
                if (ver >= 2.46) {  // Use :grouptimeout if we know it, and if it is not set to -1 (use default)
                    if (taggrps[i].getGroupTimeout() != TagGroup.GROUP_TIMEOUT_USEREADER)
                        cmds.add(":grouptimeout," + gcode + "," + taggrps[i].getGroupTimeout());
                }
            }
            // Pick receiver protocol based on version and channel config
            if (join_channels) {
                if (ver >= 2.41)
                    cmds.add("S,5");
                else
                    cmds.add("S,1");
            }
            else if (merge_channels) {
                cmds.add("S,1");
            }
            else {
                cmds.add("S,2");
            }
            // Configure timeout and SSI reporting based on version
            if (ver == 2.34) {  // Only new numeric is the count for this version
                cmds.add((verbose?"O,2,":"O,3,") + getTagTimeout() + 
                     "," + getAttribInteger("ageincount", MantisIIReaderFactory.DEFAULT_AGEINCOUNT));
            }
            else if (ver >= 2.35) { // Newer version has triggered report flag
                cmds.add((verbose?"O,2,":"O,11,") + getTagTimeout() + 
                     "," + getAttribInteger("ageincount", MantisIIReaderFactory.DEFAULT_AGEINCOUNT) + "," + getAttribInteger("ssideltathresh", MantisIIReaderFactory.DEFAULT_SSIDELTATHRESH));
            }
            cmds.add("R,8");
            // Builds "Z" with one positive SSI limit per channel. Cutoffs at -40 or above
            // (including 0) are sent as 0. For example, cutoffs -70 and 0 give "Z,70,0".
            StringBuilder sb = new StringBuilder();
            sb.append("Z");
            for (int i = 0; i < channels.length; i++) {
                int limit = getAttribInteger(MantisIIReaderFactory.ATTRIB_SSICUTOFF[i], MantisIIReaderFactory.DEFAULT_CHANNEL_SSICUTOFF);
                if (limit >= -40)
                    limit = 0;
                sb.append(",").append(-limit);   // Set SSI limits
            }
            cmds.add(sb.toString());
            cmds.add("N,3");
            cmds.add("U,0"); // Disable serial driver message
            if (ver == 2.34) {
                cmds.add("ZD,255,255,255,255");
            }
            else if (ver >= 2.35) {
                cmds.add("ZD,255,255,255,255,255,255");
            }
            // Receiver partitioning: turn off if not partitioned, else set index and count
            if ((part_count <= 1) && (part_index < part_count)) {
                // Turn off receiver partitioning if supported
                if (ver >= 2.4) {
                    cmds.add("OP,0,1");
                }
            }
            else {  // Turn on partitioning
                cmds.add("OP," + part_index + "," + part_count);
            }
            // The GPS report bitmap always has fix and lat/lon (3). Suffixes in the data set add
            // bits, so "x-spd-alt" gives 3|4|8 = 15. Minimum period, SSI and accuracy values fall
            // back to the global defaults when asked to, are clamped, and SSI is sent as a
            // positive number.
            if (factory.getGPSSupport() && positionsrc.equals("GPS") && (ver >= 2.45)) {
                int bitmap = GPS_INFO_FIX | GPS_INFO_LAT_LON;
                String dataset = getAttribString("gpsdata");
                if (dataset == null) dataset = "use-global";
                if (dataset.equals("use-global"))
                    dataset = GPSDefaults.getDefault().getGPSDataSet();
                if (dataset.contains("-spd")) bitmap |= GPS_INFO_SPD_COURSE;
                if (dataset.contains("-alt")) bitmap |= GPS_INFO_ALT;
                if (dataset.contains("-epe")) bitmap |= GPS_INFO_EPE;
                int minper = getAttribInteger("gpsminperiod", M250ReaderFactory.GPS_MIN_PERIOD_DEFAULT);
                if (minper == M250ReaderFactory.GPS_MIN_PERIOD_USE_GLOBAL) minper = GPSDefaults.getDefault().getGPSMinPeriod();
                if (minper < 0) minper = 0;
                int minssi = getAttribInteger("gpsminssi", MantisIIReaderFactory.DEFAULT_GPS_MIN_SSI);
                if (minssi > 0) minssi = 0;
                double minh = getAttribDouble("gpsminhoriz", M250ReaderFactory.GPS_MIN_HORIZ_DEFAULT);
                if (minh <= M250ReaderFactory.GPS_MIN_HORIZ_USE_GLOBAL) minh = GPSDefaults.getDefault().getGPSMinHoriz();
                if (minh < 0.0) minh = 0.0;
                double minv = getAttribDouble("gpsminvert", M250ReaderFactory.GPS_MIN_VERT_DEFAULT);
                if (minv <= M250ReaderFactory.GPS_MIN_VERT_USE_GLOBAL) minv = GPSDefaults.getDefault().getGPSMinVert();
                if (minv < 0.0) minv = 0.0;
                cmds.add(":gps,2," + bitmap + "," + minper + "," + (-minssi) + "," + minh + "," + minv);
            }
            // If position source (not NONE), set that
            if (!positionsrc.equals("NONE")) {
                // Get minimum SSI for GPS - used later
                int mingpsssi = getAttribInteger("gpsminssi", MantisIIReaderFactory.DEFAULT_GPS_MIN_SSI);
                // The rule's minimum SSI has a floor of -120. High confidence is 20 above it, so
                // -90 gives -70. Every channel is in the rule's channel list.
                if ((mingpsssi == MantisIIReaderFactory.GPS_MIN_SSI_NOMIN) || (mingpsssi < -120))
                    mingpsssi = -120;
                // Set up GPS rule for our position source
                if (our_gps != null) {
                    boolean isnew = false;
                    if (our_gps_rule == null) {
                        our_gps_rule = new SimpleSSIGPSRule();
                        our_gps_rule.setID(our_gps.getID() + "Rule");
                        isnew = true;
                    }
                    Map<String,Object> attr = new HashMap<String,Object>();
                    HashSet<ReaderChannel> rcs = new HashSet<ReaderChannel>();
                    for (ReaderChannel rc : channels) rcs.add(rc);
                    attr.put("ssiminimum", mingpsssi);
                    attr.put("ssihighconf", mingpsssi+20);
                    attr.put("channellist", rcs);
                    try {
                        our_gps_rule.setLocationRuleAttributes(attr);
                        our_gps_rule.setRuleTargetGPS(our_gps);
                        // Only a newly created rule is initialized and enabled. If setup fails,
                        // the error is printed and the rule is discarded, to be created again on
                        // the next generation.
                        if (isnew) {
                            our_gps_rule.init();
                            our_gps_rule.setRuleEnabled(true);
                        }
                    } catch (BadParameterException bpx) {
                        System.out.println(bpx);
                        our_gps_rule.cleanup(); our_gps_rule = null;
                    } catch (DuplicateEntityIDException deix) {
                        System.out.println(deix);
                        our_gps_rule.cleanup(); our_gps_rule = null;
                    }
                }
            }
            // Set mode
            cmds.add("M," + factory.getModeNumber());    // Set the mode
        }
        // If change from last set, save
        if ((init_cmds == null) || (!init_cmds.equals(cmds))) {
            init_cmds = cmds;
            change = true;
        }
        return change;
    }
    /**
     * Values that are not strings are returned through toString(); missing keys return null.
     */
    private String getAttribString(String id) {
        Object v = attribs_ro.get(id);
        if (v == null) return null;
        if (v instanceof String)
            return (String) v;
        else
            return v.toString();
    }
    /**
     * Only an Integer value is accepted. Any other type, such as a Long, gives the default.
     */
    private int getAttribInteger(String id, int def) {
        Object v = attribs_ro.get(id);
        if ((v != null) && (v instanceof Integer))
            return ((Integer)v).intValue();
        else
            return def;
    }
    /**
     * Only a Double value is accepted; an Integer such as 5 gives the default.
     */
    private double getAttribDouble(String id, double def) {
        Object v = attribs_ro.get(id);
        if ((v != null) && (v instanceof Double))
            return ((Double)v).doubleValue();
        else
            return def;
    }
    private boolean getAttribBoolean(String id, boolean def) {
        Object v = attribs_ro.get(id);
        if (v == null)
            return def;
        if (v instanceof Boolean)
            return ((Boolean)v).booleanValue();
        else
            return def;
    }
    private ListDouble getAttribListDouble(String id) {
        Object v = attribs_ro.get(id);
        if (v == null)
            return null;
        if (v instanceof ListDouble)
            return (ListDouble)v;
        else
            return null;
    }
    /**
     * Indexed by (payload/64)%8, which is bits 6 to 8 of the optima payload.
     */
    private static final String optima_cmd[] = { "beacon", "wake", "sleep", "suspend", "cmd100", "cmd101", "cmd110", "cmd111" };
    private static final int STATE_INIT = 0;
    private static final int STATE_COMMA = 1;   // , after H/M/L
    private static final int STATE_TAGID = 2;
    private static final int STATE_COMMA2 = 3;  // , after tag ID
    private static final int STATE_GRPCODE = 4;
    private static final int STATE_PAYLOAD = 5;
    private static final int STATE_SSIA = 6;
    private static final int STATE_SSIB = 7;
    private static final int STATE_SKIPTOCOMMA = 8;
    private static final int STATE_SVCID = 9;
    private static final int STATE_SVCMSG = 10;
    private static final int STATE_OPTIMA_PAYLOAD = 11;
    private static final int STATE_SSIS = 12;
    private static final int STATE_ERROR = -1;
    /**
     * Group code buffer shared by every reader instance. handleTagMessage clears it at the start
     * of each parse and reads it after the loop.
     */
    private static StringBuilder grpcode = new StringBuilder();
    /* Message: (H|L|M|=),(tagid|svcid)[,(G|P|#|A|B|S|t)<param>]* 
     *   H = beacon seen, L = beacon absent, M = motion
     *   = = service message
     *   <tagid> (if H|L|M) = 8 digit number
     *   <svcid> (if =) = 0+ lower case characters
     *   G = group code (upper case letters)
     *   P = payload (octal)
     *   # = optima payload (octal)
     *   A = CH_A SSI value (unsigned decimal)
     *   B = CH_B SSI value (unsigned decimal)
     *   S = single SSI value for all channels (unsigned decimal)
     *   t = GPS info present (message is parsed again for GPS data)
     *   <message> (if =) = rest of the line
     */
    private void handleTagMessage(MantisIIReaderSession sess, StringBuilder msg) {
        int len = msg.length();
        String svcid = null;
        int tagid = -1;           /* 8-digit tag ID */
        int tagidcnt = 0;
        int payload = -1;             /* Tag payload (-1 if none) */
        int optima_payload = -1;
        int[] ssi = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
        int ssis = Integer.MIN_VALUE;
        String svcmsg = null;
        boolean is_lost = false;
        boolean is_sleep = false;
        // Parse message
        int state = STATE_INIT;
        boolean has_gpsinfo = false;
        // Lines are dropped while offline or while an init chain is running, that is while
        // active_taggrps is not taggrps.
        if (!ReaderStatus.isOnline(status))
            return;
        if (active_taggrps != taggrps) // If not active, ignore
            return;
        RangerServer.logTagEvent(readerid, msg);
        grpcode.setLength(0);
        for (int i = 0; (state != STATE_ERROR) && (i < len); i++) {
            char c = msg.charAt(i);
            switch (state) {
                case STATE_INIT:    /* Initial character - H, L, M or = */
                    if (c == 'L') {
                        is_lost = true;
                        state = STATE_COMMA;
                        tagid = 0;
                        tagidcnt = 0;
                    }
                    else if ((c == 'H') || (c == 'M')) {
                        is_lost = false;
                        state = STATE_COMMA;
                        tagid = 0;
                        tagidcnt = 0;
                    }
                    else if (c == '=') {
                        state = STATE_COMMA;
                        svcid = "";
                    }
                    else {
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_COMMA:   /* Next character should be comma */
                    if (c == ',') {
                        if (svcid == null)
                            state = STATE_TAGID;
                        else
                            state = STATE_SVCID;
                    }
                    else {
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_TAGID:  /* Tag ID digits */
                    if ((c >= '0') && (c <= '9')) { /* Digits are good */
                        tagid = tagid * 10 + (c - '0');
                        tagidcnt++;
                    }
                    else if ((c == ',') && (tagidcnt == 8) && (tagid != 0)) { /* Comma after 8 digits OK */
                        state = STATE_COMMA2;
                    }
                    else {
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_COMMA2:  /* Field code after comma */
                    if (c == 'G') { /* Group code */
                        state = STATE_GRPCODE;
                    }
                    else if (c == 'P') { /* Payload code */
                        state = STATE_PAYLOAD;
                        payload = 0;
                    }
                    else if (c == '#') { /* Optima payload code */
                        state = STATE_OPTIMA_PAYLOAD;
                        optima_payload = 0;
                    }
                    else if (c == 'A') { /* Channel A SSI */
                        state = STATE_SSIA;
                        ssi[0] = 0;
                    }
                    else if (c == 'B') { /* Channel B SSI */
                        state = STATE_SSIB;
                        ssi[1] = 0;
                    }
                    else if (c == 'S') { /* Single SSI */
                        state = STATE_SSIS;
                        ssis = 0;
                    }
                    else if (c == 't') {
                        state = STATE_SKIPTOCOMMA; /* GPS info parsed later */
                        has_gpsinfo = true;
                    }
                    else {
                        // Unknown field codes are skipped up to the next comma, so new fields do
                        // not break parsing.
                        state = STATE_SKIPTOCOMMA; /* Skip ahead to next comma if unknown code */
                    }
                    break;
                case STATE_GRPCODE: /* Got the group code - store it */
                    if ((c >= 'A') && (c <= 'Z')) { /* Upper case letters */
                        grpcode.append(c);
                    }
                    else if (c == ',') {    /* If comma, we are done */
                        state = STATE_COMMA2;
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_PAYLOAD: /* Got the payload code - store it */
                    if ((c >= '0') && (c <= '7')) { /* Digits are octal */
                        payload = payload * 8 + (c - '0');
                    }
                    else if (c == ',') {    /* If comma, we are done */
                        state = STATE_COMMA2;
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_OPTIMA_PAYLOAD: /* Got the payload code - store it */
                    if ((c >= '0') && (c <= '7')) { /* Digits are octal */
                        optima_payload = optima_payload * 8 + (c - '0');
                    }
                    else if (c == ',') {    /* If comma, we are done */
                        state = STATE_COMMA2;
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_SSIA: /* Got part of SSI? */
                    if ((c >= '0') && (c <= '9')) { /* Digits are good */
                        ssi[0] = ssi[0] * 10 + (c - '0');
                    }
                    else if (c == ',') { /* If comma, we are done */
                        state = STATE_COMMA2;
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_SSIB: /* Got part of SSI? */
                    if ((c >= '0') && (c <= '9')) { /* Digits are good */
                        ssi[1] = ssi[1] * 10 + (c - '0');
                    }
                    else if (c == ',') { /* If comma, we are done */
                        state = STATE_COMMA2;
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_SKIPTOCOMMA: /* Just run until comma */
                    if (c == ',') state = STATE_COMMA2;
                    break;
                case STATE_SVCID: /* Got part of SVC id (lower case in [a-z]*) */
                    if ((c >= 'a') && (c <= 'z')) { /* Lower case chars are good */
                        svcid += c;
                    }
                    else if (c == ',') { /* If comma, we are done */
                        state = STATE_SVCMSG;
                        svcmsg = "";
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
                case STATE_SVCMSG: /* Got the message part - toss it all together */
                    // Everything after the comma following the service ID is kept as-is, so
                    // "=,status,a,b" gives ID "status" and message "a,b".
                    svcmsg += c; /* Doesnt matter what it is - string already frozen at comma */
                    break;
                case STATE_SSIS: /* Got single SSI value */
                    if ((c >= '0') && (c <= '9')) { /* Digits are good */
                        ssis = ssis * 10 + (c - '0');
                    }
                    else if (c == ',') { /* If comma, we are done */
                        state = STATE_COMMA2;
                    }
                    else { /* Anything else is error */
                        state = STATE_ERROR;
                    }
                    break;
            }
        }
        // One bad character aborts the whole line, which is logged and otherwise ignored.
        if (state == STATE_ERROR) {
            session.getLogger().error("Bad tag message: " + msg.toString());
            return;
        }
        /* If service message, report it */
        if (svcid != null) {
            handleServiceMessage(svcid, svcmsg);
            return;
        }
        // Store SSIs
        if (ssis != Integer.MIN_VALUE) {
            ssi[0] = ssis;
            ssi[1] = ssis;            
        }
        // Each raw SSI is negated and the channel bias added. Values below a non-zero cutoff are
        // discarded. For example, with bias 3 and cutoff -70, A65 becomes -62 and is kept, while
        // B80 becomes -77 and is discarded.
        int ssi_good_cnt = 0;
        for (int i = 0; i < channels.length; i++) {
            if (ssi[i] != Integer.MIN_VALUE) {
                ssi[i] = -ssi[i];
                ssi[i] += channels[i].getChannelBias();
                int cutoff = channels[i].getSSICutoff();
                if ((cutoff != 0) && (ssi[i] < cutoff))
                    ssi[i] = Integer.MIN_VALUE;
                else
                    ssi_good_cnt++;
            }
        }
        // Lookup group and tag
        MantisIITagGroup tg = null;
        String gcode = grpcode.toString();
        // Check for normal tag group
        for (int i = 0; (tg == null) && (i < active_taggrps.length); i++) {
            if (active_taggrps[i].getGroupCode().equals(gcode)) {
                tg = active_taggrps[i];
            }
        }
        if (tg == null) {
            tg = MantisIITagGroup.findPseudoTagGroup(gcode);
            if (tg != null)
                tagid = -1; /* All pseudo-tags have ID -1 */
            else {
                if ((active_taggrps != null) && (active_taggrps.length > 0)) {
                    // Only an error if groups exist - if none, it's unavoidable
                    session.getLogger().error("handleTagMessage: Invalid group code: " + grpcode + ", msg='" + msg + "'");
                }
                return;
            }
        }
        // The third argument is true when the line reports a lost beacon or no channel kept a
        // usable SSI.
        MantisIITag tag = MantisIITag.findOrCreateTag(tg, tagid, is_lost||(ssi_good_cnt==0), readernamesymbolic);
        if (tag == null) return;    // If no tag, ignore
        // For a lost tag the position is recorded, taken from the line's GPS fields when present
        // and otherwise from the latest fix.
        if (is_lost && (our_gps != null)) {  // If lost and we have GPS, record tag position
            GPSData gpsd = null;
            if (has_gpsinfo) {
                gpsd = parseGPSData(msg.toString());
            }
            else {
                gpsd = our_gps.getGPSData();  // Just get most recent
            }
            our_gps.setTagGPSData(tag.getTagGUID(), gpsd);
        }
        /* If lost, send null SSIs to all channels */
        if (is_lost) {
            for (int i = 0; i < channels.length; i++) {
                tag.insertTagLink(channels[i], null);
            }
        }
        else {
            boolean is_new = false;
            /* New tag? */
            if (tag.getTagLinkCount() == 0) {
                is_new = true;
            }
            long now = System.currentTimeMillis();
            // If payload in message
            if (payload >= 0) {
                /* If not new, process payload */
                if (!is_new) {
                    int cnt = tg.getTagType().getTagAttributes().length;
                    if (cnt > oldvals.length)
                        oldvals = new Object[cnt];
                    tag.readTagAttributes(oldvals, 0, cnt);
                    if (tag.updateUsingPayload(payload, now, this)) {   // If any attributes changed
                        tg.reportTagStatusAttributeChange(tag, oldvals);
                    }
                }
                /* Else, process payload as part of initializing */
                else {
                    tag.updateUsingPayload(payload, now, this);
                }
            }
            if (is_new) {   // If new
                String cause = null;
                // A new tag's creation cause is the optima command name, when the line has an
                // optima payload.
                if (optima_payload >= 0)
                    cause = optima_cmd[(optima_payload/64)%8];
                tg.reportTagLifecycleCreate(tag, cause);
            }
            if (optima_payload >= 0) {
                // For example, octal payload 203 is 131: 131/64 gives command 2 (sleep) and 131%64
                // gives wid 3.
                int cc = (optima_payload/64)%8;
                int wid = optima_payload%64;
                tg.reportTagOptimaMsg(tag, optima_cmd[cc], wid);
                // Sleep/suspend or no valid payloads yet: treat as sleeping
                if ((cc == OPTIMA_CC_SLEEP) || (cc == OPTIMA_CC_SUSPEND) || (!tag.hadValidPayloads()))
                    is_sleep = true;
            }
            // For each channel, if nonzero, update SSI
            for (int i = 0; i < channels.length; i++) {
                boolean change = false;
                MantisIITagLink tl = (MantisIITagLink) tag.findTagLink(channels[i]);
                if (ssi[i] == Integer.MIN_VALUE) {
                    if (tl != null) {
                        change = tl.reportSSI(Integer.MIN_VALUE) || change;
                        if (tl.isLinkLost()) { // If lost, remove from tag
                            tag.insertTagLink(channels[i], null);
                            tl = null;
                        }
                        else if (change) {  // If just changed, notify
                            tl.reportTagLinkAttributeChange();
                            tg.reportTagLinkUpdated(tag, tl);
                        }
                    }
                }
                else {
                    if (tl == null) {
                        tl = new MantisIITagLink(tag, channels[i]);
                        tl.reportSSI(ssi[i]);
                        tag.insertTagLink(channels[i], tl);  // Add to tag
                    }
                    else {
                        change = tl.reportSSI(ssi[i]) || change;
                        if (change) {  // If just changed, notify
                            tl.reportTagLinkAttributeChange();
                            tg.reportTagLinkUpdated(tag, tl);
                        }
                    }
                }
            }
            // If sleeping, start timeout
            if (is_sleep) {
                // Sleeping tags have the age-out of each remaining link restarted at
                // SLEEP_TAGLINK_AGEOUT seconds.
                for (int i = 0; i < channels.length; i++) {
                    MantisIITagLink tl = (MantisIITagLink) tag.findTagLink(channels[i]);
                    if (tl != null) {
                        tl.stopLinkAgeOut();
                        tl.startLinkAgeOut(SLEEP_TAGLINK_AGEOUT);
                    }
                }
            }
            // If no optima payload, pass on to direct stream handler
            if (optima_payload < 0)
                TavisConcentratorDirectStreamHandler.postMessage(this, tag, ssi, ssis, is_lost, payload, oldvals);
        }
    }
    
    /**
     * Bits of the GPS report bitmap sent in the ":gps" command.
     */
    private static final int GPS_INFO_FIX = 0x1;
    private static final int GPS_INFO_LAT_LON = 0x2;
    private static final int GPS_INFO_SPD_COURSE = 0x4;
    private static final int GPS_INFO_ALT = 0x8;
    private static final int GPS_INFO_EPE = 0x10;
    /** Parse GPS data from message
     * Returns null if parse error due to bad format */
    public static GPSData parseGPSData(String line) {
        Fix f = Fix.NO_FIX;
        Double lat = null, lon = null, spd = null, crse = null, alt = null, epeh = null, epev = null;
        long ts = 0;
        boolean err = false;
        String[] tok = line.split(",");
        for (String s : tok) {
            char c = s.charAt(0);
            switch(c) {
                case 'l':   // Latitude/longitude - val1:val2
                    String[] t2 = s.substring(1).split(":");
                    if (t2.length >= 2) {
                        try {
                            lat = Double.valueOf(t2[0]);
                            lon = Double.valueOf(t2[1]);
                        } catch (NumberFormatException nfx) { err = true; }
                    }
                    break;
                case 'f':  // Fix - number indicator
                    try {
                        int v = Integer.parseInt(s.substring(1));
                        // Fix codes: below 0 is NO_GPS, 0 is NO_FIX, 1 is FIX_2D, and 2 or more is
                        // FIX_3D.
                        if (v < 0) f = Fix.NO_GPS;
                        else if (v == 0) f = Fix.NO_FIX;
                        else if (v == 1) f = Fix.FIX_2D;
                        else if (v >= 2) f = Fix.FIX_3D;
                    } catch (NumberFormatException nfx) { err = true; }
                    break;
                case 's':   // Speed/course format is value1:value2 where value 2 might not be present
                    t2 = s.substring(1).split(":");
                    if ((t2.length >= 2) && (t2[1].length() > 0)) {
                        try {
                            spd = Double.valueOf(t2[0]);
                            crse = Double.valueOf(t2[1]);
                        } catch (NumberFormatException nfx) { err = true; }
                    }
                    else {
                        try {
                            spd = Double.valueOf(t2[0]);
                            crse = null;
                        } catch (NumberFormatException nfx) { err = true; }
                    }                                                
                    break;
                case 'h':   // Altitude
                    try {
                        alt = Double.valueOf(s.substring(1));
                    } catch (NumberFormatException nfx) { err = true; }
                    break;
                case 'e':   // Error estimate - value1:value2 where value 2 might not be present
                    t2 = s.substring(1).split(":");
                    if ((t2.length >= 2) && (t2[1].length() > 0)) {
                        try {
                            epeh = Double.valueOf(t2[0]);
                            epev = Double.valueOf(t2[1]);
                        } catch (NumberFormatException nfx) { err = true; }
                    }
                    else {
                        try {
                            epeh = Double.valueOf(t2[0]);
                            epev = null;
                        } catch (NumberFormatException nfx) { err = true; }
                    }
                    break;
                case 't':   // Timestamp (age in seconds)
                    try {
                        ts = System.currentTimeMillis() - (1000L * Long.valueOf(s.substring(1)));
                    } catch (NumberFormatException nfx) { err = true; }
                    break;
                default:    // Ignore others for now
            }
        }
        if (err)
            return null;
        // With no 't' token the timestamp stays 0 and the constructor without a timestamp is used.
        if (ts > 0)
            return new GPSData(f,lat,lon,alt,crse,spd,epeh,epev,ts);
        else
            return new GPSData(f,lat,lon,alt,crse,spd,epeh,epev);
    }
    /**
     * GPS lines update only a "GPS" position source while the reader is online. A static source
     * keeps its fixed position, and a line that fails to parse is ignored.
     */
    private void handleGPSMessage(MantisIIReaderSession sess, StringBuilder msg) {
        if (!ReaderStatus.isOnline(status))
            return;
        GPSData d = parseGPSData(msg.toString());
        // If worked
        if ((d != null) && (our_gps != null)) {
            // If GPS source
            String type = our_gps.getType();
            if (type.equals("GPS")) {
                GPSData prevd = our_gps.getGPSData();
                our_gps.setGPSData(d);
                notifyGPSFixStatusChange(d.getGPSFix(), (prevd!=null)?prevd.getGPSFix():Fix.NO_GPS);
            }
        }
    }
    /**
     * Listeners receive the previous fix before the new one, the reverse of this method's
     * parameter order.
     */
    private void notifyGPSFixStatusChange(Fix newfix, Fix prevfix) {
        for (ReaderStatusListener l : status_listeners) {
            if (l instanceof ReaderGPSStatusListener) {
                ReaderGPSStatusListener sl = (ReaderGPSStatusListener) l;
                sl.readerGPSFixStatusChanged(this, prevfix, newfix);
            }
        }
    }
    private void handleServiceMessage(String svcid, String svcmsg) {
        for (ReaderStatusListener l : status_listeners) {
            if (l instanceof ReaderServiceStatusListener) {
                ReaderServiceStatusListener sl = (ReaderServiceStatusListener) l;
                sl.reportServiceMessage(this, svcid, svcmsg);
            }
        }
    }
    /**
     * Does nothing when no serial driver is set or the driver is "console". Otherwise the message
     * is queued with no reply listener.
     */
    public void sendSerialMessage(String msg) {
        String sdrv = getAttribString("serialdriver");
        if ((sdrv == null) || sdrv.equals("console")) // If not enabled or console, disable
            return;
        session.enqueueCommand(":toser," + msg, null);
    }
    /**
     * Prefers the version from ":ver" and falls back to the numeric part of the "V" version.
     */
    public String getReaderFirmwareVersion() {
        if (true_fw_ver.length() > 0)
            return true_fw_ver;
        else
            return splitFromVer(fw_ver, false);
    }
    // Get reader firmware family name
    public String getReaderFirmwareFamily() {
        return fw_fam;
    }
    // Notify of new up-connection
    public void upConnectionEstablished(Session s, String mac) {
        if (enabled && upconn_enabled) {
            last_upconn_mac = mac;
            if (session != null) {
                session.upConnectionEstablished(s);
                updateInitialization();
            }
        }
    }
    public static MantisIIReader findReaderByUpconnectionID(String id) {
        return upconn_rdrs.get(id);
    }
    public boolean getUpConnectionEnabled() {
        return upconn_enabled;
    }
    public String getLastUpConnectionMAC() {
        return last_upconn_mac;
    }
    // Validate connection password with provided session key
    public boolean checkUpConnectionAuth(int sesskey, String response) {
        // Start with session key and rotate it, and xor characters of password
        int hash = sesskey;
        for (int i = 0; i < upconn_pwd.length(); i++) {
            hash = (hash >> 3 & 0x1FFFFFFF) | ((hash << 29) & 0xE0000000);
            hash ^= upconn_pwd.charAt(i);
        }
        long lhash = 0xFFFFFFFFL & hash;
        try {
            long resp = Long.parseLong(response, 16);
            if (resp != lhash) {
                return false;
            }
        } catch (NumberFormatException nfx) { return false; }
        return true;
    }
    /**
     * Moves to the next partition, wrapping around, by applying a copy of the attributes with a
     * new "partindex". For example, index 2 of 3 becomes 0. That call also schedules the next
     * rotation. It stops after cleanup(), once the attributes are null.
     */
    private class RotatePartAction implements Runnable {
        public void run() {
            rotact = null;
            if (attribs_ro == null)
                return;
            if ((part_count > 1) && (part_period > 0)) {
                Map<String,Object> ra = new HashMap<String,Object>(getReaderAttributes());
                ra.put("partindex", (part_index + 1)%part_count);
                try {
                    setReaderAttributes(ra);
                } catch (BadParameterException bpx) {
                    factory.getSessionFactory().getLogger().error("Error during partition rotation - " + bpx);
                }
            }
        }
    }
    // Used Tag capacity as percentage
    public int getUsedTagCapacityPercent() { return tag_cap_pct; }
    // Get current tag timeout time
    public int getTagTimeout() { return getAttribInteger("tagtimeout", MantisIIReaderFactory.DEFAULT_TAGTIMEOUT); }
    
    /**
     * Cancelling always succeeds. Starting succeeds only when newer or equal firmware is
     * available. Only a real change of the request flag regenerates the commands and restarts
     * init.
     */
    public boolean requestFirmwareUpgrade(boolean do_cancel) {
        boolean success = false;
        if (do_cancel) {
            if (upgrade_requested) {    // Cancel this upgrade
                upgrade_requested = false;
                updateInitialization();
            }
            success = true;
        }
        else if (firmwareUpgradeAvailable()) { // Else, if firmware available
            if (!upgrade_requested) {   // If not already started, trigger upgrade
                upgrade_requested = true;
                updateInitialization();
            }
            success = true;
        }
        return success;
    }
    /**
     * Gives the share of the stream sent, for example 27000 of 108000 bytes is 25. It gives 100
     * after the end of the stream, 0 before streaming starts, and -1 when no upgrade is requested.
     */
    public int firmwareUpgradeProgress() {
        if (upgrade_requested) {
            if (upg_fw != null) {   // If progress available, report
                return (int) (100L * upg_off / upg_fw.length);
            }
            else if (upg_off == -1) {   // If we are good and done
                return 100;
            }
            else {  // 0% until we get our connection and firmware stream active
                return 0;
            }
        }
        else
            return -1;  // Not being upgraded
    }
    
    /**
     * Available firmware must exist for the family, use a known method, and have a dotted version
     * with as many parts as the current one that is not lower. Parts are compared left to right
     * until one differs. For example, "2.46.1" against "2.46.0" is true, "2.45" against "2.46" is
     * false, and equal versions count as available.
     */
    public boolean firmwareUpgradeAvailable() {
        // See if firmware family is available
        boolean good = false;
        if (FirmwareLibrary.checkFirmware(fw_fam)) {
            // Get method-code for firmware - fw or termupg
            String meth = FirmwareLibrary.getFirmwareMethod(fw_fam);
            if ((meth != null) && (meth.equals(UPGMETH_FW) || meth.equals(UPGMETH_TERMUPG))) {
                // See if firmware version is not older than ours
                Map<String,String> versions = FirmwareLibrary.getFirmwareVersions();
                String v = versions.get(fw_fam);
                if (v != null && true_fw_ver != null) {
                    String[] split_v = v.split("\\.");
                    String[] split_cur_v = true_fw_ver.split("\\.");
                    if (split_v.length == split_cur_v.length) {
                        good = true;
                        for (int i = 0; i < split_v.length; i++) {
                            try {
                                int v1 = Integer.valueOf(split_v[i]);
                                int v2 = Integer.valueOf(split_cur_v[i]);
                                // If our version is greater than avail version, we are bad
                                if (v2 > v1) {
                                    good = false;
                                    break;
                                }
                                // If avail version greater than ours, good always
                                else if (v1 > v2) {
                                    break;
                                }
                                // Otherwise, as long as we keep matching, carry on
                            } catch (NumberFormatException nfx) {
                                good = false;
                            }
                        }
                    }
                }
            }
        }
        return good;
    }
    // Freshen DNS
    public void freshenDNS() {
        // If hostname present (not upconnect), freshen DNS IPv4 address
        if (hostname != null) {
            InetSocketAddress newsock = new InetSocketAddress(hostname, portnum);
            if ((sockaddr == null) || (!newsock.equals(sockaddr)) || sockaddr.isUnresolved()) {
                sockaddr = newsock;
                // If initialized, update address
                if (session != null)
                    session.setIPAddress(sockaddr);
            }
        }        
    }
    public boolean isEnhPayloadVerifySupported() { return verify_supported; }
    /**
     * YES always applies. IFSUPPORTED applies only when the firmware is 2.44 or later.
     */
    public boolean isEnhPayloadVerifyActive(MantisIITag tag) {
        TagGroup.PayloadVerify pv = tag.getTagGroup().getEnhPayloadVerify();
        return (pv == TagGroup.PayloadVerify.YES) || (verify_supported && (pv == TagGroup.PayloadVerify.IFSUPPORTED));
    }
    public InetAddress getRemoteAddress() {
        if ((session != null) && ReaderStatus.isOnline(status))
            return session.getRemoteAddress();
        else
            return null;
    }
    /**
     * The GPS command can use global defaults, so a change to them regenerates the commands.
     */
    public void gpsDefaultsUpdated(GPSDefaults def) {
        if (inited)
            updateInitialization();
    }
    public GPS getGPS() { return our_gps; }
    
    public long getReaderStartupTime() { return startup_utc_msec; }
    /*** Network interface info parsed from !interfacestatus response ***/
    private static class NetInterface implements ReaderNetworkInterface {
        private String name;
        private String hwaddr;
        private boolean isup;
        private String ipv4addr;
        private List<String> ipv6addr;
        private String ipv4gw;
        private String ipv6gw;
        private long rxbytes;
        private long txbytes;
        public String getName() { return name; }
        public String getHWAddress() { return hwaddr; }
        public boolean isUp() { return isup; }
        /**
         * Returns zero or one address; a parsed subnet adds a "/prefix" suffix.
         */
        public String[] getIPv4Addresses() {
            if ((ipv4addr == null) || (ipv4addr.length() == 0))
                return new String[0];
            else
                return new String[] { ipv4addr };
        }
        public String[] getIPv6Addresses() {
            return ipv6addr.toArray(new String[ipv6addr.size()]);
        }
        public String getIPv4Gateway() {
            return ipv4gw;
        }
        public String getIPv6Gateway() {
            return ipv6gw;
        }
        public long getTotalRXBytes() { return rxbytes; }
        public long getTotalTXBytes() { return txbytes; }
    }
    /**
     * Parses a "!interfacestatus" reply, one interface per line in the form "name: key=value,...".
     * It hands the callback an array, or null when the command failed or returned no lines.
     */
    private class InterfaceRequest implements MantisIIReaderCommandResponseListener {
        private ReaderNetworkInterfaceStatusListener callback;
        InterfaceRequest(ReaderNetworkInterfaceStatusListener callback) {
            this.callback = callback;
        }
            // Message from queueing code
        public void commandResponseCallback(MantisIIReaderSession sess, List<String> rsp, boolean completed) {
            ArrayList<ReaderNetworkInterface> rslt = null;
            if (completed && (rsp.size() > 0) && (!rsp.get(0).startsWith("E,"))) {
                rslt = new ArrayList<ReaderNetworkInterface>();
                for (String line : rsp) {
                    NetInterface ni = new NetInterface();
                    ni.name = "";
                    // The name is the text before the first colon. A line with no colon, or one
                    // starting with a colon, gets an empty name.
                    int idx = line.indexOf(":");
                    if (idx > 0)
                        ni.name = line.substring(0, idx);
                    ni.hwaddr = getArg(line, "hwaddress");
                    ni.ipv4addr = getArg(line, "ipaddress");
                    String ipv4subnet = getArg(line, "subnet");
                    // Calculate prefix size if legit
                    int ipv4subnetnum = 0;
                    if ((ipv4subnet != null) && (ipv4subnet.length() > 0)) {
                        try {
                            InetAddress addr = InetAddress.getByName(ipv4subnet);
                            byte[] addr2 = addr.getAddress();
                            // The prefix length is the count of leading one-bits in the mask, so a
                            // mask with 24 leading ones gives "/24". Counting stops at the first
                            // zero bit.
                            while (ipv4subnetnum < 32) {
                                if ((addr2[ipv4subnetnum/8] & (1 << (7 - (ipv4subnetnum%8)))) == 0)
                                    break;
                                ipv4subnetnum++;
                            }
                            if (ni.ipv4addr.length() > 0)
                                ni.ipv4addr = ni.ipv4addr + "/" + ipv4subnetnum;
                        } catch (UnknownHostException uhx) {
                            // Drop - invalid
                        }
                    }
                    ni.ipv4gw = getArg(line, "gateway");
                    ni.ipv6addr = getListArg(line, "ipaddr6list");
                    ni.ipv6gw = getArg(line, "gateway6");
                    ni.rxbytes = getLongArg(line, "rxbytes");
                    ni.txbytes = getLongArg(line, "txbytes");
                    // The interface counts as up only when its "up" value is exactly "true".
                    ni.isup = getArg(line, "up").equals("true");
                    // Update them to list after collecting all attributes
                    rslt.add(ni);
                }
            }
            callback.readerNetworkInterfaceResponse(MantisIIReader.this, (rslt!=null)?rslt.toArray(new ReaderNetworkInterface[rslt.size()]):null);
        }
        // Get argument value from status line
        private String getArg(String line, String aid) {
            String id = aid + "=";
            int idx = line.indexOf(id);
            if (idx >= 0) {
                idx += id.length();
                int idx2 = line.indexOf(",", idx);
                if (idx2 < 0) idx2 = line.length();
                String rslt = line.substring(idx, idx2);
                rslt = rslt.replaceAll("\"", "");
                return rslt;
            }
            return "";
        }
        // Get long argument value from status line
        private long getLongArg(String line, String aid) {
            String id = aid + "=";
            int idx = line.indexOf(id);
            if (idx >= 0) {
                idx += id.length();
                int idx2 = line.indexOf(",", idx);
                if (idx2 < 0) idx2 = line.length();
                String rslt = line.substring(idx, idx2);
                try {
                    return (long) Double.parseDouble(rslt);
                } catch (NumberFormatException nfx) {
                    return 0;
                }
            }
            return 0;
        }
        // Get list argument value from status line
        private List<String> getListArg(String line, String aid) {
            String id = aid + "=";
            int idx = line.indexOf(id);
            ArrayList<String> rslt = new ArrayList<String>();
            if (idx >= 0) {
                idx += id.length();
                idx = line.indexOf("{", idx);
                if (idx < 0) return rslt;
                idx++;
                int idx2 = line.indexOf("}", idx);
                if (idx2 < 0) return rslt;
                String listval = line.substring(idx, idx2);
                // Split it up on commas and add to list
                String[] tok = listval.split(",");
                for (String v : tok) {
                    v = v.replaceAll("\"", "");
                    rslt.add(v);
                }
            }
            return rslt;
        }
    }
    /**
     * Factories without interface-status support answer the callback at once with null.
     */
    public void requestReaderNetworkInterfaceStatus(ReaderNetworkInterfaceStatusListener callback) {
        if (factory.getInterfaceStatusSupport()) {
            session.enqueueCommand("!interfacestatus", new InterfaceRequest(callback));
        }
        else {
            callback.readerNetworkInterfaceResponse(this, null);
        }
    }
    /**
     * Reports encryption only while online; otherwise it returns false.
     */
    public boolean getReaderConnectionEncrypted() {
        if ((session != null) && ReaderStatus.isOnline(status))
            return session.getEncrypted();
        else
            return false;
    }
}
