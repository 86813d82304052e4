/*
 * binarySearch bisects on byte offsets. Each probe backs up to the start of the line holding the
 * offset and reads forward to the first dated line, so undated lines between dated ones are passed
 * over. The first date format found is remembered in dft and used for all later lines. Reads go
 * through a private 8 KB buffer, with the current offset tracked in pos and reset on every scan.
 */
package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;

/**
 * Finds timestamps by byte position in a log file (the entity's file, or the file given to setFile),
 * dating lines with MatchDates. Lines are taken to be in time order.
 */
public class RandomFileReader {

	/** A dated line: its time and the byte offset where the line starts (null and -1 when none). */
	public static class Timestamp {
		private final Date date;
		private final long position;

		Timestamp(Date date, long position) {
			this.date = date;
			this.position = position;
		}

		public Date getDate() {
			return date;
		}
	}

	private final FileEntity fileEntity;
	/**
	 * Null unless setFile was called or binarySearch is running, so getFirstTimestampInRange needs
	 * setFile first.
	 */
	private RandomAccessFile file;
	/**
	 * Set by each successful match and then passed to searchReuseFormat instead of a full search.
	 */
	private DateFormatType dft;
	private final byte[] buf = new byte[8192];
	private int bufLen, bufIdx;
	/**
	 * Offset of the next unread byte. readLine advances it so that scan knows where each line
	 * starts.
	 */
	private long pos;

	public RandomFileReader(FileEntity fileEntity) {
		this.fileEntity = fileEntity;
	}

	public void setFile(RandomAccessFile file) {
		this.file = file;
	}

	/** The offset of the first line dated at or after date, or -1 when no line is. */
	public long binarySearch(Date date) throws IOException {
		// A file given through setFile is used and left open. Otherwise one is opened here, then
		// closed and cleared in finally, so the next call opens it again.
		boolean own = file == null;
		if (own)
			file = new RandomAccessFile(fileEntity.getFileName(), "r");
		try {
			long lo = 0, hi = file.length();
			while (lo < hi) {
				// >>> 1 halves the sum as unsigned, so the midpoint stays right even past
				// Long.MAX_VALUE.
				long mid = (lo + hi) >>> 1;
				Timestamp t = scan(mid, hi);
				// An undated probe is treated like a late one and moves hi down. Example:
				// searching for 10:00, a probe landing on an 09:00 line moves lo past the
				// midpoint, while an 11:00 line sets hi to the midpoint.
				if (t.date == null || !t.date.before(date))
					hi = mid;
				else
					lo = mid + 1;
			}
			// lo is now the lowest offset whose scan finds a date not before the target. The final
			// check gives -1 when even the last dated line is earlier.
			Timestamp t = scan(lo, file.length());
			return t.date != null && !t.date.before(date) ? t.position : -1;
		} finally {
			if (own) {
				file.close();
				file = null;
			}
		}
	}

	/** The first dated line from the line holding byte from, among the lines starting before to. */
	public Timestamp getFirstTimestampInRange(long from, long to) throws IOException {
		return scan(from, to);
	}

	private Timestamp scan(long from, long to) throws IOException {
		// Clamping to the file length lets callers pass a start beyond the end.
		long start = lineStart(Math.min(from, file.length()));
		file.seek(start);
		pos = start;
		// Clearing the buffer after the seek is required, since leftover bytes belong to the old
		// position.
		bufLen = bufIdx = 0;
		// Only lines starting before to are tested, but the last one tested is read to its end
		// even past to.
		while (pos < to) {
			long lineAt = pos;
			String line = readLine();
			if (line == null)
				break;
			DateSearchResult r = dft != null ? MatchDates.getInstance().searchReuseFormat(line, dft)
					: MatchDates.getInstance().searchForDate(line, fileEntity);
			if (r != null && r.getDateFound() != null) {
				dft = r.getDft();
				return new Timestamp(r.getDateFound(), lineAt);
			}
		}
		return new Timestamp(null, -1);
	}

	// Offset of the start of the line that holds byte p.
	private long lineStart(long p) throws IOException {
		while (p > 0) {
			// Reads backwards in chunks of up to 8192 bytes ending at p, scanning each chunk from
			// its last byte for a newline. Example: with p = 10000 and a newline at offset 9000,
			// it reads bytes 1808 to 9999 and returns 9001.
			int n = (int) Math.min(p, buf.length);
			file.seek(p - n);
			file.readFully(buf, 0, n);
			for (int i = n - 1; i >= 0; i--)
				if (buf[i] == '\n')
					return p - n + i + 1;
			p -= n;
		}
		return 0;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			if (bufIdx == bufLen) {
				// A read of -1 at end of file becomes 0, so bufLen stays usable as a byte count.
				bufLen = Math.max(file.read(buf), 0);
				bufIdx = 0;
				// At end of file, a last line without a newline is still returned; null comes back
				// only when nothing is left.
				if (bufLen == 0)
					return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			byte b = buf[bufIdx++];
			pos++;
			// ISO-8859-1 maps each byte to one char, so no input fails to decode. A trailing
			// carriage return from CRLF endings is dropped.
			if (b == '\n')
				return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
			line.write(b);
		}
	}
}
