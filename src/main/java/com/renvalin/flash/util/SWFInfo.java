package com.renvalin.flash.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stage size of a SWF file, read from its header: "FWS" (uncompressed) or "CWS" (zlib after the
 * first 8 bytes), a version byte, the file length, then the frame RECT in twips (1/20 pixel).
 */
public class SWFInfo {
	public int width;
	public int height;

	/**
	 * Never null: a missing, short or unknown file gives width and height 0, which the callers
	 * replace with the screen size.
	 */
	public static SWFInfo getInfo(String path) {
		SWFInfo info = new SWFInfo();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			DataInputStream head = new DataInputStream(in);
			byte[] sig = new byte[8];
			head.readFully(sig);
			InputStream body;
			if (sig[0] == 'F' && sig[1] == 'W' && sig[2] == 'S') {
				body = in;
			} else if (sig[0] == 'C' && sig[1] == 'W' && sig[2] == 'S') {
				body = new InflaterInputStream(in);
			} else {
				return info;
			}
			BitReader bits = new BitReader(new DataInputStream(body));
			int nbits = bits.read(5);
			int xmin = bits.readSigned(nbits);
			int xmax = bits.readSigned(nbits);
			int ymin = bits.readSigned(nbits);
			int ymax = bits.readSigned(nbits);
			info.width = (xmax - xmin) / 20;
			info.height = (ymax - ymin) / 20;
		} catch (IOException e) {
			info.width = 0;
			info.height = 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return info;
	}

	/** Reads bit fields most significant bit first. */
	private static class BitReader {
		private final DataInputStream mIn;
		private int mByte;
		private int mLeft = 0;

		BitReader(DataInputStream in) {
			mIn = in;
		}

		int read(int n) throws IOException {
			int v = 0;
			for (int i = 0; i < n; i++) {
				if (mLeft == 0) {
					mByte = mIn.readUnsignedByte();
					mLeft = 8;
				}
				mLeft--;
				v = (v << 1) | ((mByte >> mLeft) & 1);
			}
			return v;
		}

		int readSigned(int n) throws IOException {
			int v = read(n);
			if (n > 0 && n < 32 && (v & (1 << (n - 1))) != 0) {
				v -= 1 << n;
			}
			return v;
		}
	}
}
