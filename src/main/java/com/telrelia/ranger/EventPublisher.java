package com.telrelia.ranger;

import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.locationrules.LocationLifecycleListener;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.readers.*;
import com.telrelia.drivers.readers.Reader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns the drivers' listener callbacks into update events: each is sent as a status broadcast
 * (one TEXT object a line) and, when event history is on, written to the event storage
 */
class EventPublisher implements TagAndLinkStatusListener, ReaderLifecycleListener, ReaderStatusListener,
        LocationLifecycleListener, GPSStatusListener {
    private static final Logger log = Logger.getLogger("RangerEvents");
    private static UpdateEventStorage storage;
    private static final AbstractCommandContext text = new AbstractCommandContext() {
        public void sendString(String str) { }
    };

    /**
     * Listen to every source of events (before the saved configuration is loaded)
     * @param maxage - event history age in hours, 0 for none
     */
    static void start(File dir, int maxage) {
        if (maxage > 0) {
            storage = new UpdateEventStorage(dir, maxage);
        }
        EventPublisher p = new EventPublisher();
        AbstractTagType.addGlobalTagLifecycleListener(p);
        for (ReaderFactory f : ReaderEntityDirectory.getReaderFactories()) {
            f.addReaderLifecycleListener(p);
        }
        LocationRuleEngine.addLocationLifecycleListener(p);
        RangerServer.addGPSStatusListener(p);
    }

    /* Full state of each kind of object, as event attributes */
    static Map<String,Object> readerState(Reader rdr) {
        Map<String,Object> a = new HashMap<String,Object>(rdr.getReaderAttributes());
        a.put("type", rdr.getReaderFactory().getID());
        a.put("groups", Arrays.asList(rdr.getReaderTagGroups()));
        a.put("enabled", rdr.getReaderEnabled());
        a.put("status", String.valueOf(rdr.getReaderStatus()));
        a.put("statusmsg", rdr.getReaderStatusMsg());
        return a;
    }
    static Map<String,Object> groupState(TagGroup grp) {
        Map<String,Object> a = new HashMap<String,Object>(grp.getTagGroupAttributes());
        a.put("type", grp.getTagType().getID());
        return a;
    }
    static Map<String,Object> locationState(Location loc) {
        Map<String,Object> a = new HashMap<String,Object>(loc.getAttributes());
        a.put("parent", loc.getParent());
        return a;
    }
    static Map<String,Object> ruleState(LocationRule rule) {
        Map<String,Object> a = new HashMap<String,Object>(rule.getLocationRuleAttributes());
        a.put("type", rule.getLocationRuleFactory());
        a.put("location", rule.getRuleTargetLocation());
        a.put("enabled", rule.getRuleEnabled());
        return a;
    }
    static Map<String,Object> gpsState(GPS gps) {
        Map<String,Object> a = new HashMap<String,Object>();
        a.put("reader", gps.getReaderID());
        a.put("type", gps.getType());
        GPSData d = gps.getGPSData();
        if (d != null) {
            a.put("fix", String.valueOf(d.getGPSFix()));
            a.put("lat", d.getLatitude());
            a.put("lon", d.getLongitude());
            a.put("alt", d.getAltitude());
            a.put("course", d.getCourse());
            a.put("speed", d.getSpeed());
            a.put("epehoriz", d.getEPEHorizontal());
            a.put("epevert", d.getEPEVertical());
            a.put("gpsts", d.getTimestamp());
        }
        return a;
    }
    static Map<String,Object> tagState(Tag t) {
        Map<String,Object> a = new HashMap<String,Object>(t.getTagAttributes());
        a.put("group", t.getTagGroup());
        a.put("links", linkState(t));
        return a;
    }
    private static Map<String,Object> linkState(Tag t) {
        Map<String,Object> links = new HashMap<String,Object>();
        for (Map.Entry<String,TagLink> ent : t.getTagLinks().entrySet()) {
            links.put(ent.getKey(), new HashMap<String,Object>(ent.getValue().getTagLinkAttributes()));
        }
        return links;
    }
    static UpdateEvent createEvent(long ts, EventType et, String objtype, String objid, Map<String,Object> attribs, Map<String,Object> full) {
        UpdateEvent evt = new UpdateEvent();
        evt.timestamp = ts;
        evt.evttype = et;
        evt.objtype = objtype;
        evt.objid = objid;
        evt.attribs = attribs;
        evt.full_attribs = full;
        return evt;
    }

    private void publish(EventType et, String objtype, String objid, Map<String,Object> attribs, Map<String,Object> full) {
        UpdateEvent evt = createEvent(System.currentTimeMillis(), et, objtype, objid, attribs, full);
        StringBuilder sb = new StringBuilder();
        text.appendStartObject(sb, objtype, objid, true);
        text.appendAttrib(sb, "event", et.getTypeStr(), true);
        for (Map.Entry<String,Object> ent : attribs.entrySet()) {
            text.appendAttrib(sb, ent.getKey(), ent.getValue(), false);
        }
        text.appendEndObject(sb, objtype, objid);
        CommandPort.broadcast(sb.substring(0, sb.length() - 1));
        if (storage != null) {
            try {
                storage.writeEvent(evt);
            } catch (IOException iox) {
                log.error("Cannot write event history", iox);
            }
        }
    }
    private void publishState(EventType et, String objtype, String objid, Map<String,Object> full) {
        publish(et, objtype, objid, full, full);
    }

    /* Tags */
    public void tagLifecycleCreate(Tag tag, String cause) {
        publishState(EventType.CREATE, "tag", tag.getTagGUID(), tagState(tag));
    }
    public void tagLifecycleDelete(Tag tag) {
        publishState(EventType.DELETE, "tag", tag.getTagGUID(), new HashMap<String,Object>());
    }
    public void tagStatusAttributeChange(Tag tag, Object[] oldval) {
        Map<String,Object> changed = new HashMap<String,Object>();
        String[] ids = tag.getTagType().getTagAttributes();
        for (int i = 0; (i < ids.length) && (i < oldval.length); i++) {
            Object v = tag.readTagAttribute(i);
            if ((v == null) ? (oldval[i] != null) : !v.equals(oldval[i])) {
                changed.put(ids[i], v);
            }
        }
        publish(EventType.UPDATE, "tag", tag.getTagGUID(), changed, tagState(tag));
    }
    private void linksChanged(Tag tag) {
        Map<String,Object> changed = new HashMap<String,Object>();
        changed.put("links", linkState(tag));
        publish(EventType.UPDATE, "tag", tag.getTagGUID(), changed, tagState(tag));
    }
    public void tagStatusLinkAdded(Tag tag, TagLink link) { linksChanged(tag); }
    public void tagStatusLinkRemoved(Tag tag, TagLink link) { linksChanged(tag); }
    public void tagLinkStatusAttributeChange(TagLink link) { linksChanged(link.getTag()); }
    public void tagStatusTriggeredMsg(Tag tag, String command, String[] attrIDs, Object[] attrvals) { }

    /* Readers */
    public void readerLifecycleCreate(Reader reader) {
        reader.addReaderStatusListener(this);
        publishState(EventType.CREATE, "reader", reader.getID(), readerState(reader));
    }
    public void readerLifecycleDelete(Reader reader) {
        publishState(EventType.DELETE, "reader", reader.getID(), new HashMap<String,Object>());
    }
    public void readerLifecycleEnable(Reader reader, boolean enabled) {
        Map<String,Object> changed = new HashMap<String,Object>();
        changed.put("enabled", enabled);
        publish(EventType.UPDATE, "reader", reader.getID(), changed, readerState(reader));
    }
    public void readerStatusChanged(Reader reader, ReaderStatus oldval, ReaderStatus newval) {
        Map<String,Object> changed = new HashMap<String,Object>();
        changed.put("status", String.valueOf(newval));
        publish(EventType.UPDATE, "reader", reader.getID(), changed, readerState(reader));
    }

    /* Locations */
    public void locationLifecycleCreate(Location loc) {
        publishState(EventType.CREATE, "location", loc.getID(), locationState(loc));
    }
    public void locationLifecycleDelete(Location loc) {
        publishState(EventType.DELETE, "location", loc.getID(), new HashMap<String,Object>());
    }
    public void locationLifecycleAttributeChange(Location loc, Map<String,Object> oldattr) {
        Map<String,Object> changed = new HashMap<String,Object>();
        for (Map.Entry<String,Object> ent : loc.getAttributes().entrySet()) {
            if (!ent.getValue().equals(oldattr.get(ent.getKey())))
                changed.put(ent.getKey(), ent.getValue());
        }
        for (String k : oldattr.keySet()) {
            if (!loc.getAttributes().containsKey(k))
                changed.put(k, null);
        }
        publish(EventType.UPDATE, "location", loc.getID(), changed, locationState(loc));
    }

    /* GPS */
    public void gpsLifecycleCreate(GPS gps) {
        publishState(EventType.CREATE, "gps", gps.getID(), gpsState(gps));
    }
    public void gpsLifecycleDelete(GPS gps) {
        publishState(EventType.DELETE, "gps", gps.getID(), new HashMap<String,Object>());
    }
    public void gpsDataChanged(GPS gps, GPSData data) {
        publishState(EventType.UPDATE, "gps", gps.getID(), gpsState(gps));
    }
}
