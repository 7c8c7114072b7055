package lannoto.bookreader;

import java.io.IOException;
import java.io.Reader;

/**
 * Buffered character reader that reads the text line by line.
 *
 * readLineInternal() takes a parameter "ignore": if true, a line
 * feed at the start of the next read is skipped. The returned line
 * never contains the line termination characters.
 */
public class LineReader extends Reader {

    private Reader source;		// Source stream to fill the buffer
    private char buffer[];		// Buffer data
    private int bufferEnd;		// Position after last char in buffer
    private int bufferPos;		// Buffer position to read from

    /**
     * -1 means no mark is set; -2 means the mark was dropped because reading passed the read-ahead
     * limit. reset() reports the two cases differently.
     */
    private static final int MARK_INVALID = -2;
	private static final int MARK_UNSET = -1;
    private int markPos = MARK_UNSET;	// Position of last mark() call
    private int readAheadLimit = 0; // Max mark read-ahead

    // If the next character is a line feed, skip it
    private boolean skipLf = false;
    /**
     * A copy of skipLf taken by mark(), so that reset() restores a pending CRLF state.
     */
    private boolean markSkipLf = false;

    // Default char buffer size
    private static int DEFAULT_BUFFER_SIZE = 8192;

    // Initial StringBuffer line length
    private static int DEFAULT_LINE_LENGTH = 80;

    public LineReader(Reader in, int sz) {
        super(in);
        if (sz <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        source = in;
        buffer = new char[sz];
        bufferPos = bufferEnd = 0;
    }

    public LineReader(Reader in) {
        this(in, DEFAULT_BUFFER_SIZE);
    }


    private void ensureOpen() throws IOException {
        if (source == null)
            throw new IOException("Stream closed");
    }

    /**
     *
     * Fill the buffer with characters from the underlying stream.
	 * If a marked position exists then read ahead, start at
	 * the marked position, extend the buffer, but don't blow
	 * the limit
     * @throws IOException If the underlying read fails
     */
    private void fill() throws IOException {
        int dst;
		// With no live mark, the buffer is refilled from index 0 and its old content is dropped.
		if (markPos <= MARK_UNSET) {
			dst = 0;
		}
		else {
			int delta = bufferPos - markPos;
			// Reading past the limit since mark() invalidates the mark.
			if (delta >= readAheadLimit) {
				markPos = MARK_INVALID;
				readAheadLimit = 0;
				dst = 0;
			}
			else {
				// Keeps the marked characters by moving them to the front, growing the buffer to
				// the limit if the limit is larger. For example, markPos 8000 with bufferPos 8192
				// moves 192 chars to 0..191, and new data lands from 192.
				if (readAheadLimit <= buffer.length) {
					System.arraycopy(buffer, markPos, buffer, 0, delta);
					markPos = 0;
					dst = delta;
				}
				else {
					char newBuffer[] = new char[readAheadLimit];
					System.arraycopy(buffer, markPos, newBuffer, 0, delta);
					buffer = newBuffer;
					markPos = 0;
					dst = delta;
				}
				bufferEnd = delta;
				bufferPos = delta;
			}
		}
		int n;
		// Retries on a zero-length read. At end of stream, bufferPos and bufferEnd stay equal,
		// which callers take as EOF.
		do {
			n = source.read(buffer, dst, buffer.length - dst);
		} while (n == 0);
		if (n > 0) {
			bufferEnd = dst + n;
			bufferPos = dst;
		}
    }

    /**
     * Read a single character.
     *
     * @returns The character read, or -1 if the end of the stream has been
     * reached
     *
     * @throws IOException  If an I/O error occurs.
     */
    public int read() throws IOException {
        synchronized (lock) {
            ensureOpen();
            for (;;) {
                if (bufferPos >= bufferEnd) {
                    fill();
                    if (bufferPos >= bufferEnd)
                        return -1;
                }
                // Drops the LF of a CRLF whose CR ended the previous line.
                if (skipLf) {
                    skipLf = false;
                    if (buffer[bufferPos] == '\n') {
                        bufferPos++;
                        continue;
                    }
                }
                return buffer[bufferPos++];
            }
        }
    }

    /**
     * Read characters into a portion of an array, reading from the underlying
     * stream if necessary.
     */
    private int readBuffered(char[] cbuf, int off, int len) throws IOException {
        /**
         * Read directly into user's buffer if possible, without touching
         * internal buffer.
         */
        if (bufferPos >= bufferEnd) {
            // Large reads with no mark and no pending LF bypass the internal buffer.
            if (len >= buffer.length && markPos <= MARK_UNSET && !skipLf) {
                return source.read(cbuf, off, len);
            }
            fill();
        }
        if (bufferPos >= bufferEnd)
            return -1;
        if (skipLf) {
            skipLf = false;
            if (buffer[bufferPos] == '\n') {
                bufferPos++;
                if (bufferPos >= bufferEnd) {
                    fill();
                }
                if (bufferPos >= bufferEnd)
                    return -1;
            }
        }
        int n = Math.min(len, bufferEnd - bufferPos);
        System.arraycopy(buffer, bufferPos, cbuf, off, n);
        bufferPos += n;
        return n;
    }

    /**
     * Read characters into a portion of an array.
     */
    public int read(char buf[], int off, int len) throws IOException {
        synchronized (lock) {
            ensureOpen();
            // The (off + len) < 0 test catches int overflow.
            if ((off < 0) || (off > buf.length) || (len < 0) ||
                ((off + len) > buf.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }


            int n = readBuffered(buf, off, len);
            if (n <= 0) return n;
            // Filling continues only while the source says a read won't block, so a count below
            // len can be returned.
            while ((n < len) && source.ready()) {
                int n2 = readBuffered(buf, off + n, len - n);
                if (n2 <= 0) break;
                n += n2;
            }
            return n;
        }

    }

    /**
     * Read a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     *
     * @param ignore if true, a leading line feed is skipped
     * @return     A String containing the contents of the line, not including
     * any line-termination characters, or null if the end of the stream has
     * been reached
     *
     * @exception  IOException  If an I/O error occurs
     */
    String readLineInternal(boolean ignore) throws IOException {
        StringBuffer lineBuffer = null;
        // When the previous line ended with CR, a leading LF here is part of that terminator.
        boolean omitLF = ignore || skipLf;

        synchronized (lock) {
            ensureOpen();
            for (;;) {
                if (bufferPos >= bufferEnd)
                    fill();
                // At end of stream an unterminated final line is returned; with nothing pending,
                // the result is null.
                if (bufferPos >= bufferEnd) {
                    /* EOF */
                    if (lineBuffer != null && lineBuffer.length() > 0)
                        return lineBuffer.toString();
                    return null;
                }
				char ch = 0x00;
                boolean eol = false;
                if (omitLF && (buffer[bufferPos] == '\n'))
                    bufferPos++;
                skipLf = false;
                omitLF = false;
                int i;
                for (i = bufferPos; i < bufferEnd; i++) {
                    ch = buffer[i];
                    if ((ch == '\n') || (ch == '\r')) {
                        eol = true;
                        break;
                    }
                }
                int startChar = bufferPos;
                bufferPos = i;
                if (eol) {
					String toReturn;
                    if (lineBuffer == null) {
                        toReturn = new String(buffer, startChar, i - startChar);
                    }
                    else {
                        lineBuffer.append(buffer, startChar, i - startChar);
                        toReturn = lineBuffer.toString();
                    }
                    bufferPos++;
                    // The LF of a CRLF is consumed on the next read, so "a\r\nb" yields "a" and
                    // "b" with no extra empty line.
                    if (ch == '\r') {   // If \r\n position after the \n
                        skipLf = true;
                    }
                    return toReturn;
                }
                else {
                    // No terminator is left in the buffer, so the chunk is kept and the buffer
                    // refilled.
                    if (lineBuffer == null)
                        lineBuffer = new StringBuffer(DEFAULT_LINE_LENGTH);
                    lineBuffer.append(buffer, startChar, i - startChar);
                }
            }
        }
    }

    /**
     * Read a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     *
     * @return     A String containing the contents of the line, not including
     * any line-termination characters, or null if the end of the stream has
     * been reached
     *
     * @exception  IOException  If an I/O error occurs
     */
    public String readLine() throws IOException {

        return readLineInternal(false);
    }


    /**
     * Skip characters.
     *
     * @throws IOException  If an I/O error occurs
     */
    public long skip(long n) throws IOException {
        if (n < 0L)
            throw new IllegalArgumentException("skip value is negative");
        synchronized (lock) {
            ensureOpen();
            long r = n;
            while (r > 0) {
                if (bufferPos >= bufferEnd)
                    fill();
                if (bufferPos >= bufferEnd)
                    break;
                // A pending LF is consumed without counting toward n.
                if (skipLf) {
                    skipLf = false;
                    if (buffer[bufferPos] == '\n') {
                        bufferPos++;
                    }
                }
                long d = bufferEnd - bufferPos;
                if (r <= d) {
                    bufferPos += r;
                    r = 0;
                    break;
                }
                else {
                    r -= d;
                    bufferPos = bufferEnd;
                }
            }
            // Less than n when the stream ends first.
            return n - r;
        }
    }

    /**
     * Tell whether this stream is ready to be read.  A buffered character
     * stream is ready if the buffer is not empty, or if the underlying
     * character stream is ready.
     *
     * @throws IOException    If an I/O error occurs
     */
    public boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();

            /**
             * If newline needs to be skipped and the next char to be read
             * is a newline character, then just skip it right away.
             */
            if (skipLf) {
                /* Note that in.ready() will return true if and only if the next
                 * read on the stream will not block.
                 */
                if (bufferPos >= bufferEnd && source.ready()) {
                    fill();
                }
                if (bufferPos < bufferEnd) {
                    if (buffer[bufferPos] == '\n')
                        bufferPos++;
                    skipLf = false;
                }
            }
            // Ready if buffered characters remain or the source itself won't block.
            return (bufferPos < bufferEnd) || source.ready();
        }
    }

    /**
     * Tell whether this stream supports the mark() operation, which it does.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Mark the present position in the stream.  Subsequent calls to reset()
     * will attempt to reposition the stream to this point.  Buffered character
     * streams can read ahead to limit which preserves this mark.
     *
     * @throws IOException  If an I/O error occurs
     */
    public void mark(int readlimit) throws IOException {
        if (readlimit < 0)
            throw new IllegalArgumentException("Read-ahead limit < 0");
        synchronized (lock) {
            ensureOpen();
            this.readAheadLimit = readlimit;
            // markPos is a buffer index; fill() keeps it valid by sliding the marked data to index
            // 0.
            this.markPos = bufferPos;
            this.markSkipLf = skipLf;
        }
    }

    /**
     * Reset the stream to the most recent mark.
     *
     * @throws IOException
     */
    public void reset() throws IOException {
        synchronized (lock) {
            ensureOpen();
            if (markPos < 0)
                throw new IOException((markPos == MARK_INVALID)
                    ? "Mark invalid"
                    : "Stream not marked");
            bufferPos = markPos;
            skipLf = markSkipLf;
        }
    }

    /**
     * Close the stream.
     *
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException {
        synchronized (lock) {
            if (source == null)
                return;
            // Nulling source makes later calls fail in ensureOpen and makes a second close do
            // nothing.
            source.close();
            source = null;
            buffer = null;
        }
    }
}
