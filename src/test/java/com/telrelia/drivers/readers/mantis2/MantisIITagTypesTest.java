package com.telrelia.drivers.readers.mantis2;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.ranger.RangerProcessor;
import com.telrelia.ranger.RangerServer;
import com.telrelia.ranger.TestReaderStub;
import com.telrelia.ranger.TestServer;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tag types decoding what a reader stand-in sends. Payloads whose meaning rests on the time
 * between them (sensor averages, PDU messages of six payloads ten seconds apart) are given to
 * the tag the reader made, as the reader gives them, with their receive times.
 */
public class MantisIITagTypesTest {
    private static TestReaderStub stub;
    private static TestServer.Client c;
    private static MantisIIReader rdr;

    @BeforeClass
    public static void start() throws Exception {
        stub = new TestReaderStub();
        File dir = TestServer.newDataDir();
        TestServer.writeEntity(dir, "groups", "ire", "type", "mantis02E", "groupcode", "IRTAGE");
        TestServer.writeEntity(dir, "groups", "iru", "type", "mantis04U", "groupcode", "IRTAGU");
        TestServer.writeEntity(dir, "groups", "press", "type", "mantis04P", "groupcode", "PRESSP");
        TestServer.writeEntity(dir, "groups", "pdu", "type", "mantis04M", "groupcode", "PDUTAG");
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M200", "hostname", "127.0.0.1", "port", "" + stub.port,
            "groups", "ire,iru,press,pdu");
        // A limit of 1 lets readeractivate rdr1 pass the licence check.
        ReaderEntityDirectory.setActiveReaderLimit(1);
        RangerServer.start(dir);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
        stub.waitFor("initialised");
        rdr = (MantisIIReader) ReaderEntityDirectory.findReader("rdr1");
    }
    @AfterClass
    public static void stop() throws Exception {
        c.close();
        stub.close();
    }

    /** The tag the reader makes from a line without payload */
    private static MantisIITag heard(String gcode, String id) throws Exception {
        // A heard line without a P field. The tag's GUID is the group code followed by the ID.
        stub.send("H," + id + ",G" + gcode + ",A60");
        c.await("tagprint " + gcode + id, "ROK");
        return (MantisIITag) TagGroup.findTagInAnyGroup(gcode + id);
    }
    /** Payloads received by the reader at t, t+step, t+2*step, ... */
    private static void feed(final MantisIITag tag, final long t, final long step, final int... payloads) throws Exception {
        // Payloads are applied on the processor thread, with receive times made up by the test
        // rather than the wall clock.
        RangerProcessor.runActionNow(new Runnable() {
            public void run() {
                for (int i = 0; i < payloads.length; i++) tag.updateUsingPayload(payloads[i], t + i * step, rdr);
            }
        });
    }

    @Test
    public void irTagsReportNoLocatorAndClearFlagsAfterADelay() throws Exception {
        stub.send("H,00000001,GIRTAGE,P0,A60");    // 02E: no IR locator in range
        c.await("tagprint IRTAGE00000001", " irlocator=000 ");
        stub.send("H,00000001,GIRTAGU,P604,A60");  // 04U flags, motion set; no IR locator yet
        c.await("tagprint IRTAGU00000001", " motion=true ");
        // A minute to clear, plus 30 s slack, checked once a second.
        long end = System.currentTimeMillis() + 90000;  // cleared a minute after the last flags payload
        while (!c.cmd("tagprint IRTAGU00000001").contains(" motion=false ")) {
            assertTrue("motion never cleared", System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    @Test
    public void pressureAverageAfterAGapLongerThanItsPeriodIsTheNewReading() throws Exception {
        MantisIITag tag = heard("PRESSP", "00000001");
        long t = System.currentTimeMillis();
        feed(tag, t, 1000, 0x104, 0xB0);                // 20.0 Pa
        // The 30-minute gap is longer than the averaging period, so the average must be 40.0 alone
        // and not mixed with 20.0.
        feed(tag, t + 30 * 60000, 10000, 0x109, 0x60, 0x109, 0x60);   // 40.0 Pa twice, 30 minutes later
        assertEquals(40.0, tag.getTagAttributes().get("diffpress"));
        assertEquals(40.0, tag.getTagAttributes().get("avgdiffpress"));
    }

    /**
     * Shared by all PDU messages. Each message's six payloads span 0 to 50 s, and the next starts
     * 60 s after this one's start, so messages never overlap.
     */
    private static long clock = System.currentTimeMillis();
    /** One PDU message of 45 data bits: a start payload and five data payloads, 10 s apart */
    private static void pdu(MantisIITag tag, long bits) throws Exception {
        // Bits 45-46 hold the count of set data bits mod 4. For example, bits 0b1011 has three set
        // bits, which adds 3L << 45.
        long m = ((long) (Long.bitCount(bits) % 4) << 45) | bits;
        int[] p = new int[6];
        // Six bytes, most significant first: p[0] is bits 40-47, including the count bits, and
        // p[5] is bits 0-7.
        for (int i = 0; i < 6; i++) p[i] = (int) ((m >> (40 - 8 * i)) & 0xFF);
        // Bit 8 marks the start payload; the five data payloads carry only 8 bits each.
        p[0] |= 0x100;
        feed(tag, clock, 10000, p);
        clock += 60000;
    }
    /** Serial (type 0) or model (type 1) text of a tower: part 0 with its flag bits, then the last part */
    private static void pduText(MantisIITag tag, int type, int tower, String text, int part0bits) throws Exception {
        // Type at bit 40 and tower at bit 37. The first five chars, 6 bits each, fill bits 7-36,
        // and the low 7 bits carry the flags.
        pdu(tag, ((long) type << 40) | ((long) tower << 37) | (chars(text.substring(0, 5)) << 7) | part0bits);
    }
    private static void pduTextEnd(MantisIITag tag, int type, int tower, String text) throws Exception {
        // Bit 38 set and bit 0 set. The remaining six chars of an 11-char text fill bits 1-36.
        pdu(tag, ((long) type << 40) | (1L << 38) | ((long) tower << 37) | (chars(text.substring(5)) << 1) | 1);
    }
    /**
     * Each char is 6 bits counted from ' ', so ' ' is 0 and 'A' is 33. For example, "SE" gives 51
     * << 6 | 37 = 3301.
     */
    private static long chars(String s) {
        long b = 0;
        for (char ch : s.toCharArray()) b = (b << 6) | (ch - ' ');
        return b;
    }

    @Test
    public void pduWithTwoTowersSetsUpBoth() throws Exception {
        MantisIITag tag = heard("PDUTAG", "00000001");
        pduText(tag, 0, 0, "SERA0000001", 0x40);   // tower A: two towers
        pduText(tag, 0, 1, "SERB0000002", 0);      // tower B's part 0 has no tower count
        pduTextEnd(tag, 0, 0, "SERA0000001");
        pduTextEnd(tag, 0, 1, "SERB0000002");
        for (int tower = 0; tower < 2; tower++) {
            pduText(tag, 1, tower, "MODEL000001", 1 << 3);   // single phase
            pduTextEnd(tag, 1, tower, "MODEL000001");
        }
        Map<String,Object> a = tag.getTagAttributes();
        assertEquals(2L, a.get("pduTowerCount"));
        // Serials are listed in tower order.
        assertEquals(Arrays.asList("SERA0000001", "SERB0000002"), a.get("pduSerialList"));
        assertNotNull(TagGroup.findTagInAnyGroup("PDUTAG00000001_phase1B"));
    }

    @Test
    public void pduOutletApparentEnergyIncludesTheHour() throws Exception {
        MantisIITag tag = heard("PDUTAG", "00000002");
        pduText(tag, 0, 0, "SERC0000003", 2);   // one tower, two outlets a phase
        pduTextEnd(tag, 0, 0, "SERC0000003");
        pduText(tag, 1, 0, "MODEL000001", 1 << 3);
        pduTextEnd(tag, 1, 0, "MODEL000001");
        pdu(tag, (3L << 43) | (240L << 26) | (10L << 16) | 100);   // phase 1, index 0: 120 V
        pdu(tag, (4L << 42) | (10L << 27));                           // outlet 1: 1.0 A
        pdu(tag, (1L << 43) | (3L << 34) | (1000L << 16) | 0xFFFF);   // outlet 1: 1000 Wh
        pdu(tag, (1L << 43) | (3L << 34) | (1100L << 16) | 0xFFFF);   // outlet 1: 1100 Wh
        pdu(tag, (3L << 43) | (1L << 37) | (240L << 26) | (10L << 16) | 100);   // index 1
        pdu(tag, (3L << 43) | (240L << 26) | (10L << 16) | 100);   // index 0 again: the hour is flushed
        Map<String,Object> a = TagGroup.findTagInAnyGroup("PDUTAG00000002_outlet01").getTagAttributes();
        // 1100 Wh - 1000 Wh = 100 Wh.
        assertEquals(100.0, a.get("outTotalWH"));
        assertTrue(a.toString(), (Double) a.get("outTotalVAH") >= 100.0);  // at a power factor of at most 100%
    }
}
