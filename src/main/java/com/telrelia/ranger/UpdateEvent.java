/*
 * Holds one object change event (object id and type, event type, changed attributes, full
 * attributes, timestamp) and serializes it with DataOutputStream. readFromStream reads the fields
 * back in the same order. Each value is a one-byte tag followed by its payload, and sets, lists
 * and maps are encoded recursively. Counts are signed shorts, with -1 marking a null attribute map
 * or a full map that is the same object as attribs. ReaderEntity values come back as their ID
 * string, unlisted types as their toString, map keys as strings and sets as TreeSet.
 */
package com.telrelia.ranger;

import com.telrelia.drivers.readers.ReaderEntity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Update event - object change event with binary stream serialization
 */
class UpdateEvent {
    /**
     * A null id is written as "" and read back as null, so an empty id cannot be told apart from
     * null.
     */
    String objid;
    String objtype;
    /**
     * Must be set before writing; it is stored as its type string and restored through
     * EventType.getTypeByString.
     */
    EventType evttype;
    Map<String, Object> attribs;
    /**
     * May be the very object held in attribs; the writer tests identity, not content.
     */
    Map<String, Object> full_attribs;
    long timestamp;
    
    /**
     * The tag values form the wire format and must match between the writer and the reader.
     */
    private static final byte TYPE_INT = 0;
    private static final byte TYPE_LONG = 1;
    private static final byte TYPE_STRING = 2;
    private static final byte TYPE_DOUBLE = 3;
    private static final byte TYPE_BOOLEAN = 4;
    private static final byte TYPE_SET = 5;
    private static final byte TYPE_LIST = 6;
    private static final byte TYPE_MAP = 7;
    private static final byte TYPE_NULL = 8;
    private static final byte TYPE_RDRENTITY = 9;
    
    public void writeToStream(OutputStream out) throws IOException {
        // The caller's stream is wrapped but not closed, so the caller keeps ownership of it.
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeLong(timestamp);
        dout.writeUTF(evttype.getTypeStr());
        // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
        dout.writeUTF((objtype != null) ? objtype : "");
        dout.writeUTF((objid != null) ? objid : "");
        
        if (attribs != null) {
            // The count is a short, so a map holds at most 32767 entries in this format; -1 marks
            // a null map.
            dout.writeShort((short)attribs.size());
            for (Map.Entry<String, Object> ent : attribs.entrySet()) {
                dout.writeUTF(ent.getKey());
                encodeValue(dout, ent.getValue());
            }
        } else {
            dout.writeShort(-1);
        }

        // Identity check: when both maps are null, -1 is written and the reader sets both to null.
        // Otherwise full_attribs must be non-null.
        if (full_attribs == attribs) {
            dout.writeShort(-1);
        } else {
            // A distinct map with equal content is written out in full and read back as a separate
            // map.
            dout.writeShort((short)full_attribs.size());
            for (Map.Entry<String, Object> fe : full_attribs.entrySet()) {
                dout.writeUTF(fe.getKey());
                encodeValue(dout, fe.getValue());
            }
        }

        // Both streams are flushed so that buffered bytes reach the caller's stream.
        dout.flush();
        out.flush();
    }
    
    public void readFromStream(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        timestamp = din.readLong();
        evttype = EventType.getTypeByString(din.readUTF());
        objtype = din.readUTF();
        if (objtype.equals("")) objtype = null;
        objid = din.readUTF();
        if (objid.equals("")) objid = null;
        // The count is signed, and -1 means attribs was null.
        short cnt = din.readShort();
        if (cnt >= 0) {
            attribs = new HashMap<String, Object>();
            for (short i = 0; i < cnt; i++) {
                String k = din.readUTF();
                attribs.put(k, decodeValue(din));
            }
        } else {
            attribs = null;
        }
        cnt = din.readShort();
        // -1 restores the sharing, so later changes to one map show in the other; any other
        // negative count leaves an empty map because the loop never runs.
        if (cnt == -1) {
            full_attribs = attribs;
        } else {
            // A HashMap is used, so the original entry order is not kept.
            full_attribs = new HashMap<String, Object>();
            for (short i = 0; i < cnt; i++) {
                String k = din.readUTF();
                full_attribs.put(k, decodeValue(din));
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void encodeValue(DataOutputStream dout, Object v) throws IOException {
        if (v == null) {
            dout.writeByte(TYPE_NULL);
        } else if (v instanceof String) {
            dout.writeByte(TYPE_STRING);
            dout.writeUTF((String)v);
        }
        else if (v instanceof Integer) {
            dout.writeByte(TYPE_INT);
            dout.writeInt((Integer)v);
        }
        else if (v instanceof Long) {
            dout.writeByte(TYPE_LONG);
            dout.writeLong((Long)v);
        }
        else if (v instanceof Double) {
            dout.writeByte(TYPE_DOUBLE);
            dout.writeDouble((Double)v);
        }
        else if (v instanceof ReaderEntity) {
            dout.writeByte(TYPE_RDRENTITY);
            // Only the entity's ID is written, and decodeValue returns it as a String.
            dout.writeUTF(((ReaderEntity)v).getID());
        }
        else if (v instanceof Boolean) {
            dout.writeByte(TYPE_BOOLEAN);
            dout.writeBoolean((Boolean)v);
        }
        else if (v instanceof Set<?>) {
            dout.writeByte(TYPE_SET);
            // Elements are encoded recursively, so nested collections of any depth are written.
            dout.writeShort((short)((Set<?>)v).size());
            for (Object o : (Set<?>)v) {
                encodeValue(dout, o);
            }
        }
        else if (v instanceof List<?>) {
            dout.writeByte(TYPE_LIST);
            dout.writeShort((short)((List<?>)v).size());
            for (Object o : (List<?>)v) {
                encodeValue(dout, o);
            }
        }
        else if (v instanceof Map<?,?>) {
            dout.writeByte(TYPE_MAP);
            // Keys are written through toString, so an Integer key 5 is read back as "5"; a null
            // key throws NullPointerException.
            Map<Object,Object> m = (Map)v;
            dout.writeShort((short)m.size());
            for (Object k : m.keySet()) {
                dout.writeUTF(k.toString());
                encodeValue(dout, m.get(k));
            }
        }
        else { /* Default as string */
            // A Float 1.5f, for example, is written as TYPE_STRING "1.5" and decoded as a String.
            dout.writeByte(TYPE_STRING);
            dout.writeUTF(v.toString());            
        }
    }
    @SuppressWarnings("unchecked")
    private Object decodeValue(DataInputStream din) throws IOException {
        // An unknown tag reaches the final return null without reading any payload bytes.
        byte t = din.readByte();
        short cnt;
        short i;
        switch(t) {
            case TYPE_INT:
                // Primitive reads are autoboxed, so an int comes back as Integer.
                return din.readInt();
            case TYPE_LONG:
                return din.readLong();
            case TYPE_STRING:
                return din.readUTF();
            case TYPE_DOUBLE:
                return din.readDouble();
            case TYPE_BOOLEAN:
                return din.readBoolean();
            case TYPE_SET:                
                // Sets are rebuilt as TreeSet (a null element first), so their other elements must
                // be mutually comparable or decoding throws.
                Set<Object> s = new TreeSet<Object>(Comparator.nullsFirst((a, b) -> ((Comparable<Object>)a).compareTo(b)));
                cnt = din.readShort();
                for (i = 0; i < cnt; i++) {
                    Object o = decodeValue(din);
                    s.add(o);
                }
                return s;
            case TYPE_LIST:
                // A list keeps its element order and accepts nulls.
                List<Object> lst = new ArrayList<Object>();
                cnt = din.readShort();
                for (i = 0; i < cnt; i++) {
                    Object o = decodeValue(din);
                    lst.add(o);
                }
                return lst;
            case TYPE_MAP:
                // Decoded map keys are always Strings, whatever the key type was when encoded.
                Map<String,Object> m = new HashMap<String,Object>();
                cnt = din.readShort();
                for (i = 0; i < cnt; i++) {
                    String k = din.readUTF();
                    Object o = decodeValue(din);
                    m.put(k,o);
                }
                return m;
            case TYPE_NULL:
                return null;
            case TYPE_RDRENTITY:
                // Decodes to the entity's ID string, not to a ReaderEntity.
                return din.readUTF();
        }
        // Reached only for a tag outside the ten known values.
        return null;
    }
}
