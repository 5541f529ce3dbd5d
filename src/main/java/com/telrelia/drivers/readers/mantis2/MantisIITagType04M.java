/*
 * Decodes Mantis II treatment 04M payloads from a power distribution unit into tag attributes and
 * into phase, outlet, breaker and feed-line subtags. parsePayload sorts each payload value by
 * range. Flag payloads update the battery and disconnect attributes directly. Alarm and
 * outlet-status payloads go to the tag state. Start and continuation payloads are assembled per
 * reader into six-byte messages, which are checked and then dispatched by processMessage. Serial
 * and model messages must complete for every tower before initDeviceConfiguration creates and
 * locks the subtags; until then the measurement handlers store nothing. Measurements are kept in
 * per-tower state and published in batches by flush10MinuteData and flushHourData, which run when
 * index fields in incoming messages change or go backwards.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;
import com.telrelia.ranger.RangerServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Treatment 04M - PDU power monitoring handler
 * 
 * Messages are accumulated from one start payload and five continuation payloads into
 * 6 bytes.  The upper 3 bits of the first byte hold the count (modulo 4) of the 1 bits in the
 * remaining message bits, which is used to validate the message before it is processed.
 * 
 * <BR><BR>
 * Tag Subtypes: <ul>
 * <li><b>pduPhase</b>: Information for power monitoring of the phases of the PDU</li>
 * <li><b>pduOutlet</b>: Information for monitoring the power within the outlets of the PDU</li>
 * <li><b>pduBreaker</b>: Breaker information for the phases of the PDU</li>
 * <li><b>pduFeedLine</b>: Feed line information for the feed lines of the PDU</li>
 * </ul><p>
 * 
 * Tag Attributes:<ul>
 * <li><b>lowbattery</b> (boolean): If true, low battery alarm is declared in tag</li>
 * <li><b>pduDisconnect</b> (boolean): If true, PDU is disconnected</li>
 * <li><b>pduModel</b> (string): PDU hardware model</li>
 * <li><b>pduSerial</b> (string): PDU serial number</li>
 * <li><b>msgLoss</b> (double): Message loss rate (%)</li>
 * <li><b>pduTowerDisconnect</b> (boolean): If true, one or more towers is disconnected</li>
 * <li><b>pduDisconnectedTowers</b> (long-list): Numbers of disconnected towers (1=A,2=B)</li>
 * <li><b>pduTowerCount</b> (long): Number of towers</li>
 * <li><b>pduTotalWH</b> (double): Total Watt-Hours for all phases</li>
 * <li><b>pduTotalPwrTS</b> (long): Start time of total Watt-Hour calculation</li>
 * <li><b>pduTruePower</b> (double): Total active power (W)</li>
 * <li><b>pduAppPower</b> (double): Total apparent power (VA)</li>
 * <li><b>pduTotalVAH</b> (double): Total VA-Hours for all phases</li>
 * <li><b>pduPwrFactor</b> (double): Calculated power factor</li>
 * <li><b>pduSerialList</b> (string-list): Serial numbers of towers (1,2 if 2 towers, 1 if not)</li>
 * <li><b>pduModelList</b> (string-list): Model numbers of towers (1,2 if 2 towers, 1 if not)</li>
 * </ul><p>
 */
public class MantisIITagType04M extends MantisIITagType {
	public static final String TAGTYPEID = "mantis04M";
	
	/**
	 * Subtag subgroup names returned by getSubTypes; initDeviceConfiguration looks up its
	 * subgroups with these same strings, so a rename must change both places.
	 */
	private static final String[] SUBTYPES = { "pduPhase","pduOutlet","pduBreaker","pduFeedLine"};
	

	/**
	 * Attribute names in the order the *_ATTRIB_INDEX constants assume; TAGATTRIBLABS and
	 * TAGDEFATTRIBS are parallel arrays of the same 16 entries, so adding or moving an attribute
	 * means changing all four together.
	 */
	private static final String[] TAGATTRIBS = { "lowbattery",
		"pduDisconnect", "pduModel", "pduSerial", "msgLoss",
		"pduTruePower",
		"pduAppPower", 
		"pduPwrFactor",
		"pduTotalWH",
		"pduTotalVAH",
		"pduTotalPwrTS",
		"pduSerialList",
	        "pduModelList",
		"pduTowerDisconnect", "pduDisconnectedTowers", "pduTowerCount"
	};
	private static final String[] TAGATTRIBLABS = { "Low Battery",
		"PDU Disconnected", "Model", "Serial Number",
                "Message Loss Rate(%)",
		"Active Power", 
		"Apparent Power", 
		"Power Factor",
		"Total True Power (W-h)",
		"Total Apparent Power (VA-h)",
		"Total Power Start Time", "Tower Serial Numbers", "Tower Model Numbers",
		"Tower Disconnect", "Disconnected Towers", "Tower Count"
	};
	
	/**
	 * Positions into TAGATTRIBS passed to the update helpers; each must equal the position of its
	 * name in that array.
	 */
	private static final int LOWBATT_ATTRIB_INDEX = 0;
	private static final int PDUDISCONNECT_ATTRIB_INDEX = 1;
	private static final int PDUMODEL_ATTRIB_INDEX = 2;
	private static final int PDUSERIAL_ATTRIB_INDEX = 3;
        private static final int PDUMSGLOSS_ATTRIB_INDEX = 4;
	private static final int PDUTRUEPOWER_ATTRIB_INDEX = 5;
	private static final int PDUAPPPOWER_ATTRIB_INDEX = 6;
	private static final int PDUPWRFACTOR_ATTRIB_INDEX = 7;
	private static final int PDUWATTHOURS_ATTRIB_INDEX = 8;
	private static final int PDUAPPPWRHOURS_ATTRIB_INDEX = 9;
	private static final int PDUWATTHOURSTS_ATTRIB_INDEX = 10;
	private static final int PDUSERIALLIST_ATTRIB_INDEX = 11;
	private static final int PDUMODELLIST_ATTRIB_INDEX = 12;
	private static final int PDUTOWERDISCONNECT_ATTRIB_INDEX = 13;
	private static final int PDUDISCONNECTEDTOWERS_ATTRIB_INDEX = 14;
	private static final int PDUTOWERCOUNT_ATTRIB_INDEX = 15;
	

        /**
         * Default values, one per attribute position: the flags start false, model and serial
         * empty, the disconnected-tower list empty, and the computed values null until a flush
         * supplies them.
         */
        private static final Object[] TAGDEFATTRIBS = { Boolean.FALSE, Boolean.FALSE, "", "",
            null, null, null, null, null, null, null, null, null, Boolean.FALSE, new ArrayList<Long>(), null };

        /**
         * parsePayload splits the payload value space by range: 0x000-0x0FF continuation bytes,
         * 0x100-0x17F message starts, 0x180-0x19F alarms, 0x1A0-0x1BF then 0x1C0-0x1DF an
         * outlet-status pair, and 0x1F0-0x1FF flags. Values in 0x1E0-0x1EF match no branch and are
         * ignored.
         */
        private static final int MIN_FLAGS_PAYLOAD = 0x1F0;
	private static final int MAX_FLAGS_PAYLOAD = 0x1FF;
	
	/**
	 * Bits of a flags payload: 0x8 reports tower 1 disconnected and 0x4 tower 2, and parsePayload
	 * tests them together as 0xC for pduTowerDisconnect.
	 */
	private static final int FLAGS_PDUDISCONNECT = 0x1;
	private static final int FLAGS_LOWBATT = 0x2;
	private static final int FLAGS_LINKEDPDUDISCONNECT = 0x4;
	private static final int FLAGS_MASTERPDUDISCONNECT = 0x8;

	/**
	 * A start payload carries seven data bits, because parsePayload keeps cur_payload & 0x7F, so
	 * the top bit of message byte 0 is zero.
	 */
	private static final int MIN_START_PAYLOAD = 0x100;
	private static final int MAX_START_PAYLOAD = 0x17F;

	private static final int MIN_CONT_PAYLOAD = 0x0;
	private static final int MAX_CONT_PAYLOAD = 0x0FF;

	/**
	 * Within an alarm payload, bit 0x10 is the trip state and the low four bits are the alarm
	 * index handled by handleAlarm.
	 */
	private static final int MIN_ALARM_PAYLOAD = 0x180;
	private static final int MAX_ALARM_PAYLOAD = 0x19F;

	/**
	 * An outlet-status command takes two payloads: the first, in the PAYLOAD1 range, carries the
	 * outlet number in its low five bits; the second carries tower, command and phase.
	 */
	private static final int MIN_OUTSTAT_PAYLOAD1 = 0x1A0;
	private static final int MAX_OUTSTAT_PAYLOAD1 = 0x1BF;
	private static final int MIN_OUTSTAT_PAYLOAD2 = 0x1C0;
	private static final int MAX_OUTSTAT_PAYLOAD2 = 0x1DF;

	//Tag settings
	private static final long DEF_PKT_INTERVAL = 10000;     // Packet interval estimate is 10 second
	/**
	 * With the 10000 ms estimate this is 1000 ms; the second outlet-status payload must follow the
	 * first by strictly less than this.
	 */
	private static final long MAX_OUTSTAT_PERIOD = DEF_PKT_INTERVAL/10;	// Payload history has to be accurate within + or - 1/10 cycle
	
	/**
	 * Passed to the superclass constructor; parsePayload only reads payloads[0] and
	 * payloadtimes[0], the payload just before the current one.
	 */
	private static final int PREV_PAYLOAD_CNT = 1;
	
	//Mantis II relay board code
	private static final int SWITCH_ON = 0;
	/**
	 * Switch states stored in OurOutletState.switch_state. handleOutletState compares them
	 * directly with the 2-bit command field of an outlet-status payload, so they must keep the
	 * same values as those command codes. SWITCH_REBOOT is later turned back into SWITCH_ON by
	 * processDelayedTag.
	 */
	private static final int SWITCH_OFF = 1;
	private static final int SWITCH_REBOOT = 2;
	
	/**
	 * Per-phase measurements held between flushes. Fields set to -1 mean no reading yet or a
	 * not-available reading, and the flushes publish a value only when its field is in range.
	 */
	private static class OurPhaseState {
        	SubTag tag;
        	int last_voltsx2 = -1;
        	/**
        	 * Voltage from the index-0 per-phase message, or from the first message seen before
        	 * any index-0 one; flushHourData uses it as the voltage of every outlet on this phase.
        	 */
        	int last_voltsx2_idx0 = -1;
        	int last_ampsx10;
        	int last_watts = -1;
		/**
		 * Last raw 11-bit energy counter from a phase-energy message, in units of 100 Wh; -1 means
		 * no valid previous reading, so the next reading starts a new total instead of adding a
		 * difference.
		 */
		int last_kwatthours_x10;
		/**
		 * Counter difference, in 100 Wh units, from the latest energy message; flushHourData turns
		 * it into VA-hours and then clears it.
		 */
		double last_diff;
		/**
		 * Sums of watts and volt-amps over the 10-minute flushes of the current hour. Their ratio
		 * is the power factor used for VA-hours, and flushHourData resets both.
		 */
		double sum_watts;
		double sum_voltamps;
        	/**
        	 * Running totals since the first valid counter reading, in Wh and VAh, or -1 when the
        	 * counter is not available; watthours_ts is the time that total started.
        	 */
        	double total_watthours;
        	double total_vahours;
        	long watthours_ts;
        	String phid;
		Long feedsetid;
        	
        	/**
        	 * Starts with every measurement marked not available and no energy total, so the first
        	 * valid counter reading sets the baseline.
        	 */
        	public OurPhaseState() {
			last_ampsx10 = -1;
			last_diff = 0.0;
			last_kwatthours_x10 = -1;
			sum_voltamps = 0;
			sum_watts = 0;
			total_watthours = -1;
			total_vahours = -1;
			watthours_ts = 0;
        	}
        }
        
        /**
         * Per-outlet state. Energy comes from power-use messages as a 16-bit Wh counter and
         * current comes from current messages. The switch state comes from power-use messages and
         * from outlet-status commands.
         */
        private static class OurOutletState {
        	SubTag tag;
        	int last_amps_x10 = -1;
        	/**
        	 * Raw Wh counter from the previous power-use message, and its arrival time, both -1
        	 * when unavailable; together they give last_watts as the average power over the
        	 * interval.
        	 */
        	int last_watthours;
        	boolean last_vavail;
	        long last_watthours_ts;
        	double last_watts;
        	double total_watthours;
        	double total_vahours;
        	/**
        	 * Wh added by the latest power-use message; flushHourData converts it to VA-hours with
        	 * the outlet power factor and clears it.
        	 */
        	double last_diff;
        	long watthours_ts;
        	String phid;
        	String label;
		Long feedsetid;
        	int switch_state;		// 0: ON, 1: OFF, 2: REBOOT
        	/**
        	 * Set once the switch state has been reported this hour, by a power-use message or a
        	 * command; while it is set, power-use messages leave switch_state alone. flushHourData
        	 * clears it after publishing.
        	 */
        	boolean sw_signalled;
        	/**
        	 * Marks that one command differing from switch_state was seen while verification was
        	 * active; the next differing command is then applied.
        	 */
        	boolean sw_pending_upd;
        	
        	public OurOutletState() {
        		last_vavail = true;
			last_watthours = -1;
			last_watthours_ts = -1;
			last_watts = -1;
			total_watthours = -1;
			total_vahours = -1;
			last_diff = 0.0;
			watthours_ts = 0;
			switch_state = SWITCH_ON;
        		sw_signalled = false;
			sw_pending_upd = false;
        	}
        }

        /**
         * Per-breaker state, one per phase, created only when the model message reports breaker
         * alarms; its current is copied from the matching per-phase message.
         */
        private static class OurBreakerState {
        	SubTag tag;
        	int last_amps_x10 = -1;
        	boolean last_tripped = false;
        	/**
        	 * was_signalled marks that last_tripped was set this hour and should be published;
        	 * pending_upd has the same verify role as in OurOutletState.
        	 */
        	boolean was_signalled = false;
        	boolean pending_upd = false;
        	String phid;
		Long feedsetid;
        }
        
        /**
         * Per-feed-line state: overload comes from phase-energy messages and feed-line alarms, and
         * loadwarn from the per-phase message with the same index.
         */
        private static class OurFeedLineState {
        	SubTag tag;
        	int last_amps_x10 = -1;
        	boolean overload = false;
		boolean loadwarn = false;
        	boolean was_signalled = false;
        	boolean pending_upd = false;
        	String feedid;
		Long feedsetid;
        }
        
        /**
         * Six-byte message assembly buffer for one reader. last_ts is the time of the start byte,
         * and num_accum is 0 whenever no valid start is in progress.
         */
        private static class OurMsgAccum {
        	private int[] accum = new int[6];
        	private int num_accum = 0;
        	private long last_ts = 0;
        }

        /**
         * Phase monitoring layout decoded from bits 5-3 of the first model message. N_A means not
         * yet known, or an unknown code, and initDeviceConfiguration waits until no tower has N_A.
         */
        private static enum PhaseConfig {
        	N_A,
        	NONE,
        	SINGLE_PHASE,
        	THREE_PHASE_WYE,
        	THREE_PHASE_DELTA,
		SINGLE_PHASE_DUAL_FEED
        }

	/**
	 * Configuration and subtag state for one tower. serial_sb and model_sb collect characters
	 * across several messages. serial and model stay null until a complete string is assembled,
	 * and the subtag arrays stay null until initDeviceConfiguration builds them.
	 */
	private static class OurTowerState {
		StringBuilder serial_sb = new StringBuilder();
		String serial = null;
		StringBuilder model_sb = new StringBuilder();
		String model = null;
        	int outlets_per_phase = 0;
        	boolean brk_alarms;
        	PhaseConfig phase_cfg = PhaseConfig.N_A;
        	boolean switched_outlets = false;
        	OurPhaseState[] phasetags;
        	OurOutletState[] outtags;
        	OurBreakerState[] brktags;
        	OurFeedLineState[] feedtags;
        
        	/**
        	 * Unlocks each breaker subtag locked in initDeviceConfiguration and drops the array,
        	 * so a later configuration can find or create the tags again.
        	 */
        	void cleanupBreakers() {
        		if (brktags != null) {
        			for (int i = 0; i < brktags.length; i++) {
        				if (brktags[i] != null) {
        					if (brktags[i].tag != null) {
        						brktags[i].tag.lockUnlockTag(false);
        						brktags[i].tag = null;
        					}
        					brktags[i] = null;
        				}
        			}
        			brktags = null;
        		}
        	}

        	/**
        	 * Same unlock-and-drop as cleanupBreakers, applied to the outlet subtags.
        	 */
        	void cleanupOutlets() {
        		if (outtags != null) {
        			for (int i = 0; i < outtags.length; i++) {
        				if (outtags[i] != null) {
        					if (outtags[i].tag != null) {
        						outtags[i].tag.lockUnlockTag(false);
        						outtags[i].tag = null;
        					}
        					outtags[i] = null;
        				}
        			}
        			outtags = null;
        		}
        	}
        	
        	/**
        	 * Same unlock-and-drop, applied to the phase subtags.
        	 */
        	void cleanupPhases() {
        		if (phasetags != null) {
        			for (int i = 0; i < phasetags.length; i++) {
        				if (phasetags[i] != null) {
        					if (phasetags[i].tag != null) {
        						phasetags[i].tag.lockUnlockTag(false);
        						phasetags[i].tag = null;
        					}
        					phasetags[i] = null;
        				}
        			}
        			phasetags = null;
        		}
        		
        	}

        	/**
        	 * Same unlock-and-drop, applied to the feed-line subtags.
        	 */
        	void cleanupFeedLines() {
        		if (feedtags != null) {
        			for (int i = 0; i < feedtags.length; i++) {
        				if (feedtags[i] != null) {
        					if (feedtags[i].tag != null) {
        						feedtags[i].tag.lockUnlockTag(false);
        						feedtags[i].tag = null;
        					}
        					feedtags[i] = null;
        				}
        			}
        			feedtags = null;
        		}
        	}
        }
	
	/**
	 * Tag State class for Treatment04
	 *
	 */
	private static class OurTagState implements MantisIITag.MantisIITagState {
		/**
		 * Message buffers keyed by reader ID, so bytes heard by different readers are assembled
		 * separately.
		 */
		private HashMap<String, OurMsgAccum> rdraccum;
		/**
		 * The last message passed to processMessage. It is the array of the reader that completed
		 * it, with byte 0 already stripped of its check bits, and getBits reads from it.
		 */
		private int[] accum;
		
		/**
		 * 1 or 2, set from bit 6 of tower A's first serial message; resetDeviceConfiguration sizes
		 * towers from it.
		 */
		private int tower_count;
		private OurTowerState[] towers;
		/**
		 * initdone becomes true once initDeviceConfiguration has created the subtags; new10min and
		 * newhourly record that data arrived since the matching flush.
		 */
		private boolean initdone;
	    	private boolean new10min;
	    	private boolean newhourly;
	    	/**
	    	 * Ordering keys of the last per-phase, per-outlet power-use and per-outlet current
	    	 * messages. A key that goes backwards or changes marks a new reporting cycle and
	    	 * triggers a flush; -1 means no message yet.
	    	 */
	    	private int last_phase_index;
	    	private int last_phase_id;
	    	private int last_outlet_index;
	    	private int last_outletamps_index;
	    	/**
	    	 * Messages processed since the last hourly flush. It stays -1 until the first hourly
	    	 * flush, which leaves that first partial hour out of the loss rate.
	    	 */
	    	private int msg_cnt;
	    	private boolean did_low_batt;
	    	/**
	    	 * True when two towers have outlets; it doubles the expected hourly message count in
	    	 * the loss rate.
	    	 */
	    	private boolean is_20_2hr;
	    	
	    	/**
	    	 * Start time and baselines of the pduTotalWH and pduTotalVAH attributes, which report
	    	 * growth since the baseline; watthours_ts 0 means no baseline yet.
	    	 */
	    	long watthours_ts;
	    	double base_watthours;
	    	double base_vahours;
	    	
	    	/**
	    	 * Outlets switched to SWITCH_REBOOT that are waiting for processDelayedTag; null when
	    	 * none are queued.
	    	 */
	    	private LinkedList<OurOutletState> rebooted_outlets;
	    	
	        /**
	         * Values that mark a field as not available: each is the all-ones value of the field
	         * width, e.g. 1023 for the 10-bit phase voltage, phase current and feed current
	         * fields. The two *_WATTHOURS_MAX values are also the modulus for counter wraparound.
	         */
	        private int PHASE_WATTHOURS_MAX = 2048 - 1;
	        private int OUTLET_WATTHOURS_MAX = 65536 - 1;
	    	private int OUTLET_AMPS_NA = 512 - 1;
	    	private int PHASE_VOLTS_NA = 1024 - 1;
	    	private int PHASE_AMPS_NA = 1024 - 1;
	    	private int PHASE_ACTPOW_NA = 65536 - 1;
	    	private int FEED_AMPS_NA = 1024 - 1;
	    		    
	    	
		/**
		 * Tag state constructor - sets up default values for attributes
		 *
		 */
		public OurTagState(MantisIITag tag) {
			
			// tower_count must be set before resetDeviceConfiguration, which builds one tower
			// state per tower from it.
			tower_count = 1;
			resetDeviceConfiguration(tag, false);
				
			msg_cnt = -1;
			rdraccum = new HashMap<String, OurMsgAccum>();
			accum = null;
			is_20_2hr = false;
		}

		/**
		 * Releases every subtag lock held by this state when the tag is cleaned up.
		 */
		public void cleanupTag(MantisIITag t) {
			/* Clean up tower tags */
			cleanupTowers();
		}
		
		/**
		 * Unlocks every subtag and discards all tower state. Clearing initdone makes both flush
		 * methods return before touching the discarded arrays.
		 */
		private void cleanupTowers() {
			if (towers != null) {
				for (int i = 0; i < towers.length; i++) {
					if (towers[i] != null) {
						towers[i].cleanupPhases();
						towers[i].cleanupOutlets();
						towers[i].cleanupBreakers();
						towers[i].cleanupFeedLines();
					}
				}
				towers = null;
			}
			initdone = false;
            new10min = false;
		}
		
		/**
		 * Adds one payload byte to the reader's buffer and processes the message once six bytes
		 * are in. A start byte restarts the buffer. Each continuation byte must arrive num_accum
		 * packet intervals after the start byte, within plus or minus 0.4 interval, or the buffer
		 * is dropped until the next start. Returns true when processMessage changed the tag; with
		 * no reader nothing is accumulated.
		 */
		public boolean accumulateByte(MantisIITag tag, byte data, long ts, boolean first, MantisIIReader rdr) {
        	boolean change = false;
        	OurMsgAccum a;

        	if (rdr == null) return change;
        	a = rdraccum.get(rdr.getID());
        	if (a == null) {
        		a = new OurMsgAccum();
        		rdraccum.put(rdr.getID(), a);
        	}
        	if (first) {
        		a.last_ts = ts;
        		a.num_accum = 1;
        		a.accum[0] = (data & 0xFF);
        	}
        	else {
        		// Elapsed time since the start byte, not since the previous byte. Example: the
        		// second byte (num_accum 1) is accepted from 6000 to 14000 ms, and the fourth
        		// (num_accum 3) from 26000 to 34000 ms.
        		long last_int = ts - a.last_ts;
        		
        		/* Compare against expected timestamp */
        		if ((last_int > (((10 * a.num_accum) + 4) * DEF_PKT_INTERVAL) / 10) ||
        			(last_int < (((10 * a.num_accum) - 4) * DEF_PKT_INTERVAL) / 10)) {
    				// A byte outside its window resets the buffer; later continuation bytes fail
    				// the window or hit the num_accum == 0 branch until a new start byte arrives.
    				a.num_accum = 0;
        		}
        		else if (a.num_accum == 0) {
        			/* No message start seen yet */
        		}
        		else {
        			a.accum[a.num_accum] = (data & 0xFF);
        			a.num_accum++;
        			/* If data is full, process message and reset it */
        			if (a.num_accum == 6) {
        				// Counts the ones in the 45 message bits, numbering bits from the top of
        				// byte 0 and skipping its three high bits. The count modulo 4 must equal
        				// bits 6-5 of byte 0, since bit 7 is zero from the start payload mask.
        				// Example: 22 ones gives 2, so byte 0 must begin with binary 010.
        				int cnt = 0;
        				for (int bit = 3; bit < 48; bit++) {
        					if ((a.accum[bit/8] & (0x80 >> (bit % 8))) != 0) {
        						cnt++;
        					}
        				}
        				if ((cnt % 4) == (a.accum[0] >> 5)) {
        					// Strips the check bits so getBits sees only the 45 message bits.
        					a.accum[0] = a.accum[0] & 0x1F;
        					// After this assignment, accum refers to this reader's own array, so a
        					// repeat from the same reader is processed. A message from another
        					// reader is skipped when its bytes equal the contents of the array
        					// accum refers to.
        					if ((accum == a.accum) || (accum == null) || (Arrays.equals(accum, a.accum) == false)) {
        						accum = a.accum;
        						change = processMessage(tag) || change;
        					}
        				}
        				// The buffer is cleared whether or not the check passed, so the next
        				// usable byte must be a start.
        				a.num_accum = 0;
        			}
        		}
    	     }
            return change;
		}
        
            /**
             * Returns bits start down to end of the current message as an unsigned number, with
             * bit start as the highest bit. Bit i lives in accum[5 - i/8] at position i%8, so bit
             * 0 is the low bit of byte 5 and bit 44 is bit 4 of byte 0. Example: getBits(44,43)
             * returns 3 for a per-phase message.
             */
            private int getBits(int start, int end)
            {
                int rslt = 0;

                // Clamps the range to the 45 message bits 44 down to 0.
                if (start > 44) start = 44;
                if (end < 0) end = 0;
                for (int i = start; i >= end; i--)
                {
                    rslt <<= 1;
                    if ((accum[5 - (i >> 3)] & (1 << (i & 7))) != 0)
                    {
                        rslt |= 1;
                    }
                }
                return rslt;
            }

            /**
             * Single bit s of the message, returned as 0 or 1.
             */
            private int getBit(int s)
            {
                return getBits(s, s);
            }
		    	    
		private static final String[] outletcfg = { "N/A", "L1-N", "L2-N", "L3-N", "L1-L2", "L2-L3", "L3-L1", "reserved" };

		/**
		 * Discards all towers and subtags, builds fresh tower states for tower_count towers, and
		 * resets cycle tracking and energy baselines. It clears the model, serial, power, energy,
		 * tower and loss attributes, while low battery and PDU disconnect keep their values.
		 * Returns true if change was already true or any attribute was cleared. Callers that must
		 * keep a tower field across the reset save it first and restore it afterwards.
		 */
		private boolean resetDeviceConfiguration(MantisIITag tag, boolean change) {
			cleanupTowers();
			/* Set up towers */
			towers = new OurTowerState[tower_count];
			for (int i = 0; i < tower_count; i++) {
				towers[i] = new OurTowerState();
			}
			initdone = false;
		    last_phase_index = -1;
		    last_phase_id = -1;
		    last_outlet_index = -1;
		    last_outletamps_index = -1;
		    watthours_ts = 0;
		    base_watthours = 0;
		    base_vahours = 0;
		    is_20_2hr = false;
			// Each update call comes before the ||, so it runs and clears its attribute even when
			// change is already true.
			change = updateNull(tag, PDUMODEL_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUSERIAL_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUTRUEPOWER_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUAPPPOWER_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUPWRFACTOR_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUWATTHOURS_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUAPPPWRHOURS_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUWATTHOURSTS_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUSERIALLIST_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUMODELLIST_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUTOWERDISCONNECT_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUDISCONNECTEDTOWERS_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUTOWERCOUNT_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUMSGLOSS_ATTRIB_INDEX) || change;
			return change;
		}

	/**
	 * Publishes the hour's outlet, breaker and feed-line values, the phase energy and VA-hour
	 * totals, the message loss rate and the PDU energy totals. It runs the 10-minute flush first,
	 * so the last interval's phase sums count toward this hour's power factor. Nothing runs unless
	 * newhourly is set, and nothing is published before initdone.
	 */
	private boolean flushHourData(MantisIITag tag, boolean change) {
		change = flush10MinuteData(tag, change);
		if (newhourly == false) return change;
		// Restarting the outlet ordering keys keeps the first outlet messages of the next cycle
		// from triggering another flush.
		last_outlet_index = -1;
		last_outletamps_index = -1;
		newhourly = false;
		if (initdone == false) return change;
		if (towers == null) return change;
		
		// Sums of phase Wh and VAh across all towers. A sum becomes -1 once any phase lacks a
		// value and stays -1 for the rest of the loop.
		double tot_wh = 0.0;
		double tot_vah = 0.0;
		for (int j = 0; j < towers.length; j++) {
			OurTowerState tow = towers[j];
			Long towerid = (long)(j+1);
			
			for (int i = 0; i < tow.phasetags.length; i++) {
                		Double wh = null;
				OurPhaseState ps = tow.phasetags[i];
				// A total of -1 or a start time of 0 is sent as the subtype's not-available value.
				if(ps.total_watthours >= 0L) {
					wh = ps.total_watthours;
				}
				Long wh_ts = null;
				if(ps.watthours_ts > 0L) {
					wh_ts = ps.watthours_ts;
				}
				Double vah = null;
				// Converts this hour's last energy step to VA-hours, using the power factor from
				// the 10-minute sums; last_diff is in 100 Wh units. Example: last_diff 3 is 300
				// Wh, and sums giving pf 75 add 0.1 * round(1000 * 300 / 75) = 400 VAh. A ratio
				// above 100 adds the Wh unchanged.
				if ((ps.sum_voltamps > 0.0) && (ps.last_diff > 0.0)) {
					double pf = 100.0 * ps.sum_watts / ps.sum_voltamps;
					if (pf > 0.0) {
						double last_wh = 100.0 * ps.last_diff;
						if (pf > 100.0) {
							ps.total_vahours += last_wh;
						}
						else {
							ps.total_vahours += .1 * Math.round(1000.0 * last_wh / pf);
						}
					}
				}
				// Clears the hour's sums so the next hour's power factor starts fresh.
				ps.sum_watts = 0.0;
				ps.sum_voltamps = 0.0;
				ps.last_diff = 0.0;
                		if (ps.total_vahours >= 0L) {
                			vah = ps.total_vahours;
                		}
                PduPhaseTagSubType.updateTag(ps.tag, null,  /* VoltsN */
                        null,                       /* VoltsPH */
                        null,                       /* TruePower */
                        null,                       /* PowerFactor */
                        null,                       /* Apparent Power */
                        null,                        /* Current */
                        (wh != null)?wh:PduPhaseTagSubType.VALUE_NA,                   /* Total Watthours*/
                        (wh_ts != null)?wh_ts:PduPhaseTagSubType.TS_VALUE_NA,         /* Watthours TS */
                        (vah != null)?vah:PduPhaseTagSubType.VALUE_NA,                  /* Total Apparent Power */
                        null,
                        towerid,
                        ps.feedsetid);

				if (wh != null) { 
					if (tot_wh >= 0.0)
						tot_wh += wh;
				}
				else
					tot_wh = -1.0;
				if (vah != null) {
					if (tot_vah >= 0.0)
						tot_vah += vah;
				}
				else
					tot_vah = -1.0;
				// Outlets are stored phase by phase, so outlet k of phase i is at i *
				// outlets_per_phase + k.
				for (int k = 0; k < tow.outlets_per_phase; k++) {
					OurOutletState out = tow.outtags[(i * tow.outlets_per_phase) + k]; 
					Double svolts = null;
					// An outlet reporting no voltage is shown as 0 V; otherwise it takes half the
					// phase's index-0 voltsx2 reading, e.g. 240 gives 120 V.
					if (out.last_vavail == false) {
						svolts = 0.0;
					}
					else if ((ps.last_voltsx2_idx0 >= 0) && (ps.last_voltsx2_idx0 < PHASE_VOLTS_NA)) {
                                        	svolts = 0.5 * ps.last_voltsx2_idx0;
					}
					Double struepwr = null;
					if (out.last_watts >= 0) {
						struepwr = out.last_watts;
					}
					Double samps = null;
					if ((out.last_amps_x10 >= 0)&&(out.last_amps_x10 < OUTLET_AMPS_NA)) {
						samps = 0.1 * out.last_amps_x10;
					}
					Double sapppwr = null;
					Double spowfact = null;
					if ((svolts != null) && (samps != null)) {
						// Apparent power is volts times amps, rounded, and the power factor is the
						// rounded percentage of true power, clamped to 0..100. Example: 120 V and
						// 2.5 A give 300 VA, and 240 W then gives a power factor of 80.
						sapppwr = (double)Math.round(svolts * samps);
						if ((sapppwr != null) && (sapppwr > 0.0) && (struepwr != null)) {
							double pf = Math.round((100.0 * struepwr) / sapppwr);
							if (pf < 0.0) pf = 0.0;
							if (pf > 100.0) pf = 100.0;
							spowfact = pf;
						}
					}
					String cfg = out.phid;
					wh = (out.total_watthours >= 0L)?out.total_watthours:null;
					wh_ts = (out.watthours_ts > 0L)?out.watthours_ts:null;
					// VA-hours grow by the last Wh step divided by the power factor. Example:
					// last_diff 240 Wh and pf 80 add 0.1 * round(240000 / 80) = 300 VAh. Without a
					// power factor the step is not added but is still cleared.
					if (out.last_diff > 0.0) {
						double pf = (spowfact != null)?spowfact:0.0;
						if (pf > 0.0) {
							if (pf > 100) {
								out.total_vahours += out.last_diff;
							}
							else {
								out.total_vahours += .1 * Math.round((1000.0 * out.last_diff) / pf);
							}
						}
						out.last_diff = 0.0;
					}
					vah = (out.total_vahours >= 0L)?out.total_vahours:null;
					// The switch state is sent only for switched outlets that reported it this
					// hour; clearing sw_signalled lets the next power-use message record a fresh
					// state.
					Boolean sw = null;
					if ((tow.switched_outlets) && (out.sw_signalled)) {
						sw = (out.switch_state == SWITCH_ON);
					}
					out.sw_signalled = false;
                    PduOutletTagSubType.updateTag(out.tag, (svolts != null)?svolts:PduOutletTagSubType.VALUE_NA,
                            (struepwr != null)?struepwr:PduOutletTagSubType.VALUE_NA,
                            (spowfact != null)?spowfact:PduOutletTagSubType.VALUE_NA,
                            (sapppwr != null)?sapppwr:PduOutletTagSubType.VALUE_NA,
                            (samps != null)?samps:PduOutletTagSubType.VALUE_NA,
                            cfg,
                            (wh != null)?wh:PduOutletTagSubType.VALUE_NA,
                            (wh_ts != null)?wh_ts:PduOutletTagSubType.TS_VALUE_NA,
                            (vah != null)?vah:PduOutletTagSubType.VALUE_NA,
                            towerid,
                            out.label,
                            out.feedsetid,
			    sw);
				}
			}
                
			// Breakers are built one per phase, so index i also selects the phase whose phid is
			// sent. A trip state is published only if it was signalled this hour.
			if (tow.brktags != null) {
				for (int i = 0; i < tow.brktags.length; i++) { 
					Double amps = null;
					if ((tow.brktags[i].last_amps_x10 >= 0)&&(tow.brktags[i].last_amps_x10 < PHASE_AMPS_NA)) {
						amps = tow.brktags[i].last_amps_x10 / 10.0;
					}
					Boolean tripped = null;
					if (tow.brktags[i].was_signalled) {
						tripped = tow.brktags[i].last_tripped;
					}
             		 	       	PduBreakerTagSubType.updateTag(tow.brktags[i].tag, (amps != null)?amps:PduBreakerTagSubType.VALUE_NA,
                            			tripped, towerid, tow.phasetags[i].phid, tow.brktags[i].feedsetid);
					tow.brktags[i].was_signalled = false;
				}
			}
			if (tow.feedtags != null) {
				for (int i = 0; i < tow.feedtags.length; i++) { 
					Double amps = null;
					if ((tow.feedtags[i].last_amps_x10 >= 0)&&(tow.feedtags[i].last_amps_x10 < FEED_AMPS_NA)) {
						amps = 0.1 * tow.feedtags[i].last_amps_x10;
					}
					String config = tow.feedtags[i].feedid;
					Boolean overload = null;
					// A feed line shows a load warning when it is overloaded or the per-phase
					// message set loadwarn; the overload state itself goes out only when signalled
					// this hour.
					Boolean loadwarn = (tow.feedtags[i].loadwarn || tow.feedtags[i].overload);
					if (tow.feedtags[i].was_signalled) {
						overload = tow.feedtags[i].overload;
					}
             		 	       	PduFeedLineTagSubType.updateTag(tow.feedtags[i].tag, (amps != null)?amps:PduFeedLineTagSubType.VALUE_NA,
                            			config, towerid, overload, loadwarn, tow.feedtags[i].feedsetid);
					tow.feedtags[i].was_signalled = false;
				}
			}
		}
		/* Update message loss percentage from count of messages received */
                if (msg_cnt >= 0) {
                	double v;
                	// The loss rate is 100 minus the received count as a percentage of an expected
                	// count. That count is 60 per hour, or 51 with low battery, doubled to 120 and
                	// 102 when is_20_2hr. Example: 54 messages with one tower and no low battery
                	// give round(100 - 54 / 0.6) = 10 percent; more messages than expected floor
                	// at 0.
                	if (is_20_2hr) {
                		if (did_low_batt) {
                			v = Math.round(100.0 - (msg_cnt / 1.02));
                		}
                		else {
                			v = Math.round(100.0 - (msg_cnt / 1.2));
                		}
                	}
                	else {
                		if (did_low_batt) {
                			v = Math.round(100.0 - (msg_cnt / 0.51));
                		}
                		else {
                			v = Math.round(100.0 - (msg_cnt / 0.6));
                		}
                	}
                	if (v < 0.0) v = 0.0;
                	change = updateDouble(tag, PDUMSGLOSS_ATTRIB_INDEX, v) || change;
                }

		// The PDU totals are reported as growth from a baseline taken at the first complete sum.
		// Example: a first sum of 5000 Wh sets the baseline and reports 0, and a later sum of 5300
		// reports 300. If the VAh sum is incomplete at that moment, its baseline is 0.
		if (tot_wh >= 0.0) {
			if (watthours_ts == 0) {
                		watthours_ts = System.currentTimeMillis();
				base_watthours = tot_wh;
				if (tot_vah >= 0.0)
					base_vahours = tot_vah;
				else
					base_vahours = 0.0;
			}
			change = updateDouble(tag, PDUWATTHOURS_ATTRIB_INDEX, tot_wh - base_watthours) || change;
        		change = updateLong(tag, PDUWATTHOURSTS_ATTRIB_INDEX, watthours_ts) || change;
        		if (tot_vah >= 0.0)
        			change = updateDouble(tag, PDUAPPPWRHOURS_ATTRIB_INDEX, tot_vah - base_vahours) || change;
        		else
        			change = updateNull(tag, PDUAPPPWRHOURS_ATTRIB_INDEX) || change;    			
		}
        	else {
        		// Any missing phase total drops the baseline, so the next complete sum starts a
        		// new one with a new timestamp.
        		watthours_ts = 0;
			base_watthours = 0.0;
			base_vahours = 0.0;
        		change = updateNull(tag, PDUAPPPWRHOURS_ATTRIB_INDEX) || change;    			
        		change = updateNull(tag, PDUWATTHOURS_ATTRIB_INDEX) || change;
        		change = updateNull(tag, PDUWATTHOURSTS_ATTRIB_INDEX) || change;
        	}
                // Restarts the message count and low-battery flag for the next hour's loss rate.
                msg_cnt = 0;
                did_low_batt = false;
		return change;
	}

	/**
	 * Publishes each phase's latest voltage, current, true power, apparent power and power factor,
	 * the feed-line load warnings, and the PDU true power, apparent power and power factor. It
	 * runs once per batch of new per-phase data and only after initdone. Phases with a valid power
	 * factor also add to the hour's sums used by flushHourData.
	 */
	private boolean flush10MinuteData(MantisIITag tag, boolean change) {
            if (new10min == false) return change;
            new10min = false;
            if (initdone == false) return change;
            if (towers == null) return change;
        
            double tot_tp = 0.0;
            double tot_ap = 0.0;
            for (int j = 0; j < towers.length; j++) {
                OurTowerState tow = towers[j];
                Long towerid = (long)(j+1);

                for (int i = 0; i < tow.phasetags.length; i++) {
                	Double volts = null;
                	Double vn = null;
                	Double vp = null;
                	// voltsx2 is in half volts and ampsx10 in tenths of an amp; each field's
                	// all-ones value means not available.
                	if ((tow.phasetags[i].last_voltsx2 >= 0)&&(tow.phasetags[i].last_voltsx2 < PHASE_VOLTS_NA)) {
                		volts = 0.5 * tow.phasetags[i].last_voltsx2;
                	}
                	// A delta layout measures line-to-line voltage, so it fills the phase-to-phase
                	// slot; other layouts fill the line-to-neutral slot.
                	if (tow.phase_cfg == PhaseConfig.THREE_PHASE_DELTA) {
                		vp = volts;
                	}
                	else {
                		vn = volts;
                	}
                	Double amps = null;
                	if ((tow.phasetags[i].last_ampsx10 >= 0)&&(tow.phasetags[i].last_ampsx10 < PHASE_AMPS_NA)) {
                		amps = 0.1 * tow.phasetags[i].last_ampsx10;
                	}
                	Double tp = null;
                	if ((tow.phasetags[i].last_watts >= 0)&&(tow.phasetags[i].last_watts < PHASE_ACTPOW_NA)) {
                		tp = (double) tow.phasetags[i].last_watts;
                	}
                	Double ap = null;
                	Double pf = null;
                	if ((volts != null) && (amps != null)) {
                		// Example: voltsx2 460 and ampsx10 43 give 230 V and 4.3 A, so 989 VA, and
                		// 900 W then gives a power factor of round(91.0) = 91.
                		ap = (double)Math.round(volts * amps);
                		if ((ap != null) && (ap > 0.0) && (tp != null)) {
                			pf = (double)Math.round((100.0 * tp) / ap); 
                			if (pf > 100.0) pf = 100.0;
					// Only intervals with a power factor add to the hourly sums, so the watts and
					// volt-amps summed come from the same phase readings.
					tow.phasetags[i].sum_watts += tp;
					tow.phasetags[i].sum_voltamps += ap;
                		}                		
                	}
                	String cfg = tow.phasetags[i].phid;
                    PduPhaseTagSubType.updateTag(tow.phasetags[i].tag, (vn != null)?vn:PduPhaseTagSubType.VALUE_NA,
                            (vp != null)?vp:PduPhaseTagSubType.VALUE_NA,
                            (tp != null)?tp:PduPhaseTagSubType.VALUE_NA,
                            (pf != null)?pf:PduPhaseTagSubType.VALUE_NA,
                            (ap != null)?ap:PduPhaseTagSubType.VALUE_NA,
                            (amps != null)?amps:PduPhaseTagSubType.VALUE_NA,
                            null,
                            null,
                            null,
                            cfg,
                            towerid,
                            tow.phasetags[i].feedsetid);

                    // A total becomes -1 once any phase lacks the value, which makes the PDU
                    // attribute null.
                    if (tp != null) { 
			    if (tot_tp >= 0.0)
				    tot_tp += tp;
                    }
                    else
			    tot_tp = -1.0;
                    if (ap != null) {
			    if (tot_ap >= 0.0)
				    tot_ap += ap;
                    }
                    else
			    tot_ap = -1.0;
		}
                // Only the load warning is refreshed here; feed current and overload wait for the
                // hourly flush.
                if (tow.feedtags != null) {
                	for (int i = 0; i < tow.feedtags.length; i++) { 
                		Boolean loadwarn = (tow.feedtags[i].loadwarn || tow.feedtags[i].overload);
                		PduFeedLineTagSubType.updateTag(tow.feedtags[i].tag, null, null, null, null,
                				loadwarn, null);
                	}
                }
            }
            if (tot_tp < 0.0) {
		    change = updateNull(tag, PDUTRUEPOWER_ATTRIB_INDEX) || change;    			
            }
            else {
		    change = updateDouble(tag, PDUTRUEPOWER_ATTRIB_INDEX, tot_tp) || change;
            }
            if (tot_ap < 0.0) {
		    change = updateNull(tag, PDUAPPPOWER_ATTRIB_INDEX) || change;    			
            }
            else {
		    change = updateDouble(tag, PDUAPPPOWER_ATTRIB_INDEX, tot_ap) || change;
            }
            // The PDU power factor is round(100 * total W / total VA), clamped to 0..100, and null
            // when either total is missing or VA is 0.
            if ((tot_ap > 0.0) && (tot_tp >= 0.0)) {
            		double pf = Math.round((100.0 * tot_tp) / tot_ap);
            		if (pf < 0.0) pf = 0.0;
            		if (pf > 100.0) pf = 100.0;
		    	change = updateDouble(tag, PDUPWRFACTOR_ATTRIB_INDEX, pf) || change;
            }
            else {
            	change = updateNull(tag, PDUPWRFACTOR_ATTRIB_INDEX) || change;    			
            }
            return change;
	}
		
	/**
	 * Device configuration - number of towers, outlets, phases, etc.
	 * Depends on initialized/complete serial and model numbers
	 */
	private void initDeviceConfiguration(MantisIITag tag) {
		// Does nothing until every tower has a complete model, a complete serial and a known phase
		// layout. The serial and model handlers call it after each completed string, so the last
		// one to finish triggers the build. Once built, initdone blocks repeat builds until a
		// reset.
		if (initdone) return;
		if ((towers == null) || (towers.length == 0)) return;
		for (int i = 0; i < towers.length; i++) {
			if ((towers[i].model == null) || (towers[i].serial == null) || (towers[i].phase_cfg == PhaseConfig.N_A)) {
				return;
			}
		}
		/* If we complete serial number, set up phase and outlet tags */
		for (int j = 0; j < tower_count; j++) {
				OurTowerState ts = towers[j];
				// Tower B tags get a B suffix, and with two towers outlet labels get an A: or B:
				// prefix, so one-tower devices keep plain names.
				String id_suffix = ((j==0)?"":"B");
				String tow_prefix = ((tower_count==1)?"":(j==0)?"A:":"B:");
				Long towerid = (long)(j+1);
				/* Set up phase tags */
				int pcnt = 1;
				// Defaults used for the single-phase and none layouts: one phase L1-N and one feed
				// line L1, both in feed set 1.
				String[] phid = { "L1-N" };
				String[] phlbl = { "L1" };
				Long[] phfeedsetid = { new Long(1) };
				String[] flid = { "L1" };
				Long[] flfeedsetid = { new Long(1) };
				switch (ts.phase_cfg) {
				case THREE_PHASE_WYE: 
					pcnt = 3;
					phid = new String[3];
					phid[0] = "L1-N";
					phid[1] = "L2-N";
					phid[2] = "L3-N";
					phlbl = new String[3];
					phlbl[0] = "L1-";
					phlbl[1] = "L2-";
					phlbl[2] = "L3-";
					phfeedsetid = new Long[3];
					phfeedsetid[0] = new Long(1); //traditional feedsetid
					phfeedsetid[1] = new Long(1);
					phfeedsetid[2] = new Long(1);
					flid = new String[4];
					flid[0] = "L1";
					flid[1] = "L2";
					flid[2] = "L3";
					flid[3] = "N";
					flfeedsetid = new Long[4];
					flfeedsetid[0] = new Long(1);
					flfeedsetid[1] = new Long(1);
					flfeedsetid[2] = new Long(1);
					flfeedsetid[3] = new Long(1);
					break;
				case THREE_PHASE_DELTA:
					pcnt = 3;
					phid = new String[3];
					phid[0] = "L1-L2";
					phid[1] = "L2-L3";
					phid[2] = "L3-L1";
					phlbl = new String[3];
					phlbl[0] = "XY-";
					phlbl[1] = "YZ-";
					phlbl[2] = "ZX-";
					phfeedsetid = new Long[3];
					phfeedsetid[0] = new Long(1); //traditional feedsetid
					phfeedsetid[1] = new Long(1);
					phfeedsetid[2] = new Long(1);
					flid = new String[3];
					flid[0] = "L1";
					flid[1] = "L2";
					flid[2] = "L3";
					flfeedsetid = new Long[3];
					flfeedsetid[0] = new Long(1);
					flfeedsetid[1] = new Long(1);
					flfeedsetid[2] = new Long(1);
					break;
				// Dual feed has two L1-N phases told apart by feed set IDs 1 and 2; the second
				// feed line's tag name gets a _2 suffix.
				case SINGLE_PHASE_DUAL_FEED:
					pcnt = 2;
					phid = new String[2];
					phid[0] = "L1-N";
					phid[1] = "L1-N";
					phlbl = new String[2];
					phlbl[0] = "A-";
					phlbl[1] = "B-";
					phfeedsetid = new Long[2];
					phfeedsetid[0] = new Long(1);
					phfeedsetid[1] = new Long(2);
					flid = new String[2];
					flid[0] = "L1";
					flid[1] = "L1";
					flfeedsetid = new Long[2];
					flfeedsetid[0] = new Long(1);
					flfeedsetid[1] = new Long(2);
					break;
				default:
					break;
				}
				// findOrCreateTag is given the name, the subgroup and fixed attribute values; each
				// tag is locked here and unlocked by the tower cleanup methods.
				ts.phasetags = new OurPhaseState[pcnt];
            	TagSubGroup taggrp = (TagSubGroup)tag.getTagGroup().getSubGroup("pduPhase");
                for (int i = 0; i < ts.phasetags.length; i++) {
                	ts.phasetags[i] = new OurPhaseState();
                	ts.phasetags[i].phid = phid[i];
		    			ts.phasetags[i].feedsetid = phfeedsetid[i];		    			
                	ts.phasetags[i].tag = SubTag.findOrCreateTag(taggrp, tag, String.format("phase%d%s", i+1, id_suffix), false, 
                			new int[] { PduPhaseTagSubType.PDUCONFIG_INDEX, PduPhaseTagSubType.PDUFEEDSETID_INDEX, PduPhaseTagSubType.PDUTOWERID_INDEX },
                			new Object[] { ts.phasetags[i].phid, ts.phasetags[i].feedsetid, towerid });
                    ts.phasetags[i].tag.lockUnlockTag(true);
				}
				/* Set up outlet tags */
				ts.outtags = new OurOutletState[pcnt * ts.outlets_per_phase];
                taggrp = (TagSubGroup)tag.getTagGroup().getSubGroup("pduOutlet");
                for (int i = 0; i < ts.outtags.length; i++) {
                	int phidx = (i / ts.outlets_per_phase);
                	ts.outtags[i] = new OurOutletState();
                	ts.outtags[i].phid = phid[phidx];
		    			ts.outtags[i].feedsetid = phfeedsetid[phidx];		    			
                	// Example: a two-tower wye PDU with 8 outlets per phase, tower B, i = 10 gives
                	// phase index 1, label B:L2-3 and tag name outlet11B.
                	ts.outtags[i].label = tow_prefix + phlbl[phidx] + ((i % ts.outlets_per_phase) + 1);
                	ts.outtags[i].tag = SubTag.findOrCreateTag(taggrp, tag, String.format("outlet%02d%s", i+1, id_suffix), false, 
                		new int[] { PduOutletTagSubType.PDUCONFIG_INDEX, PduOutletTagSubType.PDUFEEDSETID_INDEX, PduOutletTagSubType.PDUTOWERID_INDEX, PduOutletTagSubType.PDULABEL_INDEX },
                        new Object[] { ts.outtags[i].phid, ts.outtags[i].feedsetid, towerid, ts.outtags[i].label });
                    ts.outtags[i].tag.lockUnlockTag(true);
                }
                // Breaker subtags exist only when the model message set the breaker-alarm bit;
                // later code checks brktags for null before use.
                if (ts.brk_alarms) {
                	/* Set up breaker tags */
                	ts.brktags = new OurBreakerState[pcnt];
                    taggrp = (TagSubGroup)tag.getTagGroup().getSubGroup("pduBreaker");
                	for (int i = 0; i < ts.brktags.length; i++) {
                		ts.brktags[i] = new OurBreakerState();
                		ts.brktags[i].phid = phid[i];
		    			ts.brktags[i].feedsetid = phfeedsetid[i];		    			
                		ts.brktags[i].tag = SubTag.findOrCreateTag(taggrp, tag, String.format("breaker%02d%s", i+1, id_suffix), false, 
                			new int[] { PduBreakerTagSubType.PDUCONFIG_INDEX, PduBreakerTagSubType.PDUFEEDSETID_INDEX, PduBreakerTagSubType.PDUTOWERID_INDEX },
                            new Object[] { ts.brktags[i].phid, ts.brktags[i].feedsetid, towerid });
                		ts.brktags[i].tag.lockUnlockTag(true);
                	}
                }
                /* Set up feed line tags */
                ts.feedtags = new OurFeedLineState[flid.length];
                taggrp = (TagSubGroup)tag.getTagGroup().getSubGroup("pduFeedLine");
                for (int i = 0; i < ts.feedtags.length; i++) {
                	ts.feedtags[i] = new OurFeedLineState();
                	ts.feedtags[i].feedid = flid[i];
		    			ts.feedtags[i].feedsetid = flfeedsetid[i];		    			
                	// Example: the second dual-feed line becomes feedlineL1_2, or feedlineL1_2B on
                	// tower B.
                	ts.feedtags[i].tag = SubTag.findOrCreateTag(taggrp, tag, String.format("feedline%s%s%s", flid[i], (flfeedsetid[i] == 1) ? "" : "_" + flfeedsetid[i], id_suffix), false, 
                		new int[] { PduFeedLineTagSubType.PDUCONFIG_INDEX, PduFeedLineTagSubType.PDUFEEDSETID_INDEX, PduFeedLineTagSubType.PDUTOWERID_INDEX },
                        new Object[] { ts.feedtags[i].feedid, ts.feedtags[i].feedsetid, towerid });
                    ts.feedtags[i].tag.lockUnlockTag(true);
                }
			}
			// The outlet arrays of towers 0 and 1 are read only when there are two towers.
			if ((towers.length > 1) && (((towers[0].outtags.length + towers[1].outtags.length) > 0))) {
				is_20_2hr = true;
			}
			else {
				is_20_2hr = false;
			}
			initdone = true;
	}

	/**
	 * Handles a per-phase power message. It first decides from the message index and tower-phase
	 * which flush is due, then stores the phase's voltage, current and power, the breaker current
	 * and the feed-line load warning. The index changing triggers flush10MinuteData, and the index
	 * returning to 0 or going backwards triggers flushHourData. Repeating the same index for the
	 * same or an earlier tower-phase also ends the 10-minute batch.
	 */
	private boolean handlePerPhaseMessage(MantisIITag tag, boolean change, int m_s, int phid, int index, boolean loadwarn,
			int voltsx2, int ampsx10, int watts) {
		if ((towers == null) || (towers.length <= m_s) || (towers[m_s] == null)) return change;
		OurTowerState tow = towers[m_s];
		if ((tow.phasetags == null) || (phid >= tow.phasetags.length)) return change;
		// Ordering key for tower and phase, e.g. tower B phase 2 gives 12.
		int tow_ph_id = (m_s * 10) + phid;
		// Flushing happens before the new values are stored, so each flush publishes the previous
		// batch. The initial last_phase_index of -1 makes the first index-0 message request an
		// hourly flush, which does nothing without data.
		if ((last_phase_index != 0) && (index == 0)) {
			change = flushHourData(tag, change);
		}
		else if (last_phase_index > index) {
			change = flushHourData(tag, change);
		}
		else if (last_phase_index != index) {
			change = flush10MinuteData(tag, change);
		}
		else if (last_phase_id >= tow_ph_id) {
			change = flush10MinuteData(tag, change);
		}
		// The keys are updated even before initialization, so cycle tracking is already in step
		// once the subtags exist.
		last_phase_index = index;
		last_phase_id = tow_ph_id;
		if (initdone == false) return change;
		tow.phasetags[phid].last_voltsx2 = voltsx2;
		if (index == 0) {
			tow.phasetags[phid].last_voltsx2_idx0 = voltsx2;
		}
		else if (tow.phasetags[phid].last_voltsx2_idx0 < 0) {
			tow.phasetags[phid].last_voltsx2_idx0 = voltsx2;
		}
		tow.phasetags[phid].last_ampsx10 = ampsx10;
		tow.phasetags[phid].last_watts = watts;
		// Breaker and feed line i share the phase's index, so the phase current also serves as the
		// breaker current.
		if ((tow.brktags != null) && (phid < tow.brktags.length)) {
			tow.brktags[phid].last_amps_x10 = ampsx10;
		}
		if (tow.feedtags != null) {
			if (tow.feedtags.length > phid) {
				if (tow.feedtags[phid] != null) {
					tow.feedtags[phid].loadwarn = loadwarn;
				}
			}
		}
		// Marks both batches as holding data so the next flush of each kind publishes.
		newhourly = true;
		new10min = true;
		return change;
	}

	/**
	 * Handles a phase-energy message for up to three phases. It advances each phase's Wh total
	 * from an 11-bit counter and latches the feed-line overload and breaker trip bits once per
	 * hour. It triggers no flush; the values wait for the next hourly flush.
	 */
	private boolean handlePerPhaseEnergyMessage(MantisIITag tag, boolean change, int m_s, 
		boolean[] lineover, boolean[] brkstat, int[] kwatthours_x10) {
		if ((towers == null) || (towers.length <= m_s) || (towers[m_s] == null)) return change;
		OurTowerState tow = towers[m_s];
		if (tow.phasetags == null) return change;
		int cnt = 3;
		if (cnt > tow.phasetags.length) cnt = tow.phasetags.length;
		long ts = System.currentTimeMillis();
		for (int i = 0; i < cnt; i++) {
			int diff = 0;
			int wh = kwatthours_x10[i];
			// The counter value 2047 means not available and wipes the phase's totals; any smaller
			// value is a reading.
			if (wh < PHASE_WATTHOURS_MAX) {					
				if (tow.phasetags[i].last_kwatthours_x10 >= 0) {
					// The counter wraps modulo 2047. Example: a previous reading of 2040 and a new
					// one of 5 give (5 + 2047 - 2040) % 2047 = 12 steps, which add 1200 Wh.
					diff = ((wh + PHASE_WATTHOURS_MAX) - tow.phasetags[i].last_kwatthours_x10) % PHASE_WATTHOURS_MAX;
				}
				tow.phasetags[i].last_kwatthours_x10 = wh;
				// The first valid reading after a reset only starts the totals at 0 and records
				// the start time.
				if (tow.phasetags[i].total_watthours < 0L) {
					tow.phasetags[i].total_watthours = 0;
					tow.phasetags[i].total_vahours = 0;
                	tow.phasetags[i].watthours_ts = ts;
					tow.phasetags[i].last_diff = 0.0;
				}
				else {
					tow.phasetags[i].total_watthours += (100.0 * diff);
					tow.phasetags[i].last_diff = diff;
				}
			}
			else {
				tow.phasetags[i].last_kwatthours_x10 = -1;
				tow.phasetags[i].total_watthours = -1;
				tow.phasetags[i].total_vahours = -1;
				tow.phasetags[i].last_diff = 0.0;
				tow.phasetags[i].watthours_ts = 0;
			}
		}
		cnt = 3;
		if (cnt > tow.feedtags.length) cnt = tow.feedtags.length;
		for (int i = 0; i < cnt; i++) {
			// Only the first report in an hour is kept; handleAlarm can still change the state
			// directly, and flushHourData clears was_signalled.
			if (tow.feedtags[i].was_signalled == false) {
				tow.feedtags[i].overload = lineover[i];
				tow.feedtags[i].was_signalled = true;
			}
		}
        if (tow.brktags != null) {
			cnt = 3;
			if (cnt > tow.brktags.length) cnt = tow.brktags.length;
			for (int i = 0; i < cnt; i++) {
				if (tow.brktags[i].was_signalled == false) {
					tow.brktags[i].last_tripped = brkstat[i];
					tow.brktags[i].was_signalled = true;
				}
			}
		}
		return change;
	}

	/**
	 * Assembles a tower's serial number from 6-bit characters; bits 39-38 give the part and bit 37
	 * the tower. Part 0 carries five characters and the outlets per phase, and for tower A also
	 * the tower count in bit 6. Later parts carry six characters each, with bit 0 marking the last
	 * part.
	 */
	private boolean handlePDUSerialMessage(MantisIITag tag, boolean change) {
		int idx = getBits(39,38);
		int m_s = getBit(37);
		// A change in tower count rebuilds every tower, so it must happen before towers[m_s] is
		// used below.
		if ((idx == 0) && (m_s == 0)) {
			int newcnt = 1 + getBit(6);
			if (tower_count != newcnt) {
				tower_count = newcnt;
				change = resetDeviceConfiguration(tag, change);
			}
			change = updateLong(tag, PDUTOWERCOUNT_ATTRIB_INDEX, tower_count) || change;
		}
		// Messages for tower B are ignored while the PDU reports one tower.
		if (m_s >= tower_count) return change;
		/* Make sure builder is long enough */
		if (towers[m_s].serial_sb.length() < (5 + (idx * 6))) {
			towers[m_s].serial_sb.setLength(5 + (idx * 6));
		}
  		if (idx == 0) {
  			/* Get 5 characters of serial number */
  			for (int i = 0; i < 5; i++) {
  				// Characters are 6-bit values offset from a space, e.g. 33 becomes 'A'. Part 0
  				// takes them from bits 36-7, six bits each.
  				towers[m_s].serial_sb.setCharAt(i, (char)(' ' + getBits(36-(i*6), 31-(i*6))));
  			}
  			int nout = getBits(5, 0);
  			if (towers[m_s].outlets_per_phase != nout) {
  				// A change from a known outlet count rebuilds the configuration, while the first
  				// count is simply recorded. The new count is stored after the reset so it lands in
  				// the fresh tower state.
  				if (towers[m_s].outlets_per_phase != 0) {
  					change = resetDeviceConfiguration(tag, change);
  				}
  				towers[m_s].outlets_per_phase = nout;
  			}
  		}
  		else {
  			/* Get 6 characters of serial number */
  			for (int i = 0; i < 6; i++) {
  				// Part idx fills positions idx*6 - 1 to idx*6 + 4, e.g. part 1 fills 5-10, right
  				// after the five characters of part 0.
  				towers[m_s].serial_sb.setCharAt((idx * 6) + i - 1, (char)(' ' + getBits(36-(i*6), 31-(i*6))));
  			}
  			/* If last part of serial number, update tag */
  			if (getBit(0) != 0) {
  				// Positions never written hold '\0' from setLength, so the serial is accepted only
  				// when every part up to the last has arrived.
  				if (towers[m_s].serial_sb.indexOf("\000") < 0) {
  					String newserial = towers[m_s].serial_sb.toString().trim();
  					// A different serial rebuilds the configuration, keeping the outlet count that
  					// part 0 already delivered.
  					if ((towers[m_s].serial != null) && towers[m_s].serial.equals(newserial) == false) {
  						int nout = towers[m_s].outlets_per_phase;
  						change = resetDeviceConfiguration(tag, change);
  						towers[m_s].serial = newserial;
  						towers[m_s].outlets_per_phase = nout;
  					}
  					else if (towers[m_s].serial == null) {
  						towers[m_s].serial = newserial;
  					}
  					// pduSerial carries only tower A's serial; pduSerialList has one entry per
  					// tower, empty while that tower's serial is incomplete.
  					if (m_s == 0)
  						change = updateString(tag, PDUSERIAL_ATTRIB_INDEX, towers[m_s].serial) || change;
  					List<String> sn_lst = new ArrayList<String>();
  					for (int i = 0; i < tower_count; i++) {
  						if (towers[i].serial != null) {
  							sn_lst.add(towers[i].serial);
  						}
  						else {
  							sn_lst.add("");
  						}
  					}
					change = updateStringList(tag, PDUSERIALLIST_ATTRIB_INDEX, sn_lst) || change;
  					// Clearing the builder makes the next serial start from scratch.
  					towers[m_s].serial_sb.setLength(0);
  					initDeviceConfiguration(tag);
  				}
  			}
  		}
  		return change;
	}

	/**
	 * Assembles a tower's model number with the same part layout as handlePDUSerialMessage. Part 0
	 * also carries the breaker-alarm bit 6, the phase layout in bits 5-3 and the switched-outlets
	 * bit 2.
	 */
	private boolean handlePDUModelMessage(MantisIITag tag, boolean change) {
		int idx = getBits(39,38);
		int m_s = getBit(37);		
		if (m_s >= tower_count) return change;
		/* Make sure builder is long enough */
		if (towers[m_s].model_sb.length() < (5 + (idx * 6))) {
			towers[m_s].model_sb.setLength(5 + (idx * 6));
		}
  		if (idx == 0) {
  			/* Get 5 characters of model number */
  			for (int i = 0; i < 5; i++) {
  				towers[m_s].model_sb.setCharAt(i, (char)(' ' + getBits(36-(i*6), 31-(i*6))));
  			}
  			PhaseConfig newcfg = PhaseConfig.N_A;
  			// Codes 5-7 map to N_A, which keeps initDeviceConfiguration from building the tower.
  			switch (getBits(5,3)) {
  			case 0:	/* No phase monitoring */
  				newcfg = PhaseConfig.NONE;
  				break;
  			case 1:	/* single phase monitoring */
  				newcfg = PhaseConfig.SINGLE_PHASE;
  				break;
  			case 2: /* three-phase wye monitoring */
  				newcfg = PhaseConfig.THREE_PHASE_WYE;
  				break;
  			case 3: /* three-phase delta monitoring */
  				newcfg = PhaseConfig.THREE_PHASE_DELTA;
  				break;
			case 4: /* single phase dual feed monitoring */
  				newcfg = PhaseConfig.SINGLE_PHASE_DUAL_FEED;
  				break;
  			default:
  				newcfg = PhaseConfig.N_A;
  				break;
  			}
  			// Changing a known layout rebuilds the configuration; the new layout is stored in the
  			// fresh state afterwards.
  			if (towers[m_s].phase_cfg != newcfg) {
  				if (towers[m_s].phase_cfg != PhaseConfig.N_A) {
  					change = resetDeviceConfiguration(tag, change);
  				}
  				towers[m_s].phase_cfg = newcfg;
  			}
  			towers[m_s].brk_alarms = (getBit(6) == 1);
  			towers[m_s].switched_outlets = (getBit(2) == 1);
  		}
  		else {
  			/* Get 6 characters of model number */
  			for (int i = 0; i < 6; i++) {
  				// Same positions as the serial parts: 5 + 6*(idx-1) + i.
  				towers[m_s].model_sb.setCharAt(5 + (6 * (idx-1)) + i, (char)(' ' + getBits(36-(i*6), 31-(i*6))));
  			}
  			/* If last part of model number, update tag */
  			if (getBit(0) != 0) {
  				if (towers[m_s].model_sb.indexOf("\000") < 0) {
  					String nmodel = towers[m_s].model_sb.toString().trim();
  					// A new model rebuilds the configuration, restoring the breaker, switch and
  					// layout flags from part 0 that the reset would otherwise lose.
  					if ((towers[m_s].model != null) && towers[m_s].model.equals(nmodel) == false) {
						boolean brk = towers[m_s].brk_alarms;
						boolean sw = towers[m_s].switched_outlets;
						PhaseConfig cfg = towers[m_s].phase_cfg;
						change = resetDeviceConfiguration(tag, change);
  						towers[m_s].model = nmodel;
 						towers[m_s].brk_alarms = brk;
						towers[m_s].switched_outlets = sw;
						towers[m_s].phase_cfg = cfg;
  					}
  					else if (towers[m_s].model == null) {
  						towers[m_s].model = nmodel;
  					}
  					if (m_s == 0)
  						change = updateString(tag, PDUMODEL_ATTRIB_INDEX, towers[m_s].model) || change;
  					List<String> mn_lst = new ArrayList<String>();
  					for (int i = 0; i < tower_count; i++) {
  						if (towers[i].model != null) {
  							mn_lst.add(towers[i].model);
  						}
  						else {
  							mn_lst.add("");
  						}
  					}
					change = updateStringList(tag, PDUMODELLIST_ATTRIB_INDEX, mn_lst) || change;
  					towers[m_s].model_sb.setLength(0);
  					initDeviceConfiguration(tag);
  				}
  			}
  		}
  		return change;
	}
	
        /**
         * Handles a power-use message for two adjacent outlets. It updates each outlet's Wh total,
         * derives average watts from the counter step and elapsed time, records voltage
         * availability and latches the switch state once per hour. Its ordering key going
         * backwards starts a new hour.
         */
        private boolean handlePerOutletPowerUseMessage(MantisIITag tag, boolean change, int m_s,
		int phid, int oindex, boolean[] vavail, int[] w_hr, boolean[] swoff) {
		// The key orders messages by tower, phase and outlet pair, e.g. tower 0, phase 2, pair 3
		// gives 203; a following key of 0 is smaller and flushes the hour.
		int oind = oindex + (m_s * 1000) + (phid * 100);
		if (oind < last_outlet_index) {
			change = flushHourData(tag, change);
		}
		last_outlet_index = oind;
		if (initdone == false) return change;
		if (m_s >= tower_count) return change;
		OurTowerState tow = towers[m_s];
		// Each message covers two outlets, so pair oindex of phase phid starts at phid *
		// outlets_per_phase + 2 * oindex; outlets past the end of the array are skipped.
		int obase = (phid * tow.outlets_per_phase) + (oindex * 2);
		if ((tow.outtags != null) && (obase < tow.outtags.length)) {
			long ts = System.currentTimeMillis();
			for (int i = 0; i < 2; i++) {
				if ((obase + i) < tow.outtags.length) {
					tow.outtags[obase + i].last_vavail = vavail[i];
					int diff = 0;
					// 65535 means not available and clears the outlet's energy state.
					if (w_hr[i] < OUTLET_WATTHOURS_MAX) {					
						if (tow.outtags[obase + i].last_watthours >= 0) {
							long elapsed = ts - tow.outtags[obase + i].last_watthours_ts;
							if (elapsed <= 0) elapsed = 3600000L;
							// The counter wraps modulo 65535. Watts are Wh per elapsed hour: a
							// step of 50 Wh over 1800000 ms gives round(3600000 * 50 / 1800000) =
							// 100 W. A non-positive elapsed time is treated as one hour.
							diff = ((w_hr[i] + OUTLET_WATTHOURS_MAX) - tow.outtags[obase + i].last_watthours) % OUTLET_WATTHOURS_MAX;
							tow.outtags[obase + i].last_watts = Math.round((3600000.0 * diff) / elapsed);
						}
						tow.outtags[obase + i].last_watthours = w_hr[i];
						tow.outtags[obase + i].last_watthours_ts = ts;
						// The first valid reading only starts the totals and records the start
						// time.
						if (tow.outtags[obase + i].total_watthours < 0L) {
							tow.outtags[obase + i].total_watthours = 0;
							tow.outtags[obase + i].total_vahours = 0;
							tow.outtags[obase + i].watthours_ts = ts;
							tow.outtags[obase + i].last_diff = 0.0;
						}
						else {
							tow.outtags[obase + i].total_watthours += diff;
							tow.outtags[obase + i].last_diff = diff;
						}
					}
					else {
						tow.outtags[obase + i].last_watthours = -1;
						tow.outtags[obase + i].last_watthours_ts = -1;
						tow.outtags[obase + i].last_watts = -1;
						tow.outtags[obase + i].total_watthours = -1;
						tow.outtags[obase + i].total_vahours = -1;
						tow.outtags[obase + i].last_diff = 0.0;
						tow.outtags[obase + i].watthours_ts = 0;
					}
					// Only switched outlets track state, and only the first report of the hour is
					// kept until flushHourData clears sw_signalled.
					if ((tow.switched_outlets) && (tow.outtags[obase + i].sw_signalled == false)) {
						tow.outtags[obase + i].switch_state = swoff[i] ? SWITCH_OFF : SWITCH_ON;
						tow.outtags[obase + i].sw_signalled = true;
					}
				}
			}
			newhourly = true;
		}
		return change;
        }

        /**
         * Handles a current message for four adjacent outlets starting at phid * outlets_per_phase
         * + 4 * oindex. It keeps its own ordering key, which going backwards starts a new hour.
         */
        private boolean handlePerOutletCurrentMessage(MantisIITag tag, boolean change, int m_s,
		int phid, int oindex, int[] amps_x10) {
		int oind = oindex + (m_s * 1000) + (phid * 100);
		if (oind < last_outletamps_index) {
			change = flushHourData(tag, change);
		}
		last_outletamps_index = oind;
		if (initdone == false) return change;
		if (m_s >= tower_count) return change;
		OurTowerState tow = towers[m_s];
		int obase = (phid * tow.outlets_per_phase) + (oindex * 4);
		if ((tow.outtags != null) && (obase < tow.outtags.length)) {
			for (int i = 0; i < 4; i++) {
				if ((obase + i) < tow.outtags.length) {
					tow.outtags[obase + i].last_amps_x10 = amps_x10[i];
				}
			}
			newhourly = true;
		}
		return change;
        }

        /**
         * Stores the current of up to four feed lines of one tower for the hourly flush; nothing
         * is stored before initialization.
         */
        private boolean handleFeedLineCurrentMessage(MantisIITag tag, boolean change, int m_s, int[] amps_x10) {
		if (m_s >= tower_count) return change;
		OurTowerState tow = towers[m_s];
		if (tow.feedtags == null) return change;
		if (initdone == false) return change;
		int cnt = tow.feedtags.length;
		if (cnt > 4) cnt = 4;
		for (int i = 0; i < cnt; i++) {
			tow.feedtags[i].last_amps_x10 = amps_x10[i];
		}
		newhourly = true;
		return change;
        }

	/**
	 * Process the current message in the accumulator
	 * @param tag - tag
	 * @return true if tag changed by this message
	 */
	private boolean processMessage(MantisIITag tag) {
		boolean change = false;
		String mtype = null;
		// msg_cnt counts processed messages only after the first hourly flush has set it to 0.
		if (msg_cnt >= 0) msg_cnt++;
		// The message type is read from the high bits: 11 per-phase power, 00000 serial, 00001
		// model, 101 phase energy, 01 per-outlet energy, 100 per-outlet current, 0011 feed-line
		// current; anything else is logged as unknown.
		if (getBits(44,43) == 3) {
			int m_s = getBit(42);
			int ph = getBits(41,40);
			// Per-phase layout: tower bit 42, phase 41-40, index 39-37, load warning 36,
			// half-volts 35-26, tenth-amps 25-16, watts 15-0.
			change = handlePerPhaseMessage(tag, change,
				getBit(42),
				getBits(41,40),
				getBits(39,37),
				(getBit(36) == 1),
				getBits(35,26),
				getBits(25,16),
				getBits(15,0));
			mtype = "Per-Phase Power:" + m_s + ":" + ph;
		}
		else if (getBits(44,40) == 0) {
			change = handlePDUSerialMessage(tag, change);
			mtype = "Serial:" + getBit(37) + ":" + getBits(39,38);
		}
		else if (getBits(44,40) == 1) {
			change = handlePDUModelMessage(tag, change);
			mtype = "Model:" + getBit(37) + ":" + getBits(39,38);
		}
		else if (getBits(44,42) == 5) {
			// Phase-energy layout: tower bit 41, overload bits 40-38 and breaker bits 37-35 for
			// phases 0-2, then three 11-bit counters at 32-22, 21-11 and 10-0.
			boolean[] lineover = new boolean[3];
			boolean[] brkstat = new boolean[3];
			int[] kwatthours_x10 = new int[3];
			for (int i = 0; i < 3; i++) {
				lineover[i] = getBit(40-i) == 1;
				brkstat[i] = getBit(37-i) == 1;
				kwatthours_x10[i] = getBits(32-(11*i), 22-(11*i));
			}
			change = handlePerPhaseEnergyMessage(tag, change, 
				getBit(41),
				lineover, brkstat, kwatthours_x10);
			mtype = "Phase-Energy:" + getBit(41);
		}
		else if (getBits(44,43) == 1) {
			// Per-outlet energy layout: tower 42, phase 41-40, pair 39-36, voltage-available bits
			// 35-34, switch-off bits 33-32, and two 16-bit Wh counters at 31-16 and 15-0.
			boolean[] vavail = new boolean[2];
			boolean[] swoff = new boolean[2];
			int[] w_h = new int[2];
			for (int i = 0; i < 2; i++) {
				vavail[i] = getBit(35-i) == 1;
				w_h[i] = getBits(31-(16*i), 16-(16*i));
				swoff[i] = getBit(33-i) == 1;
			}
			change = handlePerOutletPowerUseMessage(tag, change, 
				getBit(42),
				getBits(41,40),
				getBits(39,36),
				vavail, w_h, swoff);
			mtype = "Per-Outlet-Energy:" + getBit(42) + ":" + getBits(41,40) + ":" + getBits(39,36);
		}
		else if (getBits(44,42) == 4) {
			// Per-outlet current layout: tower 41, phase 40-39, group 38-36, then four 9-bit
			// tenth-amp values from bit 35 down.
			int[] ampsx10 = new int[4];
			for (int i = 0; i < 4; i++) {
				ampsx10[i] = getBits(35-(9*i), 27-(9*i));
			}
			change = handlePerOutletCurrentMessage(tag, change, 
				getBit(41),
				getBits(40,39),
				getBits(38,36),
				ampsx10);
			mtype = "Per-Outlet-Current:" + getBit(41) + ":" + getBits(40,39) + ":" + getBits(38,36);
		}
		else if (getBits(44,41) == 3) {
			// Feed-line current layout: tower 40, then four 10-bit tenth-amp values from bit 39
			// down.
			int[] ampsx10 = new int[4];
			for (int i = 0; i < 4; i++) {
				ampsx10[i] = getBits(39-(10*i), 30-(10*i));
			}
			change = handleFeedLineCurrentMessage(tag, change, 
				getBit(40),
				ampsx10);
			mtype = "Feed-Line-Current:" + getBit(40);
		}
		else {
			mtype = "unknown";
		}
		// Each processed message is logged with its raw bytes and a type string.
		RangerServer.logPDUTagMessage(tag.getTagGUID(), accum, -1, false, mtype);
		return change;
	}
	
	/**
	 * Process alarm for given tag
	 * @param tag - tag
	 * @param trip - true if tripped
	 * @param alarmidx - alarm+phase value (bit-encoded)
	 * @param change - true if change so far
	 * @param verify - true if verify required
	 * @return true if change by this method
	 */
	public boolean handleAlarm(MantisIITag tag, boolean trip, int alarmidx, boolean change, boolean verify) {
		String mtype = null;
		if ((alarmidx >= 0) && (alarmidx < 6)) {
			int m_s = alarmidx / 3;
			int phid = alarmidx % 3;
			mtype = "breaker-alarm:" + m_s + ":" + phid + ":" + trip;
			if ((towers != null) && (towers.length > m_s) && (towers[m_s] != null) &&
					(towers[m_s].brktags != null) && (towers[m_s].brktags.length > phid) &&
					(towers[m_s].brktags[phid] != null)) {
				// A report matching the current state cancels any pending change. With verify
				// active, a differing report is applied only on the second consecutive differing
				// report, since pending_upd records that one was seen, not its value. Without
				// verify it is applied and published at once.
				if (towers[m_s].brktags[phid].last_tripped == trip) {
					towers[m_s].brktags[phid].pending_upd = false;
				}
				else if (verify == true) {
					if (towers[m_s].brktags[phid].pending_upd == false) {
						towers[m_s].brktags[phid].pending_upd = true;
					}
					else {
						towers[m_s].brktags[phid].last_tripped = trip;
						towers[m_s].brktags[phid].was_signalled = true;
                                		PduBreakerTagSubType.updateTag(towers[m_s].brktags[phid].tag, null, trip);
						towers[m_s].brktags[phid].pending_upd = false;
						change = true;
					}
				}
				else {
					towers[m_s].brktags[phid].last_tripped = trip;
					towers[m_s].brktags[phid].was_signalled = true;
                                	PduBreakerTagSubType.updateTag(towers[m_s].brktags[phid].tag, null, trip);
					towers[m_s].brktags[phid].pending_upd = false;
					change = true;
				}
			}
		}
		else if ((alarmidx >= 6) && (alarmidx < 12)) {
			int m_s = (alarmidx - 6) / 3;
			int feedidx = (alarmidx - 6) % 3;
			mtype  = "feedline-alarm:" + m_s + ":" + feedidx + ":" + trip;
			if ((towers != null) && (towers.length > m_s) && (towers[m_s] != null) &&
					(towers[m_s].feedtags != null) && (towers[m_s].feedtags.length > feedidx) &&
					(towers[m_s].feedtags[feedidx] != null)) {
				if (towers[m_s].feedtags[feedidx].overload == trip) {
					towers[m_s].feedtags[feedidx].pending_upd = false;
				}
				else if (verify == true) {
					if (towers[m_s].feedtags[feedidx].pending_upd == false) {
						towers[m_s].feedtags[feedidx].pending_upd = true;
					}
					else {
						towers[m_s].feedtags[feedidx].overload = trip;
						towers[m_s].feedtags[feedidx].was_signalled = true;
						// On a trip the load warning is set too; on a clear it is passed as null
						// and left for the next flush to recompute.
						Boolean loadwarn = null;
						if (trip) {
							loadwarn = (trip);
						}
                                		PduFeedLineTagSubType.updateTag(towers[m_s].feedtags[feedidx].tag, null, null, null, trip,
                                			loadwarn, null);
						towers[m_s].feedtags[feedidx].pending_upd = false;
						change = true;
					}
				}
				else {
					towers[m_s].feedtags[feedidx].overload = trip;
					towers[m_s].feedtags[feedidx].was_signalled = true;
					Boolean loadwarn = null;
					if (trip) {
						loadwarn = (trip);
					}
                            		PduFeedLineTagSubType.updateTag(towers[m_s].feedtags[feedidx].tag, null, null, null, trip,
                                		loadwarn, null);
					towers[m_s].feedtags[feedidx].pending_upd = false;
					change = true;
				}
			}
		}
		RangerServer.logPDUTagMessage(tag.getTagGUID(), null, alarmidx, trip, mtype);
		return change;
	}

	/**
	 * Handle outlet power switching
	 * @param tag - tag ID
	 * @param m_s - 0 for tower A, 1 for tower B
	 * @param cmd - 0 for switch ON (ON command), 1 for switch OFF (OFF command), 2 for reboot command
	 * @param phid - phase index (3, with outid 31, for all outlets)
	 * @param outid - outlet index on phase
	 * @param verify - true if verify required
	 * @param tt - tag type
	 * @param nested - true if called for one outlet of an all-outlets command (not logged)
	 * @return true if change
	 */
	public boolean handleOutletState(MantisIITag tag, int m_s, int cmd, int phid, int outid, boolean verify, MantisIITagType04M tt, boolean nested) {
		// Applies an outlet switch command with the same verify rule as handleAlarm. A reboot
		// command also queues the outlet and asks for a delayed callback so processDelayedTag can
		// report it on again. Phase 3 with outlet 31 applies the command to every outlet of the
		// tower through nested calls, which are not logged one by one.
		String mtype = null;
		boolean change = false;
		if ((towers != null) && (towers.length > m_s) && (towers[m_s] != null)) {
			// Example: phase 1, outlet 4 with 8 outlets per phase is index 12.
			int oidx = (phid * towers[m_s].outlets_per_phase) + outid;
			if ((towers[m_s].switched_outlets) && (towers[m_s].phasetags != null) &&
						(towers[m_s].outtags != null) && (phid < towers[m_s].phasetags.length) &&
						(oidx < towers[m_s].outtags.length)) {
					if (towers[m_s].outtags[oidx].switch_state == cmd) {
						towers[m_s].outtags[oidx].sw_pending_upd = false;
					}
					else if (verify == true) {
						if (towers[m_s].outtags[oidx].sw_pending_upd == false) {
							towers[m_s].outtags[oidx].sw_pending_upd = true;
						}
						else {
							towers[m_s].outtags[oidx].switch_state = cmd;
							towers[m_s].outtags[oidx].sw_signalled = true;
							PduOutletTagSubType.updateTag(towers[m_s].outtags[oidx].tag, 
			                        null, /* Voltage */
			                        null, /* True power */
			                        null, /* Power factor */
			                        null,
			                        null,
			                        null,
			                        null,
			                        null,
                					null,
                                    null,
                                    null,
                                    null,
			                        Boolean.valueOf(cmd == SWITCH_ON));
							towers[m_s].outtags[oidx].sw_pending_upd = false;
							change = true;
							if (cmd == SWITCH_REBOOT) {
								if (rebooted_outlets == null)
									rebooted_outlets = new LinkedList<OurOutletState>();
								rebooted_outlets.add(towers[m_s].outtags[oidx]);
								tt.enqueueRebootDelay(tag);
							}
						}
					}
					else {
						towers[m_s].outtags[oidx].switch_state = cmd;
						towers[m_s].outtags[oidx].sw_signalled = true;
						PduOutletTagSubType.updateTag(towers[m_s].outtags[oidx].tag, 
		                        null, /* Voltage */
		                        null, /* True power */
		                        null, /* Power factor */
		                        null,
		                        null,
		                        null,
		                        null,
		                        null,
            					null,
                                null,
                                null,
                                null,
		                        Boolean.valueOf(cmd == SWITCH_ON));
						towers[m_s].outtags[oidx].sw_pending_upd = false;
						change = true;
						if (cmd == SWITCH_REBOOT) {
							if (rebooted_outlets == null)
								rebooted_outlets = new LinkedList<OurOutletState>();
							rebooted_outlets.add(towers[m_s].outtags[oidx]);
							tt.enqueueRebootDelay(tag);
						}
					}
					
			}
			else if ((towers[m_s].switched_outlets) && (phid == 3) && (outid == 31) &&
				(towers[m_s].outtags != null)) {
						// Outlet i maps back to phase i / outlets_per_phase and outlet i %
						// outlets_per_phase, so the nested call recomputes the same index.
						for (int i = 0; i < towers[m_s].outtags.length; i++) {
							change = handleOutletState(tag, m_s, cmd, 
								i / towers[m_s].outlets_per_phase,
								i % towers[m_s].outlets_per_phase,
								verify,
								tt, true) || change;
						}
			}
		}
		// The log code packs tower, phase and outlet as m_s * 1000 + phid * 100 + outid.
		if (nested == false)
			RangerServer.logPDUTagMessage(tag.getTagGUID(), null, m_s * 1000 + phid * 100 + outid, (cmd == SWITCH_ON), "outlet-switch-" + m_s + "-" + phid + "-" + outid + "-" + cmd);
		return change;
	}
	}	//End internal class

	/**
	 * Constructor for empty tag group
	 *
	 */
	public MantisIITagType04M() {
		// Passes treatment 4, letter M and the payload history size to the superclass, then
		// installs the attribute tables and ID.
		super(4, 'M', PREV_PAYLOAD_CNT);
		setLabel("RF Code Mantis II Tag - Treatment 04M");
		setTagAttributes(TAGATTRIBS);
		setTagAttributeLabels(TAGATTRIBLABS);
		setTagAttributeDefaultValues(TAGDEFATTRIBS);
		setID(TAGTYPEID);		
	}
	
        /**
         * Handles one payload for a tag. It creates the tag state on first use, reads whether the
         * reader wants verification, and dispatches by value range to the flag, message-byte,
         * alarm and outlet-status handlers. Returns true when anything about the tag changed.
         */
        @Override
        public boolean parsePayload(int cur_payload, long cur_timestamp, 
        		int[] payloads, long[] payloadtimes, MantisIITag tag, 
        		MantisIIReader rdr) {
        	boolean change = false;
        	boolean v;
        	boolean verify = false;
        	// Verification applies only when a reader is given.
        	if (rdr != null)
        		verify = rdr.isEnhPayloadVerifyActive(tag);
        	OurTagState ts = (OurTagState) tag.getTagState();
        	// Creating the state counts as a change.
        	if(ts == null) { 
        		ts = new OurTagState(tag);
        		tag.setTagState(ts);
				change = true;
        	}
        	if ((cur_payload >= MIN_FLAGS_PAYLOAD) && (cur_payload <= MAX_FLAGS_PAYLOAD)) {        		
        		// Verification is requested only for setting a flag; clearing takes effect at
        		// once. Any low-battery report this hour lowers the expected count in the loss
        		// rate.
        		change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v = ((cur_payload & FLAGS_LOWBATT) != 0), (verify&&v)) || change;
        		if ((cur_payload & FLAGS_LOWBATT) != 0) {
        			ts.did_low_batt = true;
        		}
        		boolean dchg = updateBooleanVerify(tag, PDUDISCONNECT_ATTRIB_INDEX, 
        				v = ((cur_payload & FLAGS_PDUDISCONNECT) != 0), (verify&&v));
        		change |= dchg;
        		// A newly reported PDU disconnect discards the whole configuration, so serial and
        		// model must be received again before data is published.
        		if (v && dchg) {
        			change = ts.resetDeviceConfiguration(tag, change);
        		}
        		change = updateBooleanVerify(tag, PDUTOWERDISCONNECT_ATTRIB_INDEX, 
        				v = ((cur_payload & 0xC) != 0), (verify&&v)) || change;
        		// Bit 0x8 lists tower 1 and bit 0x4 tower 2.
        		ArrayList<Long> distow = new ArrayList<Long>();
			if ((cur_payload & FLAGS_MASTERPDUDISCONNECT) != 0) {
				distow.add(1L);
			}
			if ((cur_payload & FLAGS_LINKEDPDUDISCONNECT) != 0) {
				distow.add(2L);
			}
			change = updateLongListVerify(tag, PDUDISCONNECTEDTOWERS_ATTRIB_INDEX,
				distow, verify) || change;
        	}
        	else if ((cur_payload >= MIN_START_PAYLOAD) && (cur_payload <= MAX_START_PAYLOAD)) {
        		change = ts.accumulateByte(tag, (byte)(cur_payload & 0x7F), cur_timestamp, true, rdr) || change;
			// Each message, alarm or start payload clears pduDisconnect.
			change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change;
        	}
        	else if ((cur_payload >= MIN_CONT_PAYLOAD) && (cur_payload <= MAX_CONT_PAYLOAD)) {
        		change = ts.accumulateByte(tag, (byte)(cur_payload & 0xFF), cur_timestamp, false, rdr) || change;
			change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change;
			/* If still getting message data, clear the tower disconnect state */
			if (tag.isDefaultFlagged(PDUTOWERDISCONNECT_ATTRIB_INDEX) && ((ts.msg_cnt > 2))) {
				// More than two messages since the last hourly flush clear the tower disconnect
				// state again.
				change = updateBooleanVerify(tag, PDUTOWERDISCONNECT_ATTRIB_INDEX, false, false) || change;
				change = updateLongListVerify(tag, PDUDISCONNECTEDTOWERS_ATTRIB_INDEX, new ArrayList<Long>(), false) || change;
			}
        	}
        	else if ((cur_payload >= MIN_ALARM_PAYLOAD) && (cur_payload <= MAX_ALARM_PAYLOAD)) {
        	   	// Bit 0x10 is the trip state and the low four bits the alarm index.
        	   	change = ts.handleAlarm(tag, ((cur_payload & 0x10) != 0), cur_payload & 0xF, change, verify) || change;
			change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change;
        	}
        	else if ((cur_payload >= MIN_OUTSTAT_PAYLOAD2) && (cur_payload <= MAX_OUTSTAT_PAYLOAD2) && 
        			(payloads[0] >= MIN_OUTSTAT_PAYLOAD1) && (payloads[0] <= MAX_OUTSTAT_PAYLOAD1) &&
        			((cur_timestamp - payloadtimes[0]) < MAX_OUTSTAT_PERIOD)) {
        	   	// Decodes the pair: tower bit 4, command bits 3-2 and phase bits 1-0 of this
        	   	// payload, plus the outlet number from the low five bits of the previous payload.
        	   	change = ts.handleOutletState(tag, 
        	   		(cur_payload & 0x10) >> 4,	/* tower */
        	   		(cur_payload & 0xC) >> 2,	/* command */
        	   		cur_payload & 3,			/* phase */
        	   		(payloads[0] & 0x1F),		/* outlet */
        	   		verify, this, false) || change;        	   		
        	}
        	return change;
        }
        
    @Override
    public boolean verboseBeaconsRequired() { return true; }

	@Override
	public String[] getSubTypes() { return SUBTYPES; }

	@Override
	public boolean isEnhPayloadVerifySupported() { return true; }
	/**
	 * Delayed callback queued by enqueueRebootDelay. Each queued outlet still in the reboot state
	 * is set back to on and published; outlets switched to another state in the meantime are left
	 * alone. The queue is emptied and dropped.
	 */
	@Override
	public void processDelayedTag(Tag t) {
		MantisIITag tag = (MantisIITag) t;
		OurTagState ts = (OurTagState) tag.getTagState();
		if (ts == null) return;
		if (ts.rebooted_outlets != null) {
			OurOutletState s;
			while ((s = ts.rebooted_outlets.poll()) != null) {
				if (s.switch_state == SWITCH_REBOOT) {
					s.switch_state = SWITCH_ON;
					PduOutletTagSubType.updateTag(s.tag, 
						null,					/* voltage */
						null,					/* true pwr */
						null,					/* power fact */
						null,					/* appar power */
						null,					/* current */
						null,					/* Feed line config */
						null,					/* watts/hr */
						null,					/* watts hr ts */
						null,				/* app power hr */
                        null,					/* tower id */
                        null,					/* label */
						null,					/* feed set id */
						Boolean.valueOf(true));	/* switch state */
				}
			}
			ts.rebooted_outlets = null;
		}
	}
	private static final int REBOOT_DELAY = 5;	/* Delay before rebooted outlets are reported ON again */
	
	/**
	 * Asks the superclass to call processDelayedTag for this tag after REBOOT_DELAY; each callback
	 * drains every outlet queued by then.
	 */
	private void enqueueRebootDelay(MantisIITag tag) {
		enqueueTagForDelay(tag, REBOOT_DELAY);
	}
}
