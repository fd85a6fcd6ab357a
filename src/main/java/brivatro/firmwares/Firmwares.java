/*
 * Builds the firmware choices as label and file-name pairs, reversed pair by pair so the "From
 * file..." entry and the newest build come first.
 */
package brivatro.firmwares;

public class Firmwares {
	public static Object[] getFirmwares() {
		String[] a = {
				"TOAD4+ 2.0.0-4",
				"TOAD4+ 2.0.0-4.hex",
				"TOAD4+ 2.0.1-4",
				"TOAD4+ 2.0.1-4.hex",
				"TOAD4+ 2.0.2-4",
				"TOAD4+ 2.0.2-4.hex",
				"TOAD4+ 2.0.3-4",
				"TOAD4+ 2.0.3-4.hex",
				"TOAD4+ 2.0.4-4",
				"TOAD4+ 2.0.4-4.hex",
				"TOAD4+ 2.0.5-4",
				"TOAD4+ 2.0.5-4.hex",
				"TOAD4+ 2.0.7-4", 
				"TOAD4+ 2.0.7-4.hex",
				"TOAD4+ 2.0.8-4",
				"TOAD4+ 2.0.8-4.hex",
				"TOAD4+ 2.0.9-4",
				"TOAD4+ 2.0.9-4.hex",
				"TOAD4+ 2.0.10-4",
				"TOAD4+ 2.0.10-4.hex",
				"TOAD5  2.0.10-5",
				"TOAD5 2.0.10-5.hex",
				"From file...", null,
		};
		
		int n = a.length;
		String[] b = new String[n];
		
		// Pairs move whole, label before file name: with n = 24, i = 0 copies a[22] and a[23], the
		// "From file..." label and its null file, into b[0] and b[1].
		for( int i = 0; i < n; i += 2 ) {
			b[i] = a[n-i-2];
			b[i+1] = a[n-i-1];			
		}
				
		return b;
	}
}
