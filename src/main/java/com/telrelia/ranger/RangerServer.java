package com.telrelia.ranger;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.TCPIPServerHandler;
import com.telrelia.drivers.TCPIPServerSocket;
import com.telrelia.drivers.impl.SessionFactoryImpl;
import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.drivers.locationrules.impl.*;
import com.telrelia.drivers.readers.*;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.mantis2.*;
import com.telrelia.ranger.commands.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Ranger server - starts the drivers, loads the saved configuration and serves the commands
 */
public class RangerServer {
    private static final Logger log = Logger.getLogger("RangerServer");
    private static final Logger tag_log = Logger.getLogger("RangerTagEvents");
    private static final Logger pdu_log = Logger.getLogger("RangerPDUTagMessages");

    /** Settings file in the data directory, and its keys */
    public static final String SETTINGS_FILE = "ranger.properties";
    public static final String SET_CMDPORT = "commandport";
    public static final String SET_WEBPORT = "webport";
    public static final String SET_DIRECTPORT = "directport";
    public static final String SET_UPCONNPORT = "upconnport";
    public static final String SET_TAGVERBOSE = "tagverbose";
    public static final String SET_READERINITLOG = "readerinitlog";
    public static final String SET_GPSDATA = "gpsdata";
    public static final String SET_GPSMINPERIOD = "gpsminperiod";
    public static final String SET_GPSMINHORIZ = "gpsminhoriz";
    public static final String SET_GPSMINVERT = "gpsminvert";
    public static final String SET_EVENTHISTORY = "eventhistoryhours";
    public static final String SET_EXTENSIONS = "extensions";
    private static final String[][] SETTING_DEFAULTS = {
        { SET_CMDPORT, "6400" }, { SET_WEBPORT, "6480" }, { SET_DIRECTPORT, "6401" }, { SET_UPCONNPORT, "6402" },
        { SET_TAGVERBOSE, "false" }, { SET_READERINITLOG, "false" },
        { SET_GPSDATA, "gps" }, { SET_GPSMINPERIOD, "0" }, { SET_GPSMINHORIZ, "0.0" }, { SET_GPSMINVERT, "0.0" },
        { SET_EVENTHISTORY, "0" }, { SET_EXTENSIONS, "" } };

    /** Saved configuration: one properties file per entity in these folders */
    private static final String GROUPS_DIR = "groups";
    private static final String READERS_DIR = "readers";
    private static final String LOCATIONS_DIR = "locations";
    private static final String RULES_DIR = "rules";
    private static final String USERS_DIR = "users";
    private static final String LICENSES_FILE = "licenses.txt";
    /** Keys that say how to create the entity (the rest are given to the entity's set command) */
    private static final String KEY_TYPE = "type";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_ROLE = "role";
    private static final String KEY_HASH = "hash";

    private static final long AGEOUT_PERIOD = 1000;

    private static File datadir;
    private static Properties settings = new Properties();
    private static SessionFactoryImpl sess_factory;
    private static boolean loading;
    private static final Map<String,User> users = new HashMap<String,User>();
    private static final Map<String,CommandHandler> commands = new HashMap<String,CommandHandler>();
    private static final ArrayList<RangerExtension> extensions = new ArrayList<RangerExtension>();
    private static final ArrayList<GPSStatusListener> gps_listeners = new ArrayList<GPSStatusListener>();

    /**
     * User account
     */
    public static class User {
        private String id;
        private String role;
        private String passwd_hash;

        User(String id, String role, String hash) {
            this.id = id;
            this.role = role;
            this.passwd_hash = hash;
        }
        public String getID() { return id; }
        public String getRole() { return role; }
        public boolean isAdmin() { return role.equals("admin"); }
        public void setPasswdHash(String hash) { passwd_hash = hash; }
        public boolean checkPassword(String passwd) { return toHashString(passwd).equals(passwd_hash); }
        /**
         * Hash of a password, as stored
         */
        public static String toHashString(String passwd) {
            try {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(passwd.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (byte b : d) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException nsax) {
                throw new IllegalStateException(nsax);
            }
        }
    }

    /**
     * Start the server: the first argument is the data directory
     */
    public static void main(String[] args) {
        try {
            start(new File((args.length > 0) ? args[0] : "."));
        } catch (Exception x) {
            log.fatal("Start failed", x);
            System.exit(1);
        }
    }

    public static void start(File dir) throws Exception {
        datadir = dir;
        for (String[] def : SETTING_DEFAULTS) {
            settings.setProperty(def[0], def[1]);
        }
        File sf = new File(datadir, SETTINGS_FILE);
        if (sf.exists()) {
            try (InputStream in = new FileInputStream(sf)) {
                settings.load(in);
            }
        }
        log.info("Data directory " + datadir.getAbsolutePath() + ", settings " + settings);
        GPSDefaults.setDefault(new GPSDefaults(getSetting(SET_GPSDATA), getIntSetting(SET_GPSMINPERIOD),
            Double.parseDouble(getSetting(SET_GPSMINHORIZ)), Double.parseDouble(getSetting(SET_GPSMINVERT))));

        RangerProcessor.init();
        sess_factory = new SessionFactoryImpl();
        sess_factory.init();
        /* Tag types, sub-types included, before anything uses them */
        TagType[] tagtypes = { new MantisIITagType00A(), new MantisIITagType00B(), new MantisIITagType01A(),
            new MantisIITagType01B(), new MantisIITagType02A(), new MantisIITagType02B(), new MantisIITagType02C(),
            new MantisIITagType02D(), new MantisIITagType02E(), new MantisIITagType04A(), new MantisIITagType04B(),
            new MantisIITagType04C(), new MantisIITagType04D(), new MantisIITagType04E(), new MantisIITagType04F(),
            new MantisIITagType04H(), new MantisIITagType04I(), new MantisIITagType04J(), new MantisIITagType04L(),
            new MantisIITagType04M(), new MantisIITagType04P(), new MantisIITagType04R(), new MantisIITagType04S(),
            new MantisIITagType04T(), new MantisIITagType04U(), new MantisIIReaderPseudoTagType(),
            new PduPhaseTagSubType(), new PduOutletTagSubType(), new PduBreakerTagSubType(), new PduFeedLineTagSubType() };
        for (TagType tt : tagtypes) {
            tt.init();
        }
        LocationRuleEngine engine = LocationRuleEngine.getLocationRuleEngine();
        engine.setSessionFactory(sess_factory);
        engine.init();
        LocationRuleFactory[] rulefacts = { new SimpleSSILocationRuleFactory(), new AverageSSILocationRuleFactory(),
            new PortalSSILocationRuleFactory(), new IRLocatorLocationRuleFactory(), new RefTagSSILocationRuleFactory(),
            new SimpleRefSSILocationRuleFactory(), new GPSRefLocationRuleFactory() };
        for (LocationRuleFactory f : rulefacts) {
            f.setLocationRuleEngine(engine);
            f.init();
        }
        SessionUsingReaderFactory[] rdrfacts = { new M200ReaderFactory(), new M250ReaderFactory(), new R200ReaderFactory(),
            new D200ReaderFactory(), new J200ReaderFactory() };
        for (SessionUsingReaderFactory f : rdrfacts) {
            f.setSessionFactory(sess_factory);
            f.init();
        }
        if (new File(datadir, "firmware.zip").exists()) {
            FirmwareLibrary.initialize();
            log.info("Firmware library loaded, version " + FirmwareLibrary.getVersion());
        }
        else {
            log.info("No firmware.zip in data directory: reader upgrades unavailable");
        }
        RangerProcessor.addDelayedAction(new Runnable() {
            public void run() {
                AbstractTagType.processTagTypeAgeOut();
                RangerProcessor.addDelayedAction(this, AGEOUT_PERIOD);
            }
        }, AGEOUT_PERIOD);

        CommandHandler[] handlers = { new ExitHandler(), new GPSDefGetHandler(), new GroupDeleteHandler(),
            new GroupSetHandler(), new LicenseAddRemoveHandler(), new LocationDeleteHandler(), new LocationGetHandler(),
            new LocationSetHandler(), new LocationTreeHandler(), new MsgOnOffHandler(), new ReaderActivateHandler(),
            new ReaderAddGroupHandler(), new ReaderDeleteHandler(), new ReaderGetHandler(), new ReaderSetHandler(),
            new ReaderUpgradeHandler(), new RuleActivateHandler(), new RuleDeleteHandler(), new RuleGetHandler(),
            new RuleSetHandler(), new SerialSendHandler(), new TagCountHandler(), new TagLinkListHandler(),
            new TagPrintHandler(), new UserCreateHandler(), new UserCurrentHandler(), new UserDeleteHandler(),
            new UserListHandler(), new UserPasswdHandler() };
        for (CommandHandler h : handlers) {
            addCommandHandler(h);
        }
        EventPublisher.start(new File(datadir, "events"), getIntSetting(SET_EVENTHISTORY));
        RangerProcessor.runActionNow(new Runnable() {
            public void run() { loadConfiguration(); }
        });
        for (String cls : getSetting(SET_EXTENSIONS).split(",")) {
            if (cls.trim().length() > 0) {
                RangerExtension ext = (RangerExtension)Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
                if (ext instanceof CommandHandler) {
                    addCommandHandler((CommandHandler)ext);
                }
                ext.extensionInit();
                extensions.add(ext);
                log.info("Extension " + cls.trim() + " initialized");
            }
        }
        TavisConcentratorDirectStreamHandler.start(getIntSetting(SET_DIRECTPORT));
        UpConnectionListener.start(getIntSetting(SET_UPCONNPORT));
        new CommandPort(getIntSetting(SET_CMDPORT));
        ServletCommandInterface.start(getIntSetting(SET_WEBPORT));
        log.info("Ranger server started: command port " + getSetting(SET_CMDPORT) + ", web port " + getSetting(SET_WEBPORT) + ", direct stream port " + getSetting(SET_DIRECTPORT) + ", up-connection port " + getSetting(SET_UPCONNPORT));
    }

    /**
     * Listen on a port through the project's own drivers layer
     */
    static void listen(int port, TCPIPServerHandler handler) throws SessionException {
        TCPIPServerSocket server = sess_factory.createTCPIPServerSocket();
        server.setServerHandler(handler);
        server.setIPAddress(new InetSocketAddress(port));
        server.requestBind();
    }

    private static void addCommandHandler(CommandHandler h) {
        for (String id : h.getCommandIDs()) {
            commands.put(id, h);
        }
    }

    public static String getSetting(String key) {
        return settings.getProperty(key).trim();
    }
    public static int getIntSetting(String key) {
        return Integer.parseInt(getSetting(key));
    }
    public static File getDataDir() { return datadir; }
    public static SessionFactoryImpl getSessionFactory() { return sess_factory; }
    public static boolean isTagVerboseModeActive() { return Boolean.parseBoolean(getSetting(SET_TAGVERBOSE)); }
    public static boolean isReaderInitLoggingActive() { return Boolean.parseBoolean(getSetting(SET_READERINITLOG)); }

    /**
     * Run one command for a context: permission checks, then the handler, on the processor thread
     * (the caller must not be on it)
     */
    static void runCommand(final AbstractCommandContext ctx, final String cmd, final Map<String,String> parms) {
        final CommandException[] err = new CommandException[1];
        try {
            RangerProcessor.runActionNow(new Runnable() {
                public void run() {
                    try {
                        invokeCommand(ctx, cmd, parms);
                    } catch (CommandException cx) {
                        err[0] = cx;
                    } catch (RuntimeException rx) {
                        log.error("Command " + cmd + " failed", rx);
                        err[0] = new CommandException("Internal error - " + rx);
                    }
                }
            });
        } catch (InterruptedException ix) {
            err[0] = new CommandException("Interrupted");
        }
        ctx.commandCompleted(err[0]);
    }
    /**
     * Find the handler of a command and invoke it (on the processor thread)
     */
    static void invokeCommand(AbstractCommandContext ctx, String cmd, Map<String,String> parms) throws CommandException {
        CommandHandler h = commands.get(cmd);
        if (h == null)
            throw new CommandException("Unknown command - " + cmd);
        if (h.isAdminRequired() && !ctx.isAdmin())
            throw new CommandException("Admin access required");
        if (h.isConfigReadRequired() && !ctx.isConfigView())
            throw new CommandException("Config view access required");
        h.invokeCommand(cmd, ctx, parms);
    }
    static CommandHandler findCommandHandler(String cmd) {
        return commands.get(cmd);
    }

    /**
     * Check if ID is valid: letters, digits, '$', '-' and '_', not empty
     */
    public static boolean testIfValidID(String id) {
        if ((id == null) || (id.length() == 0))
            return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                || (c == '$') || (c == '-') || (c == '_')))
                return false;
        }
        return true;
    }

    /* Users */
    public static Map<String,User> getUsers() { return users; }
    /**
     * Create user from password (or, if password is null, from password hash)
     * @return null if created, else error text
     */
    public static String createUser(String id, String password, String hash, String role) {
        if (!testIfValidID(id))
            return "ID can only contain alphanumeric or '$', '-', and '_' characters";
        if (users.containsKey(id))
            return "User already exists";
        users.put(id, new User(id, role, (password != null) ? User.toHashString(password) : hash));
        return null;
    }
    /**
     * Find user whose password matches, or null
     */
    static User authenticate(String id, String passwd) {
        User u = users.get(id);
        return ((u != null) && u.checkPassword(passwd)) ? u : null;
    }
    public static void saveUser(User u) {
        Properties p = new Properties();
        p.setProperty(KEY_ROLE, u.role);
        p.setProperty(KEY_HASH, u.passwd_hash);
        writeEntity(USERS_DIR, u.getID(), p);
    }
    public static void deleteUser(User u) {
        users.remove(u.getID());
        deleteEntity(USERS_DIR, u.getID());
    }

    /* Saved configuration */
    public static void saveTagGroup(TagGroup grp) {
        Properties p = attribProperties(grp.getTagGroupAttributes(), grp.getTagType().getTagGroupDefaultAttributes());
        p.setProperty(KEY_TYPE, grp.getTagType().getID());
        writeEntity(GROUPS_DIR, grp.getID(), p);
    }
    public static void deleteTagGroup(TagGroup grp) {
        deleteEntity(GROUPS_DIR, grp.getID());
    }
    public static void saveReader(Reader rdr) {
        Properties p = attribProperties(rdr.getReaderAttributes(), rdr.getReaderFactory().getDefaultReaderAttributes());
        p.setProperty(KEY_TYPE, rdr.getReaderFactory().getID());
        p.setProperty("groups", makeString(Arrays.asList(rdr.getReaderTagGroups())));
        p.setProperty("enabled", Boolean.toString(rdr.getReaderEnabled()));
        writeEntity(READERS_DIR, rdr.getID(), p);
    }
    public static void deleteReader(Reader rdr) {
        deleteEntity(READERS_DIR, rdr.getID());
    }
    public static void saveLocation(Location loc) {
        Properties p = attribProperties(loc.getAttributes(), null);
        p.setProperty("parent", (loc.getParent() != null) ? loc.getParent().getID() : "");
        writeEntity(LOCATIONS_DIR, loc.getID(), p);
    }
    public static void deleteLocation(Location loc) {
        deleteEntity(LOCATIONS_DIR, loc.getID());
    }
    public static void saveLocationRule(LocationRule rule) {
        Properties p = attribProperties(rule.getLocationRuleAttributes(), rule.getLocationRuleFactory().getDefaultLocationRuleAttributes());
        p.setProperty(KEY_TYPE, rule.getLocationRuleFactory().getID());
        if (rule.getRuleTargetLocation() != null)
            p.setProperty(KEY_LOCATION, rule.getRuleTargetLocation().getID());
        p.setProperty("enabled", Boolean.toString(rule.getRuleEnabled()));
        writeEntity(RULES_DIR, rule.getID(), p);
    }
    public static void deleteLocationRule(LocationRule rule) {
        deleteEntity(RULES_DIR, rule.getID());
    }
    public static void updateLicenses() {
        if (loading)
            return;
        StringBuilder sb = new StringBuilder();
        for (com.telrelia.util.keys.LicenseKey k : ReaderEntityDirectory.getLicenseKeys()) {
            sb.append(k.getKeyString()).append('\n');
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(datadir, LICENSES_FILE)), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        } catch (IOException iox) {
            log.error("Cannot save licenses", iox);
        }
        updateConfigHash();
    }
    /**
     * Configuration changed: notify the extensions that listen
     */
    public static void updateConfigHash() {
        for (RangerExtension ext : extensions) {
            if (ext instanceof ConfigUpdateListener) {
                ((ConfigUpdateListener)ext).configUpdateNotification();
            }
        }
    }
    // Attributes as the text the set commands accept, leaving out those at their default
    private static Properties attribProperties(Map<String,Object> attrs, Map<String,Object> defs) {
        Properties p = new Properties();
        for (Map.Entry<String,Object> ent : attrs.entrySet()) {
            String v = makeString(ent.getValue());
            if ((defs == null) || !defs.containsKey(ent.getKey()) || !v.equals(makeString(defs.get(ent.getKey()))))
                p.setProperty(ent.getKey(), v);
        }
        return p;
    }
    private static void writeEntity(String dir, String id, Properties p) {
        if (loading)
            return;
        File d = new File(datadir, dir);
        d.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(d, id + ".properties"))) {
            p.store(out, null);
        } catch (IOException iox) {
            log.error("Cannot save " + dir + "/" + id, iox);
        }
        updateConfigHash();
    }
    private static void deleteEntity(String dir, String id) {
        new File(new File(datadir, dir), id + ".properties").delete();
        updateConfigHash();
    }
    // Saved entities of one kind, by ID
    private static TreeMap<String,Properties> readEntities(String dir) {
        TreeMap<String,Properties> map = new TreeMap<String,Properties>();
        File[] files = new File(datadir, dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".properties")) {
                    Properties p = new Properties();
                    try (InputStream in = new FileInputStream(f)) {
                        p.load(in);
                        map.put(f.getName().substring(0, f.getName().length() - 11), p);
                    } catch (IOException iox) {
                        log.error("Cannot read " + f, iox);
                    }
                }
            }
        }
        return map;
    }
    // Run a set command on a loaded entity, as a user would
    private static void loadThroughCommand(AbstractCommandContext ctx, String cmd, String id, Map<String,String> parms) throws CommandException {
        parms.put("id", id);
        if (parms.size() > 1)
            invokeCommand(ctx, cmd, parms);
    }
    private static Map<String,String> toMap(Properties p, String... skip) {
        Map<String,String> m = new HashMap<String,String>();
        for (String k : p.stringPropertyNames()) {
            m.put(k, p.getProperty(k));
        }
        for (String k : skip) {
            m.remove(k);
        }
        return m;
    }

    /**
     * Load saved configuration: licence keys, users, groups, locations, readers, rules
     */
    private static void loadConfiguration() {
        loading = true;
        AbstractCommandContext ctx = new AbstractCommandContext() {
            public void sendString(String str) { }
            public boolean isAdmin() { return true; }
            public boolean isConfigView() { return true; }
        };
        try {
            File lf = new File(datadir, LICENSES_FILE);
            if (lf.exists()) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(lf), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.trim().length() > 0)
                            ReaderEntityDirectory.addLicenseKey(line.trim());
                    }
                } catch (IOException iox) {
                    log.error("Cannot read " + lf, iox);
                }
                log.info("Loaded " + ReaderEntityDirectory.getLicenseKeys().size() + " license keys");
            }
            for (Map.Entry<String,Properties> ent : readEntities(USERS_DIR).entrySet()) {
                String err = createUser(ent.getKey(), null, ent.getValue().getProperty(KEY_HASH), ent.getValue().getProperty(KEY_ROLE, ""));
                if (err != null)
                    log.error("User " + ent.getKey() + ": " + err);
            }
            log.info("Loaded " + users.size() + " users");
            for (Map.Entry<String,Properties> ent : readEntities(GROUPS_DIR).entrySet()) {
                try {
                    TagType tt = ReaderEntityDirectory.findTagType(ent.getValue().getProperty(KEY_TYPE));
                    if (tt == null)
                        throw new BadParameterException("Invalid tag type - " + ent.getValue().getProperty(KEY_TYPE));
                    Map<String,String> parms = toMap(ent.getValue(), KEY_TYPE);
                    /* Distinct attributes are read-only in groupset, so they are given at creation */
                    Map<String,Object> attr = new HashMap<String,Object>(tt.getTagGroupDefaultAttributes());
                    for (String da : tt.getTagGroupDistinctAttributes()) {
                        if (parms.containsKey(da))
                            attr.put(da, parms.remove(da));
                    }
                    TagGroup grp = tt.createTagGroup();
                    grp.setID(ent.getKey());
                    grp.setTagGroupAttributes(attr);
                    grp.init();
                    loadThroughCommand(ctx, GroupSetHandler.GROUPSET_CMD, ent.getKey(), parms);
                    log.info("Loaded tag group " + ent.getKey() + " " + grp.getTagGroupAttributes());
                } catch (Exception x) {
                    log.error("Tag group " + ent.getKey() + ": " + x.getMessage());
                }
            }
            TreeMap<String,Properties> locs = readEntities(LOCATIONS_DIR);
            for (String id : locs.keySet()) {
                try {
                    Location loc = new Location();
                    loc.setID(id);
                    loc.init();
                } catch (Exception x) {
                    log.error("Location " + id + ": " + x.getMessage());
                }
            }
            for (Map.Entry<String,Properties> ent : locs.entrySet()) {
                try {
                    loadThroughCommand(ctx, "locset", ent.getKey(), toMap(ent.getValue()));
                    log.info("Loaded location " + ent.getKey() + " " + ReaderEntityDirectory.findLocation(ent.getKey()).getAttributes());
                } catch (Exception x) {
                    log.error("Location " + ent.getKey() + ": " + x.getMessage());
                }
            }
            for (Map.Entry<String,Properties> ent : readEntities(READERS_DIR).entrySet()) {
                try {
                    ReaderFactory f = ReaderEntityDirectory.findReaderFactory(ent.getValue().getProperty(KEY_TYPE));
                    if (f == null)
                        throw new BadParameterException("Invalid reader type - " + ent.getValue().getProperty(KEY_TYPE));
                    Reader rdr = f.createReader();
                    rdr.setID(ent.getKey());
                    rdr.setReaderAttributes(f.getDefaultReaderAttributes());
                    rdr.init();
                    try {
                        loadThroughCommand(ctx, ReaderSetHandler.READERSET_CMD, ent.getKey(), toMap(ent.getValue(), KEY_TYPE));
                    } finally {
                        log.info("Loaded reader " + ent.getKey() + " " + rdr.getReaderAttributes() + ", enabled=" + rdr.getReaderEnabled());
                    }
                } catch (Exception x) {
                    log.error("Reader " + ent.getKey() + ": " + x.getMessage());
                }
            }
            for (Map.Entry<String,Properties> ent : readEntities(RULES_DIR).entrySet()) {
                try {
                    LocationRuleFactory f = ReaderEntityDirectory.findLocationRuleFactory(ent.getValue().getProperty(KEY_TYPE));
                    if (f == null)
                        throw new BadParameterException("Invalid rule type - " + ent.getValue().getProperty(KEY_TYPE));
                    LocationRule rule = f.createLocationRule();
                    rule.setID(ent.getKey());
                    String locid = ent.getValue().getProperty(KEY_LOCATION);
                    if (locid != null)
                        rule.setRuleTargetLocation(ReaderEntityDirectory.findLocation(locid));
                    rule.init();
                    loadThroughCommand(ctx, RuleSetHandler.RULESET_CMD, ent.getKey(), toMap(ent.getValue(), KEY_TYPE, KEY_LOCATION));
                    log.info("Loaded rule " + ent.getKey() + " " + rule.getLocationRuleAttributes() + ", enabled=" + rule.getRuleEnabled());
                } catch (Exception x) {
                    log.error("Rule " + ent.getKey() + ": " + x.getMessage());
                }
            }
        } finally {
            loading = false;
        }
    }

    /* GPS status listeners */
    public static void addGPSStatusListener(GPSStatusListener l) {
        if (!gps_listeners.contains(l))
            gps_listeners.add(l);
    }
    public static void removeGPSStatusListener(GPSStatusListener l) {
        gps_listeners.remove(l);
    }
    public static void notifyGPSCreate(GPS gps) {
        for (GPSStatusListener l : new ArrayList<GPSStatusListener>(gps_listeners))
            l.gpsLifecycleCreate(gps);
    }
    public static void notifyGPSDataUpdate(GPS gps, GPSData prev) {
        for (GPSStatusListener l : new ArrayList<GPSStatusListener>(gps_listeners))
            l.gpsDataChanged(gps, prev);
    }
    public static void notifyGPSDelete(GPS gps) {
        for (GPSStatusListener l : new ArrayList<GPSStatusListener>(gps_listeners))
            l.gpsLifecycleDelete(gps);
    }

    /**
     * Client TLS context for readers (the JVM's default: its trust store settings apply)
     */
    public static SSLContext getSSLContext() throws SessionException {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException nsax) {
            throw new SessionException("No TLS context - " + nsax.getMessage());
        }
    }

    /* Logging of raw tag traffic */
    public static void logTagEvent(String readerid, CharSequence msg) {
        tag_log.info(readerid + ": " + msg);
    }
    public static void logPDUTagMessage(String guid, int[] accum, int index, boolean state) {
        logPDUTagMessage(guid, accum, index, state, null);
    }
    public static void logPDUTagMessage(String guid, int[] accum, int index, boolean state, String mtype) {
        pdu_log.info(guid + ": type=" + mtype + ", index=" + index + ", state=" + state
            + ((accum != null) ? ", msg=" + Arrays.toString(accum) : ""));
    }

    /**
     * Format value as text, in the form the set commands read back: entities as IDs, lists and
     * sets as comma lists (nested lists in brackets)
     */
    public static String makeString(Object o) {
        if (o == null)
            return "null";
        if (o instanceof ReaderEntity)
            return ((ReaderEntity)o).getID();
        if (o instanceof Object[])
            return makeString(Arrays.asList((Object[])o));
        if (o instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object e : (Collection<?>)o) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append((e instanceof Collection) ? "[" + makeString(e) + "]" : makeString(e));
            }
            return sb.toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?,?> e : ((Map<?,?>)o).entrySet()) {
                if (sb.length() > 1)
                    sb.append(',');
                sb.append(makeString(e.getKey())).append('=').append(makeString(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return o.toString();
    }

    /**
     * Print one tag: its GUID, attributes, and links with their SSI
     */
    public static void printTag(CommandContext ctx, StringBuilder sb, Tag t, boolean first) throws CommandException {
        ctx.appendStartObject(sb, "tag", t.getTagGUID(), first);
        ctx.appendAttrib(sb, "group", t.getTagGroup(), true);
        for (Map.Entry<String,Object> ent : t.getTagAttributes().entrySet()) {
            ctx.appendAttrib(sb, ent.getKey(), ent.getValue(), false);
        }
        Map<String,Object> links = new TreeMap<String,Object>();
        for (Map.Entry<String,TagLink> ent : t.getTagLinks().entrySet()) {
            links.put(ent.getKey(), ent.getValue().readTagLinkAttribute(TagLink.ATTRIB_SSI));
        }
        ctx.appendAttrib(sb, "links", links, false);
        ctx.appendEndObject(sb, "tag", t.getTagGUID());
    }
    /**
     * Print one tag link: its tag, channel and attributes
     */
    public static void printTagLink(CommandContext ctx, StringBuilder sb, TagLink lnk, boolean first) throws CommandException {
        ctx.appendStartObject(sb, "tag-link", null, first);
        ctx.appendAttrib(sb, "tag", lnk.getTag().getTagGUID(), true);
        ctx.appendAttrib(sb, "channel", lnk.getChannel(), false);
        for (Map.Entry<String,Object> ent : lnk.getTagLinkAttributes().entrySet()) {
            ctx.appendAttrib(sb, ent.getKey(), ent.getValue(), false);
        }
        ctx.appendEndObject(sb, "tag-link", null);
    }
}
