/*
 * Decodes a multi-phase power distribution unit's readings from the payloads a tag sends to
 * readers, and publishes them as base tag attributes and as phase, outlet and breaker sub-tags.
 * parsePayload sorts each payload by value range into status flags, direct breaker events, or the
 * start and continuation bytes of six-byte messages. Those bytes are put together per reader in
 * OurTagState, checked by a ones count, and passed to processMessage, which decodes them by their
 * top bits. Serial and model messages size the phase, outlet and breaker tables and then create
 * the locked sub-tags. Data messages update the tables, and a drop or rollover in a message's
 * sequence index flushes computed values to the tags.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.ranger.RangerServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * Mantis-II Tag treatment 04L - Multi-phase PDU with per-outlet energy and breakers
 */

public class MantisIITagType04L extends MantisIITagType {
	public static final String TAGTYPEID = "mantis04L";

	/**
	 * Sub-group names; initDeviceConfiguration looks up these same names to find where each
	 * sub-tag is created.
	 */
	private static final String[] SUBTYPES = new String[] { "pduPhase", "pduOutlet",
	    "pduBreaker" };
	// Base tag attributes
	private static final String[] TAGATTRIBS = new String[] { "lowbattery",
	    "pduDisconnect", "pduModel", "pduSerial", "msgLoss", "pduTruePower",
	    "pduAppPower", "pduPwrFactor", "pduTotalWH", "pduTotalVAH",
	    "pduTotalPwrTS", "pduSerialList", "pduModelList", "pduTowerDisconnect",
	    "pduDisconnectedTowers", "pduTowerCount" };
	/**
	 * Display labels, matched to TAGATTRIBS by position, so both arrays must keep the same order
	 * and length of 16.
	 */
	private static final String[] TAGATTRIBLABS = new String[] { "Low Battery",
	    "PDU Disconnected", "Model", "Serial Number", "Message Loss Rate(%)",
	    "Active Power", "Apparent Power", "Power Factor",
	    "Total True Power (W-h)", "Total Apparent Power (VA-h)",
	    "Total Power Start Time", "Tower Serial Numbers", "Tower Model Numbers",
	    "Tower Disconnect", "Disconnected Towers", "Tower Count" };
	/**
	 * Positions in TAGATTRIBS, TAGATTRIBLABS and TAGDEFATTRIBS; each index must point at the same
	 * entry in all three arrays.
	 */
	private static final int LOWBATT_ATTRIB_INDEX = 0;
	private static final int PDUDISCONNECT_ATTRIB_INDEX = 1;
	private static final int PDUMODEL_ATTRIB_INDEX = 2;
	private static final int PDUSERIAL_ATTRIB_INDEX = 3;
	private static final int PDUMSGLOSS_ATTRIB_INDEX = 4;
	private static final int PDUTRUEPOWER_ATTRIB_INDEX = 5;
	private static final int PDUAPPPOWER_ATTRIB_INDEX = 6;
	private static final int PDUPWRFACT_ATTRIB_INDEX = 7;
	private static final int PDUWATTHOURS_ATTRIB_INDEX = 8;
	private static final int PDUAPPPWRHOURS_ATTRIB_INDEX = 9;
	private static final int PDUWATTHOURSTS_ATTRIB_INDEX = 10;
	private static final int PDUSERIALLIST_ATTRIB_INDEX = 11;
	private static final int PDUMODELLIST_ATTRIB_INDEX = 12;
	private static final int PDUTOWERDISCONNECT_ATTRIB_INDEX = 13;
	private static final int PDUDISCONNECTEDTOWERS_ATTRIB_INDEX = 14;
	private static final int PDUTOWERCOUNT_ATTRIB_INDEX = 15;

	/**
	 * Default value for each attribute, in TAGATTRIBS order: false flags, empty model and serial
	 * strings, an empty disconnected-tower list, and null for measured values.
	 */
	private static final Object[] TAGDEFATTRIBS = new Object[] { Boolean.FALSE,
	    Boolean.FALSE, "", "", null, null, null, null, null, null, null, null,
	    null, Boolean.FALSE, new ArrayList<String>(), null };

	/* Message type ranges */
	private static final int MIN_FLAGS_PAYLOAD = 0x1f0;
	private static final int MAX_FLAGS_PAYLOAD = 0x1ff;
	/**
	 * Payload values fall into disjoint ranges checked in parsePayload: status flags 0x1f0 to
	 * 0x1ff, message start bytes 0x100 to 0x17f, continuation bytes 0x000 to 0x0ff and breaker
	 * events 0x180 to 0x19f; values from 0x1a0 to 0x1ef match none of them and are ignored.
	 */
	private static final int MIN_START_PAYLOAD = 0x100;
	private static final int MAX_START_PAYLOAD = 0x17f;
	private static final int MIN_CONT_PAYLOAD = 0x000;
	private static final int MAX_CONT_PAYLOAD = 0x0ff;
	private static final int MIN_BREAKER_PAYLOAD = 0x180;
	private static final int MAX_BREAKER_PAYLOAD = 0x19f;

	/**
	 * Expected gap in milliseconds between consecutive bytes of one message; accumulateByte
	 * accepts byte n only between n-0.4 and n+0.4 of these intervals after the start byte.
	 */
	private static final long DEF_PKT_INTERVAL = 10000;

	/**
	 * Per-phase readings and running totals. A value of -1 means not known yet or invalid, and the
	 * flush methods report such values as not available.
	 */
	private static class OurPhaseState {
		SubTag tag;
		int last_volts;
		int last_volts_idx0;
		int last_pf;
		int last_watthours;
		long last_watthours_ts;
		double last_watts;
		double total_watthours;
		double total_vahours;
		long watthours_ts;

		public OurPhaseState() {
			last_volts = -1;
			last_volts_idx0 = -1;
			last_pf = -1;
			last_watthours = -1;
			last_watthours_ts = -1;
			last_watts = -1;
			total_watthours = -1;
			total_vahours = -1;
			watthours_ts = 0;
		}
	}

	/**
	 * Per-outlet readings and running totals, with -1 meaning not known or invalid, the same as
	 * for phases.
	 */
	private static class OurOutletState {
		SubTag tag;
		int last_pf;
		int last_watthours;
		int last_cfg;
		long last_watthours_ts;
		double last_watts;
		double total_watthours;
		double total_vahours;
		/**
		 * Watt-hours added by the latest energy message; flushHourData turns it into VA-hours once
		 * the outlet's power factor is known, then sets it back to zero.
		 */
		double last_diff;
		long watthours_ts;

		public OurOutletState() {
			last_pf = -1;
			last_watthours = -1;
			last_cfg = -1;
			last_watthours_ts = -1;
			last_watts = -1;
			total_watthours = -1;
			total_vahours = -1;
			last_diff = 0;
			watthours_ts = 0;
		}
	}

	/**
	 * Per-breaker state; the current is kept in tenths of an amp, so 123 means 12.3 A.
	 */
	private static class OurBreakerState {
		SubTag tag;
		int last_amps_x10;
		boolean last_tripped;
		/**
		 * Set by the first breaker reading or event in a reporting period, so that later readings
		 * in that period do not change last_tripped; flushHourData clears it.
		 */
		boolean was_signalled;
		/**
		 * Set when verification is on and a breaker event disagrees with the known state; the
		 * change is applied only when a second matching event arrives.
		 */
		boolean pending_upd;

		public OurBreakerState() {
			last_amps_x10 = -1;
			last_tripped = false;
			was_signalled = false;
			pending_upd = false;
		}
	}

	/**
	 * Six-byte receive buffer for one reader, with the byte count so far and the start byte's
	 * timestamp, so bytes heard by different readers are never mixed.
	 */
	private static class OurMsgAccum {
		private int accum[];
		private int num_accum;
		private long last_ts;

		public OurMsgAccum() {
			accum = new int[6];
			num_accum = 0;
			last_ts = 0;
		}
	}

	/**
	 * All decoding state for one tag, kept as the tag's state object and created on the first
	 * payload. Each handler takes the running change flag and returns it ORed with its own
	 * attribute changes.
	 */
	private static class OurTagState implements MantisIITag.MantisIITagState {
		/**
		 * Message buffers keyed by reader ID.
		 */
		private HashMap<String, OurMsgAccum> rdraccum;
		/**
		 * The buffer of the message being decoded, which getBits reads; it is the reader's own
		 * array, not a copy.
		 */
		private int accum[];
		private StringBuilder serial_sb;
		private String serial;
		private StringBuilder model_sb;
		private String model;
		private OurPhaseState phasetags[];
		private OurOutletState outtags[];
		private OurBreakerState brktags[];
		/**
		 * True once serial, model and all three tables are known and the sub-tags exist; until
		 * then data messages only track sequence indexes.
		 */
		private boolean initdone;
		/**
		 * Set by phase messages and cleared by flush10MinuteData; newhourly is set by every data
		 * message and cleared by flushHourData.
		 */
		private boolean new10min;
		private boolean newhourly;
		/**
		 * Chosen from the first outlet that reports a line-to-neutral wiring; it decides whether
		 * phase sub-tags are labelled L1-N style or L1-L2 style.
		 */
		private int phase_cfg;
		private static final int PHASE_CFG_NONE = 0;
		private static final int PHASE_CFG_WYE = 1;
		@SuppressWarnings("unused")
		private static final int PHASE_CFG_DELTA = 0;
		/**
		 * Last sequence index seen for each message type; -1 means none, so the first message
		 * after a reset always starts a new sequence.
		 */
		private int last_phase_index;
		private int last_phase_id;
		private int last_outlet_index;
		private int last_breaker_index;
		private int last_outletpf_index;
		/**
		 * Decoded-message count for the current hour; -1 means counting has not begun, so the
		 * first partial hour never gives a loss figure.
		 */
		private int msg_cnt;
		private boolean did_low_batt;
		/**
		 * Counter limits: a raw reading of this size or more is treated as invalid, and smaller
		 * readings wrap modulo this value when differences are taken.
		 */
		private int PHASE_WATTHOURS_MAX = 0x3fffff;
		private int OUTLET_WATTHOURS_MAX = 0xffff;

		/**
		 * Raw field values meaning not available; each is the all-ones value of its field (9 bits
		 * for volts, 7 bits for power factor).
		 */
		private int PHASE_VOLTS_NA = 0x1ff;
		private int PHASE_PF_NA = 0x7f;
		private int OUTLET_PF_NA = 0x7f;

		/**
		 * Starts with empty tables and no current message; msg_cnt is set after the reset so that
		 * counting begins at the first hourly flush.
		 */
		public OurTagState(MantisIITag tag) {
			serial_sb = new StringBuilder();
			model_sb = new StringBuilder();
			resetDeviceConfiguration(tag, false);
			msg_cnt = -1;
			rdraccum = new HashMap<String, OurMsgAccum>();
			accum = null;
		}

		/**
		 * Unlocks and drops every sub-tag so a later configuration can create them again.
		 */
		public void cleanupTag(MantisIITag t) {
			cleanupPhases();
			cleanupOutlets();
			cleanupBreakers();
			initdone = false;
		}

		/**
		 * Each cleanup method unlocks a sub-tag before dropping it, because
		 * initDeviceConfiguration locked it, and clears initdone so no data is applied until the
		 * tables are rebuilt.
		 */
		private void cleanupBreakers() {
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
			initdone = false;
		}

		private void cleanupOutlets() {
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
			initdone = false;
		}

		private void cleanupPhases() {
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
			initdone = false;
			new10min = false;
		}

		/**
		 * Adds one byte to the reader's buffer and, on the sixth byte, checks the message and
		 * decodes it. A start byte restarts the buffer. A byte arriving outside its time window
		 * discards the partial message, and later continuation bytes are dropped until the next
		 * start byte. Returns true only if decoding changed an attribute.
		 */
		public boolean accumulateByte(MantisIITag tag, byte data, long ts,
		    boolean first, MantisIIReader rdr) {
			boolean change = false;

			if (rdr == null)
				return change;
			// Without a reader there is no buffer to use, so the byte is dropped.
			OurMsgAccum a = rdraccum.get(rdr.getID());
			if (a == null) {
				a = new OurMsgAccum();
				rdraccum.put(rdr.getID(), a);
			}
			if (first) {
				a.last_ts = ts;
				a.num_accum = 1;
				a.accum[0] = data & 0xff;
			}
			else {
				// Time since the start byte. For the second byte (num_accum 1) the window is 6000
				// to 14000 ms; for the sixth (num_accum 5) it is 46000 to 54000 ms.
				long last_int = ts - a.last_ts;
				/* Check if timestamp is reasonable */
				if ((last_int > (((10 * a.num_accum) + 4) * DEF_PKT_INTERVAL / 10))
				    || (last_int < (((10 * a.num_accum) - 4) * DEF_PKT_INTERVAL / 10))) {
					a.num_accum = 0;
				}
				else {	/* Reasonable - add */
					// A reset buffer gives a window of -4000 to 4000 ms, so a late byte almost
					// never fits; if one does, it is still refused here.
					if (a.num_accum == 0)	/* No first? */
						return false;
					a.accum[a.num_accum] = data & 0xFF;
					a.num_accum++;
					if (a.num_accum == 6) {	/* Last ? */
						int cnt = 0;
						// Counts the set bits of the 45 data bits, in most-significant-first
						// order, skipping the top three bits of byte 0, which carry the check
						// value.
						for (int bit = 3; bit < 48; bit++)
							if ((a.accum[bit / 8] & (0x80 >> (bit % 8))) != 0)
								cnt++;
						/* Ones count (mod 4) must match the check bits of the first byte */
						if ((cnt % 4) == (a.accum[0] >> 5)) {
							// The start byte was masked to 7 bits, so the check uses two bits (0
							// to 3); they are cleared here so that byte 0 holds only five data
							// bits, 45 bits in all.
							a.accum[0] = a.accum[0] & 0x1F;
							// A message equal to the last one decoded, but held in another
							// reader's buffer, is skipped, so one transmission heard by several
							// readers is processed once. A repeat in the same reader's buffer is
							// always processed.
							if ((accum == a.accum) || (accum == null) ||
							    (!Arrays.equals(accum, a.accum))) {
								accum = a.accum;
								change = processMessage(tag) || change;
							}
						}
						// A buffer is reused only after a new start byte, whether or not the check
						// passed.
						a.num_accum = 0;
					}
				}
			}
			return change;
		}

		/**
		 * Reads a field of the 45-bit message, most significant bit first. Bit 0 is the low bit of
		 * accum[5] and bit 44 is bit 4 of accum[0]. For example, getBits(44, 43) gives the two top
		 * bits. Out-of-range ends are clamped to 0 to 44.
		 */
		private int getBits(int start, int end) {
			int rslt = 0;

			if (start > 44)
				start = 44;
			if (end < 0)
				end = 0;
			for (int i = start; i >= end; i--) {
				rslt <<= 1;
				if ((accum[5 - (i >> 3)] & (1 << (i & 7))) != 0)
					rslt |= 1;
			}
			return rslt;
		}

		private int getBit(int s) {
			return getBits(s, s);
		}

		// Our 3-phase outlet config names
		private static final String[] outletcfg = new String[] { "N/A", "L1-N",
		    "L2-N", "L3-N", "L1-L2", "L2-L3", "L3-L1", "reserved" };

		/**
		 * Drops all learned configuration and sub-tags and nulls the device attributes, so that
		 * serial and model messages must rebuild everything. The message buffers, message count
		 * and partial serial and model text are kept.
		 */
		private boolean resetDeviceConfiguration(MantisIITag tag, boolean change) {
			cleanupPhases();
			cleanupOutlets();
			cleanupBreakers();
			serial = null;
			model = null;
			initdone = false;
			last_phase_index = -1;
			last_phase_id = -1;
			last_outlet_index = -1;
			last_breaker_index = -1;
			last_outletpf_index = -1;
			watthours_ts = 0;
			base_watthours = 0;
			base_vahours = 0;
			phase_cfg = PHASE_CFG_NONE;
			change = updateNull(tag, PDUMODEL_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUSERIAL_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUTRUEPOWER_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUAPPPOWER_ATTRIB_INDEX) || change;
			change = updateNull(tag, PDUPWRFACT_ATTRIB_INDEX) || change;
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
		 * Ends an hourly period: first runs any pending 10-minute phase flush, then, if data
		 * arrived, pushes outlet and breaker values and the message-loss figure. The outlet,
		 * breaker and power-factor indexes are reset here so the next messages of each kind start
		 * a new sequence.
		 */
		private boolean flushHourData(MantisIITag tag, boolean change) {
			change = flush10MinuteData(tag, change);
			if (newhourly == false)
				return change;
			last_outlet_index = -1;
			last_breaker_index = -1;
			last_outletpf_index = -1;
			newhourly = false;
			// Data can arrive before configuration is complete; it is dropped here, but the loss
			// counters are still left to run.
			if (initdone == false)	/* Not ready for output? */
				return change;
			// Volts by outlet wiring code: slots 1 to 3 hold each phase's line-to-neutral volts
			// from the index-0 reading, and slots 4 to 6 hold line-to-line volts of phase i with
			// phase i+1.
			Double volts[] = new Double[8];
			int i;
			/* volts[0] is unused - slot 1+i holds phase i, slot 4+i its phase-to-phase value */
			for (i = 0; i < phasetags.length; i++) {
				volts[1 + i] = (phasetags[i].last_volts_idx0 >= 0) ? Double
				    .valueOf(phasetags[i].last_volts_idx0) : null;
				if ((phasetags.length == 3) &&
				    (phasetags[i].last_volts_idx0 >= 0) &&
				    (phasetags[(i + 1) % 3].last_volts_idx0 >= 0)) {
					// Line-to-line voltage of two phases 120 degrees apart is sqrt(a² + ab + b²);
					// two 230 V phases give sqrt(158700) ≈ 398 V.
					volts[4 + i] = (double) Math
					    .round(Math
					        .sqrt((phasetags[i].last_volts_idx0 * phasetags[i].last_volts_idx0) +
					            (phasetags[i].last_volts_idx0 * phasetags[(i + 1) % 3].last_volts_idx0) +
					            (phasetags[(i + 1) % 3].last_volts_idx0
					                * phasetags[(i + 1) % 3].last_volts_idx0)));
				}
			}
			/* Process each outlet */
			for (i = 0; i < outtags.length; i++) {
				// An outlet's wiring code (1 to 7) picks its voltage slot and label; code 7 maps
				// to an empty slot, so its voltage is not available.
				Double svolts = (outtags[i].last_cfg > 0) ? volts[outtags[i].last_cfg]
				    : null;
				Double struepwr = (outtags[i].last_watts >= 0) ? Double
				    .valueOf(outtags[i].last_watts) : null;
				Double spowfact = (outtags[i].last_pf >= 0) ? Double
				    .valueOf(outtags[i].last_pf) : null;
				Double sapppwr = null;
				Double samps = null;
				String cfg = (outtags[i].last_cfg > 0) ? outletcfg[outtags[i].last_cfg]
				    : null;
				Double wh = (outtags[i].total_watthours >= 0) ? Double
				    .valueOf(outtags[i].total_watthours) : null;
				Long wh_ts = (outtags[i].watthours_ts > 0) ? outtags[i].watthours_ts
				    : null;
				/* Apply total pending VA hours */
				if (outtags[i].last_diff > 0) {
					// VA-hours are Wh × 100 / pf, rounded to 0.1; 50 Wh at pf 80 adds 62.5. With
					// no pf, Wh is used as it is, and a pf of 0 adds nothing.
					double pf = (spowfact != null) ? spowfact.doubleValue() : -1;
					if (pf != 0) {
						if (pf < 0)	/* No pf */
							outtags[i].total_vahours += outtags[i].last_diff;
						else
							outtags[i].total_vahours += 0.1 *
							    Math.round(1000.0 * outtags[i].last_diff / pf);
					}
					outtags[i].last_diff = 0;
				}
				Double vah = (outtags[i].total_vahours >= 0) ? Double
				    .valueOf(outtags[i].total_vahours) : null;
				/* If we have a total power, check for VA value */
				if (struepwr != null) {
					double pf = (spowfact != null) ? spowfact.doubleValue() : -1.0;
					// Apparent power is W × 100 / pf, rounded: 400 W at pf 80 gives 500 VA. A pf
					// outside 1 to 100 that is not 0 falls back to the true power.
					if ((pf > 0) && (pf <= 100))
						sapppwr = (double) Math.round(struepwr.doubleValue() * 100
						    / spowfact.doubleValue());
					else if (pf == 0)
						sapppwr = null;
					else
						sapppwr = struepwr;
					/* If we have current volts, generate line current */
					if ((sapppwr != null) && (svolts != null)) {
						// Current is VA / V rounded to 0.1 A: 500 VA at 230 V gives 2.2 A.
						samps = 0.1 * Math.round((sapppwr.doubleValue() * 10) /
						    svolts.doubleValue());
					}
				}
				// Each value not known is sent as the sub-type's not-available marker, not as
				// null.
				PduOutletTagSubType
				    .updateTag(outtags[i].tag, (svolts != null) ? svolts
				        : PduOutletTagSubType.VALUE_NA, (struepwr != null) ? struepwr
				        : PduOutletTagSubType.VALUE_NA,
				        (spowfact != null) ? spowfact : PduOutletTagSubType.VALUE_NA,
				        (sapppwr != null) ? sapppwr : PduOutletTagSubType.VALUE_NA,
				        (samps != null) ? samps : PduOutletTagSubType.VALUE_NA, cfg,
				        (wh != null) ? wh : PduOutletTagSubType.VALUE_NA,
				        (wh_ts != null) ? wh_ts : PduOutletTagSubType.TS_VALUE_NA,
				        (vah != null) ? vah : PduOutletTagSubType.VALUE_NA);
			}
			/* Process each breaker */
			for (i = 0; i < brktags.length; i++) {
				Double amps = (brktags[i].last_amps_x10 >= 0) ? Double
				    .valueOf(brktags[i].last_amps_x10 / 10.0)
				    : PduBreakerTagSubType.VALUE_NA;
				// Trip state is reported only if a breaker reading or event arrived this period;
				// otherwise null is passed.
				Boolean tripped = (brktags[i].was_signalled) ? brktags[i].last_tripped
				    : null;
				PduBreakerTagSubType.updateTag(brktags[i].tag, amps, tripped);
				/* Reset signalled state for the next period */
				brktags[i].was_signalled = false;
			}
			/* Update message loss */
			if (msg_cnt >= 0) {
				// Loss percentage against an expected hourly message count of 60, or 51 if low
				// battery was flagged this hour: 30 messages give 50%, and more than expected are
				// clamped to 0%.
				double v;
				if (did_low_batt)
					v = Math.round(100.0 - (msg_cnt / 0.51));
				else
					v = Math.round(100.0 - (msg_cnt / 0.60));
				if (v < 0)
					v = 0;
				change = updateDouble(tag, PDUMSGLOSS_ATTRIB_INDEX, v) || change;
			}
			// Starts a new counting hour. This also turns counting on after the first flush
			// following creation.
			msg_cnt = 0;
			did_low_batt = false;
			return change;
		}

		/* Base watthour and start time values */
		long watthours_ts;
		/**
		 * Total energy at the first valid reading, which later totals are reported relative to,
		 * together with the wall-clock time that baseline was taken.
		 */
		double base_watthours;
		double base_vahours;

		/**
		 * Pushes each phase's volts, power, power factor and energy to its sub-tag, and writes the
		 * sums over all phases to the base attributes. It does nothing unless a phase message
		 * arrived since the last call.
		 */
		private boolean flush10MinuteData(MantisIITag tag, boolean change) {
			if (new10min == false)
				return change;
			new10min = false;
			if (initdone == false)
				return change;
			double tot_tp = 0;
			double tot_ap = 0;
			double tot_wh = 0;
			double tot_vah = 0;

			for (int i = 0; i < phasetags.length; i++) {
				Double vn = (phasetags[i].last_volts >= 0) ? Double
				    .valueOf(phasetags[i].last_volts) : null;
				Double vp = null;
				Double pf = (phasetags[i].last_pf >= 0) ? Double
				    .valueOf(phasetags[i].last_pf) : null;
				Double tp = (phasetags[i].last_watts >= 0) ? Double
				    .valueOf(phasetags[i].last_watts) : null;
				Double ap = null;
				Double amps = null;
				Double wh = (phasetags[i].total_watthours >= 0) ? Double
				    .valueOf(phasetags[i].total_watthours) : null;
				Long wh_ts = (phasetags[i].watthours_ts > 0) ? phasetags[i].watthours_ts
				    : null;
				Double vah = (phasetags[i].total_vahours >= 0) ? Double
				    .valueOf(phasetags[i].total_vahours) : null;
				// Phase labels use the line-to-neutral names once a WYE wiring is seen, and the
				// line-to-line names while no wiring has been chosen.
				String cfg = null;
				if (phase_cfg == PHASE_CFG_WYE)
					cfg = outletcfg[1 + i];
				else if (phase_cfg == PHASE_CFG_NONE)
					cfg = outletcfg[4 + i];
				/* If we have a total power, check for VA value */
				if (tp != null) {
					double fact = (pf != null) ? pf.doubleValue() : -1.0;
					if ((fact > 0) && (fact <= 100))
						ap = (double) Math.round(tp.doubleValue() * 100 /
						    pf.doubleValue());
					else if (fact == 0)
						ap = null;
					else
						ap = tp;
					/* If we have current volts, generate line current */
					if ((ap != null) && (vn != null)) {
						double val;
						// For example, 500 VA on 230 V gives 21.7, which rounds to 22, and 0.1 ×
						// 22 = 2.2 A.
						val = (ap.doubleValue() * 10) / vn.doubleValue();
						val = 0.1 * Math.round(val);
						amps = Double.valueOf(val);
					}
				}
				/* If we have last volts, compute phase-to-phase */
				if ((phasetags.length == 3) && (vn != null) &&
				    (phasetags[(i + 1) % 3].last_volts >= 0)) {
					// Uses the latest volts, unlike flushHourData, which uses the index-0 reading;
					// same formula, e.g. 230 V and 230 V give 398 V.
					vp = (double) Math.round(Math
					    .sqrt((phasetags[i].last_volts * phasetags[i].last_volts) +
					        (phasetags[i].last_volts * phasetags[(i + 1) % 3].last_volts) +
					        (phasetags[(i + 1) % 3].last_volts
					            * phasetags[(i + 1) % 3].last_volts)));
				}
				PduPhaseTagSubType
				    .updateTag(phasetags[i].tag, (vn != null) ? vn
				        : PduPhaseTagSubType.VALUE_NA,
				        (vp != null) ? vp : PduPhaseTagSubType.VALUE_NA,
				        (tp != null) ? tp : PduPhaseTagSubType.VALUE_NA,
				        (pf != null) ? pf : PduPhaseTagSubType.VALUE_NA,
				        (ap != null) ? ap : PduPhaseTagSubType.VALUE_NA,
				        (amps != null) ? amps : PduPhaseTagSubType.VALUE_NA,
				        (wh != null) ? wh : PduPhaseTagSubType.VALUE_NA,
				        (wh_ts != null) ? wh_ts : PduPhaseTagSubType.TS_VALUE_NA,
				        (vah != null) ? vah : PduPhaseTagSubType.VALUE_NA, cfg);
				/* If total power is valid, accumulate total */
				if (tp != null) {	/* TP valid */
					// Each total is -1 as soon as one phase lacks that value, and the >= 0 guard
					// keeps it at -1, so a total is reported only when every phase has the value.
					if (tot_tp >= 0)
						tot_tp += tp;
				}
				else	/* TP invalid */
					tot_tp = -1.0;
				/* If apparent power is valid, accumulate */
				if (ap != null) {	/* AP valid */
					if (tot_ap >= 0)
						tot_ap += ap;
				}
				else	/* AP invalid */
					tot_ap = -1.0;
				/* If watt hours are valid, accumulate */
				if (wh != null) {
					if (tot_wh >= 0)
						tot_wh += wh;
				}
				else	/* Watt hours invalid */
					tot_wh = -1.0;
				/* If VA hours valid, accumulate */
				if (vah != null) {
					if (tot_vah >= 0)
						tot_vah += vah;
				}
				else	/* VA hours invalid */
					tot_vah = -1.0;
			}
			// Attribute indexes paired by position with vals below; slot 4 holds the baseline time
			// as a Long, and the others hold Doubles or null.
			int idx[] = new int[] { PDUTRUEPOWER_ATTRIB_INDEX,
			    PDUAPPPOWER_ATTRIB_INDEX, PDUWATTHOURS_ATTRIB_INDEX,
			    PDUAPPPWRHOURS_ATTRIB_INDEX, PDUWATTHOURSTS_ATTRIB_INDEX,
			    PDUPWRFACT_ATTRIB_INDEX };
			Object vals[] = new Object[6];
			vals[0] = (tot_tp >= 0) ? Double.valueOf(tot_tp) : null;
			vals[1] = (tot_ap >= 0) ? Double.valueOf(tot_ap) : null;
			vals[2] = null;
			vals[3] = null;
			vals[4] = null;
			// Overall power factor is 100 × W / VA over all phases, rounded and clamped to 0 to
			// 100: 900 W over 1000 VA gives 90.
			if ((tot_ap > 0) && (tot_tp >= 0)) {
				double pf = Math.round(100.0 * tot_tp / tot_ap);
				if (pf < 0)
					pf = 0;
				if (pf > 100)
					pf = 100;
				vals[5] = pf;
			}
			else	/* Power factor invalid */
				vals[5] = null;
			if (tot_wh >= 0) {	/* Watt hours valid */
				// The first valid total sets the baseline, so totals start at 0: 5000 Wh is
				// reported as 0, then a later 5250 Wh is reported as 250.
				if (watthours_ts == 0) {	/* If first value */
					watthours_ts = System.currentTimeMillis();
					base_watthours = tot_wh;
					if (tot_vah >= 0)
						base_vahours = tot_vah;
					else
						base_vahours = 0;
				}
				vals[2] = tot_wh - base_watthours;
				vals[4] = watthours_ts;
				if (tot_vah >= 0)
					vals[3] = tot_vah - base_vahours;
			}
			else {	/* Total watt hours not valid */
				// Any invalid total discards the baseline, so the next valid total starts a new
				// one at 0 with a new time.
				watthours_ts = 0;
				base_watthours = 0;
				base_vahours = 0;
				vals[2] = null;
				vals[3] = null;
				vals[4] = null;
			}
			/* Update all values */
			for (int i = 0; i < vals.length; i++) {
				// Dispatches on the stored type, so the Long time goes through updateLong and the
				// Doubles through updateDouble.
				if (vals[i] == null)
					change = updateNull(tag, idx[i]) || change;
				else if (vals[i] instanceof Double)
					change = updateDouble(tag, idx[i], (Double) vals[i]) || change;
				else
					change = updateLong(tag, idx[i], (Long) vals[i]) || change;
			}
			return change;
		}

		/**
		 * Runs once, after both serial and model messages are complete: it marks a single
		 * connected tower and finds or creates one locked sub-tag for each outlet, phase and
		 * breaker. All sub-tags get feed set 1 and tower 1.
		 */
		private boolean initDeviceConfiguration(MantisIITag tag, boolean change) {
			if (initdone)
				return change;
			if ((model == null) || (serial == null) || (outtags == null) ||
			    (phasetags == null) || (brktags == null))
				return change;
			/* Single tower, marked as connected */
			change = updateLong(tag, PDUTOWERCOUNT_ATTRIB_INDEX, 1L) || change;
			// The disconnected-tower list is written as empty, with verification off.
			change = updateBoolean(tag, PDUTOWERDISCONNECT_ATTRIB_INDEX, false) || change;
			change = updateLongListVerify(tag, PDUDISCONNECTEDTOWERS_ATTRIB_INDEX,
			    new ArrayList<Long>(), false) || change;
			Long feedsetid = Long.valueOf(1);
			Long towerid = Long.valueOf(1);
			/* Create/update sub-tags for each outlet */
			TagSubGroup tg = (TagSubGroup) tag.getTagGroup().getSubGroup(
			    "pduOutlet");
			int i = 0;
			for (i = 0; i < outtags.length; i++) {
				// Sub-tag names are 1-based and zero-padded (outlet01, outlet02 ...), so the same
				// outlet maps to the same sub-tag across resets.
				outtags[i].tag = SubTag.findOrCreateTag(tg, tag, String
				    .format("outlet%02d", i + 1), false, new int[] {
				    PduOutletTagSubType.PDUFEEDSETID_INDEX,
				    PduOutletTagSubType.PDUTOWERID_INDEX }, new Object[] {
				    feedsetid, towerid });
				/* Lock the tags so we don't lose them */
				outtags[i].tag.lockUnlockTag(true);
			}
			/* Create/update sub-tags for each phase */
			tg = (TagSubGroup) tag.getTagGroup().getSubGroup("pduPhase");
			for (i = 0; i < phasetags.length; i++) {
				phasetags[i].tag = SubTag.findOrCreateTag(tg, tag, String.format(
				    "phase%d", i + 1), false, new int[] {
				    PduPhaseTagSubType.PDUFEEDSETID_INDEX,
				    PduPhaseTagSubType.PDUTOWERID_INDEX }, new Object[] {
				    feedsetid, towerid });
				/* Lock the tags so we don't lose them */
				phasetags[i].tag.lockUnlockTag(true);
			}
			/* Create/update sub-tags for each breaker */
			tg = (TagSubGroup) tag.getTagGroup().getSubGroup("pduBreaker");
			for (i = 0; i < brktags.length; i++) {
				brktags[i].tag = SubTag.findOrCreateTag(tg, tag, String.format(
				    "breaker%02d", i + 1), false, new int[] {
				    PduBreakerTagSubType.PDUFEEDSETID_INDEX,
				    PduBreakerTagSubType.PDUTOWERID_INDEX }, new Object[] {
				    feedsetid, towerid });
				/* Lock the tags so we don't lose them */
				brktags[i].tag.lockUnlockTag(true);
			}
			initdone = true;
			return change;
		}

		/**
		 * Applies one phase's volts, power factor and energy counter. The sequence index and phase
		 * number decide first whether an earlier period is complete: a return to index 0 or a
		 * lower index ends the hour, while a new index, or a repeat of a phase already seen under
		 * the same index, ends a 10-minute period.
		 */
		private boolean handlePerPhaseMessage(MantisIITag tag, boolean change,
		    int phase, int index, int volts, int pf, int watthours) {
			if (phasetags == null)
				return change;
			if (phase >= phasetags.length)
				return change;
			/* Index back to 0 or decreased: hour is complete */
			if ((last_phase_index != 0) && (index == 0))
				change = flushHourData(tag, change);
			else if (last_phase_index > index)
				change = flushHourData(tag, change);
			else if (last_phase_index != index)
				change = flush10MinuteData(tag, change);
			/* Same index, phase not increasing */
			else if (last_phase_id >= phase)
				change = flush10MinuteData(tag, change);
			// Indexes are recorded even before configuration is complete, so the flush logic is
			// correct on the first message afterwards.
			last_phase_index = index;
			last_phase_id = phase;
			if (initdone == false)	/* Not ready? */
				return change;
			if (volts == PHASE_VOLTS_NA)
				volts = -1;
			phasetags[phase].last_volts = volts;
			// The index-0 reading is kept separately for the hourly outlet voltages; until one
			// arrives, the first reading is used instead.
			if (index == 0)
				phasetags[phase].last_volts_idx0 = volts;
			else if (phasetags[phase].last_volts_idx0 < 0)
				phasetags[phase].last_volts_idx0 = volts;
			if (pf == PHASE_PF_NA)
				pf = -1;
			phasetags[phase].last_pf = pf;
			/* Compute incremental watts timestamp */
			long ts = System.currentTimeMillis();
			int diff = 0;
			// Watts come from the counter change over the wall-clock time since the last reading.
			// The change is taken modulo the maximum to cope with wraparound: 4194288 followed by
			// 16 gives (16 + 4194303 - 4194288) % 4194303 = 31 Wh.
			if (watthours < PHASE_WATTHOURS_MAX) {	/* Valid number? */
				/* If we've seen this phase before */
				if (phasetags[phase].last_watthours >= 0) {
					long elapsed = ts - phasetags[phase].last_watthours_ts;
					// A clock that has not moved forward is treated as a 10-minute gap, which
					// avoids dividing by zero.
					if (elapsed <= 0)
						elapsed = 10 * 60 * 1000;
					diff = (watthours + PHASE_WATTHOURS_MAX -
					    phasetags[phase].last_watthours) % PHASE_WATTHOURS_MAX;
					// Wh over elapsed ms times 3,600,000 gives W: 50 Wh over 600,000 ms gives 300
					// W.
					phasetags[phase].last_watts = Math.round((diff * 3600000.0)
					    / elapsed);
				}
				phasetags[phase].last_watthours = watthours;
				phasetags[phase].last_watthours_ts = ts;
				// The first valid reading only sets the baseline, with totals at zero; energy is
				// added from the second reading on.
				if (phasetags[phase].total_watthours < 0) {
					phasetags[phase].total_watthours = 0;
					phasetags[phase].total_vahours = 0;
					phasetags[phase].watthours_ts = ts;
				}
				else {
					phasetags[phase].total_watthours += diff;
					// Same VA-hour conversion as for outlets: Wh × 100 / pf rounded to 0.1, Wh
					// unchanged with no pf, nothing added at pf 0.
					if (pf != 0) {
						if (pf < 0)	/* No pf */
							phasetags[phase].total_vahours += diff;
						else
							phasetags[phase].total_vahours += 0.1 *
							    Math.round(1000.0 * diff / pf);
					}
				}
			}
			else {	/* Not valid */
				// An invalid counter drops the totals and their start time, so counting starts
				// again from zero at the next valid reading.
				phasetags[phase].last_watthours = -1;
				phasetags[phase].last_watthours_ts = -1;
				phasetags[phase].last_watts = -1;
				phasetags[phase].total_watthours = -1;
				phasetags[phase].total_vahours = -1;
				phasetags[phase].watthours_ts = 0;
			}
			newhourly = true;
			new10min = true;
			return change;
		}

		private boolean handlePDUSerialMessage(MantisIITag tag, boolean change) {
			// Serial text comes in blocks: bits 38-37 give the block number (0 to 3), bit 36 marks
			// the last block, and each 6-bit group is a character offset by 32 from a space. Each
			// block carries five characters, plus a sixth if it is not the last block.
			int idx = getBits(38, 37);
			int i;
			/* grow serial # to be long enough */
			if (serial_sb.length() < (idx + 1) * 6)
				serial_sb.setLength((idx + 1) * 6);
			/* Scan 6 bits per character */
			for (i = 0; i < 5; i++)
				serial_sb.setCharAt((6 * idx) + i, (char) (32 + getBits(35 - (i * 6),
				    30 - (i * 6))));
			/* Check for last block */
			if (getBit(36) != 0) {
				// The last block carries no sixth character, so the unused slot is cut off. Slots
				// still holding the NUL padding from setLength show that a block was missed.
				serial_sb.setLength(serial_sb.length() - 1);
				/* If no nuls, good serial number */
				if (serial_sb.indexOf("\0") < 0) {
					String newserial = serial_sb.toString().trim();
					// A different serial means a different device, so the whole configuration is
					// reset, which also clears the model, before the new serial is stored.
					if ((serial != null) && (!serial.equals(newserial))) {
						change = resetDeviceConfiguration(tag, change);
						serial = newserial;
					}
					else if (serial == null)
						serial = newserial;
					change = updateString(tag, PDUSERIAL_ATTRIB_INDEX, serial) || change;
					List<String> sn_lst = new ArrayList<String>();
					sn_lst.add(serial);
					change = updateStringList(tag, PDUSERIALLIST_ATTRIB_INDEX, sn_lst) ||
					    change;
					// The text is cleared only after a complete serial; a partial one is kept
					// until the missing blocks arrive.
					serial_sb.setLength(0);
				}
				/* Get outlet count and build table if needed */
				int nout = getBits(5, 0);
				// The last serial block carries the outlet count in bits 5-0, even when the text
				// was incomplete; a change in count rebuilds everything.
				if ((outtags != null) && (outtags.length != nout))
					change = resetDeviceConfiguration(tag, change);
				if (outtags == null) {
					TagSubGroup tg = (TagSubGroup) tag.getTagGroup().getSubGroup(
					    "pduOutlet");
					outtags = new OurOutletState[nout];
					for (i = 0; i < outtags.length; i++)
						outtags[i] = new OurOutletState();
				}
				// Creates the sub-tags only if the model message has also supplied the phase and
				// breaker tables.
				change = initDeviceConfiguration(tag, change);
			}
			else	/* Not last block: get sixth character and continue */
				serial_sb.setCharAt((6 * idx) + 5, (char) (32 + getBits(5, 0)));
			return change;
		}

		/**
		 * Same block layout as the serial message, building the model text. Its last block gives
		 * the phase count in bits 1-0 and the breaker count in bits 5-2, and a change in either
		 * count resets the device configuration.
		 */
		private boolean handlePDUModelMessage(MantisIITag tag, boolean change) {
			int idx = getBits(38, 37);
			int i;
			/* grow model to be long enough */
			if (model_sb.length() < (idx + 1) * 6)
				model_sb.setLength((idx + 1) * 6);
			/* Scan 6 bits per character */
			for (i = 0; i < 5; i++)
				model_sb.setCharAt((6 * idx) + i, (char) (32 + getBits(35 - (i * 6),
				    30 - (i * 6))));
			/* Check for last block */
			if (getBit(36) != 0) {
				model_sb.setLength(model_sb.length() - 1);
				/* If no nuls, good model value */
				if (model_sb.indexOf("\0") < 0) {
					String nmodel = model_sb.toString().trim();
					if ((model != null) && (!model.equals(nmodel))) {
						change = resetDeviceConfiguration(tag, change);
						model = nmodel;
					}
					else if (model == null)
						model = nmodel;
					change = updateString(tag, PDUMODEL_ATTRIB_INDEX, model) || change;
					List<String> mn_lst = new ArrayList<String>();
					mn_lst.add(model);
					change = updateStringList(tag, PDUMODELLIST_ATTRIB_INDEX, mn_lst) ||
					    change;
					model_sb.setLength(0);
				}
				/* Get phase count and build table if needed */
				int nphases = getBits(1, 0);
				int nbreak = getBits(5, 2);
				if ((phasetags != null) && (phasetags.length != nphases))
					change = resetDeviceConfiguration(tag, change);
				if (phasetags == null) {
					phasetags = new OurPhaseState[nphases];
					for (i = 0; i < phasetags.length; i++)
						phasetags[i] = new OurPhaseState();
				}
				if ((brktags != null) && (brktags.length != nbreak))
					change = resetDeviceConfiguration(tag, change);
				if (brktags == null) {
					brktags = new OurBreakerState[nbreak];
					for (i = 0; i < brktags.length; i++)
						brktags[i] = new OurBreakerState();
				}
				change = initDeviceConfiguration(tag, change);
			}
			else	/* Not last block: get sixth character and continue */
				model_sb.setCharAt((6 * idx) + 5, (char) (32 + getBits(5, 0)));
			return change;
		}

		/**
		 * Applies energy counters for the outlet pair 2*oindex and 2*oindex+1. A lower pair index
		 * than the last one ends the hour. Unlike the power-factor and breaker handlers, a repeat
		 * of the same index does not.
		 */
		private boolean handlePerOutletPowerUseMessage(MantisIITag tag,
		    boolean change, int oindex, int cfg0, int watthours0, int cfg1,
		    int watthours1) {
			if (oindex < last_outlet_index)
				change = flushHourData(tag, change);
			last_outlet_index = oindex;
			if (initdone == false)	/* Not ready for data? */
				return change;
			long ts = System.currentTimeMillis();
			/* Update current config and computed watthours values */
			for (int i = 2 * oindex; i < (2 * oindex) + 2; i++) {
				// Even outlets take the first wiring code and counter, odd outlets the second;
				// outlets beyond the table, or with wiring code 0, are skipped.
				int cfg, wh;
				if ((i & 1) == 0) {
					cfg = cfg0;
					wh = watthours0;
				}
				else {
					cfg = cfg1;
					wh = watthours1;
				}
				if ((i < outtags.length) && (cfg != 0)) {
					outtags[i].last_cfg = cfg;
					// The first outlet with a line-to-neutral code (1 to 3) switches the phase
					// labels to WYE; once WYE is set, later outlets cannot change it.
					if ((phase_cfg == PHASE_CFG_NONE) && (cfg > 0)) {
						switch (outtags[i].last_cfg) {
							case 1:
							case 2:
							case 3:
								phase_cfg = PHASE_CFG_WYE;
								break;
							case 4:
							case 5:
							case 6:
								phase_cfg = PHASE_CFG_NONE;
								break;
							default:
								break;
						}
					}
					int diff = 0;
					// Same wraparound difference as for phases, but with a 16-bit counter: 65530
					// followed by 10 gives (10 + 65535 - 65530) % 65535 = 15 Wh.
					if (wh < OUTLET_WATTHOURS_MAX) {	/* Valid number? */
						/* If we've seen this outlet before */
						if (outtags[i].last_watthours >= 0) {
							long elapsed = ts - outtags[i].last_watthours_ts;
							// A clock that has not moved forward is treated as a one-hour gap for
							// outlets.
							if (elapsed <= 0)
								elapsed = 60 * 60 * 1000;
							diff = (wh + OUTLET_WATTHOURS_MAX -
							    outtags[i].last_watthours) % OUTLET_WATTHOURS_MAX;
							outtags[i].last_watts = Math.round((diff * 3600000.0)
							    / elapsed);
						}
						outtags[i].last_watthours = wh;
						outtags[i].last_watthours_ts = ts;
						if (outtags[i].total_watthours < 0) {
							outtags[i].total_watthours = 0;
							outtags[i].total_vahours = 0;
							outtags[i].watthours_ts = ts;
							outtags[i].last_diff = 0;
						}
						else {
							outtags[i].total_watthours += diff;
							// VA-hours need the outlet's power factor, which may arrive in a later
							// message, so the difference is kept and converted in flushHourData.
							outtags[i].last_diff = diff;
						}
					}
					else {	/* Not valid */
						outtags[i].last_watthours = -1;
						outtags[i].last_watthours_ts = -1;
						outtags[i].last_watts = -1;
						outtags[i].total_watthours = -1;
						outtags[i].total_vahours = -1;
						outtags[i].last_diff = 0;
						outtags[i].watthours_ts = 0;
					}
				}
			}
			newhourly = true;
			return change;
		}

		private boolean handlePerOutletPowerFactorMessage(MantisIITag tag,
		    boolean change) {
			// Bits 38-35 give the group: group g covers outlets 5g to 5g+4, with a 7-bit power
			// factor each from bit 34 down. A repeat or lower group number ends the hour.
			int ol = getBits(38, 35);
			if (ol <= last_outletpf_index)
				change = flushHourData(tag, change);
			last_outletpf_index = ol;
			if (initdone == false)
				return change;
			for (int i = 0; i < 5; i++) {
				int ol_id = (5 * ol) + i;
				if (ol_id < outtags.length) {
					int pf = getBits(34 - (i * 7), 28 - (i * 7));
					if (pf == OUTLET_PF_NA)
						pf = -1;
					outtags[ol_id].last_pf = pf;
				}
			}
			newhourly = true;
			return change;
		}

		private boolean handlePerBreakerMessage(MantisIITag tag, boolean change) {
			// Bits 41-40 give the group: group g covers breakers 5g to 5g+4, with an 8-bit current
			// in tenths of an amp each from bit 39 down. A repeat or lower group number ends the
			// hour.
			int ol = getBits(41, 40);
			if (ol <= last_breaker_index)
				change = flushHourData(tag, change);
			last_breaker_index = ol;
			if (initdone == false)
				return change;
			for (int i = 0; i < 5; i++) {
				int idx = (5 * ol) + i;
				if (idx < brktags.length) {
					int cur = getBits(39 - (i * 8), 32 - (i * 8));
					// A raw 255 marks a tripped breaker, and its current is recorded as 0.
					if (cur == 255) {	/* Tripped */
						brktags[idx].last_amps_x10 = 0;
						// Only the first reading in a period sets the trip state, so a trip seen
						// earlier in the period is not cleared by a later normal reading.
						if (brktags[idx].was_signalled == false) {
							brktags[idx].last_tripped = true;
							brktags[idx].was_signalled = true;
						}
					}
					else {
						brktags[idx].last_amps_x10 = cur;
						if (brktags[idx].was_signalled == false) {
							brktags[idx].last_tripped = false;
							brktags[idx].was_signalled = true;
						}
					}
				}
			}
			newhourly = true;
			return change;
		}

		/**
		 * Decodes one checked 45-bit message by its top bits, in this order: 11 per-phase, 00010
		 * serial or model (bit 39 chooses), 01 outlet energy, 001001 outlet power factor, 100
		 * breaker currents. Anything else is logged as unknown. Every message is logged together
		 * with its kind.
		 */
		private boolean processMessage(MantisIITag tag) {
			boolean change = false;
			String mtype = null;
			/* Update message count, if active */
			if (msg_cnt >= 0)
				msg_cnt++;
			/* See if per-phase volts */
			if (getBits(44, 43) == 3) {
				int ph = getBits(42, 41);
				// Phase numbers 1 to 3 map to table slots 0 to 2; phase 0 is logged but not
				// applied.
				if (ph != 0)
					change = handlePerPhaseMessage(tag, change, ph - 1, getBits(40, 38),
					    getBits(37, 29), getBits(28, 22), getBits(21, 0));
				mtype = "per-phase-volts:" + ph;
			}
			/* PDU serial/model info */
			else if (getBits(44, 40) == 2) {
				if (getBit(39) == 0) {
					change = handlePDUSerialMessage(tag, change);
					mtype = "serial-" + getBits(38, 37);
				}
				else {
					change = handlePDUModelMessage(tag, change);
					mtype = "model-" + getBits(38, 37);
				}
			}
			else if (getBits(44, 43) == 1) {
				// Field layout: pair index 42-38, wiring codes 37-35 and 34-32, then two 16-bit
				// counters 31-16 and 15-0.
				change = handlePerOutletPowerUseMessage(tag, change, getBits(42, 38),
				    getBits(37, 35), getBits(31, 16), getBits(34, 32), getBits(15, 0));
				mtype = "per-outlet-energy:" + getBits(42, 38);
			}
			else if (getBits(44, 39) == 9) {
				change = handlePerOutletPowerFactorMessage(tag, change);
				mtype = "per-outlet-pf:" + getBits(38, 35);
			}
			else if (getBits(44, 42) == 4) {
				change = handlePerBreakerMessage(tag, change);
				mtype = "per-breaker:" + getBits(41, 40);
			}
			else
				mtype = "unknown";
			RangerServer.logPDUTagMessage(tag.getTagGUID(), accum, -1, false, mtype);
			return change;
		}

		/**
		 * Handles a direct breaker trip or reset event. A state that matches the current one
		 * clears any pending change. With verification on, a differing state must arrive twice in
		 * a row before it is applied. Once applied, the sub-tag is updated at once with no current
		 * value.
		 */
		public boolean handleBreaker(MantisIITag tag, boolean trip, int brkidx,
		    boolean change, boolean verify) {
			// The event is logged even when the breaker tables are not built yet or the index is
			// out of range.
			RangerServer.logPDUTagMessage(tag.getTagGUID(), null, brkidx, trip);
			if (brktags == null)
				return change;
			if (brkidx < brktags.length) {
				if (brktags[brkidx].last_tripped == trip)
					brktags[brkidx].pending_upd = false;
				else if (verify && (!brktags[brkidx].pending_upd)) {
					brktags[brkidx].pending_upd = true;
				}
				else {
					brktags[brkidx].last_tripped = trip;
					brktags[brkidx].was_signalled = true;
					PduBreakerTagSubType.updateTag(brktags[brkidx].tag, null, trip);
					brktags[brkidx].pending_upd = false;
					change = true;
				}
			}
			return change;
		}
	}

	public MantisIITagType04L() {
		// Registers the treatment code with the base type, then the attribute names, labels and
		// defaults, which must stay the same length and order.
		super(0x04, 'L', 0);
		setLabel("RF Code Mantis II Tag - Treatment 04L");
		setTagAttributes(TAGATTRIBS);
		setTagAttributeLabels(TAGATTRIBLABS);
		setTagAttributeDefaultValues(TAGDEFATTRIBS);
		setID(TAGTYPEID);
	}

	/**
	 * Entry point for each payload a reader reports for this tag. It creates the decoding state on
	 * first use and then sorts the payload into the ranges listed at the payload constants. Any
	 * data or breaker payload marks the PDU as connected again.
	 */
	@Override
	public boolean parsePayload(int cur_payload, long cur_timestamp,
	    int payloads[], long payloadtimes[], MantisIITag tag, MantisIIReader rdr) {
		boolean change = false;
		boolean verify = false;
		// Verification is per reader and per tag, and it applies to both flag updates and breaker
		// events.
		if (rdr != null)
			verify = rdr.isEnhPayloadVerifyActive(tag);
		OurTagState ts = (OurTagState) tag.getTagState();
		if (ts == null) {	/* Need to initialize */
			ts = new OurTagState(tag);
			tag.setTagState(ts);
			change = true;
		}
		if ((cur_payload >= MIN_FLAGS_PAYLOAD)
		    && (cur_payload <= MAX_FLAGS_PAYLOAD)) {
			// In a flags payload, bit value 2 is the low-battery flag and bit value 1 is the
			// PDU-disconnect flag. Verification is passed only when a flag is being set, so
			// clearing takes effect at once.
			boolean v = (cur_payload & 2) != 0;
			change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) ||
			    change;
			// Marks the hour as low-battery, which lowers the expected message count used for the
			// loss figure.
			if ((cur_payload & 2) != 0)
				ts.did_low_batt = true;
			v = (cur_payload & 1) != 0;
			boolean dchg = updateBooleanVerify(tag, PDUDISCONNECT_ATTRIB_INDEX, v,
			    verify && v);
			change = change || dchg;
			// A disconnect that just became set drops all configuration and sub-tags, so the
			// device is learned again once it reconnects.
			if (v && dchg)
				change = ts.resetDeviceConfiguration(tag, change);
		}
		else if ((cur_payload >= MIN_START_PAYLOAD)
		    && (cur_payload <= MAX_START_PAYLOAD)) {	/* Start byte? */
			// Start bytes keep only their low 7 bits; the top two of these carry the check value.
			change = ts.accumulateByte(tag, (byte) (cur_payload & 0x7F),
			    cur_timestamp, true, rdr) || change;
			change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change;
		}
		/* Continuation-byte? */
		else if ((cur_payload >= MIN_CONT_PAYLOAD)
		    && (cur_payload <= MAX_CONT_PAYLOAD)) {
			change = ts.accumulateByte(tag, (byte) (cur_payload & 0xFF),
			    cur_timestamp, false, rdr) || change;
			change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change;
		}
		/* Breaker info */
		else if ((cur_payload >= MIN_BREAKER_PAYLOAD)
		    && (cur_payload <= MAX_BREAKER_PAYLOAD)) {
			// Bit value 0x10 gives the trip state and the low four bits the breaker index, so
			// direct events can reach only breakers 0 to 15.
			change = ts.handleBreaker(tag, (cur_payload & 0x10) != 0,
			    cur_payload & 0x0f, change, verify);
			change = updateBoolean(tag, PDUDISCONNECT_ATTRIB_INDEX, false) || change;
		}
		return change;
	}

	/**
	 * Tells the reader layer that this treatment needs verbose beacons.
	 */
	@Override
	public boolean verboseBeaconsRequired() {
		return true;
	}

	@Override
	public String[] getSubTypes() {
		return SUBTYPES;
	}

	/**
	 * Enables the per-reader verification checked at the start of parsePayload.
	 */
	@Override
	public boolean isEnhPayloadVerifySupported() {
		return true;
	}
}
