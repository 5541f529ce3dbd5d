/*
 * Decodes an HTTP-style chunked body from a raw stream, where each chunk is a hex length line
 * ending in CRLF, then that many data bytes, then CRLF. bytes_in_chunk holds the data left in the
 * current chunk and drives both read methods. A zero-length chunk, raw end-of-stream or a format
 * error marks the stream closed.
 */
package com.telrelia.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chunked input stream - removes chunk headers/delimiters during read 
 */
public class ChunkedInputStream extends InputStream 
{
    private static final int CR = 13;
    private static final int LF = 10;
    
    private InputStream in;    /* Raw input stream */
    private int bytes_in_chunk; /* Bytes left in current chunk */

    public ChunkedInputStream(InputStream rawin) {
        in = rawin;
        bytes_in_chunk = 0;
    }
    
    /**
     * Marks the stream closed before throwing, so later read calls return -1 instead of parsing a
     * broken header again.
     */
    private void killStream(String err) throws IOException {
        close();
        throw new IOException(err);
    }
    
    public int read() throws IOException { 
        int c = -1;
        while((in != null) && (bytes_in_chunk == 0)) {
            int len = 0;
            // Each hex digit shifts len one hex place: for "1A\r\n", len becomes 1, then 1*16+10 =
            // 26.
            while(bytes_in_chunk == 0) {    /* Wait for chunk size to parse */
                int digit = in.read();
                if((digit >= '0') && (digit <= '9')) {
                    len = (len * 16) + (digit - '0');
                }
                else if((digit >= 'A') && (digit <= 'F')) {
                    len = (len * 16) + ((digit - 'A') + 10);
                }
                else if((digit >= 'a') && (digit <= 'f')) {
                    len = (len * 16) + ((digit - 'a') + 10);
                }
                else if(digit == CR) {
                    digit = in.read();
                    if(digit == LF) {
                        // A zero length is the last chunk, and close() sets bytes_in_chunk to -1,
                        // which ends both loops.
                        bytes_in_chunk = len;
                        if(bytes_in_chunk == 0) {   /* Last chunk? */
                            close();
                        }
                    }
                    else {  /* CR must be followed by LF */
                        killStream("Missing LF after CR in chunk len");
                    }
                }
                else if(digit == -1) {
                    /* End of raw stream while reading a chunk header - treat as end */
                    close();
                }
                else {
                    killStream("Invalid character in chunk length");
                }
            }
        }
        if((in != null) && (bytes_in_chunk > 0)) {
            c = in.read();
            bytes_in_chunk--;
            // The CRLF after a chunk's last byte is consumed here, so the next call starts on a
            // length line.
            if(bytes_in_chunk == 0) {   /* If end of chunk, see if CRLF */
                int c1 = in.read();
                if(c1 != CR) {
                    killStream("Missing trailing CR");
                }
                c1 = in.read();
                if(c1 != LF) {
                    killStream("Missing trailing LF");
                }
            }
        }
        return c;
    }
    public int read(byte[] b, int off, int len) throws IOException { 
        int rlen = -1;
        // The test is strictly less than, so a bulk read never takes a chunk's last byte. That
        // case goes byte by byte through read(), which checks the trailing CRLF.
        if((in != null) && (len < bytes_in_chunk)) {
            rlen = in.read(b,off,len);
            if(rlen < 0) {  /* Early EOF - kill stream */
                close();
            }
            else {
                bytes_in_chunk -= rlen;
            }
        }
        else {
            rlen = super.read(b,off,len);
        }
        return rlen;
    }
    public int available() throws IOException {
        if(in == null) {
            throw new IOException("Stream closed");
        }
        if(bytes_in_chunk > 0) {
            int rawavail = in.available();
            return bytes_in_chunk < rawavail ? bytes_in_chunk : rawavail;
        }
        else {
            return 0;
        }
    }
    /**
     * Only detaches the raw stream without closing it, and -1 rather than 0 stops read from
     * parsing another header.
     */
    public void close() throws IOException {
        in = null;
        bytes_in_chunk = -1;
    }
}
