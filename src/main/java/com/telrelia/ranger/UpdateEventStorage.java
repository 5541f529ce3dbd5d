package com.telrelia.ranger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores update events on disk as one directory per day, named by epoch ms / TIME_PER_DIRECTORY,
 * holding 15-minute files named by epoch ms / TIME_PER_FILE plus ".log" or ".init". Each record is
 * a 0xBEEF signature short, a length short and that many bytes of event data.
 */
public class UpdateEventStorage {
    private File base_dir;
    private int max_age;
    private long last_fname = 0;
    
    private static final long TIME_PER_DIRECTORY = (86400L * 1000L);    // Epoch ms per day directory
    private static final long TIME_PER_FILE = (15L * 60L * 1000L);      // 15 minute per log file
    /**
     * Works out to 60 / 15 = 4 files per hour.
     */
    private static final long FILES_PER_HOUR = (60L / (TIME_PER_FILE / (60L * 1000L)));
    
    private static final short REC_SIG = (short)0xBEEF;
    
    private static final String LOGEXT = ".log";
    private static final String INITEXT = ".init";
    
    public UpdateEventStorage(File basedir, int maxage) {
        base_dir = basedir;
        max_age = maxage;
        // A negative age counts as 0, which means no data is stored and any existing directories
        // are deleted on age-out.
        if(max_age < 0) max_age = 0;
        last_fname = 0;
        // With timewarp set, records stamped after the current clock are also removed, in case the
        // clock was set back.
        doAgeOut(System.currentTimeMillis(), true);    /* Scrub old data, and future stamps */
    }
    /**
     * Check to see if directory is one we might have written - must be named as long where
     * directory is time since Epoch divided by TIME_PER_DIRECTORY
     */
    private static class DirectoryFilter implements FileFilter {
        public boolean accept(File f) {
            if(f.isDirectory()) {
                try {
                    Long.parseLong(f.getName());
                    return true;
                } catch (NumberFormatException nfx) {
                }
            }
            return false;
        }
    }
    private static DirectoryFilter df = new DirectoryFilter();
    /**
     * Check to see if file is one we might have written - must be named as long where
     * file is time since Epoch divided by TIME_PER_FILE, followed by an extension
     */
    private static class LogFileFilter implements FileFilter {
        public boolean accept(File f) {
            if(f.isFile()) {
                try {
                	String n = f.getName();
                	int dot = n.indexOf('.');
                	if(dot <= 0) return false;
                    Long.parseLong(n.substring(0, dot));
                    return true;
                } catch (NumberFormatException nfx) {
                }
            }
            return false;
        }
    }
    private static LogFileFilter lff = new LogFileFilter();
    /**
     * Do age-out of old content
     */
    public void doAgeOut(long now, boolean timewarp) {
        File[] dirs = base_dir.listFiles(df);
        if(dirs == null) return;
        // For example, max_age = 24 gives a cutoff of now minus 86,400,000 ms. 3600L keeps the
        // product in long arithmetic.
        long oldest = now - (max_age * 3600L * 1000L);
        long oldest_dir = oldest / TIME_PER_DIRECTORY;
        long newest_dir = now / TIME_PER_DIRECTORY;
        
        for(File f : dirs) {
            try {
                long date = Long.parseLong(f.getName());
                // Whole directories are dropped when they are older than the cutoff day or later
                // than today, or when retention is 0.
                if((date < oldest_dir) || (date > newest_dir) || (max_age == 0)) {
                    deleteDirectory(f);
                }
                else if(date == oldest_dir) {
                    /* Scrub old entries in directory */
                    trimBefore(f, oldest);
                }
                if((date == newest_dir) && timewarp) {  /* Newest might have future */
                	trimAfter(f, now);
                }
            } catch (NumberFormatException nfx) {
            }
        }
    }
    /**
     * Delete directory and contents
     */
    public static void deleteDirectory(File f) {
        File[] contents = f.listFiles();
        if(contents == null) return;
        for(File ff : contents) {
            if(ff.isDirectory()) {
                String n = ff.getName();
                if(n.equals(".") || n.equals("..")) continue;
                deleteDirectory(ff);
            }
            else {
                ff.delete();
            }
        }
        f.delete();
    }
    /**
     * Trim records before a given time in a directory
     */
    private static void trimBefore(File f, long oldest) {
        File[] contents = f.listFiles(lff);
        if(contents == null) return;
        // Only whole 15-minute files are dropped, so records in the file that holds the cutoff are
        // kept. Names that do not parse stay at -1 and are deleted.
        long last = oldest / TIME_PER_FILE;
        
        /* Delete each file older than our oldest time */
        for(File ff : contents) {
            long d = -1;
            try {
            	String n = ff.getName();
            	int dot = n.indexOf('.');
            	if(dot > 0) {
            		d = Long.parseLong(n.substring(0,dot));
            	}
            } catch (NumberFormatException nfx) {
            }
            if(d < last) {
                ff.delete();
            }
        }
    }
    /**
     * Trim records after a given time in a directory
     */
    private static void trimAfter(File f, long newest) {
        File[] contents = f.listFiles(lff);
        if(contents == null) return;
        // For example, newest = 900001 gives last = 1, so file 1 is scrubbed record by record and
        // files above 1 are deleted.
        long last = newest / TIME_PER_FILE;
        
        /* Delete each file newer than our newest time */
        for(File ff : contents) {
            long d = -1;
            try {
            	String n = ff.getName();
            	int dot = n.indexOf('.');
            	if(dot > 0) {
            		d = Long.parseLong(n.substring(0,dot));
            	}
            } catch (NumberFormatException nfx) {
            }
            // A file with an unparsable name keeps d = -1, so it is never deleted here.
            if(d > last) {
                ff.delete();
            }
            else if(d == last) {	/* Trim content in file */
            	scrubRecordsAfter(ff, newest);
            }
        }
    }
    /**
     * Scrub records after given time from file
     */
    private static void scrubRecordsAfter(File f, long newest) {
    	RandomAccessFile raf = null;
    	long trimpoint = -1;
        try {
        	raf = new RandomAccessFile(f, "r");
        	while(true) {
        		// The trim point is the start of the first record that is bad or too new. Reading
        		// past EOF throws, which leaves trimpoint at EOF, so nothing is cut.
        		trimpoint = raf.getFilePointer();
        		short sig = raf.readShort();
        		short len = raf.readShort();
        		// The timestamp is read as the first 8 bytes of the record body. This assumes
        		// UpdateEvent.writeToStream writes the timestamp first.
        		long ts = raf.readLong();
        		if(sig != REC_SIG) break;	/* Not a record we wrote */
        		if(ts >= newest) {	/* Newer than limit?  Be gone */
        			break;
        		}
        		// The 4 skips the signature and length shorts. len is the body length, and the
        		// 8-byte timestamp is part of the body.
        		raf.seek(trimpoint + 4 + len);	/* Skip to next record */
        	}
        } catch (IOException iox) {
        } finally {
            if(raf != null) {
                try {
                    raf.close();
                } catch (IOException iox) {}
                raf = null;
            }
        }
        // trimpoint == 0 means the first record was already too new, so the whole file goes in the
        // branch below.
        if((trimpoint > 0) && (trimpoint < f.length())) {   /* If any bytes to trim */
            try {
            	raf = new RandomAccessFile(f, "rw");
            	raf.setLength(trimpoint);
            } catch (IOException iox) {
            } finally {
                if(raf != null) {
                    try {
                        raf.close();
                    } catch (IOException iox) {}
                    raf = null;
                }
            }
        }
        else if(trimpoint == 0) {	/* If none, be gone with file */
        	f.delete();
        }
    }
    
    private void doInitDump() throws IOException {
        LinkedList<UpdateEvent> lst = ServletCommandInterface.getInitUpdateEvents();
        if(lst != null) {
            writeEventsInt(lst, INITEXT);
        }
    }
    /**
     * Write update events to storage
     */
    public void writeEvents(List<UpdateEvent> evts) throws IOException {
    	writeEventsInt(evts, LOGEXT);
    }
    /**
     * Write update events to storage - general
     */
    private void writeEventsInt(List<UpdateEvent> evts, String ext) throws IOException {
        long cur_date = -1;
        long cur_fname = -1;
        File dir = null;
        RandomAccessFile raf = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long len = 0;
        boolean ageout = false;
        boolean doinitdump = false;
        
        // With retention 0 nothing is written at all.
        if(max_age == 0) return;
        
        try {
            for(UpdateEvent evt : evts) {
                long date = evt.timestamp / TIME_PER_DIRECTORY;
                long fname = evt.timestamp / TIME_PER_FILE;
                
                // last_fname is per instance, so crossing into a new 15-minute slot triggers an
                // age-out and a fresh init snapshot once.
                if(last_fname != fname) {
                    ageout = true;
                    last_fname = fname;
                    doinitdump = true;
                }
                if(date != cur_date) {
                    dir = new File(base_dir, Long.toString(date));
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                    cur_date = date;
                }
                if(fname != cur_fname) {
                    if(raf != null) {
                        raf.close();
                        raf = null;
                    }
                    File f = new File(dir, Long.toString(fname) + ext);
                    // An .init file is a full snapshot, so it is rewritten instead of appended to.
                    if(ext.equals(INITEXT) && f.exists()) {
                        f.delete();
                    }
                    raf = new RandomAccessFile(f, "rw");
                    len = raf.length();
                    // len marks the file end before this batch, so a failed write can be truncated
                    // back to it.
                    raf.seek(len);
                    cur_fname = fname;
                }
                evt.writeToStream(baos);
                byte[] rec = baos.toByteArray();
                baos.reset();
                
                raf.writeShort(REC_SIG);
                // writeShort keeps only the low 16 bits, and readers take len as a signed short.
                // Event data longer than 32767 bytes would corrupt the framing.
                raf.writeShort(rec.length);
                raf.write(rec);
            }
        } catch (IOException iox) {
            if(raf != null) {
                // Only the file currently open is rolled back. Files already closed in this batch
                // keep their records.
                raf.setLength(len);
            }
            throw iox;
        } finally {
            if(raf != null) {
                raf.close();
                raf = null;
            }
            // The init dump writes with INITEXT, so this block does not run again from inside it.
            if(ext.equals(LOGEXT)) {
	        	if(ageout) {
	        		doAgeOut(System.currentTimeMillis(), false);
	        	}
	        	if(doinitdump) {
	        		// The snapshot is written after the log file is closed, so the new slot gets
	        		// its matching .init file.
	        		doInitDump();
	        	}
            }
        }
    }
    /**
     * Write single update event to storage
     */
    public void writeEvent(UpdateEvent evt) throws IOException {
    	writeEvents(Collections.singletonList(evt));
    }
    /**
     * Update age out
     */
    public void updateAgeOut(int maxage) {
        boolean do_ageout = false;
        if(maxage < 0) maxage = 0;
        // An age-out runs only when retention shrinks, because growing it removes nothing.
        if(max_age > maxage) {
            do_ageout = true;
        }
        max_age = maxage;
        if(do_ageout) {
            doAgeOut(System.currentTimeMillis(), false);
        }
    }
    
    public int getAgeOut() {
        return max_age;
    }
    
    public LinkedList<UpdateEvent> readEvents(long start_time, long end_time, int maxcnt) {
        LinkedList<UpdateEvent> lst = new LinkedList<UpdateEvent>();
        
        long start_fname = start_time / TIME_PER_FILE;
        long end_fname = end_time / TIME_PER_FILE;
        long cur_dir = 0;
        File dir = null;
        int cnt = 0; 
        long now = System.currentTimeMillis();
        boolean init_first = false;
        boolean might_init_first = false;
        boolean at_start = true;
        /* Limit start to oldest stored */
        long oldest_fname = (now - (max_age * 3600L * 1000L)) / TIME_PER_FILE;
        if(start_fname < oldest_fname) {
            start_fname = oldest_fname;
            init_first = true;
        }
        else if(start_fname == oldest_fname) {
            might_init_first = true;
        }
        long newest_fname = now / TIME_PER_FILE;
        if(end_fname > newest_fname) {
            end_fname = newest_fname;
        }
        for(long fname = start_fname; (fname <= end_fname) && (cnt < maxcnt); fname++) {
            long dirname = (fname*TIME_PER_FILE) / TIME_PER_DIRECTORY;
            if(dirname != cur_dir) {
                dir = new File(base_dir, Long.toString(dirname));
                cur_dir = dirname;
            }
            if(!dir.exists()) { /* Nothing in directory? */
                // If the first slot has no data, the init snapshot of the next slot that exists is
                // used as the baseline.
                if(at_start) init_first = true; /* At start of range?  Might be init time */
                might_init_first = false;
                at_start = false;
                continue;
            }
            File f = new File(dir, Long.toString(fname) + LOGEXT);
            if(!f.exists()) {   /* No file?  Assume nothing */
                if(at_start) init_first = true; /* At start of range?  Might be init time */
                might_init_first = false;
                at_start = false;
                continue;
            }
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(f, "r");
                long readpt = 0;
                long lastts = 0;
                while(true) {
                    readpt = raf.getFilePointer();
                    short sig = raf.readShort();
                    short len = raf.readShort();
                    long ts = raf.readLong();
                    
                    /* Break if not correct signature */
                    if(sig != REC_SIG) break;
                    
                    /* If starting with record in file where init could be first, check for this */
                    if(at_start && might_init_first && (ts > start_time)) {
                        init_first = true;
                        might_init_first = false;
                    }
                    if(init_first) {
                    	// start_time moves up to the last snapshot timestamp, so log records
                    	// already covered by the snapshot are skipped.
                    	start_time = loadInitFile(lst, dir, fname, start_time);
                    	init_first = false;			/* Done with init */
                    	cnt = lst.size();		/* Count records from init file */
                    	if(lst.size() > 0) {		/* Update last TS, if non-empty */
                    		lastts = lst.peekLast().timestamp;
                        }
                    }
                    
                    at_start = false;
                    if((ts > start_time) && (ts <= end_time)) {	/* Only collect if after start time and within range */
                    	// Once maxcnt is reached, only records with the same timestamp as the previous
                    	// one are still added, so maxcnt cannot split a group sharing one timestamp.
                    	if((cnt >= maxcnt) && (ts != lastts)) break;
                        /* Read event content and add to list */
                        raf.seek(readpt+4); /* Skip to record content */
                        byte[] buf = new byte[len];
                        raf.read(buf);
                        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                        UpdateEvent evt = new UpdateEvent();
                        evt.readFromStream(bais);
                        lst.add(evt);
                        cnt++;
                    }
                    else if(ts > end_time) {   /* Beyond end, we're done */
                        break;
                    }
                    else {  /* Else, skip to next event */
                    	raf.seek(readpt + len + 4L);   /* Skip length */
                    }
                    lastts = ts;
                }
            } catch (IOException iox) {
            } finally {
                if(raf != null) {
                    try {
                        raf.close();
                    } catch (IOException iox) {}
                    raf = null;
                }
            }
        }
        
        return lst;
    }
    
    /**
     * Appends every record of the slot's .init file and returns the timestamp of the last one, or
     * start_time unchanged if there are none. EOF ends the loop through the exception.
     */
    private long loadInitFile(LinkedList<UpdateEvent> lst, File dir, long fname, long start_time) {
    	File f = new File(dir, Long.toString(fname) + INITEXT);
        if(!f.exists()) {   /* No file?  Done */
            return start_time;
        }
        RandomAccessFile raf = null;
        try {
    	   	raf = new RandomAccessFile(f, "r");
    	   	while(true) {
                short sig = raf.readShort();
                short len = raf.readShort();
                /* Break if not correct signature */
                if(sig != REC_SIG) break;
            	/* Read event content and add to list */
                byte[] buf = new byte[len];
                raf.read(buf);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                UpdateEvent evt = new UpdateEvent();
                evt.readFromStream(bais);
                lst.add(evt);
                start_time = evt.timestamp;
    	   	}
        } catch (IOException iox) {
        } finally {
            if(raf != null) {
                try {
                    raf.close();
                } catch (IOException iox) {}
                raf = null;
            }
        }
        return start_time;
    }
    
}
