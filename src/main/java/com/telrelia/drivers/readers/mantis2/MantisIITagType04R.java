package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;
import com.telrelia.ranger.RangerServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Treatment 04R tag type
 */
public class MantisIITagType04R extends MantisIITagType {
    public static final String TAGTYPEID = "mantis04R";

    private static final String[] SUBTYPES = new String[] { "pduPhase",
            "pduOutlet", "pduBreaker", "pduFeedLine" }; // Sub-types
    private static final String[] TAGATTRIBS = new String[] { "lowbattery", 
    	"pduDisconnect", "pduModel",              "pduSerial", "msgLoss",
        "pduTruePower",   "pduAppPower",          "pduPwrFactor", "pduTotalWH",
        "pduTotalVAH",    "pduTotalPwrTS",        "pduSerialList", "pduModelList", "pduTowerDisconnect", "pduDisconnectedTowers", "pduTowerCount" }; // Attributes
    private static final String[] TAGATTRIBLABS = new String[] { "Low Battery", 
    	"PDU Disconnected", "Model", "Serial Number", "Message Loss Rate(%)",
        "Active Power",  "Apparent Power", "Power Factor", "Total True Power (W-h)", 
        "Total Apparent Power (VA-h)", "Total Power Start Time", "Tower Serial Numbers", "Tower Model Numbers", "Tower Disconnect", "Disconnected Towers", "Tower Count" }; // Attribute labels
    private static final int LOWBATT_ATTRIB_INDEX = 0; // Low Battery attribute index
    private static final int PDUDISCONNECT_ATTRIB_INDEX = 1; // PDU Disconnect index
    private static final int PDUMODEL_ATTRIB_INDEX = 2; // PDU model attribute index
    private static final int PDUSERIAL_ATTRIB_INDEX = 3; // PDU serial attribute index
    private static final int PDUMSGLOSS_ATTRIB_INDEX = 4; // Message loss rate index
    private static final int PDUTRUEPOWER_ATTRIB_INDEX = 5; // Tag true power index
    private static final int PDUAPPPOWER_ATTRIB_INDEX = 6; // Tag apparent power index
    private static final int PDUPWRFACTOR_ATTRIB_INDEX = 7; // Tag power factor index
    private static final int PDUWATTHOURS_ATTRIB_INDEX = 8; // Tag watt-hours index
    private static final int PDUAPPPWRHOURS_ATTRIB_INDEX = 9; // Tag VA-hours index
    private static final int PDUWATTHOURSTS_ATTRIB_INDEX = 10; // Tag watt-hours measurement start time index
    private static final int PDUSERIALLIST_ATTRIB_INDEX = 11; // Serial number list index
    private static final int PDUMODELLIST_ATTRIB_INDEX = 12; // Model number list index
    private static final int PDUTOWERDISCONNECT_ATTRIB_INDEX = 13; // Tower disconnect index
    private static final int PDUDISCONNECTEDTOWERS_ATTRIB_INDEX = 14; // Disconnected towers list index
    private static final int PDUTOWERCOUNT_ATTRIB_INDEX = 15; // Tower count index

    private static final Object[] TAGDEFATTRIBS = new Object[] { 
    	Boolean.FALSE, Boolean.FALSE, "", "", null, null, null, null, null, null, null, null, null, Boolean.FALSE, new  ArrayList(), null }; // Default values

    private static final int MIN_FLAGS_PAYLOAD = 496; // Minimum value for tag flags payload
    private static final int MAX_FLAGS_PAYLOAD = 511; // Maximum value for tag flags payload
    private static final int FLAGS_PDUDISCONNECT = 1; // PDU disconnected flag
    private static final int FLAGS_LOWBATT = 2; // Low battery flag
    private static final int FLAGS_LINKEDPDUDISCONNECT = 4; // Linked PDU disconnected flag
    private static final int FLAGS_MASTERPDUDISCONNECT = 8; // Master PDU disconnected flag
    private static final int MIN_START_PAYLOAD = 256; // Minimum value for first accumulator message
    private static final int MAX_START_PAYLOAD = 383; // Maximum value for first accumulator payload
    private static final int MIN_CONT_PAYLOAD = 0; // Mimimum value for subsequent accumulator payload
    private static final int MAX_CONT_PAYLOAD = 255; // Maximum value for subsequent accumulator payload
    private static final int MIN_ALARM_PAYLOAD = 384; // Minimum value for alarm payload
    private static final int MAX_ALARM_PAYLOAD = 415; // Maximum value for alarm payload
    private static final int MIN_OUTSTAT_PAYLOAD1 = 416; // Minimum value for first outlet state payload (sent immediately before second outlet payload)
    private static final int MAX_OUTSTAT_PAYLOAD1 = 447; // Maximum value for first outlet state payload
    private static final int MIN_OUTSTAT_PAYLOAD2 = 448; // Minimum value for second outlet state payload
    private static final int MAX_OUTSTAT_PAYLOAD2 = 479; // Maximum value for second outlet state payload

    private static final long DEF_PKT_INTERVAL = 10000; // Time between packets for this message type
    private static final long MAX_OUTSTAT_PERIOD = DEF_PKT_INTERVAL/10;
    
    private static final int REBOOT_DELAY = 5;	// Delay before a rebooted outlet is reported on again

    private static final int PREV_PAYLOAD_CNT = 1; // Number of previous payloads to pass into parsePayload
    
    private static final int SWITCH_ON = 0;
    private static final int SWITCH_OFF = 1;
    private static final int SWITCH_REBOOT = 2;
    
	// static values for each phase (measured values)
    private static class OurPhaseState {
    	SubTag tag;
    	int last_voltsx2; // last volts x2 measured
    	int last_voltsx2_idx0; // last volts x2 measured from idx 0
    	int last_ampsx10; // last amps x10 measured
    	int last_watts; // last watts measured
    	int last_kwatthours_x10; // last kilowatthours x10 measured
    	double last_diff; // Amount of last known difference
    	double sum_watts; // Total watts accumulated for PF
    	double sum_voltamps; // total volt-amps accumulated for PF
    	double total_watthours;	// Total watt hours measured
    	double total_vahours;	// Total VA-hours measured
    	long watthours_ts;	// Timestamp for powr readings
        String phid; // Phase ID (label)
        Long feedsetid; // Feed set ID (label)
        
        // Each phase attribute type
        public OurPhaseState() {
        	last_voltsx2 = -1;
        	last_voltsx2_idx0 = -1;
        	last_ampsx10 = -1;
        	last_watts = -1;
        	last_kwatthours_x10 = -1;
        	sum_voltamps = sum_watts = 0.0;
        	last_diff = 0.0;
        	total_vahours = total_watthours = -1.0;
        	watthours_ts = 0;
        }
    }
    // State for each outlet (power, energy)
    private static class OurOutletState {
    	SubTag tag;
    	int last_amps_x10 = -1;	// Last amps x10 (tenths of amp)
    	int last_watthours = -1; // Last watt-hours reading
    	long last_watthours_ts = -1; // Last watthours TS
    	double last_watts = -1;	// Last computed watts
    	double total_watthours = -1;	// Total watt hours measured
    	double total_vahours = -1;	// Total VA-hours measured
    	double last_diff = 0.0;		// Amount of last known difference
    	long watthours_ts = 0;	// Timestamp for power readings
    	boolean last_vavail = true;
        String phid; // Phase ID (label)
        String label;	// Outlet label
        Long feedsetid; // Feed set ID (label)
        int ph_idx = -1; // Index to phase data
        int switch_state;	// If switched outlet, switch state
        boolean sw_signalled;	// If switched outlet, switch state has been signalled
        boolean sw_pending_upd;
    }
    // State for each breaker
    private static class OurBreakerState {
    	SubTag tag;
    	int last_amps_x10 = -1;    	// Last amps measured, x10
    	boolean last_tripped = false; // Last tripped state
    	boolean was_signalled = false;	// Breaker state measured
    	boolean pending_upd = false; // True if second state received from reader for change
        String phid; // Phase ID (label)
        Long feedsetid; // Feed set ID (label)
    }
    // State for each feed line
    private static class OurFeedLineState {
    	SubTag tag;
    	int last_amps_x10 = -1;    	// Last amps measured, x10
    	boolean overload = false; // Last overload state
    	boolean was_signalled = false;	// Overload state measured
    	boolean pending_upd = false; // True if second state received from reader for change
    	boolean loadwarn = false; // True if overload warning seen
        String feedid; // Feed Line ID (label)
        Long feedsetid; // Feed set ID (label)
    }
    
    // State of the tag
    private static class OurTagState implements MantisIITag.MantisIITagState {
    	private HashMap<String, OurMsgAccum> rdraccum; // Per-reader message accumulation state
    	private int accum[]; // Current accumulator message
    	
    	private OurTowerState tower;	// Tower state
    	private boolean initdone; // If tower tag fully set up
    	private boolean new10min; // Set if new 10-minute data is available
    	private boolean newhourly; // Set if new hour metric data is available
    	private int last_phase_index;
    	private int last_phase_id;
    	private int last_outlet_index;
    	private int last_outletamps_index;
    	
    	private int msg_cnt;
    	private boolean did_low_batt;
    	
    	long watthours_ts;
    	double base_watthours;
    	double base_vahours;
    	
    	private LinkedList<OurOutletState> rebooted_outlets; // List of rebooted outlets
    	
    	// Constant field values 
    	private int PHASE_WATTHOURS_MAX = 2047; //  max value for phase kW-hours
    	private int OUTLET_WATTHOURS_MAX = 65535; // max value for outlet watthours
    	private int OUTLET_AMPS_NA = 511; // invalid amp value
    	private int OUTLET_AMPS_SWOFF = 510; // Switch off amp value
    	private int OUTLET_AMPS_NOVOLTS = 509; // no volts value
    	private int PHASE_VOLTS_NA = 1023; // invalid phase volts value
    	private int PHASE_AMPS_NA = 1023; // invalid phase amps value
    	private int PHASE_ACTPOW_NA = 65535; // Invalid active power value
    	private int FEED_AMPS_NA = 1023; // invalid feed line amps value
    	
    	// Constructor for tag state
    	public OurTagState(MantisIITag t) {
    		resetDeviceConfiguration(t, false);	// Initialize device configuration
            msg_cnt = -1;
            rdraccum = new HashMap<String, OurMsgAccum>(); // Per-reader message accumulation state
            accum = null;
    	}
    	/**
    	 * Clean up the tag state - release sub-tag references
    	 */
        public void cleanupTag(MantisIITag t) {
            cleanupTower();
        }
        // Clean up the tower data
        private void cleanupTower() {
        	if (tower != null) {
        		tower.cleanupPhases();
        		tower.cleanupOutlets();
        		tower.cleanupBreakers();
        		tower.cleanupFeedLines();
        		tower = null;
        	}
        	initdone = false;
        	new10min = false;
        }
    	/**
    	 * Process to accumulate chunks of data into a message
    	 * @param t - Tag device object
    	 * @param data - payload2 data
    	 * @param ts - timestamp (ms)
    	 * @param start - start of an over-the-air message
    	 * @param rdr - reader
    	 */
        public boolean accumulateByte(MantisIITag t, byte data, long ts, boolean start, MantisIIReader rdr) {
        	boolean chg = false;
        	
        	if (rdr == null) {
        		return chg;
        	}
        	// Handle message accumulation - 6 bytes to message
        	OurMsgAccum a = rdraccum.get(rdr.getID());	// Find per-reader state
            if (a == null) {	// Not found?  Create it
                a = new OurMsgAccum();
                rdraccum.put(rdr.getID(), a);
            }

        	if (start) {
        		a.last_ts = ts;
        		a.num_accum = 1;
        		a.accum[0] = 0xFF & data;
        	}
        	else {	// Not start of message
        		long int_ms = ts - a.last_ts;
        		// A continuation byte is accepted only if it arrives about num_accum packet
        		// intervals after the start byte, within plus or minus 0.4 of an interval; with
        		// the 10000 ms interval, byte 1 must land between 6000 and 14000 ms after the
        		// start. Outside that window the partial message is dropped.
        		if ((int_ms > ((((4*DEF_PKT_INTERVAL)/10) + 10*a.num_accum*DEF_PKT_INTERVAL/10)))  ||
        			(int_ms < (((-4*DEF_PKT_INTERVAL)/10) + 10*a.num_accum*DEF_PKT_INTERVAL/10))) {	// Too earlier or too late?  Reset byte 0
        			a.num_accum = 0;
        		}
        		// num_accum of 0 means no start byte is pending, so stray continuation bytes are
        		// ignored until the next start byte.
        		if (a.num_accum != 0) {    // Not too long yet?
        			a.accum[a.num_accum] = 0xFF & data;    // Add data
        			a.num_accum++;
                    //If we got all the bytes
        			if (a.num_accum == 6) {
                        // The top 3 bits of byte 0 carry a checksum: the count of set bits over
                        // the remaining 45 bits (bit positions 3 to 47, counted from the most
                        // significant bit of byte 0), taken modulo 4, must equal the value of
                        // those top bits.
                        int ck = 0;
                        // Add up bits 3-47, save bottom 5 bits
                        for (int i = 3; i < 48; i++) {
                            if ((a.accum[i/8] & (0x80 >> (i%8))) != 0) {
                            	ck++;
                            }
                        }
                        // Test checksum
                        if ((ck % 4) == (a.accum[0] >> 5)) {
                        	// Mask checksum
                        	a.accum[0] = (a.accum[0] & 0x1F);
                        	// Process the message unless it repeats the current one from another array
                        	if ((accum == a.accum) || (accum == null) || !Arrays.equals(accum, a.accum)) {
                        		// accum now points at this reader's live buffer, so getBits reads
                        		// from it; the buffer is overwritten when this reader accumulates
                        		// its next message.
                        		accum = a.accum;
                        		chg = processMessage(t) || chg;
                        	}
                        }
                        // Reset happens whether the checksum passed or failed, so the next message
                        // must begin with a fresh start byte.
                        a.num_accum = 0;    // Reset to start byte
                    }
                }
            }
        	return chg;
        }
        // Utility method to get a range of bits in a message
        private int getBits(int start, int end) {
            int rslt = 0;
            
            if (start > 44) start = 44;
            if (end < 0) end = 0;
            for (int i = start; i >= end; i--) {
                rslt <<= 1;
                if ((accum[5 - (i >> 3)] & (0x1 << (i & 0x7))) != 0) {
                    rslt |= 1;
                }
            }
            return rslt;
        }
        // Utility method to get bit value
        private int getBit(int s) {
        	return getBits(s, s);
        }
        
    	private static final String[] outletcfg = {
    		"N/A", "L1-N", "L2-N", "L3-N", "L1-L2", "L2-L3",
    		"L3-L1", "reserved"
    	};
    	/**
    	 * Reset device configuration
    	 * @param t - Tag
    	 * @param change - Did something change
    	 * @return change status after processing
    	 */
    	private boolean resetDeviceConfiguration(MantisIITag t, boolean change) {
    		// Clean up tower and info
    		cleanupTower();
    		tower = new OurTowerState();

    		// Reset initialization flag
    		initdone = false;

    		last_phase_index = -1;
            last_phase_id = -1;
            last_outlet_index = -1;
            last_outletamps_index = -1;
            
            watthours_ts = 0;
            base_watthours = 0.0;
            base_vahours = 0.0;
            
            // Null out all the tag values for attributes
            change = updateNull(t, PDUMODEL_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUSERIAL_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUTRUEPOWER_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUAPPPOWER_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUPWRFACTOR_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUWATTHOURS_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUAPPPWRHOURS_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUWATTHOURSTS_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUSERIALLIST_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUMODELLIST_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUTOWERDISCONNECT_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUDISCONNECTEDTOWERS_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUTOWERCOUNT_ATTRIB_INDEX) || change;
            change = updateNull(t, PDUMSGLOSS_ATTRIB_INDEX) || change;

            // Return changed status
    		return change;
    	}
    	/**
    	 * Process flush of past hour's power data
    	 */
    	private boolean flushHourData(MantisIITag t, boolean chg) {
    		// First, flush 10-minute data, if needed
    		chg = flush10MinuteData(t, chg);
    		if (!newhourly) {
    			return chg;
    		}
    		last_outlet_index = -1;
    		last_outletamps_index = -1;
            newhourly = false;
            
            if (!initdone) {
            	return chg;
            }
    		if (tower == null) {
    			return chg;
    		}
    		double tot_wh = 0.0;
    		double tot_vah = 0.0;
    		OurTowerState tow = tower;
    		Long towerid = Long.valueOf(1);
    		
    		// First, send the phase updates
    		for (int i = 0; i < tow.phasetags.length; i++) {
    	    	Double wh_v = null;
    	    	OurPhaseState ps = tow.phasetags[i];
    			if (ps.total_watthours >= 0.0)
    				wh_v = Double.valueOf(ps.total_watthours);
    	    	Long ts_v = null;
    			if (ps.watthours_ts > 0)
    				ts_v = Long.valueOf(ps.watthours_ts);
    	    	Double vah_v = null;
    	    	// VA-hours are derived from the last energy step and the average power factor of
    	    	// the hour. last_diff is in units of 0.1 kWh, so 100*last_diff is in Wh. Example:
    	    	// last_diff 2 gives 200 Wh; at a power factor of 80, 0.1*round(1000*200/80) adds
    	    	// 250.0 VAh.
    	    	if ((ps.sum_voltamps > 0.0) && (ps.last_diff > 0.0)) {
    	    		double pwr_factor = (100.0*ps.sum_watts)/ps.sum_voltamps;
    	    		if (pwr_factor > 0.0) {
        	    		double vahoffset = (100.0*ps.last_diff);
        	    		// If 100% or more, add bottom
        	    		if (pwr_factor > 100.0) {
        	    			ps.total_vahours += vahoffset;
        	    		}
        	    		else {
        	    			// Add bottom plus that divided by power factor				
        	    			ps.total_vahours += 0.1*Math.round((1000.0*vahoffset)/pwr_factor);
        	    		}    	    		
    	    		}
    	    	}
    	    	// The power factor sums and last_diff are cleared every hour even when no VA-hours
    	    	// were added, so the next hour starts from zero.
    	    	ps.sum_watts = 0.0;
    	    	ps.sum_voltamps = 0.0;
    	    	ps.last_diff = 0.0;
    	    	if (ps.total_vahours >= 0.0)
    	    		vah_v = Double.valueOf(ps.total_vahours);
				PduPhaseTagSubType.updateTag(ps.tag,
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						(wh_v != null)?wh_v:PduPhaseTagSubType.VALUE_NA, 
						(ts_v != null)?ts_v:PduPhaseTagSubType.TS_VALUE_NA, 
						(vah_v != null)?vah_v:PduPhaseTagSubType.VALUE_NA, 
						null, 
						towerid, ps.feedsetid);
				// Accumulate totals for PDU level
				if (wh_v != null) {
					// A single phase without data makes the tower total -1, which marks it invalid
					// for the rest of this flush.
					if (tot_wh >= 0.0) {
						tot_wh += wh_v.doubleValue();
					}
				}
				else {
					tot_wh = -1.0;
				}
				if (vah_v != null) {
					if (tot_vah >= 0.0) {
						tot_vah += vah_v.doubleValue();
					}
				}
				else {
					tot_vah = -1.0;
				}
    		}
    		// Now send per-outlet updates
    		for (int i = 0; i < tow.outlets; i++) {
    	    	OurOutletState out = tow.outtags[i];
    	    	Double svolts = null;
    	    	if ((out.ph_idx >= 0) && (out.ph_idx < tow.phasetags.length)) {
    	    		OurPhaseState ps = tow.phasetags[out.ph_idx];
    	    		// If no voltage, volts are zero
    	    		if (!out.last_vavail) {
    	    			svolts = Double.valueOf(0.0);
    	    		}
    	    		else if ((ps.last_voltsx2_idx0 >= 0) && (ps.last_voltsx2_idx0 < PHASE_VOLTS_NA)) {
    	        		svolts = Double.valueOf(0.5*ps.last_voltsx2_idx0);
    	    		}
    	    	}
    	    	Double struepwr = null; 
    	    	if (out.last_watts >= 0.0) {
    	    		struepwr = Double.valueOf(out.last_watts);
    	    	}
    	    	Double samps = null; 
    	    	if ((out.last_amps_x10 >= 0) && (out.last_amps_x10 < OUTLET_AMPS_NA)) {
    	    		samps = Double.valueOf(0.1*out.last_amps_x10);
    	    	}
    	    	Double sapppwr = null;
    	    	Double spowfact = null;
    	    	if ((svolts != null) && (samps != null)) {
    	    		// Apparent power is rounded volts times amps, and power factor is 100*W/VA
    	    		// clamped to 0..100. Example: 120 V and 2.5 A give 300 VA; 240 W gives a power
    	    		// factor of 80.
    	    		sapppwr = Double.valueOf(Math.round(svolts.doubleValue() * samps.doubleValue()));
    	    		if ((sapppwr != null) && (sapppwr.doubleValue() > 0.0) && (struepwr != null)) {
    	    			spowfact = Double.valueOf(Math.round((100.0*struepwr.doubleValue())/sapppwr.doubleValue()));
    	    			if (spowfact.doubleValue() < 0.0) spowfact = 0.0;
    	    			if (spowfact.doubleValue() > 100.0) spowfact = 100.0;
    	    		}
    	    	}
    	    	String cfg = out.phid;
    	    	Double wh_v = null;
    			if (out.total_watthours >= 0.0)
    				wh_v = Double.valueOf(out.total_watthours);
    	    	Long ts_v = null;
    			if (out.watthours_ts > 0)
    				ts_v = Long.valueOf(out.watthours_ts);
    	    	Double vah_v = null;
				// Compute additional VA-hours for outlet while we are at it
				if (out.last_diff > 0.0) {
					double pwr_factor = (spowfact != null)?spowfact.doubleValue():0.0;
					if (pwr_factor > 0.0) {
						// If power factor is 100%, add last hour difference to VAH
						if (pwr_factor > 100.0) {
		    				out.total_vahours += out.last_diff;
						}
						else {
			    	    	// Absolutize the power factor
			    	    	double vahamt = 0.1*Math.round(1000.0*out.last_diff/pwr_factor);
			    			out.total_vahours += vahamt;						
		    			}
					}
					out.last_diff = 0.0;
				}
    			if (out.total_vahours >= 0.0)
    				vah_v = Double.valueOf(out.total_vahours);
				Boolean active = null;
				// Switch state is reported only when it was signalled since the last flush;
				// otherwise it is passed as null, meaning unchanged.
				if (tow.switched_outlets && out.sw_signalled) {
					active = (out.switch_state == SWITCH_ON);
				}
				out.sw_signalled = false;
    	    	PduOutletTagSubType.updateTag(out.tag, 
    	    			(svolts != null)?svolts:PduOutletTagSubType.VALUE_NA, 
    	    			(struepwr != null)?struepwr:PduOutletTagSubType.VALUE_NA, 
    	    			(spowfact != null)?spowfact:PduOutletTagSubType.VALUE_NA, 
    	    			(sapppwr != null)?sapppwr:PduOutletTagSubType.VALUE_NA, 
    	    			(samps != null)?samps:PduOutletTagSubType.VALUE_NA,
    	    			cfg, 
    	    			(wh_v != null)?wh_v:PduOutletTagSubType.VALUE_NA,
    	    			(ts_v != null)?ts_v:PduOutletTagSubType.TS_VALUE_NA,
    	    			(vah_v != null)?vah_v:PduOutletTagSubType.VALUE_NA,
    	    			towerid, out.label, out.feedsetid, active);
    		}
    		// Breakers if available
    		if (tow.brktags != null) {
				for (int i = 0; i < tow.brktags.length; i++) {
		    	    Double samps = null;
		    	    if ((tow.brktags[i].last_amps_x10 >= 0) && (tow.brktags[i].last_amps_x10 < PHASE_AMPS_NA)) {
		    	    	samps = Double.valueOf(tow.brktags[i].last_amps_x10 / 10.0);
		    	    }
		    	    Boolean tripped = null;
		    	    if (tow.brktags[i].was_signalled) {
		    	    	tripped = Boolean.valueOf(tow.brktags[i].last_tripped);
		    	    }
					// Breaker i takes its label from phasetags[i]; brktags is allocated with pcnt
					// entries, the same length as phasetags.
					PduBreakerTagSubType.updateTag(tow.brktags[i].tag, (samps != null)?samps:PduBreakerTagSubType.VALUE_NA, tripped, towerid, tow.phasetags[i].phid, tow.brktags[i].feedsetid);
					tow.brktags[i].was_signalled = false;
				}
    		}
    		// Feed-line if available
    		if (tow.feedtags != null) {
				for (int i = 0; i < tow.feedtags.length; i++) {
		    	    Double samps = null;
		    	    if ((tow.feedtags[i].last_amps_x10 >= 0) && (tow.feedtags[i].last_amps_x10 < FEED_AMPS_NA)) {
		    	    	samps = Double.valueOf(0.1*tow.feedtags[i].last_amps_x10);
		    	    }
		    	    String config = tow.feedtags[i].feedid;
		    	    Boolean overload = null;
		    	    if (tow.feedtags[i].was_signalled) {
		    	    	overload = Boolean.valueOf(tow.feedtags[i].overload);
		    	    }
		    	    Boolean loadwarn = tow.feedtags[i].loadwarn;
		    	    
					PduFeedLineTagSubType.updateTag(tow.feedtags[i].tag,  (samps != null)?samps:PduFeedLineTagSubType.VALUE_NA, config, towerid, overload, loadwarn, tow.feedtags[i].feedsetid);
					tow.feedtags[i].was_signalled = false;
				}
    		}
    		// Update tower now
			if (msg_cnt >= 0) {    		
				double v;
				if (did_low_batt) 
					v = Math.round(100.0 - (msg_cnt / 0.51));
				else 
					v = Math.round(100.0 - (msg_cnt / 0.60));
				if (v < 0.0) v = 0.0;
	    		chg = updateDouble(t, PDUMSGLOSS_ATTRIB_INDEX, v) || chg;
			}
			
			// Next: compute total watt-hours for tags (if 1st time, assume "0" for powercheck time)
			if (tot_wh >= 0.0) {
				if (watthours_ts == 0) {
					watthours_ts = System.currentTimeMillis();
					base_watthours = tot_wh;
					if (tot_vah >= 0.0)
						base_vahours = tot_vah;
					else
						base_vahours = 0.0;
				}
				chg = updateDouble(t, PDUWATTHOURS_ATTRIB_INDEX, tot_wh - base_watthours) || chg;
				chg = updateLong(t, PDUWATTHOURSTS_ATTRIB_INDEX, watthours_ts) || chg;
				if (tot_vah >= 0.0)
					chg = updateDouble(t, PDUAPPPWRHOURS_ATTRIB_INDEX, tot_vah - base_vahours) || chg;
				else
					chg = updateNull(t, PDUAPPPWRHOURS_ATTRIB_INDEX) || chg;
			}
			else {	// No wh data
				// Any phase missing energy data restarts the baseline, and totals start again from
				// zero once the data returns.
				watthours_ts = 0;
				base_watthours = 0.0;
				base_vahours = 0.0;
				chg = updateNull(t, PDUAPPPWRHOURS_ATTRIB_INDEX) || chg;
				chg = updateNull(t, PDUWATTHOURS_ATTRIB_INDEX) || chg;
				chg = updateNull(t, PDUWATTHOURSTS_ATTRIB_INDEX) || chg;						
			}
			// Reset message received flags
			msg_cnt = 0;	// Reset message count
			did_low_batt = false;	// Reset did low batt flag
    		
    		return chg;
    	}
    	/**
    	 * Flush past 10-minutes data (10/100V messages)
    	 * @param t - Tag
    	 * @param chg - Changed?
    	 */
    	private boolean flush10MinuteData(MantisIITag t, boolean chg) {
            // If not new data, done
            if (!new10min) {
            	return chg;
            }
            new10min = false;
            if (!initdone) {
            	return chg;
            }
            // No data, done
    		if (tower == null) {
    			return chg;
    		}
    		double tot_tp = 0.0;
    		double tot_ap = 0.0;
    		OurTowerState tow = tower;
    		Long towerid = Long.valueOf(1);
    		// Now send per-phase updates
    		for (int i = 0; i < tow.phasetags.length; i++) {
    	    	Double volts = null;
    	    	Double vn = null;
    	    	Double vp = null;
    	    	if ((tow.phasetags[i].last_voltsx2 >= 0) && (tow.phasetags[i].last_voltsx2 < PHASE_VOLTS_NA)) {
    	        	volts = 0.5*tow.phasetags[i].last_voltsx2;
    	    	}
    	    	// Delta phases report line-to-line voltage; all other configurations report
    	    	// line-to-neutral voltage.
    	    	if (tow.phase_cfg == PhaseConfig.THREE_PHASE_DELTA) {
    	    		vp = volts;
    	    		vn = null;
    	    	}
    	    	else {
    	    		vn = volts;
    	    		vp = null;
    	    	}
    	    	Double amps = null; 
    	    	if ((tow.phasetags[i].last_ampsx10 >= 0) && (tow.phasetags[i].last_ampsx10 < PHASE_AMPS_NA)) {
    	    		amps = Double.valueOf(0.1*tow.phasetags[i].last_ampsx10);
    	    	}
    	    	Double tp = null; 
    	    	if ((tow.phasetags[i].last_watts >= 0) && (tow.phasetags[i].last_watts < PHASE_ACTPOW_NA)) {
    	    		tp= Double.valueOf(tow.phasetags[i].last_watts);
    	    	}
    	    	Double ap = null;
    	    	Double pf = null;
    	    	if ((volts != null) && (amps != null)) {
    	    		ap = Double.valueOf(Math.round(volts.doubleValue() * amps.doubleValue()));
    	    		if ((ap != null) && (ap.doubleValue() > 0.0) && (tp != null)) {
    	    			pf = Double.valueOf(Math.round((100.0*tp.doubleValue())/ap.doubleValue()));
    	    			// The phase power factor is capped at 100 but, unlike the tower value, is
    	    			// not floored at 0.
    	    			if (pf.doubleValue() > 100.0) pf = 100.0;
    	    			// And add to sum for PF computation
    	    			tow.phasetags[i].sum_watts += tp;
    	    			tow.phasetags[i].sum_voltamps += ap;
    	    		}
    	    	}
    	    	String cfg = tow.phasetags[i].phid;
				PduPhaseTagSubType.updateTag(tow.phasetags[i].tag,
						(vn != null)?vn:PduPhaseTagSubType.VALUE_NA, 
						(vp != null)?vp:PduPhaseTagSubType.VALUE_NA, 
						(tp != null)?tp:PduPhaseTagSubType.VALUE_NA, 
						(pf != null)?pf:PduPhaseTagSubType.VALUE_NA, 
						(ap != null)?ap:PduPhaseTagSubType.VALUE_NA, 
						(amps != null)?amps:PduPhaseTagSubType.VALUE_NA, 
						null, null,	null,	// No power use, or start, or VAH
						cfg, 
						towerid, tow.phasetags[i].feedsetid);
				// Accumulate totals for PDU level
				if (tp != null) {
					if (tot_tp >= 0.0) {
						tot_tp += tp.doubleValue();
					}
				}
				else {
					tot_tp = -1.0;
				}
				if (ap != null) {
					if (tot_ap >= 0.0) {
						tot_ap += ap.doubleValue();
					}
				}
				else {
					tot_ap = -1.0;					
				}

    		}
			// Send loadwarn warnings
    		if (tow.feedtags != null) {
    			for (int i = 0; i < tow.feedtags.length; i++) {
    			    Boolean loadwarn = tow.feedtags[i].loadwarn;
    				
    				PduFeedLineTagSubType.updateTag(tow.feedtags[i].tag, null, null, null, null, loadwarn, null);
    			}
    		}
    		
    		// Update tower now
    		if (tot_tp < 0.0)
    			chg = updateNull(t, PDUTRUEPOWER_ATTRIB_INDEX) || chg;
    		else
    			chg = updateDouble(t, PDUTRUEPOWER_ATTRIB_INDEX, tot_tp) || chg;
    		if (tot_ap < 0.0)
    			chg = updateNull(t, PDUAPPPOWER_ATTRIB_INDEX) || chg;
    		else
    			chg = updateDouble(t, PDUAPPPOWER_ATTRIB_INDEX, tot_ap) || chg;
    		if ((tot_ap > 0.0) && (tot_tp >= 0.0)) {
    			double pf = Math.round((100.0*tot_tp)/tot_ap);
    			if (pf < 0.0) pf = 0.0;
    			if (pf > 100.0) pf = 100.0;
    			chg = updateDouble(t, PDUPWRFACTOR_ATTRIB_INDEX, pf) || chg;
    		}
    		else {
    			chg = updateNull(t, PDUPWRFACTOR_ATTRIB_INDEX) || chg;    			
    		}
    			
    		return chg;
    	}
    	/**
    	 * Initialize device state once everything is ready (need serial, model, and phase data)
    	 * @param t - MantisIITag to get subgroup tags from
    	 */
    	private void initDeviceConfiguration(MantisIITag t) {
    		if (initdone) {
    			return;
    		}
    		if (tower == null) {
    			return;
    		}
    		if ((tower.model == null) || (tower.serial == null) || (tower.phase_cfg == PhaseConfig.N_A)) {
    			return;
    		}
    		OurTowerState ts = tower;
    		Long towerid = Long.valueOf(1);
    		
    		// Set up phases
    		int pcnt = 1;
    		String[] phid = {"L1-N"};
    		Long[] phfeedsetid = { Long.valueOf( 1L) };
    		String[] flid = { "L1" };
    		Long[] flfeedsetid = { Long.valueOf(1L) };
    		switch (ts.phase_cfg) {
    			case THREE_PHASE_WYE:
    				pcnt = 3;
    				phid = new String[] { "L1-N", "L2-N", "L3-N" };
    				phfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 1L),  Long.valueOf( 1L) };
    				flid = new String[] { "L1", "L2", "L3" , "N"};
    				flfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 1L),  Long.valueOf( 1L), Long.valueOf(1L) };
    				break;
    			case THREE_PHASE_DELTA:
    				pcnt = 3;
    				phid = new String[] { "L1-L2", "L2-L3", "L3-L1" };
    				phfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 1L),  Long.valueOf( 1L) };
    				flid = new String[] { "L1", "L2", "L3" };
    				flfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 1L),  Long.valueOf( 1L)};
    				break;
    			case SINGLE_PHASE_DUAL_FEED:
    				pcnt = 2;
    				// Two L1-N phases, same tower (use tower ID for both), different feed set IDs
    				phid = new String[] { "L1-N", "L1-N" };
    				phfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 2L) };
    				flid = new String[] { "L1", "L1" };
    				flfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 2L) };
    				break;
    			case SINGLE_PHASE_DUAL_BRANCH:
    				// Two L1-N phases, same tower (use tower ID for both), same feed set IDs
    				pcnt = 2;
    				phid = new String[] { "L1-N" , "L1-N"};
    				phfeedsetid = new Long[] { Long.valueOf( 1L),  Long.valueOf( 1L) };
    				// Dual branch shares one feed, so it has a single feed line even though it has
    				// two phases.
    				flid = new String[] { "L1" };
    				flfeedsetid = new Long[] { Long.valueOf( 1L) };
    				break;
    			case NONE:		
    			case SINGLE_PHASE:		
    			default:
    				break;
    		}
    		
    		// Allocate phase states
    		ts.phasetags = new OurPhaseState[pcnt];
    		// Get correct subgroup for phases
    		TagSubGroup tg = (TagSubGroup) t.getTagGroup().getSubGroup("pduPhase");
    		for (int i = 0; i < ts.phasetags.length; i++) {
    			ts.phasetags[i] = new OurPhaseState();
    			ts.phasetags[i].phid = phid[i];
    			ts.phasetags[i].feedsetid = phfeedsetid[i];
    			// Find phase tag instance (create if needed)
    			ts.phasetags[i].tag = SubTag.findOrCreateTag(tg, t, 
    					String.format("phase%d", Integer.valueOf(i+1)), false, 
    					new int[] { PduPhaseTagSubType.PDUCONFIG_INDEX, PduPhaseTagSubType.PDUFEEDSETID_INDEX, PduPhaseTagSubType.PDUTOWERID_INDEX }, 
    					new Object[] { ts.phasetags[i].phid, ts.phasetags[i].feedsetid, towerid });
    			ts.phasetags[i].tag.lockUnlockTag(true);	// Lock it, since lifecycles are linked
    		}

    		// Allocate outlet states
    		ts.outtags = new OurOutletState[ts.outlets];
    		// Get correct subgroup for outlets
    		tg = (TagSubGroup) t.getTagGroup().getSubGroup("pduOutlet");
    		// Set up each outlet state/tag
    		for (int i = 0; i < ts.outtags.length; i++) {
    			ts.outtags[i] = new OurOutletState();
    			ts.outtags[i].label = String.format("%02d", Integer.valueOf(i+1)); 
    			// Find tag
    			ts.outtags[i].tag = SubTag.findOrCreateTag(tg, t, 
    					String.format("outlet%02d", Integer.valueOf(i+1)), false, 
    					new int[] { PduOutletTagSubType.PDUTOWERID_INDEX, PduOutletTagSubType.PDULABEL_INDEX },
    					new Object[] { towerid, ts.outtags[i].label });
    			ts.outtags[i].tag.lockUnlockTag(true);	// Lock it, since lifecycles are linked
    		}
    		// If with breaker monitoring support, allocate them
    		if (ts.brk_alarms) {
    			ts.brktags = new OurBreakerState[pcnt];
    			// Get correct subgroup for breakers
    			tg = (TagSubGroup) t.getTagGroup().getSubGroup("pduBreaker");
    			// Set up each breaker state/tag
    			for (int i = 0; i < ts.brktags.length; i++) {
    				ts.brktags[i] = new OurBreakerState();
    				ts.brktags[i].phid = phid[i];
    				ts.brktags[i].feedsetid = phfeedsetid[i];
    				// Find tag for breaker (create if needed)
    				ts.brktags[i].tag = SubTag.findOrCreateTag(tg, t, 
        					String.format("breaker%02d", Integer.valueOf(i+1)), false, 
        					new int[] { PduBreakerTagSubType.PDUCONFIG_INDEX, PduBreakerTagSubType.PDUFEEDSETID_INDEX, PduBreakerTagSubType.PDUTOWERID_INDEX }, 
        					new Object[] { ts.brktags[i].phid, ts.brktags[i].feedsetid, towerid });
    				ts.brktags[i].tag.lockUnlockTag(true);	// Lock it, since lifecycles are linked
    			}
    		}
    		// Allocate feed-lines
    		ts.feedtags = new OurFeedLineState[flid.length];
    		// Get correct subgroup for feed lines
    		tg = (TagSubGroup) t.getTagGroup().getSubGroup("pduFeedLine");
    		for (int i = 0; i < ts.feedtags.length; i++) {
    			ts.feedtags[i] = new OurFeedLineState();
    			ts.feedtags[i].feedid = flid[i];
    			ts.feedtags[i].feedsetid = flfeedsetid[i];
    			// Find the feed line instance
    			ts.feedtags[i].tag = SubTag.findOrCreateTag(tg, t, 
    					String.format("feedline%s%s", flid[i], (flfeedsetid[i].longValue() == 1) ? "" : ("_" + flfeedsetid[i])), false, 
    					new int[] { PduFeedLineTagSubType.PDUCONFIG_INDEX, PduFeedLineTagSubType.PDUFEEDSETID_INDEX, PduFeedLineTagSubType.PDUTOWERID_INDEX }, 
    					new Object[] { ts.feedtags[i].feedid, ts.feedtags[i].feedsetid, towerid });
    			ts.feedtags[i].tag.lockUnlockTag(true);	// Lock it, since lifecycles are linked
    		}
    		
    		// Set initialization flag
    		initdone = true;
    	}
    	/**
    	 * Handle per-phase V/A/P message
    	 * @param t
    	 * @param chg - check if something changed
    	 * @param ph_code - Phase ID/code
    	 * @param index - message index (secondary routing)
    	 * @param triptsat - true if breaker is tripped or frequency is outside safe range
    	 * @param loadwarn - true if phase overload warning is active
    	 * @param voltsx2 - voltage (x2)
    	 * @param ampsx10 - amperage (x10)
    	 * @param watts - watts
    	 */
    	private boolean handlePerPhaseMessage(MantisIITag t, boolean chg, int ph_code, int index, boolean triptsat, boolean loadwarn, int voltsx2, int ampsx10, int watts) {
    		if (tower == null) return chg;	// Device state for tower not initialized?  Skip
    		OurTowerState tow = tower;
    		// ph_code is checked only against the upper bound; its 2-bit field is never negative.
    		if ((tow.phasetags == null) || (ph_code >= tow.phasetags.length)) {
    			return chg; // Not there yet?  nothing to process
    		}
    		int tow_ph_id = ph_code;
    		// Based on old index, message index seen, and message phase vs. last phase, 
    		// determine if we need to flush hourly values or 10-minute metrics already
    		if ((last_phase_index != 0) && (index == 0)) {	// Start of state?  flush
    			chg = flushHourData(t, chg);
    		}
    		else if (last_phase_index > index) {	// Index running backwards?  Flush
    			chg = flushHourData(t, chg);
    		}
    		else if (last_phase_index != index){	// Index advanced from more than a phase ago?
    			// Flush 10-minute values
    			chg = flush10MinuteData(t, chg);
    		}
    		else if (last_phase_id >= tow_ph_id) {	// Phase ID not advancing?
    			// Flush 10-minute values
    			chg = flush10MinuteData(t, chg);
    		}

    		last_phase_index = index;	// Save last index
    		last_phase_id = tow_ph_id;
    		
    		if (!initdone) {
    			return chg;
    		}
            // And phase state
    		tow.phasetags[ph_code].last_voltsx2 = voltsx2;
    		if (index == 0) {
    			tow.phasetags[ph_code].last_voltsx2_idx0 = voltsx2; // And save voltage from index 0 (for VA-hours)
    		}
    		else if (tow.phasetags[ph_code].last_voltsx2_idx0 < 0) {
    			tow.phasetags[ph_code].last_voltsx2_idx0 = voltsx2; // And save voltage from index of first known contents, if not from index zero
    		}
    		tow.phasetags[ph_code].last_ampsx10 = ampsx10; // And save amps x10 from 100V message
    		tow.phasetags[ph_code].last_watts = watts; // And save watts from 100V message
    		
    		// If this is a breaker tag, update breaker state
    		if (tow.brktags != null) {
    			if (ph_code < tow.brktags.length) {
    				tow.brktags[ph_code].last_amps_x10 = ampsx10; // And amps x10
    			}
    		}
    		if (tow.feedtags != null) {
    			if ((tow.feedtags.length > ph_code) && (tow.feedtags[ph_code] != null)) {
    				tow.feedtags[ph_code].loadwarn = loadwarn;
    			}
    		}
    		if (tow.brktags != null) {
    			if (ph_code < tow.brktags.length) {
		    		// Only the first tripped state after each flush is kept, so one sample per
		    		// period does not overwrite an alarm-driven state; the flush clears
		    		// was_signalled.
		    		if (!tow.brktags[ph_code].was_signalled) {
			    		tow.brktags[ph_code].last_tripped = triptsat; // And tripped/TSAT state
			    		tow.brktags[ph_code].was_signalled = true;	// Breaker alarm was signalled
		    		}
    			}
    		}
    		
    		// Update new hourly state
    		newhourly = true;
    		// And new 10-minute 
    		new10min = true;
    		
    		return chg;
    	}
    	/**
    	 * Phase energy message handle
    	 * @param t
    	 * @param chg
    	 * @param kwatthours_x10
    	 * @return change status
    	 */
    	private boolean handlePerPhaseEnergyMessage(MantisIITag t, boolean chg, int[] kwatthours_x10) {
    		if (tower == null) return chg;	// Device state for tower not initialized?  Skip
    		OurTowerState tow = tower;
    		if (tow.phasetags == null) {
    			return chg; // Not there yet?  nothing to process
    		}
    		int cnt = 3;    // 3 phases
    		if (cnt > tow.phasetags.length)
    			cnt = tow.phasetags.length;
    		// Current timestamp
    		long ts = System.currentTimeMillis();
    		// Loop across phases
    		for (int i = 0; i < cnt; i++) {
    			int diff = 0; 
    			int wh = kwatthours_x10[i];
    			// The phase counter is 11 bits, with 2047 meaning invalid. The difference wraps
    			// modulo 2047. Example: last 2040, now 5 gives (5 + 2047 - 2040) % 2047 = 12
    			// steps, which is 1200 Wh.
    			if (wh < PHASE_WATTHOURS_MAX) {
    				if (tow.phasetags[i].last_kwatthours_x10 >= 0) { // If (now) valid, compute difference of valid
    					diff = (wh + PHASE_WATTHOURS_MAX - tow.phasetags[i].last_kwatthours_x10) % PHASE_WATTHOURS_MAX;
    				}
    				tow.phasetags[i].last_kwatthours_x10 = wh;
    				// If no watthours value yet, start here
    				if (tow.phasetags[i].total_watthours < 0.0) {
    					tow.phasetags[i].total_watthours = 0;
    					tow.phasetags[i].total_vahours = 0;
    					tow.phasetags[i].watthours_ts = ts;
    					tow.phasetags[i].last_diff = 0.0;
    				}
    				else {	// Else, add to watthours delta
        				tow.phasetags[i].total_watthours += (100.0*diff); // Add to total
        				tow.phasetags[i].last_diff = diff;
    				}
    			}
    			else { // Invalid value - end value checking here
					tow.phasetags[i].last_kwatthours_x10 = -1;
					tow.phasetags[i].total_watthours = -1.0;
					tow.phasetags[i].total_vahours = -1.0;
					tow.phasetags[i].last_diff = 0.0;
					tow.phasetags[i].watthours_ts = 0;
    			}
    		}
    		return chg;
    	}
    	/**
    	 * Handle PDU serial message
    	 * @param t
    	 * @param chg
    	 * @return change status
    	 */
    	private boolean handlePDUSerialMessage(MantisIITag t, boolean chg) {
    		// Message index is bits 39-38
    		int idx = getBits(39, 38);
    		// First segment: report a single tower
    		if (idx == 0) {
    			chg = updateLong(t, PDUTOWERCOUNT_ATTRIB_INDEX, 1L) || chg;    			
    		}
    		// If buffer not long enough
    		if (tower.serial_sb.length() < (5 + (idx*6))) {
    			tower.serial_sb.setLength(5 + (idx*6));	// Extend buffer to length needed
    		}
    		if (idx == 0) {
    			// Unpack serial code as characters
    			for (int i = 0; i < 5; i++) {
    				tower.serial_sb.setCharAt(i, (char)(32 + getBits(36 - (i*6), 31 - (i*6))));
    			}
    			// And get number of outlets
    			int nout = getBits(6, 0);
    			// If same as before, leave
    			if (tower.outlets != nout) {
    				// If already working, restart
    				if (tower.outlets != 0) {
    	    			chg = resetDeviceConfiguration(t, chg);	// Reset
    				}
    				tower.outlets = nout;
    			}
    		}
    		else {
				for (int i = 0; i < 6; i++) {
					tower.serial_sb.setCharAt(idx*6 + i - 1, (char)(32 + getBits(36 - (i*6), 31 - (i*6))));
				}    			
    			if (getBit(0) != 0) {	// End of string
    				// If not null terminated or nulls already present, logic problem in PDU
    				if (tower.serial_sb.indexOf("\0") < 0) {
    					String newserial = tower.serial_sb.toString().trim();
    					if ((tower.serial != null) && (tower.serial.equals(newserial) == false)) {	// Serial changed?  start again
    		    			// The outlet count is saved and restored around the reset, because
    		    			// resetDeviceConfiguration replaces the tower.
    		    			int nout = tower.outlets;
    		    			chg = resetDeviceConfiguration(t, chg);	// Reset
    		    			tower.serial = newserial;
	    					tower.outlets = nout;
    					}
    					else if (tower.serial == null) {
    						tower.serial = newserial;
    					}
    	    			chg = updateString(t, PDUSERIAL_ATTRIB_INDEX, tower.serial) || chg;
    	    			// Set server attribute
    	    			List<String> sn_lst = new ArrayList<String>();
    	    			if (tower.serial != null) sn_lst.add(tower.serial);
    	    			else sn_lst.add("");
    	    			chg = updateStringList(t, PDUSERIALLIST_ATTRIB_INDEX, sn_lst) || chg;
    	    			tower.serial_sb.setLength(0);	// Clear the buffer
    	    			// If not set up yet, now is good
    	    			initDeviceConfiguration(t);
    				}
    			}
    		}
    		
    		return chg;
    	}
    	/**
    	 * Handle PDU model message
    	 * @param t
    	 * @param chg
    	 * @return - change status
    	 */
    	private boolean handlePDUModelMessage(MantisIITag t, boolean chg) {
    		// Message index is bits 39-38
    		int idx = getBits(39, 38);
    		// If buffer not long enough
    		if (tower.model_sb.length() < (5 + (idx*6))) {
    			tower.model_sb.setLength(5 + (idx*6));	// Extend buffer to length needed
    		}
    		if (idx == 0) {
    			// Unpack model code as characters
    			for (int i = 0; i < 5; i++) {
    				tower.model_sb.setCharAt(i, (char)(32 + getBits(36 - (i*6), 31 - (i*6))));
    			}
    			// Get phase configuration now
    			PhaseConfig newcfg = PhaseConfig.N_A;
    			// Model segment 0 also carries the phase configuration in bits 5-3 and capability
    			// flags in bits 6, 2 and 1.
    			switch (getBits(5, 3)) {
    				case 0:
    					newcfg = PhaseConfig.NONE;
    					break;
    				case 1:
    					newcfg = PhaseConfig.SINGLE_PHASE;
    					break;
    				case 2:
    					newcfg = PhaseConfig.THREE_PHASE_WYE;
    					break;
    				case 3:
    					newcfg = PhaseConfig.THREE_PHASE_DELTA;
    					break;
    				case 4:
    					newcfg = PhaseConfig.SINGLE_PHASE_DUAL_FEED;
    					break;
    				case 5:
    					newcfg = PhaseConfig.SINGLE_PHASE_DUAL_BRANCH;
    					break;
    				default:
    					newcfg = PhaseConfig.N_A;
    					break;
    			}
    			// If same as before, leave
    			if (tower.phase_cfg != newcfg) {
    				// If already working, restart
    				if (tower.phase_cfg != PhaseConfig.N_A) {
    	    			chg = resetDeviceConfiguration(t, chg);	// Reset
    				}
   					tower.phase_cfg = newcfg;
    			}
    			// Get breaker alarm flag
    			tower.brk_alarms = (getBit(6) == 1);
    			tower.switched_outlets = (getBit(2) == 1);
    			tower.energy_measured = (getBit(1) == 1);
    		}
    		else {
				for (int i = 0; i < 6; i++) {
					// Same layout as the serial message: segment n fills characters 5+6(n-1)
					// onward.
					tower.model_sb.setCharAt(5 + (6*(idx-1)) + i, (char)(32 + getBits(36 - (i*6), 31 - (i*6))));
				}
    			if (getBit(0) != 0) {	// End of string
    				// If not null terminated or nulls already present, logic problem in PDU
    				if (tower.model_sb.indexOf("\0") < 0) {
    					String nmodel = tower.model_sb.toString().trim();
    					if ((tower.model != null) && (tower.model.equals(nmodel) == false)) {	// Model changed?  start again
	    	    			// Flags from segment 0 are preserved because the reset builds a new
	    	    			// tower that would lose them.
	    	    			boolean brk = tower.brk_alarms;	// Save breaker alarm flag
	    	    			boolean sw = tower.switched_outlets;
	    	    			boolean em = tower.energy_measured;
	    	    			PhaseConfig cfg = tower.phase_cfg;
	    	    			chg = resetDeviceConfiguration(t, chg);	// Reset
	    					tower.model = nmodel;	// Save new model
	    	    			tower.brk_alarms = brk;	// And breaker alarm flag
	    					tower.switched_outlets = sw;
	    					tower.phase_cfg = cfg;
	    					tower.energy_measured = em;
    					}
    					else if (tower.model == null) {
    						tower.model = nmodel;
    					}
    	    			chg = updateString(t, PDUMODEL_ATTRIB_INDEX, tower.model) || chg;
    	    			// Set server attribute
    	    			List<String> mn_lst = new ArrayList<String>();
    	    			if (tower.model != null) mn_lst.add(tower.model);
    	    			else mn_lst.add("");
    	    			chg = updateStringList(t, PDUMODELLIST_ATTRIB_INDEX, mn_lst) || chg;
    					
    	    			tower.model_sb.setLength(0);	// Clear the buffer
    	    			// If not set up yet, now is good
    	    			initDeviceConfiguration(t);
    				}
    			}
    		}
    		
    		return chg;
    	}
    	/**
    	 * Handle outlet phase-config
    	 * @param t - mantis tag
    	 * @param chg - Changed?
    	 * @param ogrp - Outlet group
    	 * @param ocfg - Outlet config
    	 */
    	private boolean handlePDUOutletConfig(MantisIITag t, boolean chg, int ogrp, int[] ocfg) {
    		if ((tower == null) || (tower.outtags == null)) {
    			return chg;
    		}
    		// Treatment R - key off of outlet index
			for (int i = 0; i < ocfg.length; i++) {
				int oidx = 18*ogrp + i;
				if ((oidx < tower.outtags.length) && (tower.outtags[oidx] != null)) {
					tower.outtags[oidx].ph_idx = ocfg[i];	// Phase index is obtained from value
					if (tower.phasetags.length > ocfg[i]) {
						tower.outtags[oidx].phid = tower.phasetags[ocfg[i]].phid;
						tower.outtags[oidx].feedsetid = tower.phasetags[ocfg[i]].feedsetid;
					}
					else {
						tower.outtags[oidx].phid = "N/A";
						tower.outtags[oidx].feedsetid = null;
					}
  	    	    	PduOutletTagSubType.updateTag(tower.outtags[oidx].tag, 
  	    	    			null, null, null, null, null, tower.outtags[oidx].phid,
  	    	    			null, null, null, null, null, tower.outtags[oidx].feedsetid, null);					
				}
			}
    		
    		return chg;
    	}
    	/**
    	 * Handle outlet watthours messages
    	 * @param t - Tag
    	 * @param chg - Changed?
    	 * @param oindex - Outlet index
    	 * @param w_hr - Watthours for the two outlets
    	 */
        private boolean handlePerOutletPowerUseMessage(MantisIITag t, boolean chg, int oindex, int[] w_hr) {
        	if (oindex < last_outlet_index) {	// Outlet cycle
        		chg = flushHourData(t, chg);
        	}
            last_outlet_index = oindex;
            
            if (!initdone) {
            	return chg;
            }
            
    		OurTowerState tow = tower;
    		int obase = 2*oindex;		// Get base index for outlet tags
    		// Bail if cannot cover them
    		if (tow.outtags == null) {
    			return chg;
    		}
    		if (obase >= tow.outtags.length) {
    			return chg;
    		}
        	
            long ts = System.currentTimeMillis();
            
    		// Otherwise, update outlet watthours
    		for (int i = 0; i < 2; i++) {
    			if ((obase + i) >= tow.outtags.length) {	// Too few outlets - done
    				break;
    			}
    			int diff = 0; 
    			if (w_hr[i] < OUTLET_WATTHOURS_MAX) {
    				if (tow.outtags[obase + i].last_watthours >= 0) { // If (now) valid, compute difference and power
    					long elapsed = ts - tow.outtags[obase + i].last_watthours_ts;
    					// A non-positive elapsed time is treated as one hour, so watts equal the
    					// Wh difference.
    					if (elapsed <= 0) elapsed = 3600000;
    					// The 16-bit counter wraps modulo 65535. Watts are scaled by elapsed time;
    					// for example, 50 Wh over 1800000 ms gives 100 W.
    					diff = (w_hr[i] + OUTLET_WATTHOURS_MAX - tow.outtags[obase + i].last_watthours) % OUTLET_WATTHOURS_MAX;
    					tow.outtags[obase + i].last_watts = Math.round((1.0*diff*3600000)/elapsed);
    				}
    				tow.outtags[obase + i].last_watthours = w_hr[i];
    				tow.outtags[obase + i].last_watthours_ts = ts;
    				// If no watthours value yet, start here
    				if (tow.outtags[obase + i].total_watthours < 0.0) {
    					tow.outtags[obase + i].total_watthours = 0;
    					tow.outtags[obase + i].total_vahours = 0;
    					tow.outtags[obase + i].watthours_ts = ts;
    					tow.outtags[obase + i].last_diff = 0.0;
    				}
    				else {	// Else, add to watthours delta
        				tow.outtags[obase + i].total_watthours += (1.0*diff);
        				tow.outtags[obase + i].last_diff = diff;
    				}
    			}
    			else {	// Invalid value of watthours
    				tow.outtags[obase + i].last_watthours = -1;
    				tow.outtags[obase + i].last_watthours_ts = -1;
    				tow.outtags[obase + i].last_watts = -1.0;
    				tow.outtags[obase + i].total_watthours = -1.0;
    				tow.outtags[obase + i].total_vahours = -1.0;
    				tow.outtags[obase + i].last_diff = 0.0;
    				tow.outtags[obase + i].watthours_ts = 0;
    			}
    		}
    		// Now, set flag for updated data in need of flush
    		newhourly = true;
    		
    		return chg;
        }
    	/**
    	 * Handle outlet current messages
    	 * @param t - Tag
    	 * @param chg - Changed?
    	 * @param oindex - Outlet index
    	 * @param ampsx10 - Current amps x10
    	 * @param sw - Switch state (if any)
    	 * @param vavail - volts available?
    	 */
        private boolean handlePerOutletCurrentMessage(MantisIITag t, boolean chg, int oindex, int[] ampsx10, boolean[] sw, boolean[] vavail) {
        	if (oindex < last_outletamps_index) {	// Outlet cycle
        		chg = flushHourData(t, chg);
        	}
            last_outletamps_index = oindex;
            
            if (!initdone) {
            	return chg;
            }
            
    		OurTowerState tow = tower;
    		int obase = 4*oindex;		// Get base index for outlet tags
    		// Bail if cannot cover them
    		if (tow.outtags == null) {
    			return chg;
    		}
    		if (obase >= tow.outtags.length) {
    			return chg;
    		}

    		// Otherwise, update outlet current and switch state
    		for (int i = 0; i < 4; i++) {
    			if ((obase + i) >= tow.outtags.length) {	// Too few outlets - done
    				break;
    			}
    			tow.outtags[obase + i].last_amps_x10 = ampsx10[i];	// Set current amps x10 value
    			tow.outtags[obase + i].last_vavail = vavail[i];
    			// If switched outlets, and switches off, handle them
    			if (tow.switched_outlets) {
    				if (tow.outtags[obase + i].sw_signalled == false) {
    					// An sw flag of true means the off marker was received, so it maps to
    					// SWITCH_OFF.
    					tow.outtags[obase + i].switch_state = sw[i]?SWITCH_OFF:SWITCH_ON;
    					tow.outtags[obase + i].sw_signalled = true;
    				}
    			}
    		}
    		// Now, set flag for updated data in need of flush
    		newhourly = true;
    		
    		return chg;
        }
        /**
         * Handle feed-line current message
         * @param t
         * @param chg
         * @param ampsx10
         * @return change status
         */
        private boolean handleFeedLineCurrentMessage(MantisIITag t, boolean chg, int[] ampsx10, boolean[] flover) {
    		OurTowerState tow = tower;
    		if (tow.feedtags == null) {
    			return chg;
    		}
    		if (!initdone) {
    			return chg;
    		}
    		int cnt = tow.feedtags.length;
    		// The message carries at most three feed currents, so a neutral feed line, present as
    		// the fourth entry for wye, is never updated from it.
    		if (cnt > 3) cnt = 3;
    		for (int i = 0; i < cnt; i++) {
    			tow.feedtags[i].last_amps_x10 = ampsx10[i];
    			if (!tow.feedtags[i].was_signalled) {
	    			tow.feedtags[i].overload = flover[i];
	    			tow.feedtags[i].was_signalled = true;
    			}
    		}
    		newhourly = true;    		
    		
        	return chg;
        }
    	/**
    	 * Process message
    	 * @param t - Tag
    	 * @return change status
    	 */
    	private boolean processMessage(MantisIITag t) {
    		boolean chg = false;
    		String mtype = null;
    		
    		// Counting starts only after the first hourly flush sets msg_cnt to 0.
    		if (msg_cnt >= 0)
    			msg_cnt++;	// Bump message count (used for the message loss rate)
    		
			// Handle PDU messages (code 3)
			if (getBits(44, 43) == 3) {
				int ph = getBits(41, 40);
				chg = handlePerPhaseMessage(t, chg, getBits(41, 40), getBits(39, 37), getBit(42) == 1, getBit(36) == 1, getBits(35, 26), getBits(25, 16), getBits(15, 0));
				mtype = "Per-Phase V/A/P:" + ph;
			}
			else if (getBits(44, 40) == 0) {	// Serial
				chg = handlePDUSerialMessage(t, chg);
				mtype = "Serial:" + getBits(39, 38);
			}
			else if (getBits(44, 40) == 1) {	// PDU Model
				chg = handlePDUModelMessage(t, chg);
				mtype = "Model:" + getBits(39, 38);
			}
			// Outlet phase config
			else if (getBits(44, 41) == 9) {	// Outlet config group
				int[] ocfg = new int[18];
				for (int i = 0; i < ocfg.length; i++)
					ocfg[i] = getBits(35 - (2*i), 34 - (2*i));
				chg = handlePDUOutletConfig(t, chg, getBits(40, 39), ocfg);
				mtype = "Outlet-Config:" + getBits(40, 39);
			}
			else if (getBits(44, 42) == 5) {	// Watt-hours
				int[] kwatthours_x10 = new int[3];
				for (int i = 0; i < 3; i++)
					kwatthours_x10[i] = getBits(32 - (11*i), 22 - (11*i));
				chg = handlePerPhaseEnergyMessage(t, chg, kwatthours_x10);
				mtype = "Phase-Energy";
			}
			// Outlet state messages - based on message type, decode watthours, amperage, or switch information
			else if (getBits(44, 43) == 1) {	// Outlet watthours
				int[] w_h = new int[2];
				for (int i = 0; i < 2; i++)
					w_h[i] = getBits(31 - (16*i), 16 - (16*i));
				chg = handlePerOutletPowerUseMessage(t, chg, getBits(41, 37), w_h);	// Selects outlets 0/1, 2/3, 4/5, etc.
				mtype = "Per-Outlet-Energy:" + getBits(41, 37);
			}
			else if (getBits(44, 41) == 8) {	// Outlet current/switch
				int[] ampsx10 = new int[4];
				boolean[] sw = new boolean[4];
				boolean[] vavail = new boolean[4];
				for (int i = 0; i < 4; i++) {
					sw[i] = false;
					vavail[i] = true;
					ampsx10[i] = getBits(35 - (9*i), 27 - (9*i));
					// If switch is off, amps is zero, and switch state will be set
					if (ampsx10[i] == OUTLET_AMPS_SWOFF) {	// Special value?  Switch off
						ampsx10[i] = 0;
						sw[i] = true;
					}
					else if (ampsx10[i] == OUTLET_AMPS_NOVOLTS) {	// No volts value
						ampsx10[i] = 0;
						vavail[i] = false;
					}
				}
				chg = handlePerOutletCurrentMessage(t, chg, getBits(40, 37), ampsx10, sw, vavail);	// Selects outlets 0-3, 4-7, 8-11, etc.
				mtype = "Per-Outlet-Current:" + getBits(40, 37);
			}
			// Feed-Line current (Amps)
			else if (getBits(44, 41) == 3) {
				int[] ampsx10 = new int[3];
				boolean[] flover = new boolean[3];
				for (int i = 0; i < 3; i++) {
					ampsx10[i] = getBits(39 - (10*i), 30 - (10*i));
					flover[i] = (getBit(9 - i) == 1);
				}
				chg = handleFeedLineCurrentMessage(t, chg, ampsx10, flover);	// Handles all 3 phases
				mtype = "Feed-Line-Current";
			}
			else {	// Unknown?
				mtype = "unknown";
			}
			RangerServer.logPDUTagMessage(t.getTagGUID(), accum, -1, false, mtype);

    		return chg;
    	}
    	/**
    	 * Handle breaker alarm
    	 * @param t - Mantis tag
    	 * @param trip - trip value
    	 * @param alarmidx - alarm index
    	 * @param change - has something changed already?
    	 * @param verify - verify mode?
    	 */
		public boolean handleAlarm(MantisIITag t, boolean trip, int alarmidx, boolean change, boolean verify) {
			String mtype = null;
			
			if ((alarmidx >= 0) && (alarmidx < 3)) {	// Breaker alarm?
				int phid = alarmidx % 3;
				mtype = "breaker-alarm:" + phid + ":" + trip;
	    		// If breaker tags available, update them
	    		if (tower != null) {
	    			if (tower.brktags != null) {
	    				if ((tower.brktags.length > phid) && (tower.brktags[phid] != null)) {
	    					if (tower.brktags[phid].last_tripped == trip) {
	    						tower.brktags[phid].pending_upd = false;
	    					}
	    					else if (verify == false) {	// Not verify mode?  accept it
	    						tower.brktags[phid].last_tripped = trip;
	    						tower.brktags[phid].was_signalled = true;
	    						PduBreakerTagSubType.updateTag(tower.brktags[phid].tag, null, Boolean.valueOf(trip));
	    						tower.brktags[phid].pending_upd = false;
	    						change = true;
	    					}
	    					else if (tower.brktags[phid].pending_upd == false) {	// If not pending and verify needed, now pending
	    						tower.brktags[phid].pending_upd = true;	// This is new pending update - wait a bit
	    					}
	    					else {	// Pending still and matches?  Accept it
	    						tower.brktags[phid].last_tripped = trip;
	    						tower.brktags[phid].was_signalled = true;
	    						PduBreakerTagSubType.updateTag(tower.brktags[phid].tag, null, Boolean.valueOf(trip));
	    						tower.brktags[phid].pending_upd = false;
	    						change = true;
	    					}
		    			}
	    			}
	    		}				
			}
			else if ((alarmidx >= 3) && (alarmidx < 6)) {	// Feedline alarm?
				int feedidx = (alarmidx-3) % 3;
				mtype = "feedline-alarm:" + feedidx + ":" + trip;
	    		// If feed line tags available, update them
	    		if (tower != null) {
	    			if (tower.feedtags != null) {
	    				if ((tower.feedtags.length > feedidx) && (tower.feedtags[feedidx] != null)) {
	    					if (tower.feedtags[feedidx].overload == trip) {
	    						tower.feedtags[feedidx].pending_upd = false;
	    					}
	    					else if (verify == false) {	// Not verify mode?  accept it
	    						tower.feedtags[feedidx].overload = trip;
	    						tower.feedtags[feedidx].was_signalled = true;
	        	    			PduFeedLineTagSubType.updateTag(tower.feedtags[feedidx].tag, null, null, null, trip, null, null);
	        	    			tower.feedtags[feedidx].pending_upd = false;
	    						change = true;
	    					}
	    					else if (tower.feedtags[feedidx].pending_upd == false) {	// If not pending and verify needed, now pending
	    						tower.feedtags[feedidx].pending_upd = true;	// This is new pending update - wait a bit
	    					}
	    					else {	// Pending still and matches?  Accept it
	    						tower.feedtags[feedidx].overload = trip;
	    						tower.feedtags[feedidx].was_signalled = true;
	        	    			PduFeedLineTagSubType.updateTag(tower.feedtags[feedidx].tag, null, null, null, trip, null, null);
	        	    			tower.feedtags[feedidx].pending_upd = false;
	    						change = true;
	    					}
		    			}
	    			}
	    		}
			}
			RangerServer.logPDUTagMessage(t.getTagGUID(), null, alarmidx, trip, mtype);

			return change;
		}
    	/**
    	 * Handle outlet state 
    	 * @param cmd 
    	 * @param outid 
    	 * @param verify 
    	 * @param tt
    	 */
		public boolean handleOutletState(MantisIITag t, int cmd, int outid, boolean verify, MantisIITagType04R tt, boolean nested) {
			String mtype = null;
			boolean change = false;

			if (tower != null) {
				int oidx = outid;
	    		// If switched outlets, update them
	    		if (tower.switched_outlets && (tower.outtags != null) && (oidx < tower.outtags.length)) {
	    			if (tower.outtags[oidx].switch_state == cmd) {	// If same, done
	    				tower.outtags[oidx].sw_pending_upd = false;
	    			}
	    			else if (verify == false) {	// Not verify mode?  accept it
	    				tower.outtags[oidx].switch_state = cmd;
	    				tower.outtags[oidx].sw_signalled = true;    		        	
	    				PduOutletTagSubType.updateTag(tower.outtags[oidx].tag, null, null, null, null, null, null, null, null, null, null, null, null, Boolean.valueOf(cmd == SWITCH_ON));
	    				tower.outtags[oidx].sw_pending_upd = false;
	    				change = true;
    		        	if (cmd == SWITCH_REBOOT) {	// If reboot, schedule return to on
    		        		if (rebooted_outlets == null) {
    		        			rebooted_outlets = new LinkedList<OurOutletState>();
    		        		}
    		        		rebooted_outlets.add(tower.outtags[oidx]);
    		        		tt.enqueueRebootDelay(t);	// schedule routine to end the reboot state
    		        	}
	    			}
	    			else if (tower.outtags[oidx].sw_pending_upd == false) {	// If not pending and verify needed, now pending
	    				tower.outtags[oidx].sw_pending_upd = true;	// This is new pending update - wait a bit
	    			}
	    			else {	// Pending still and matches?  Accept it
	    				tower.outtags[oidx].switch_state = cmd;
	    				tower.outtags[oidx].sw_signalled = true;
	    				PduOutletTagSubType.updateTag(tower.outtags[oidx].tag, null, null, null, null, null, null, null, null, null, null, null, null, Boolean.valueOf(cmd == SWITCH_ON));
	    				tower.outtags[oidx].sw_pending_upd = false;
	    				change = true;
    		        	if (cmd == SWITCH_REBOOT) {	// If reboot, schedule return to on
    		        		if (rebooted_outlets == null) {
    		        			rebooted_outlets = new LinkedList<OurOutletState>();
    		        		}
    		        		rebooted_outlets.add(tower.outtags[oidx]);
    		        		tt.enqueueRebootDelay(t);	// schedule routine to end the reboot state
    		        	}
	    			}
	    		}				
	    		// If nonspecific outlet
	    		else if (tower.switched_outlets && (outid == 127) && (tower.outtags != null)) {	// Apply to each outlet
	    			for (int i = 0; i < tower.outtags.length; i++) {
						change = handleOutletState(t, cmd, i, verify, tt, true) || change;
	    			}
	    		}
			}
			if (nested == false) {
				RangerServer.logPDUTagMessage(t.getTagGUID(), null, outid, cmd == SWITCH_ON, "outlet-switch-" + outid + "-" + cmd);
			}
			
			return change;
		}
    }
    // Message accumulator state (per-reader)
	private static class OurMsgAccum {
	    private int[] accum = new int[6];
	    private int num_accum = 0;
	    private long last_ts = 0;
	    public OurMsgAccum() {
	    }
	}
	private enum PhaseConfig {			// Supported phase configurations
		N_A,
	    NONE,							// No phase outlets
	    SINGLE_PHASE,					// 1 phase
	    THREE_PHASE_WYE,				// 3 phase - four wire feed 
	    THREE_PHASE_DELTA,				// 3 phase - three-wire feed
	    SINGLE_PHASE_DUAL_FEED,			// 1 phase, two different feeds
	    SINGLE_PHASE_DUAL_BRANCH,		// 1 phase, two branches, one feed
	}
	// Tower state information
	private static class OurTowerState {
	    StringBuilder serial_sb = new StringBuilder();
	    String serial;
	    StringBuilder model_sb = new StringBuilder();
	    String model;
	    int outlets = 0;
	    boolean brk_alarms;
	    PhaseConfig phase_cfg = PhaseConfig.N_A;
	    boolean switched_outlets = false;
	    boolean energy_measured = false;
		OurPhaseState[] phasetags;
		OurOutletState[] outtags;
		OurBreakerState[] brktags;
		OurFeedLineState[] feedtags;
		
		void cleanupBreakers() {
	    	if (brktags != null) {
		    	for (int i = 0; i < brktags.length; i++) {
		    		if (brktags[i] != null) {
		    			if (brktags[i].tag != null) {
		    				brktags[i].tag.lockUnlockTag(false);	// Null out the active flag on the tag, if not unlocked prior
		    				brktags[i].tag = null;
		    			}
		    			brktags[i] = null;
		    		}
		    	}
	    		brktags = null;
	    	}			
		}
		
		void cleanupOutlets() {
	    	if (outtags != null) {
		    	for (int i = 0; i < outtags.length; i++) {
		    		if (outtags[i] != null) {
		    			if (outtags[i].tag != null) {
		    				outtags[i].tag.lockUnlockTag(false);	// Null out the active flag on the tag, if not unlocked prior
		    				outtags[i].tag = null;
		    			}
		    			outtags[i] = null;
		    		}
		    	}
	    		outtags = null;
	    	}			
		}

		void cleanupPhases() {
	    	if (phasetags != null) {
		    	for (int i = 0; i < phasetags.length; i++) {
		    		if (phasetags[i] != null) {
		    			if (phasetags[i].tag != null) {
		    				phasetags[i].tag.lockUnlockTag(false);	// Null out the active flag on the tag, if not unlocked prior
		    				phasetags[i].tag = null;
		    			}
		    			phasetags[i] = null;
		    		}
		    	}
	    		phasetags = null;
	    	}						
		}
		
		void cleanupFeedLines() {
	    	if (feedtags != null) {
		    	for (int i = 0; i < feedtags.length; i++) {
		    		if (feedtags[i] != null) {
		    			if (feedtags[i].tag != null) {
		    				feedtags[i].tag.lockUnlockTag(false);	// Null out the active flag on the tag, if not unlocked prior
		    				feedtags[i].tag = null;
		    			}
		    			feedtags[i] = null;
		    		}
		    	}
	    		feedtags = null;
	    	}			
		}

	}
	/*
	 * Simulation support
	 */
	private static int[][] sim_msgs = { 
		{ 0, (1 << 2), 0x40, 0x84, 0x10, 0x13 },
		{ 0, (1 << 2)+64, 0x40, 0x84, 0x10, 64 },
		{ 0, (1 << 2)+128, 0x40, 0x84, 0x10, 65 },
		{ 1, 0x00, 0x6F, 0xCE, 0x18, 0x9C },
		{ 1, 0x00+65, 0x60, 0xD6, 0x18, 0xE2 },
		{ 1, 0x00+129, 0x62, 0xC6, 0x18, 0x41 },
		{ 2+16, 0x00, 0x00, 0x00, 0x04, 0x55 },
		{ 2+16, 0x00+133, 0x55, 0x00, 0x00, 0x00 },
		{ 24, 71, 0xFC, 0x00, 0xFD, 0xFF },
		{ 25, 71, 0xFC, 0x00, 0xFD, 0xFF },
		{ 16, (0 << 2), 0x00, 0x00, 0x00, 0x00 },
		{ 16, (8 << 2), 0x00, 0x00, 0x00, 0x00 },
		{ 16, (16 << 2), 0x00, 0x00, 0x00, 0x00 },
		{ 16, (24 << 2), 0x00, 0x00, 0x00, 0x00 },
		{ 16, (32 << 2), 0x00, 0x00, 0x00, 0x00 },
		{ 16, (40 << 2), 0x00, 0x00, 0x01, 0xFF },
	};
    private static HashMap<String, Integer> sim_msg_idx = new HashMap<String, Integer>();	// Per-reader simulation message index
    /**
     * Constructor
     */
    public MantisIITagType04R() {
        super(4, 'R', PREV_PAYLOAD_CNT);

        setLabel("RF Code Mantis II Tag - Treatment 04R");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    /**
     * Process payload
     * @param cur_payload - current payload
     * @param cur_timestamp - timestamp for payload
     * @param payloads - previous payloads handled (payload index 0 is most recent previous)
     * @param payloadtimes - receipt timestamps of previous payloads (0 for missed payloads)
     * @param tag - tag object
     * @return true if tag configuration needs to be updated
     */
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;

        boolean verify = false;
        if (rdr != null) verify = rdr.isEnhPayloadVerifyActive(tag);
        OurTagState ts = (OurTagState) tag.getTagState();
        // Check to see if we have tag state yet - might not if no beacon received yet (but payload has)
        if (ts == null) {
        	ts = new OurTagState(tag);
        	tag.setTagState(ts);
        	change = true;
        }
        if ((cur_payload >= MIN_FLAGS_PAYLOAD) && (cur_payload <= MAX_FLAGS_PAYLOAD)) {    // Tag status message?
        	// Update low battery flag
            boolean v = (cur_payload & FLAGS_LOWBATT) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;
            if ((cur_payload & FLAGS_LOWBATT) != 0) {
            	ts.did_low_batt = true;
            }
            
            // And disconnected
            v = (cur_payload & FLAGS_PDUDISCONNECT) != 0;
            boolean dchg = updateBooleanVerify(tag, PDUDISCONNECT_ATTRIB_INDEX, v, verify && v);
            change = dchg || change;
            // A reset happens only on the edge where the disconnect flag becomes true, not on
            // every repeated flag byte.
            if (v && dchg) { // Disconnect and changed?
            	change = ts.resetDeviceConfiguration(tag, change);		// Reset state of device
            }
        }
        else if ((cur_payload >= MIN_START_PAYLOAD) && (cur_payload <= MAX_START_PAYLOAD)) {    // Start byte of tag payload
        	// The start byte keeps 7 bits; bit 8 only marks the start range.
        	change = ts.accumulateByte(tag, (byte)(cur_payload & 0x7F), cur_timestamp, true, rdr) || change;
            change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change; // Turn off linked treatment bit on real messages
        }
        else if ((cur_payload >= MIN_CONT_PAYLOAD) && (cur_payload <= MAX_CONT_PAYLOAD)) {    // Continue byte of tag payload
        	change = ts.accumulateByte(tag, (byte)(cur_payload & 0xFF), cur_timestamp, false, rdr) || change;
            change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change; // Turn off linked treatment bit on real messages
            // If we had list of disconnected towers, and we get here, don't need it
            if (tag.isDefaultFlagged(PDUTOWERDISCONNECT_ATTRIB_INDEX) && ts.msg_cnt > 2) {
            	change = updateBooleanVerify(tag, PDUTOWERDISCONNECT_ATTRIB_INDEX, false, false) || change;
            	// And set disconnected tower list to empty
            	change = updateLongListVerify(tag, PDUDISCONNECTEDTOWERS_ATTRIB_INDEX, new ArrayList<Long>(), false) || change;
            }
        }
        else if ((cur_payload >= MIN_ALARM_PAYLOAD) && (cur_payload <= MAX_ALARM_PAYLOAD)) {	// Alarm byte?
        	change = ts.handleAlarm(tag, (cur_payload & 0x10) != 0, cur_payload & 0x0F, change, verify) || change;
            change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change; // Turn off linked treatment bit on real messages
        }
        else if ((cur_payload >= MIN_OUTSTAT_PAYLOAD2) && (cur_payload <= MAX_OUTSTAT_PAYLOAD2) &&
        		(payloads[PREV_PAYLOAD_CNT-1] >= MIN_OUTSTAT_PAYLOAD1) && (payloads[PREV_PAYLOAD_CNT-1] <= MAX_OUTSTAT_PAYLOAD1) &&
        		(cur_timestamp - payloadtimes[PREV_PAYLOAD_CNT-1] < MAX_OUTSTAT_PERIOD)) {	// Second byte of outlet state payload, and first one is recent enough
        	change = ts.handleOutletState(tag, (cur_payload & 0xC) >> 2, ((cur_payload & 0x3) << 5) + (payloads[PREV_PAYLOAD_CNT-1] & 0x1F), verify, this, false) || change;
        }
        
        return change;
    }
    /**
     * Process delayed event
     * @param t - tag object
     */    
    @Override
	public void processDelayedTag(Tag t) {
		MantisIITag tag = (MantisIITag) t;
		OurTagState ts = (OurTagState) tag.getTagState();
		if (ts == null) return;
		// See if reboot done for rebooted outlets
		if (ts.rebooted_outlets != null) {
			OurOutletState s;
			// Outlets whose state changed again during the delay are dropped from the queue
			// without being touched.
			while ((s = ts.rebooted_outlets.poll()) != null) {
				if (s.switch_state == SWITCH_REBOOT) {	// If still "rebooted", switch back on
					s.switch_state = SWITCH_ON;
		    		PduOutletTagSubType.updateTag(s.tag, null, null, null, null, null, null, null, null, null, null, null, null, Boolean.valueOf(true));
				}
			}
			ts.rebooted_outlets = null;
		}		
	}
	/**
     * Get tag sub-types
     * @return array of sub-type identifiers
     */
    @Override
    public String[] getSubTypes() {
    	return SUBTYPES;
    }
    
    /**
     * Depends on verbose beacons for ID
     * @return true
     */
    @Override
    public boolean verboseBeaconsRequired() {
    	return true;
    }
    /**
     * Has enhanced payload verify mode
     * @return true
     */
    @Override
    public boolean isEnhPayloadVerifySupported() {
    	return true;
    }
    /**
     * Enqueue reboot delay for tag
     */
	private void enqueueRebootDelay(MantisIITag t) {
		// Call tag type method for delayed reboot
		enqueueTagForDelay(t, REBOOT_DELAY);
	}
}
