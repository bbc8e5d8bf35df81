package com.welvano.main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs the adapter's private-command tool. A command line is CMD_NAME, the interface name and the
 * private command, e.g. "rtwpriv wlan0 read_reg dw,808"; the tool is found on the PATH.
 */
public class RtwprivCmdParser {
	public final static String CMD_NAME = "rtwpriv";

	/**
	 * Returns everything the command printed, errors included, or "" when it could not run. The
	 * parsers call indexOf on the result, so it is never null.
	 */
	public static String runCmd(String cmd) {
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd.trim().split("\\s+"));
			pb.redirectErrorStream(true);
			Process p = pb.start();
			InputStream in = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			p.waitFor();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
