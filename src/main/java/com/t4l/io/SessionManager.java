package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.SleepJob;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A utility that should handle the following:
 * 
 * <ul>
 * <li>Destroy old sessions
 * <li>Upload sessions to a server
 * <li>Log session information
 * </ul>
 */
public final class SessionManager {
	/**
	 * 604800000 ms is 7 days (7 * 24 * 60 * 60 * 1000); filterLog() keeps only sessions that
	 * started after now minus this value.
	 */
	public static long THRESHOLD_TIME = 604800000; // How long to keep old

	// session logs (7 days)

	// Package should contain:
	// platform
	// error type
	// short message
	// application name
	// application version
	// completing logs
	private static File file;

	/**
	 * @return the file containing the session log.
	 */
	public static File getFile() {
		return file;
	}

	/** The object we use to log information. */
	protected static FileLogger logger;

	/** The name of the application we are dealing with. */
	private static String SESSION_NAME = "Untitled";

	/** The version of the application we are dealing with. */
	private static float SESSION_VERSION = -1;

	/** Is this Mac OS X or OS 9? */
	public static final boolean usingMac = System.getProperty("os.name")
			.toLowerCase().indexOf("mac") != -1;

	private static float javaVersion = 1.3f;

	static {
		// The version string is reduced to its digits and its first period only, so "1.4.2_05"
		// becomes "1.4205" and "1.3.1" becomes "1.31". If parsing fails, 1.3 stays as the default.
		String javaVersionText = System.getProperty("java.version");
		StringBuffer parsed = new StringBuffer();
		boolean gotPeriodAlready = false;
		for (int i = 0; i < javaVersionText.length(); i++) {
			char current = javaVersionText.charAt(i);
			if (Character.isDigit(current)) {
				parsed.append(current); 
			} else if (current == '.'){
				if (!gotPeriodAlready) {
					parsed.append(current);
					gotPeriodAlready = true;
				}
			}
		}

		try {
			javaVersion = Float.parseFloat(parsed.toString());
		} catch (Exception e) {
		}
	}

	/** True if the current JVM is Java 1.4 or higher. */
	public static boolean usingJava14OrHigher = javaVersion > 1.39f;

	/** Data that has been printed once already. */
	private static Vector printedData;

	/** Used for posting bug reports to the server. */
	private static String bugReport = "http://bugs.example/logs/log_report.php";

	/**
	 * @param logName
	 *            the name to give the log file
	 * @return the location of a reliable place that is likely to be writable
	 *         space and is meant for log files
	 */
	protected static File getLogLocation(String logName) {
		// Names are always given a ".txt" extension, so "App Session Log" becomes "App Session
		// Log.txt".
		if (!logName.endsWith(".txt")) {
			logName += ".txt";
		}

		// try the common logs folder first.
		try {
			String logsPath;
			if (usingMac) {
				logsPath = System.getProperty("user.home") + File.separator
						+ "Library" + File.separator + "Logs";
			} else {
				logsPath = System.getProperty("user.home") + File.separator
				+ "Logs";
			}
			File logsFolder = new File(logsPath);
			// The logs folder may not exist yet; mkdirs() fails quietly when it cannot be created,
			// and suitableFile then rejects the path.
			logsFolder.mkdirs();
			logsPath += File.separator + logName;

			File f = new File(logsPath);
			if (suitableFile(f)) {
				return f;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// try the non roaming preferences folder to start
		File f = new File(FilePreferenceHandler.getNonRoamingPrefFolder(),
				logName);

		if (suitableFile(f)) {
			return f;
		}

		// try the roaming preferences folder if we're not allowed in the
		// preferences folder
		f = new File(FilePreferenceHandler.getRoamingPrefFolder(), logName);

		if (suitableFile(f)) {
			return f;
		}

		// try a temporary file if we're totally SOL
		try {
			// A temporary file is the last fallback and is removed when the JVM exits, so that
			// session's log does not survive it.
			f = File.createTempFile("session log", ".txt");
			f.deleteOnExit();
			if (suitableFile(f)) {
				return f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// if there is still no place to create the file, we are officially in
		// deep doo doo and should quit
		MessageDialog
		.showErrorDialog(
				null,
				"An error occurred while creating a temporary file.  This program needs to be able to read and write temporary files.");
		// If no location passes suitableFile, the program exits after showing the dialog; the null
		// return is never reached.
		System.exit(1);
		return null;
	}

	/**
	 * Sets up any files and information needed by the session manager.
	 * 
	 * <ul>
	 * <li>Creates log file</li>
	 * </ul>
	 * 
	 * @param sessionName
	 *            the name of the session (such as the application or pref file
	 *            name)
	 * @param version
	 *            the version of the application being used.
	 * @param startWithEmptyLog
	 *            if true the log file will be emptied upon launch
	 */
	public static boolean initialize(String sessionName, float version,
			boolean startWithEmptyLog) {
		SESSION_NAME = sessionName;
		SESSION_VERSION = version;

		File acceptableFile = getLogLocation(SESSION_NAME + " Session Log");
		if (acceptableFile == null) {
			return false;
		}

		initialize(acceptableFile, startWithEmptyLog);
		if ((BuildInfo.buildDate != null) && (BuildInfo.buildNumber != null)) {
			System.out.println("Application Version: " + SESSION_VERSION
					+ " Build Date: " + BuildInfo.buildDate + " Build Number: "
					+ BuildInfo.buildNumber);
		} else {
			System.out.println("Application Version: " + SESSION_VERSION);
		}
		System.out.println("Java Version: "
				+ System.getProperty("java.version") + " OS Name: \""
				+ System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + "\"");
		System.out.println("Hardware: " + OSTricks.hwInfo());

		return true;
	}

	/**
	 * Destroys old entries in the log file.
	 */
	public static void filterLog() {
		filterLog(getFile(), System.currentTimeMillis() - THRESHOLD_TIME);
	}

	/**
	 * Deletes old entries from the file.
	 * 
	 * @param original
	 *            the file from which to remove old entries
	 * @param endTime
	 *            the oldest time which to keep. The format is same as
	 *            System.currentTimeMillis()
	 */
	private static void filterLog(File original, long endTime) {
		if ((original == null) || (!original.exists())) {
			return;
		}

		// disable all logging while the log is rewritten
		synchronized (logger) {
			// Logging is throttled to its lowest frequency while the file is renamed and
			// rewritten, so new output does not land in a file that is about to be replaced. The
			// finally block always restores a frequency of 1, even when filtering fails.
			logger.setLoggingFrequency(Integer.MAX_VALUE);
		}

		InputStream in = null;
		FileOutputStream out = null;
		File later = null;
		try {
			// The old log is moved aside under a name that does not yet exist, and the kept part
			// is then copied back into a fresh file at the original path, so the logger's file
			// location never changes.
			later = getUniqueFile(original);
			boolean moved = original.renameTo(later);
			if (!moved) {
				throw new RuntimeException(
						"Failed to filter the log, because the original file could not be renamed.");
			}
			original.createNewFile();

			out = new FileOutputStream(original);
			in = new FileInputStream(later);

			// we're going to truncate the log to 1/2 MB so big logs will behave
			// properly.
			final long MAX_SIZE = 524288;
			// Only the last half megabyte (524288 bytes) of a large log is kept; for a
			// 2,000,000-byte log the first 1,475,712 bytes are skipped, so filtering may start in
			// the middle of a session, and those lines are dropped until the next session header.
			if ((later.length() > MAX_SIZE) && usingJava14OrHigher) {
				in.skip(later.length() - MAX_SIZE);
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String currentLine = br.readLine();
			boolean relayOutput = false;
			String currentHeaderString = "";

			while (currentLine != null) {
				if (!relayOutput) {
					// we aren't currently relaying the output because we
					// haven't read
					// a new date stamp yet.

					// everything up to the first start-of-new-session message
					// should be
					// discarded
					if (currentLine.startsWith("Session Log for:")
							&& currentLine.endsWith(")")
							&& (currentLine.indexOf("(") != -1)) {
						// The text between the last "(" and the closing ")" is the millisecond
						// stamp written by initialize(File, boolean), for example "Session Log
						// for: ... (1200000000000)" gives 1200000000000. If it does not parse, the
						// line is ignored and the search continues with the next header.
						String time = currentLine.substring(
								currentLine.lastIndexOf("(") + 1,
								currentLine.length() - 1);
						try {
							long parsed = Long.parseLong(time);
							// Once one session header is newer than endTime, relaying stays on for
							// the rest of the file, so everything after the first recent session
							// is kept.
							if (parsed > endTime) {
								// this is a new date stamp. If it is still
								// within the threshold, then we should relay the
								// output
								// to the new file.
								currentLine = "***********************************\n"
									+ currentLine;
								relayOutput = true;
							}
						} catch (Exception e) {
							// need to search for next line whose first part
							// parses.
						}
					} else if (currentLine.startsWith("#####")) {
						// A line of exactly thirty "#" characters is added to the pending header
						// block; any other "#####" line starts a new block. The block is written
						// out just before the first relayed line so the header stays with the
						// session that follows it.
						if (currentLine.equals("##############################")) {
							currentHeaderString += currentLine;
						} else {
							currentHeaderString = currentLine;
						}
					} else {
						// Lines are collected into the header only after a "#####" line has
						// started a block; other lines before the first recent session are
						// dropped.
						if (currentHeaderString.length() > 0) {
							currentHeaderString += currentLine;
						}
					}
				}

				// output the current line because we're relaying output data
				currentLine += "\r\n";
				if (relayOutput) {
					if (currentHeaderString.length() > 0) {
						out.write(currentHeaderString.getBytes());
						currentHeaderString = "";
					}
					out.write(currentLine.getBytes());
				}

				// read the next line
				currentLine = br.readLine();
			}

			in.close();
			out.close();

			// if we reached this point, then everything went okay so we can
			// delete later.
			later.delete();
		} catch (Throwable t) {
			// If any step fails, the log is reset to an empty file rather than left half written;
			// the renamed copy is still deleted in the finally block.
			ErrorManager.println(t);
			try {
				original.delete();
				original.createNewFile();
			} catch (IOException e) {}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {}

			try {
				if (later != null) {
					later.delete();
				}
			} catch (Exception e) {}

			// restore logging ability.
			synchronized (logger) {
				logger.setLoggingFrequency(1);
			}
		}
	}

	/**
	 * Figures out if this log file will work (or can be made to work)
	 * 
	 * @param f
	 *            the file location to check
	 * @return true if the file is ideal, or false if the file is not suitable
	 */
	private static boolean suitableFile(File f) {
		try {
			f.createNewFile();
			if (!f.canWrite()) {
				return false;
			}
			if (!f.canRead()) {
				return false;
			}

			// needs to append something then read it back to make sure the
			// log doesn't eliminate old entries..
			long oldFileSize = f.length();
			FileOutputStream out = new FileOutputStream(f.getAbsolutePath(),
					true);
			// Each successful check leaves a "\n\r" pair at the end of the log.
			out.write("\n\r".getBytes());
			out.close();

			if (oldFileSize != f.length()) {
				return true;
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return false;
	}

	/**
	 * Prints data only if the data hasn't been printed already
	 * 
	 * @param toPrint
	 *            the thing to print
	 * @return whether or not the thing was printed
	 */
	public static boolean printOnce(String toPrint) {
		if (printedData == null)
			printedData = new Vector();
		// Duplicates are detected case-insensitively: "Warning" and "WARNING" count as the same
		// text, and only the first is printed.
		String search = toPrint.toLowerCase();
		if (printedData.contains(search))
			return false;
		printedData.add(search);
		System.out.println(toPrint);
		return true;
	}

	/**
	 * @see #initialize(String, float, boolean)
	 */
	private static void initialize(File logFile, boolean emptyLogFile) {
		if (logFile == null) {
			throw new NullPointerException("The log file was null.");
		}

		if (logFile != null) {
			file = logFile;

			try {
				// The logger is created before the session header is written, so the "Session Log
				// for:" line with its millisecond stamp is the first entry of each session.
				// filterLog depends on that line.
				logger = new FileLogger(file, false, 1);
				file.createNewFile();

				Date d = new Date();
				logger
				.println("\n*****************************************\nSession Log for: "
						+ d.toString() + " (" + d.getTime() + ")");
				logger.println("Log Location: " + file.getAbsolutePath());

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!file.canWrite()) {
				throw new RuntimeException("The log file \""
						+ file.getAbsolutePath()
						+ "\" cannot be written to.  There will be no log for this session.");
			}
		}

		boolean changedOutput = false;
		// Streams are wrapped only once; calling this again does not stack LogFilter wrappers, and
		// ErrorManager is initialized only when a stream was actually replaced.
		if (!(System.out instanceof LogFilter)) {
			System.setOut(new LogFilter(System.out));
			changedOutput = true;
		}

		if (!(System.err instanceof LogFilter)) {
			System.setErr(new LogFilter(System.err));
			changedOutput = true;
		}

		if (changedOutput) {
			ErrorManager.initialize();
		}

		// also push a job so this process is a bit easier and doesn't have to
		// add any additional delays to app startup
		if (emptyLogFile) {
			// wait for three seconds to allow the rest of the system to load.
			// once total system load is down and running, then we run this guy.
			JobManager.background.addJob(new SleepJob(3000));
			// The 3000 ms sleep is queued first on the initializer queue, so filtering runs at
			// least three seconds after startup instead of delaying it.
			JobManager.initializer.addJob(new SleepJob(3000));
			JobManager.initializer.addJob(new Job() {
				public int getPriority() {
					return 0;
				}

				public void run() {
					filterLog();
				}

			});
		}

		// test to see if we can upload the log file to the server for analysis.
		canUploadSessionLog();
	}

	/**
	 * Uploads the log file to the server so that it may be analyzed by
	 * administrators. Unless told to wait, this fires it off to a new
	 * thread which uploads the session
	 * 
	 * @param errTitle
	 *            the error title message to send with the post message
	 * @param errMsg
	 *            the error message itself (a short description of the error)
	 * @param wait
	 *            if execution of this program should be stalled until the
	 *            session log has been completed
	 */
	public static void uploadSessionLog(String errTitle, String errMsg,
			boolean wait) {
		Runnable r = new Runnable() {
			public void run() {
				// upload max is 64K
				long MAX_UPLOAD = 64000;
				long start = System.currentTimeMillis();

				// no log file to upload
				if (file == null) {
					return;
				}

				// attach the log file to the session upload
				logger.saveLog();

				try {
					/* Construct URL connection to send data */
					String end = "\r\n";
					String twoHyphens = "--";
					// The boundary includes the current time in hex so it is unlikely to appear
					// inside the zipped log data.
					String boundary = "--------------------"
						+ Long.toString(System.currentTimeMillis(), 16);

					/* Retrieve data needed to be posted. */
					String platform = OSTricks.getOSName();
					String jre = System.getProperty("java.version");
					String app = SESSION_NAME;
					String version = "" + SESSION_VERSION;
					if (BuildInfo.buildNumber != null) {
						version += "b" + BuildInfo.buildNumber;
					}

					URL url = new URL(bugReport);

					URLConnection urlConn = url.openConnection();

					if (urlConn instanceof HttpURLConnection) {
						HttpURLConnection httpConn = (HttpURLConnection) urlConn;
						httpConn.setRequestMethod("POST");
					}

					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					urlConn.setDefaultUseCaches(false);
					urlConn.setRequestProperty("Accept", "*/*");
					urlConn.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=" + boundary);
					urlConn.setRequestProperty("Connection", "Keep-Alive");
					urlConn.setRequestProperty("Cache-Control", "no-cache");

					/* Write data to server. */
					FileInputStream fis = new FileInputStream(file);
					DataOutputStream dos = new DataOutputStream(urlConn
							.getOutputStream());

					// send application name
					dos.writeBytes(twoHyphens + boundary + end);
					dos
					.writeBytes("Content-Disposition: form-data; name=\"application\""
							+ end + end);
					dos.writeBytes(app + end);

					// send version
					dos.writeBytes(twoHyphens + boundary + end);
					dos
					.writeBytes("Content-Disposition: form-data; name=\"version\""
							+ end + end);
					dos.writeBytes(version + end);

					// send platform
					dos.writeBytes(twoHyphens + boundary + end);
					dos
					.writeBytes("Content-Disposition: form-data; name=\"platform\""
							+ end + end);
					dos.writeBytes(platform + end);

					// send jre
					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"jre\""
							+ end + end);
					dos.writeBytes(jre + end);

					// send err_type
					dos.writeBytes(twoHyphens + boundary + end);
					dos
					.writeBytes("Content-Disposition: form-data; name=\"err_type\""
							+ end + end);
					dos.writeBytes(errTitle + end);

					// send message (short description of error)
					dos.writeBytes(twoHyphens + boundary + end);
					dos
					.writeBytes("Content-Disposition: form-data; name=\"message\""
							+ end + end);
					dos.writeBytes(errMsg + end);

					dos.writeBytes(twoHyphens + boundary + end);
					dos
					.writeBytes("Content-Disposition: form-data; name=\"session_log\"; filename=\""
							+ file.getName() + "\"");
					dos.writeBytes(end);
					dos.writeBytes("Content-Type: application/zip");
					dos.writeBytes(end);
					dos.writeBytes(end);

					// The log is sent as a single-entry zip at best compression directly into the
					// request body. finish() completes the archive without closing dos, which is
					// still needed for the closing boundary.
					ZipOutputStream zop = new ZipOutputStream(dos);
					zop.setMethod(ZipOutputStream.DEFLATED);
					zop.setLevel(Deflater.BEST_COMPRESSION);

					ZipEntry ze = new ZipEntry(file.getName());
					zop.putNextEntry(ze);

					int len = 0;
					byte[] buf = new byte[1024];

					while ((len = fis.read(buf)) > 0) {
						zop.write(buf, 0, len);
					}
					zop.closeEntry();
					zop.finish();
					try {
						fis.close();
					} catch (Exception e) {
						/* ignore exception */}

					dos.writeBytes(end);
					// This closing line is the same as the part separators and has no trailing
					// "--".
					dos.writeBytes(twoHyphens + boundary + end);
					/* Output buffer to GCI script. */
					dos.flush();
					dos.close();

					/* Read response from GCI script. */
					DataInputStream dis = new DataInputStream(urlConn
							.getInputStream());
					BufferedReader br = new BufferedReader(new InputStreamReader(
							dis));

					String str;
					StringBuffer sb = new StringBuffer();
					while ((str = br.readLine()) != null) {
						sb.append(str);
						sb.append("\n");
						System.out.println(str);
					}

					br.close();
					System.out.println("Session Upload Completed: "
							+ (System.currentTimeMillis() - start) + "ms");

					// show the response from the server.
					if (Debugger.isDebugging()) {
						MessageDialog.showDialog(
								WindowManager.getForemost(), "Server Response",
								MessageDialog.INFORMATION_ICON, "Response:",
								sb.toString(), new String[] { "OK" }, null,
								null, null, true);
					}
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		};

		// When wait is true the upload runs on the calling thread and blocks until the server
		// responds or an error is logged.
		if (wait) {
			r.run();
		} else {
			Thread t = new Thread(r, "Uploading Session Log");
			t.start();
		}
	}

	/** This is true if a supplied URL can allow uploadSessionLog(). */
	private static boolean canUSL = false;

	/** true if the URL has been tested previously. */
	private static boolean uslTested = false;

	/**
	 * Determines if the session log can be uploaded to the server.
	 * 
	 * @return true if the session log can be uploaded
	 */
	public static boolean canUploadSessionLog() {
		if (uslTested) {
			return canUSL;
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					URL url = new URL(bugReport);
					URLConnection urlConn = url.openConnection();
					urlConn.connect();

					// canUSL is set only when the connection succeeds; uslTested is set either
					// way, so later calls return the cached result.
					canUSL = true;
				} catch (Throwable e) {

				} finally {
					uslTested = true;
				}
			}
		};

		Thread t = new Thread(r, "Testing Session Upload Ablility");
		t.start();

		// Before the background test has finished, this method always answers true.
		return true;
	}

	/**
	 * Makes a unique file for the current platform (won't overwrite any files
	 * by the same name, but will give the same relative start for obvious like
	 * files (increments trailing digits)
	 * 
	 * @param f
	 *            the file that needs to be unique
	 * @return the unique file equivalent (may be f, but only if f is already
	 *         unique)
	 */
	public static File getUniqueFile(File f) {
		// dissect the file name
		String fileName = f.getName();
		// Only the last extension is split off, so "log.old.txt" keeps "log.old" as the base name.
		if (fileName.indexOf(".") != -1) {
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
		}

		int index = fileName.length() - 1;
		String digits = "";
		String beforeDigits = "";
		boolean leftDigitsYet = false;
		// The base name is scanned from the end. Trailing digits are collected until the first
		// non-digit, for example "report012" gives beforeDigits "report" and digits "012".
		while (index >= 0) {
			char current = fileName.charAt(index);

			if (Character.isDigit(current) && (!leftDigitsYet)) {
				digits = current + digits;
			} else {
				beforeDigits = current + beforeDigits;
				leftDigitsYet = true;
			}

			index--;
		}

		String afterDigits = f.getName().substring(
				(beforeDigits + digits).length());
		int startingNumber = 1;
		if (digits.length() > 0) {
			try {
				startingNumber = Integer.parseInt(digits);
			} catch (Exception e) {

			}
		} else {
			// A name without trailing digits gets a space before the number, so "log.txt" becomes
			// "log 2.txt", "log 3.txt" and so on.
			beforeDigits += " ";
		}

		// now test to see if finding the name is necessary
		String newFileNumber;
		File newFile = f;
		// f itself is returned when it does not exist yet; otherwise the number is increased until
		// an unused name is found.
		while (newFile.exists()) {
			// try to find a new filename that doesn't already exist
			startingNumber++;
			newFileNumber = Integer.toString(startingNumber);
			// The original digit width is kept by zero-padding, so "report012.txt" is followed by
			// "report013.txt".
			while (newFileNumber.length() < digits.length()) {
				newFileNumber = "0" + newFileNumber;
			}
			newFile = new File(f.getParentFile(), beforeDigits + newFileNumber
					+ afterDigits);
		}

		return newFile;
	}

}
