// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

public class DeviceControl {

	// This machine has no vibra motor: say what the phone would do.
	public static void startVibra(int freq, long duration) {
		System.out.println("startVibra freq " + freq + " duration " + duration + " ms");
	}

}
