package obladex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * This class helps to run shell commands in java
 */
public class Shell {
	/**
	 * Builds argv as first followed by rest.
	 */
	private static String[] concat(final String first, final String... rest) {
		final int length = rest.length;
		final String[] result = new String[length + 1];
		result[0] = first;
		System.arraycopy(rest, 0, result, 1, length);
		return result;
	}

	/**
	 * This method executes a given shell command and waits until the defined timeout
	 * 
	 * @param timeout  Timeout in msec to wait for the command
	 * @param commands The arguments passed to the shell
	 * @return Returns true if the command finished within the timeout
	 */
	public static boolean execute(int timeout, final String... commands) {
		try {
			ProcessBuilder builder = new ProcessBuilder();
			builder.command(concat(System.getenv().getOrDefault("SHELL", "sh"), commands));
			builder.redirectErrorStream(true);
			Process process = builder.start();
			// Stdout, with stderr merged into it, is echoed line by line on another thread, which
			// ends with the stream.
			StreamGobbler streamGobbler = new StreamGobbler(process.getInputStream(), System.out::println);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.submit(streamGobbler);
			executor.shutdown();
			// On timeout this returns false and the process is left running.
			return process.waitFor(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static class StreamGobbler implements Runnable {
		private InputStream m_InputStream;
		private Consumer<String> m_Consumer;

		public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
			this.m_InputStream = inputStream;
			this.m_Consumer = consumer;
		}

		@Override
		public void run() {
			new BufferedReader(new InputStreamReader(m_InputStream)).lines().forEach(m_Consumer);
		}
	}

}
