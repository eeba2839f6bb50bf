package info.selnorex.appcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/******************************************************
 *	MD5 checksum of a downloaded file, as lower-case hex
 *******************************************************/
public class Md5Handler {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Returns the MD5 of the file's bytes as 32 lower-case hex digits, or null when the file
	 * cannot be read.
	 */
	public String md5Calc(File f) {
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(f);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] sum = digest.digest();
			char[] out = new char[sum.length * 2];
			for (int i = 0; i < sum.length; i++) {
				out[i * 2] = HEX[(sum[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[sum[i] & 0x0f];
			}
			return new String(out);
		} catch (Exception e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
