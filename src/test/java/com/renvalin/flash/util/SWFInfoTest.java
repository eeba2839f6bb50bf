/*
 * Builds minimal SWF files byte by byte and checks that SWFInfo reads the stage size from them. It
 * covers a plain header, a compressed one with a negative origin and an odd field width, and a
 * missing file. The missing file must still give an info object with zero size.
 */
package com.renvalin.flash.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SWFInfoTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** RECT: 5 bits of field size, then xmin, xmax, ymin, ymax in twips, MSB first. */
	private static byte[] rect(int nbits, int xmin, int xmax, int ymin, int ymax) {
		int[] fields = {xmin, xmax, ymin, ymax};
		int total = 5 + 4 * nbits;
		// Bits round up to whole bytes: 15-bit fields give 5 + 60 = 65 bits, so 9 bytes; 17-bit
		// fields give 73 bits, so 10 bytes.
		byte[] out = new byte[(total + 7) / 8];
		int pos = 0;
		long[] values = {nbits, xmin, xmax, ymin, ymax};
		for (int f = 0; f < 5; f++) {
			int n = f == 0 ? 5 : nbits;
			for (int i = n - 1; i >= 0; i--, pos++) {
				// Shifting a long keeps its sign, so a negative value such as -400 is written as
				// its two's complement in the low n bits.
				if (((values[f] >> i) & 1) != 0) out[pos / 8] |= 0x80 >> (pos % 8);
			}
		}
		return out;
	}

	private String swf(String name, boolean compressed, byte[] rect) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(rect);
		body.write(new byte[] {0, 24, 1, 0}); // frame rate 24.0, frame count 1
		byte[] b = body.toByteArray();
		// The length field counts its own 8 header bytes plus the uncompressed body and is written
		// little-endian; for a compressed file it still holds the uncompressed size.
		int length = 8 + b.length;
		File f = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] {(byte) (compressed ? 'C' : 'F'), 'W', 'S', 10,
					(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
			if (compressed) {
				// Only the body after the 8-byte header is deflated; finish flushes it before the
				// outer stream closes.
				DeflaterOutputStream z = new DeflaterOutputStream(out);
				z.write(b);
				z.finish();
			} else {
				out.write(b);
			}
		}
		return f.getPath();
	}

	@Test
	public void readsStageSizeFromFwsAndCwsHeaders() throws Exception {
		// Twips are twentieths of a pixel, so 550*20 reads back as 550.
		SWFInfo fws = SWFInfo.getInfo(swf("a.swf", false, rect(15, 0, 550 * 20, 0, 400 * 20)));
		assertEquals(550, fws.width);
		assertEquals(400, fws.height);

		// a non-zero origin, odd field size, compressed body
		SWFInfo cws = SWFInfo.getInfo(swf("b.swf", true, rect(17, -20 * 20, 780 * 20, 10 * 20, 490 * 20)));
		// Width is xmax minus xmin, 780 - (-20) = 800; height is 490 - 10 = 480.
		assertEquals(800, cws.width);
		assertEquals(480, cws.height);

		SWFInfo missing = SWFInfo.getInfo(new File(tmp.getRoot(), "none.swf").getPath());
		assertNotNull(missing);
		assertEquals(0, missing.width);
		assertEquals(0, missing.height);
	}
}
