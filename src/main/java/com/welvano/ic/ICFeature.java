/*
 * Holds one chip's capability row, set once by the constructor: its name, spatial stream count,
 * 5G, 802.11ac and Bluetooth flags, bandwidth and antenna codes, and the PSD flag and antenna
 * count. The fields are public and not final.
 */
package com.welvano.ic;

public class ICFeature {
	public String ic_name;
	public int spatial_stream;
	public boolean isSupport5G;
	public boolean isSupportAC;
	public int bandwidth;
	public int antenna;
	public boolean isSupportBT;
	public boolean isNewPSD;
	public int psd_antenna;

	public ICFeature(
		String ic_name,
		int spatial_stream,
		boolean support5g,
		boolean supportAC,
		int bandwidth,
		int antenna,
		boolean supportBT,
		boolean new_psd,
		int psd_antenna
		) {
		this.ic_name = ic_name;
		this.spatial_stream = spatial_stream;
		this.isSupport5G = support5g;
		this.isSupportAC = supportAC;
		this.bandwidth = bandwidth;
		this.antenna = antenna;
		this.isSupportBT = supportBT;
		this.isNewPSD    = new_psd;
		this.psd_antenna = psd_antenna;
	}
}
