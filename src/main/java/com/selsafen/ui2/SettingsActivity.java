/*
 * Holds the preference keys for the mic and speaker volume boosters and static boost settings; the
 * test expects launching StartActivity to set these from preferences.
 */
package com.selsafen.ui2;

public class SettingsActivity {
	public static boolean LOG = false;

	public static final String Enable_mic_Vol_Booster = "enable_mic_vol_boost";
	public static final String Enable_spk_Vol_Booster = "enable_spk_vol_boost";
	public static final String MIC_VOLUME = "mic_volume";
	public static final String SPK_VOLUME = "spk_volume";

	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	public static double volume_boost = 1D;
	public static double spk_volume_boost = 1D;
}
