/*
 * Writes a bundled shell script into a given directory and opens a terminal there, so the user can
 * run it with sudo to set up udev rules. offerToFixUdevRule asks first; a YES leads to a
 * confirmation dialog, and that dialog's YES result runs writeOutScript and then openConsole.
 * openConsole tries two terminal commands in turn and uses the Success exception to stop at the
 * first one that starts.
 */
package obladex.udevrules;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UdevRules {

	private static String SCRIPTNAME = "setup-udev-rules";

	/**
	 * Copies the resource lying beside this class, overwriting any earlier copy, then marks the
	 * copy executable so it can be run as ./setup-udev-rules.
	 */
	private static void writeOutScript(String starterDir) throws IOException {
		InputStream is = UdevRules.class.getResourceAsStream("write-udev-rules.sh");
		File ofn = new File(starterDir + "/" + SCRIPTNAME);
		try (is) {
			Files.copy(is, ofn.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ofn.setExecutable(true);
	}

	// Thrown to signal that a terminal was launched successfully
	static class Success extends Exception {

	}

	/**
	 * Throws Success once a process starts, so callers stop at the first terminal that launches; a
	 * failed start is only printed. The command is split on single spaces into its arguments,
	 * then the first "$1" of each argument is replaced, so a directory containing spaces stays
	 * one argument.
	 */
	private static void try2open(String starterDir, String cmd) throws Success {
		try {
			// For "konsole --workdir $1" and directory /d this gives ["konsole", "--workdir",
			// "/d"]; with a null directory "$1" is left as it is.
			String[] cmds = cmd.split(" ");
			for (int i = 0; starterDir != null && i < cmds.length; i++) {
				int n = cmds[i].indexOf("$1");
				if (n >= 0)
					cmds[i] = cmds[i].substring(0, n) + starterDir + cmds[i].substring(n + 2);
			}
			ProcessBuilder pb = new ProcessBuilder(cmds);
			pb.inheritIO();
			// Success follows as soon as the process starts; its exit code is never awaited.
			pb.start();
			throw new Success();
		} catch (Success success) {
			// Rethrown so the general catch below does not swallow it.
			throw success;

		} catch (Exception x) {
			// Failures such as a command that is not installed return normally, so the next
			// candidate is tried.
			System.out.println(cmd + " failed.");
		}
	}

	public static void main(String... other) throws IOException {
		writeOutScript("/Volumes/Partition2/Users/someuser/EazyCNC/");
		openConsole("/Volumes/Partition2/Users/someuser/EazyCNC/");
	}

	/**
	 * Returns true when one of the terminals started, and false when neither did.
	 */
	public static boolean openConsole(String starterDir) {
		try {
			try2open(starterDir, "x-terminal-emulator --working-directory=$1");
			try2open(starterDir, "konsole --workdir $1");
		} catch (Success e) {
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void showConfirmation(String starterDir) {
		UWKit.showInformationDialog("Confirm udev Setup",
				"Next a script that will set up the udev rules<br>will be written to '" + starterDir
						+ "'<br>A terminal window set up for that directory should then appear.<br><br>"
						+ "In the terminal you should type in and execute following command: <br><br>"
						+ "<b>sudo ./" + SCRIPTNAME + " </b><br><br>" + "Lastly you will need to unplug/replug the USB device(s) in question.",
				"OK", null, "Cancel", (p) -> {
					// Exceptions from writing or opening are only printed, and the dialog has
					// already closed by then.
					if (p == DialogCallback.DialogOptions.YES) {
						try {
							writeOutScript(starterDir);
							openConsole(starterDir);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	public static void offerToFixUdevRule(boolean viaJA, boolean viaJS, String starterDir) {
		UWKit.showInformationDialog("USB Access Denied",
				"Looks like the <b>udev</b> rules do not allow access to the USB.<br>Would you like OblaDex to help you to set them up correctly?<br><br>(You will not asked this again in this session)",
				"YES", "NO", null, (p) -> {
					// Any answer but YES ends the flow without writing anything.
					if (p == DialogCallback.DialogOptions.YES)
						showConfirmation(starterDir);
				});

	}
}
