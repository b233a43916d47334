/*
 * Decides whether the application runs as registered, in a trial, or locked down, from an
 * earliest-use date and stored registration codes. The constructor runs initialize once. It reads
 * an install date from the Windows registry or a local preference file, keeps the earliest of that
 * and the dates held in the roaming, nonroaming and hidden preference stores, writes it back to
 * each store, and derives the trial length and days left. It then validates stored codes, falling
 * back to codes kept for other applications. Later calls such as isRegistered, isLockedDown and
 * getText read the flags this leaves, and codes whose fourth character is M or later are checked
 * once against a remote server.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.resources.Messages;
import com.t4l.swing.MessageDialog;
import com.t4l.util.win32.registry.Registry;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

/******************************************************************************/


/**
  * This is a registrar for applications that have a grace period in
  * which users can try out the software without specifying a registration code.
  */

public abstract class TrialPeriodRegistrar extends Registrar {

    /******************************************************************************/


    /**
      * True if the registration code contained in the table is correct.
      */
    private boolean registered = false;
    /**
      * True if the relevant trial period has expired, to be determined
      * in the constructor.
      *
      * @see #initialize()
      */
    private boolean isTrialPeriodExpired = true;
    /**
     * Guards initialize so the date merge and registration check run at most once per instance.
     */
    private boolean isInitialized = false;

    /**
     * Trial length minus whole days since the earliest recorded use; goes negative after expiry,
     * which getDaysLeftInTrialPeriod clamps to zero.
     */
    private long daysInTrialPeriod;

    /**
     * On Windows, true when the registry has an entry for the application; on a Mac, true once a
     * readable install date file was parsed. Elsewhere it stays false, but the lockdown checks
     * only consult it on Windows.
     */
    private boolean installedCorrectly = false;

    /**
     * The code that last passed validation in checkRegistration or checkBundleRegistration, or
     * null; checkForExpiring needs it non-null to query the server.
     */
    private String regCode = null;

    /**
     * Parent for the expiry warning dialog in checkForExpiring; set by isRegistered(JFrame) and
     * may be null.
     */
    JFrame host;

    //=============================================================================

    /**
      * Constructs a new object of this class.
      */

    protected TrialPeriodRegistrar()
    {
	// This calls getApplicationName, getApplicationVersion and the overridable checkRegistration
	// before any subclass constructor body or field initializer has run, so subclass
	// implementations must not depend on their own instance fields.
	initialize();
    }

    public boolean isInstalledCorrectly()
    {
	return installedCorrectly;
    }

    private void initialize()
    {
	if (!isInitialized)
	{
	    String appName = getApplicationName();

	    // Get the date this was installed.

	    Date today = new Date();
	    // Each source date starts as today so a missing or unreadable source cannot move the
	    // earliest date back.
	    Date roamingDate = today;
	    Date nonroamingDate = today;
	    Date hiddenDate = today;
	    Date installedDate = today;

	    if (OSTricks.usingWindows)
	    {
		// Install date and the installed-correctly flag both come from the application's registry
		// entry; a missing or unparsable date value leaves installedDate at today.
		installedCorrectly = Registry.appExists(appName);
		String regdat = Registry.getAppValue(appName, Registry.VALUE_INSTALL_DATE);
		if (regdat != null)
		{
		    try
		    {
			Date parsed = new SimpleDateFormat("M.d.yyyy").parse(regdat);
			if (parsed != null)
			    installedDate = parsed;
		    }
		    catch (ParseException e)
		    {
		    }
		}
	    }
	    else if (OSTricks.usingMac)
	    {
		    // With a null path, findFile looks only for this name in the working directory, since
		    // a bare file name has no parent to climb to.
		    File file = findFile("InstallDate.pref", null);

		    try
		    {
			    if (file != null && file.exists()) {

				    String s = readFile(file).toString();
				    // Expects month, day and year separated by dots, spaces or tabs; fewer than
				    // three tokens makes nextToken throw, which the outer catch turns into today.
				    StringTokenizer t = new StringTokenizer(s, ". \t");

				    String monthString = t.nextToken();
				    String dayString = t.nextToken();
				    String yearString = t.nextToken();

				    int day = -1;
				    int month = -1; // january = 0, etc.
				    int year = -1;

				    try {
					day = Integer.parseInt(dayString);
					month = Integer.parseInt(monthString);
					year = Integer.parseInt(yearString);
				    }
				    catch (NumberFormatException e) {
					ErrorManager.println(e);
				    }

				    // A month value of 13 is treated as invalid, so the date falls back to today;
				    // any value that parsed is passed to GregorianCalendar, whose month is
				    // zero-based.
				    if (month == 13)
					month = -1;

				    if ( (day != -1) && (month != -1) && (year != -1) ) {
					GregorianCalendar calendar = new GregorianCalendar(year, month, day);
					installedDate = calendar.getTime();
					installedCorrectly = true;
				    }
				    else
					installedDate = today;
			    }
			    else {
				installedDate = today;
			    }
		    }
		    catch (Exception e)
		    {
			installedDate = today;
		    }
	    }

	    // Get the date this has been used in the past.

	    boolean suspicious = false;
	    // The same key is used in all three stores, so each keeps its own copy of the first-use
	    // date.
	    String prefKey = appName + ".trial.started";

	    if (PreferenceManager.roaming != null)
	    {
		roamingDate = PreferenceManager.roaming.getDate(prefKey, today);
	    }
	    else
		suspicious = true;

	    if (PreferenceManager.nonroaming != null)
	    {
		nonroamingDate = PreferenceManager.nonroaming.getDate(prefKey, today);
	    }
	    else
		suspicious = true;

	    if (PreferenceManager.hidden != null)
	    {
		hiddenDate = PreferenceManager.hidden.getDate(prefKey, today);
	    }
	    else
		suspicious = true;

	    if (suspicious)
	    {
		System.err.println("TrialPeriodRegistrar: Warning: " + "part of the information used to collect and store trial period information is missing.");
	    }

	    // Whichever is earliest gets stored.  This way tampering with one of the
	    // the values from roaming, nonroaming or hidden is irrelevant.

	    Date earliest = today;
	    // Keeping the minimum means a date deleted or pushed forward in one store is overridden by
	    // an older copy elsewhere; for example stores holding 10, 3 and 7 days ago plus an install
	    // date 5 days ago give 3 days ago.
	    if (roamingDate.compareTo(earliest) < 0)
		earliest = roamingDate;
	    if (nonroamingDate.compareTo(earliest) < 0)
		earliest = nonroamingDate;
	    if (hiddenDate.compareTo(earliest) < 0)
		earliest = hiddenDate;
	    if (installedDate.compareTo(earliest) < 0)
		earliest = installedDate;

	    // Writing the minimum back into every available store re-seeds any store that was cleared.
	    if (PreferenceManager.roaming != null)
	    {
		PreferenceManager.roaming.setDate(prefKey, earliest);
		PreferenceManager.roaming.save();
	    }
	    if (PreferenceManager.nonroaming != null)
	    {
		PreferenceManager.nonroaming.setDate(prefKey, earliest);
		PreferenceManager.nonroaming.save();
	    }
	    if (PreferenceManager.hidden != null)
	    {
		PreferenceManager.hidden.setDate(prefKey, earliest);
		PreferenceManager.hidden.save();
	    }

	    // Calculate the number of days in the trial period; it may be overridden by trial.txt.

	    long totalDaysInTrialPeriod = 30;
	    {
		// Resolves and caches this class so getResource looks up trial.txt beside it in the
		// com/t4l/registrar package.
		Class c = trialPeriodRegistrarClass;
		if (c == null)
		{
		    try {
			c = Class.forName("com.t4l.registrar.TrialPeriodRegistrar");
		    } catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		    }

		    trialPeriodRegistrarClass = c;
		}

		URL url = c.getResource("trial.txt");
		if (url != null)
		{
		    InputStream in = null;
		    BufferedReader br;
		    String s;

		    try
		    {
			in = url.openStream();
			br = new BufferedReader(new InputStreamReader(in));

			s = br.readLine();

			// Spaces are removed from the application name so it matches a single
			// whitespace-delimited token in trial.txt.
			String condensed = getApplicationName();
			while ( condensed.indexOf(' ') != -1 )
			{
			    int i = condensed.indexOf(' ');
			    condensed = condensed.substring(0, i) + condensed.substring(i + 1);
			}

			// Each line gives either a bare number or the condensed name followed by a number; a
			// line naming another application fails parseInt and is skipped, so the last parseable
			// line wins. A blank line makes nextToken throw, which ends parsing but keeps the
			// value read so far.
			while (s != null)
			{
			    StringTokenizer st = new StringTokenizer(s);
			    s = st.nextToken();

			    try
			    {
				if ( s.equalsIgnoreCase(condensed) )
				{
				    s = st.nextToken();
				    totalDaysInTrialPeriod = Integer.parseInt(s);
				}
				else
				{
				    totalDaysInTrialPeriod = Integer.parseInt(s);
				}
			    }
			    catch (NumberFormatException e)
			    {
			    }

			    s = br.readLine();
			}
		    }
		    catch (Exception e)
		    {
			System.err.println("An error occurred while parsing the modified trial period length.  The default trial period length will be used insteand.");
			ErrorManager.println(e);
		    }

		    if (in != null)
			try { in.close(); } catch (IOException e) { }
		}
	    }

	    // Values above 120 are capped; zero or negative values pass through unchanged.
	    if (totalDaysInTrialPeriod > 120)
	    {
		System.err.println("TrialPeriodRegistrar: Warning: " + "the request number of days in this trial period was " + totalDaysInTrialPeriod + ".  The maximum number of days in a trial period is 120.");
		totalDaysInTrialPeriod = 120;
	    }

	    // The operands are long because totalDaysInTrialPeriod is long, so the 120-day maximum of
	    // 10,368,000,000 ms does not overflow.
	    long ms = totalDaysInTrialPeriod  *  24  *  60  *  60  *  1000;
	    // Integer division counts only whole elapsed days; with a 30-day trial and a first use
	    // 10.5 days ago, daysPassed is 10 and 20 days remain.
	    long daysPassed = (int) ((today.getTime() - earliest.getTime()) / (1000L  *  60  *  60  *  24));

	    daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;

	    // Expiry compares milliseconds, so it becomes true only once the full trial length has
	    // passed since the earliest date, not at a day boundary.
	    isTrialPeriodExpired = (earliest.getTime() + ms < today.getTime());

	    // Check the key once to see if the user is registered.

	    registered = checkRegistration(appName);

	    isInitialized = true;
	}
    }

    /**
      * Checks the Windows registry and the available PreferenceManagers for
      * a valid registration code.  This is done automatically when this
      * registrar is constructed.
      *
      * @param appName the registration name
      */
    protected boolean checkRegistration(String appName)
    {
	// Sources are tried in order, Windows registry, roaming store, nonroaming store, stopping at
	// the first valid code; an invalid value is reset to null so only a validated code is kept.
	boolean registered = false;

	String key = appName + ".registrationKey";

	String s = null;

	if (OSTricks.usingWindows)
	{
	    s = Registry.getAppValue(getApplicationName(), Registry.VALUE_REGCODE);
	    if (isValid(getApplicationName(), getApplicationVersion(), s))
	    {
		registered = true;
	    }
	    else
	    {
		s = null;
	    }
	}

	if (!registered && PreferenceManager.roaming != null)
	{
	    s = PreferenceManager.roaming.getString(key, "");
	    if (isValid(getApplicationName(), getApplicationVersion(), s))
	    {
		registered = true;
	    }
	    else
	    {
		s = null;
	    }
	}

	if (!registered && PreferenceManager.nonroaming != null)
	{
	    s = PreferenceManager.nonroaming.getString(key, "");
	    if (isValid(getApplicationName(), getApplicationVersion(), s))
	    {
		registered = true;
	    }
	    else
	    {
		s = null;
	    }
	}

	// The validated code, or null when none passed, is written back to both writable stores and,
	// when non-null, to the registry, so every location agrees with the check.
	regCode = s;

	if (PreferenceManager.roaming != null)
	{
	    PreferenceManager.roaming.setString(key, s);
	    PreferenceManager.roaming.save();
	}
	if (PreferenceManager.nonroaming != null)
	{
	    PreferenceManager.nonroaming.setString(key, s);
	    PreferenceManager.nonroaming.save();
	}

	if (OSTricks.usingWindows && s != null)
	{
	    try {
		Registry.putAppValue(getApplicationName(), Registry.VALUE_REGCODE, s);
	    } catch (Exception e) {}
	}

	// Only when none of this application's own codes pass are codes stored for other applications
	// tried.
	if (registered)
	    return registered;
	else
	    return checkBundleRegistration(appName);
    }

    /**
      * Returns true if the code is correct.  It calls
      * Code.checkCode(String, int, String).
      *
      * @param name the registration name
      * @param version the application version
      * @param code the registration code
      * @return true if the code is correct
      */
    protected boolean isValid(String name, int version, String code)
    {
	// A null code is rejected here; Code.checkCode reports success by returning null rather than
	// an error message.
	if (code == null)
	    return false;

	String error = Code.checkCode(name, version, code);
	boolean r = error == null;

	return r;
    }

    /******************************************************************************/


    /**
      * Returns the version number of this application.
      *
      * @return the version number of this application
      */
    public abstract int getApplicationVersion();

    /******************************************************************************/

    /**
      * getText returns a String that can be used to explain to the user how far
      * along in the trial period they are.
      */

    public String getText()
    {
	String appName = getApplicationName();
	String text;
	// Read before branching so the count is already clamped at zero.
	int remainingDays = getDaysLeftInTrialPeriod();

	// Locked and unable to store a code selects the Locked variant of the second paragraph; the
	// two non-locked branches differ only in the ClickToEvaluate2 key chosen, also by canRegister.
	if (isLockedDown() && !canRegister())
	{
	    if (isExpiredLicense())
		text = Messages.getString("TrialPeriodRegistrar.ExpiredLicenseMessage1");
	    else
		text = Messages.getString("TrialPeriodRegistrar.ExpiredMessage1");

	    text += "\n\n";
	    text += Messages.getString("TrialPeriodRegistrar.ExpiredMessage2Locked") + " "
	    + appName + ".";
	}
	else if ( isLockedDown() )
	{
	    if (isExpiredLicense())
		text = Messages.getString("TrialPeriodRegistrar.ExpiredLicenseMessage1");
	    else
		text = Messages.getString("TrialPeriodRegistrar.ExpiredMessage1");

	    text += "\n\n";
	    text += Messages.getString("TrialPeriodRegistrar.ExpiredMessage2") + " "
	    + appName + ".";
	}
	else // not locked down
	{
	    if ( !canRegister() )
	    {
		// Only exactly one day takes the singular form; zero and larger counts use the plural.
		if (remainingDays == 1)
		{
		    text = Messages.getString("TrialPeriodRegistrar.RemainingMessage1")
		    + " " + appName + " " +
		    Messages.getString("TrialPeriodRegistrar.RemainingMessage2") + " "
		    + remainingDays + " "
		    + Messages.getString("TrialPeriodRegistrar.RemainingMessage3Singular");
		}
		else
		{
		    text = Messages.getString("TrialPeriodRegistrar.RemainingMessage1")
		    + " " + appName + " " +
		    Messages.getString("TrialPeriodRegistrar.RemainingMessage2") + " "
		    + remainingDays + " "
		    + Messages.getString("TrialPeriodRegistrar.RemainingMessage3Plural");
		}

		text += "\n\n";

		text += Messages.getString("TrialPeriodRegistrar.ClickToEvaluate1") +
		" " + appName + ".";

		text += "\n\n";

		text +=  Messages.getString("TrialPeriodRegistrar.ClickToEvaluate2Locked") + " "
		+ appName + ".";
	    }
	    else
	    {

		if (remainingDays == 1)
		{
		    text = Messages.getString("TrialPeriodRegistrar.RemainingMessage1")
		    + " " + appName + " " +
		    Messages.getString("TrialPeriodRegistrar.RemainingMessage2") + " "
		    + remainingDays + " "
		    + Messages.getString("TrialPeriodRegistrar.RemainingMessage3Singular");
		}
		else
		{
		    text = Messages.getString("TrialPeriodRegistrar.RemainingMessage1")
		    + " " + appName + " " +
		    Messages.getString("TrialPeriodRegistrar.RemainingMessage2") + " "
		    + remainingDays + " "
		    + Messages.getString("TrialPeriodRegistrar.RemainingMessage3Plural");
		}

		text += "\n\n";

		text += Messages.getString("TrialPeriodRegistrar.ClickToEvaluate1") +
		" " + appName + ".";

		text += "\n\n";

		text +=  Messages.getString("TrialPeriodRegistrar.ClickToEvaluate2") + " "
		+ appName + ".";
	    }
	}

	return text;
    }

    public int getDaysLeftInTrialPeriod()
    {
	return (int) Math.max(0, daysInTrialPeriod);
    }

    //=============================================================================

    /**
      * Register the user if serialNumber is a valid registration code and, if
      * commit is true, save it to the PreferenceManagers and, on Windows, the
      * Windows Registry.
      *
      * @return null if the registration was successful, or a String containing
      *         an error message if something went wrong.
      * @param serialNumber the registration code entered by the user
      * @param name the registration name entered by the user
      * @param commit whether a change in registration status should be stored
      */
    public String register(String serialNumber, String name, boolean commit)
    {
	String error = Code.checkCode(getApplicationName(), getApplicationVersion(), serialNumber);

	boolean success = error == null;

	if (success) {
		// The fourth character, uppercased, decides whether the code also needs the server; this
		// step is reached only after checkCode accepted it, and a server failure of any kind
		// leaves the code accepted.
		String f = serialNumber.substring(3, 4).toUpperCase();
		if (f.charAt(0) >= 'M') {
			try {
						int daysLeft = checkExpiringServer(serialNumber);

						// Zero or fewer days from the server rejects the code here, while
						// checkForExpiring still accepts zero.
						if (daysLeft <= 0) {
							success = false;
							error = Messages.getString("TrialPeriodRegistrar.ExpiredLicenseMessage1");
						}
			} catch (Throwable t) {
			}
		}

	}
	// Stores are written only when the outcome differs from the current registered flag and commit
	// is true, so commit false validates without side effects and never changes registered.
	if (success != registered && commit)
	{
	    String key = getApplicationName() + ".registrationKey";
	    String keyVersion = getApplicationName() + ".registrationVersion";
	    String keyDate = getApplicationName() + ".registrationDate";

	    if (PreferenceManager.roaming != null)
	    {
		PreferenceManager.roaming.setString(key, serialNumber);
		PreferenceManager.roaming.setInt(keyVersion, getApplicationVersion());
		// Records the code, the version and the moment of registration under separate keys in each
		// available store.
		PreferenceManager.roaming.setDate(keyDate, new Date());
		PreferenceManager.roaming.save();
	    }
	    if (PreferenceManager.nonroaming != null)
	    {
		PreferenceManager.nonroaming.setString(key, serialNumber);
		PreferenceManager.nonroaming.setInt(keyVersion, getApplicationVersion());
		PreferenceManager.nonroaming.setDate(keyDate, new Date());
		PreferenceManager.nonroaming.save();
	    }

	    if (OSTricks.usingWindows)
	    {
		try {
		    Registry.putAppValue(getApplicationName(), Registry.VALUE_REGCODE, serialNumber);
		    Registry.putAppValue(getApplicationName(), Registry.VALUE_VERSION, "" + getApplicationVersion());
		} catch (Exception e) {
		}
	    }

	    registered = success;
	}

	return error;
    }

    public String getCode()
    {
	String key = getApplicationName() + ".registrationKey";

	String code = null;

	// Looks in the roaming store, then the nonroaming store, then the registry, returning the
	// first non-null code; with none found a localized evaluation label is returned instead of
	// null.
	if (PreferenceManager.roaming != null)
	    code = PreferenceManager.roaming.getString(key, null);

	if (code == null)
	{
	    if (PreferenceManager.nonroaming != null)
		code = PreferenceManager.nonroaming.getString(key, null);
	}

	if (code == null)
	{
	    code = Registry.getAppValue(getApplicationName(), Registry.VALUE_REGCODE);
	}

	if (code == null)
	    return Messages.getString("TrialPeriodRegistrar.EvaluationVersionCode");
	else
	    return code;
    }

    //=============================================================================

    /**
      * Returns true if the user has entered a valid registration code that
      * has not expired.
      *
      * @return true if the user is registered
      */
    public boolean isRegistered()
    {
	return isRegistered(null);
    }

    /**
      * The same as isRegistered(), but this version also passes in the
      * JFrame used as the parent of any warning dialogs.
      *
      * @return true if the user is registered
      * @see #isRegistered()
      */
    public boolean isRegistered(JFrame host)
    {
	this.setHost(host);

	// An incomplete Windows install reports unregistered without touching the registered flag or
	// the server.
	if (!isInstalledCorrectly() && OSTricks.usingWindows)
	    return false;

	// Overwrites registered with the server-aware result, so a license the server reports as
	// expired stays unregistered for later isLockedDown calls.
	registered = checkForExpiring();
	return registered;
    }

    public boolean canRegister()
    {
	// Registration is only possible if registration information can be stored.

	if ( PreferenceManager.nonroaming != null && (PreferenceManager.nonroaming.canWrite()) )
	    return true;

	if ( PreferenceManager.roaming != null && (PreferenceManager.roaming.canWrite()) )
	    return true;

	return false;
    }

    /******************************************************************************/

    public void showDialog(Window splashScreen, JFrame host)
    {
	// An incomplete Windows install shows only an error naming the application, hiding any splash
	// screen first so the dialog is visible; otherwise the inherited dialog runs.
	if (!isInstalledCorrectly() && OSTricks.usingWindows)
	{
	    String appName = getApplicationName();

	    if (splashScreen != null)
		splashScreen.hide();

	    MessageDialog.showErrorDialog(host,
	    appName + " " +Messages.getString("TrialPeriodRegistrar.InstalledIncorrectlyMessage") + " " + appName + ".");
	}
	else
	    super.showDialog(splashScreen, host);
    }

    //=============================================================================

    /**
      * Returns true if the application was not installed correctly on Windows,
      * or if the user is not registered and the trial period has expired.
      *
      * @return true if the application should be locked down
      */
    public boolean isLockedDown()
    {
	// Lockdown is decided from flags set by initialize and isRegistered, without repeating the
	// date or server checks.
	if (!isInstalledCorrectly() && OSTricks.usingWindows)
	    return true;

	if (registered)
	    return false;
	else
	    return isTrialPeriodExpired;
    }

    //=============================================================================

    protected boolean checkBundleRegistration(String appName)
    {
	boolean registered = false;

	String key = appName + ".registrationKey";

	String s = null;

	// Collects codes saved under any application's key in the nonroaming store, then the hidden
	// store, then the registry's product subkeys, and tests each against this application's name
	// and version; within one source the last code that passes is kept.
	String[] nrp = getRegcodes(
	PreferenceManager.nonroaming);

	for (int i = 0; i < nrp.length; i++)
	{
	    // commit is false, so these trial validations do not write to the stores or change
	    // registered.
	    String res = register(nrp[i], getApplicationName(), false);
	    if (res == null)
	    {
		s = nrp[i];
		registered = true;
	    }
	}

	if (!registered)
	{
	    String[] hp = getRegcodes(
	    PreferenceManager.hidden);

	    for (int i = 0; i < hp.length; i++)
	    {
		String res = register(hp[i], getApplicationName(), false);
		if (res == null)
		{
		    s = hp[i];
		    registered = true;
		}
	    }
	}
	if (!registered && OSTricks.usingWindows)
	{
	    String[] products = Registry.getSubkeys(Registry.PATH_T4L);
	    if (products != null)
	    {
		for (int i = 0; i < products.length; i++)
		{
		    String application = products[i];
		    String pregcode = Registry.getAppValue(application, Registry.VALUE_REGCODE);
		    if (pregcode != null)
		    {
			String res = register(pregcode, getApplicationName(), false);
			if (res == null)
			{
			    s = pregcode;
			    registered = true;
			}
		    }
		}
	    }
	}

	regCode = s;

	// Only a successful match is written back, under this application's own key, so the next start
	// finds it in checkRegistration.
	if (registered)
	{
	    if (PreferenceManager.roaming != null)
	    {
		PreferenceManager.roaming.setString(key, s);
		PreferenceManager.roaming.save();
	    }
	    if (PreferenceManager.nonroaming != null)
	    {
		PreferenceManager.nonroaming.setString(key, s);
		PreferenceManager.nonroaming.save();
	    }

	    if (OSTricks.usingWindows && s != null)
	    {
		try {
		    Registry.putAppValue(getApplicationName(), Registry.VALUE_REGCODE, s);
		} catch (Exception e) {}
	    }
	}

	return registered;
    }

    private String[] getRegcodes(PreferenceManager manager)
    {
	Vector ret = new Vector();

	// A missing store yields an empty array so callers can loop without null checks.
	if (manager == null)
	    return new String[0];

	String regsuffix = ".registrationKey";
	String versuffix = ".registrationVersion";

	Properties data = manager.getData();

	Enumeration e = data.keys();
	while ( e.hasMoreElements() )
	{
	    String s = (String) e.nextElement();

	    // Any key ending in the registration suffix counts, whichever application it belongs to;
	    // the part before the suffix is the application name.
	    if ( s.endsWith(regsuffix) )
	    {
		String application = s.substring(0, s.indexOf(regsuffix));
		String pregcode = (String) data.get(s);
		manager.getInt(application + versuffix, -1);

		if (pregcode != null)
		    ret.add(pregcode);
	    }
	}

	return (String[]) ret.toArray(new String[ret.size()]);
    }

    /**
     * Set only by checkForExpiring when the server reports a negative number of days; getText uses
     * it to pick the expired-license wording.
     */
    public boolean expiredLicense = false;

    public boolean isExpiredLicense()
    {
	return expiredLicense;
    }

    /**
     * Limits the server query to once per instance; it is set even when the query fails.
     */
    private boolean checked = false;

    protected boolean checkForExpiring()
    {
	// Only a registered instance holding a validated code is sent to the server; others return
	// registered unchanged.
	if (regCode != null && !checked && registered)
	{
	    // Codes whose fourth character is 'M' or later are checked with the expiration server.
	    String f = regCode.substring(3, 4).toUpperCase();
	    if (f.charAt(0) >= 'M') {
		try {
		    int daysLeft = checkExpiringServer(regCode);

		    // Zero or more days keeps the registration; under 15 shows a warning, worded for today
		    // when zero and singular for exactly one day. A negative count marks the license
		    // expired and unregisters.
		    if (daysLeft >= 0) {

			if (daysLeft < 15) {
			    StringBuffer msg = new StringBuffer();
			    if (daysLeft == 0)
				msg.append(Messages.getString("TrialPeriodRegistrar.ExpiringLicenseToday"));
			    else {
				msg.append(Messages.getString("TrialPeriodRegistrar.ExpiringLicense"));
				msg.append(" " + daysLeft + " ");
				if (daysLeft == 1)
				    msg.append(Messages.getString("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
				else
				    msg.append(Messages.getString("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
			    }
				// The warning dialog is parented to host, which may be null when isRegistered was
				// called without a frame.
				MessageDialog.showWarningDialog(host, msg.toString(), "registration.timedout");

			}

			checked = true;
			return true;

		    }
		    else {
			checked = true;
			expiredLicense = true;
			return false;
		    }
		} catch (Throwable t) {
		    // Network or parse failures only log and fall through, leaving registered as it was.
		    System.err.println("Trying to validate registration code."
		    + " Server responded: "
		    + t.getMessage());
		}

	    }

	    checked = true;
	    return registered;
	}

	return registered;
    }

    public void setHost(JFrame host) {
	this.host = host;
    }

    /**
     * The response body is concatenated across lines, trimmed and parsed as one integer; a
     * non-numeric body throws NumberFormatException to the caller.
     */
    private int checkExpiringServer(String reg) throws Exception {
	URL url = new URL("http://register.vendor.example/exp_registration.php?regcode=" + reg);
	BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
	StringBuffer response = new StringBuffer();
	String str;
	while ( (str = input.readLine()) != null)
	    response.append(str);
	input.close();
	int daysLeft = Integer.parseInt(response.toString().trim());
	return daysLeft;
    }

    /**
     * Derived from the os.name property independently of OSTricks.usingMac; it selects the shared
     * folder searched by findFile.
     */
    public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

    /**
     * Lazily filled by initialize with this class for resource lookup.
     */
    static Class trialPeriodRegistrarClass;

    /**
     * Builds candidate paths, first the shared folder, then each class path entry when useJavaPath
     * is set, and returns the first match found by searching each path's directory and its
     * ancestors. When out is given, the searched paths are printed before returning null.
     */
    private static File findFile(String name, PrintStream out, boolean useJavaPath)
    {
	String path = "";
	if (useJavaPath)
	    path = System.getProperty("java.class.path");

	java.util.Vector paths = new java.util.Vector();

		if (usingMac)
			paths.add("/Library/Application Support/Vendor/Shared/");
		else {
			try {
				// The result is cached in windowsShared; any failure, including a missing class,
				// just leaves the shared folder out of the list and retries on the next call.
				if (windowsShared == null) {
					// Loaded by reflection so the registry library is not required on other platforms.
					Class c = Class.forName("com.t4l.util.win32.registry.Registry");
					Method m = c.getMethod("getT4LMediaFolder");
					windowsShared = (String)m.invoke(null);
				}
				// The trailing separator matters because the two-argument findFile strips the last
				// path element; here that element is empty, so the shared folder itself is
				// searched.
				paths.add(windowsShared + File.separator);
			} catch (Throwable e) {
			}
		}

		// Splits the class path on the platform separator; the text after the last separator is
		// added afterwards.
		while ( path.indexOf(File.pathSeparator) != -1 )
	{
	    int i = path.indexOf(File.pathSeparator);
	    String s = path.substring(0, i);

	    paths.add(s);

	    path = path.substring(
	    i + File.pathSeparator.length());
	}
	if (path.length() > 0)
	    paths.add(path);

	for (int i = 0; i < paths.size(); i++)
	{
	    // These entries might be file names rather than directories;
	    // findFile strips the last path element before searching.

	    File file = findFile(name, (String) paths.get(i));
	    if (file != null)
		return file;
	}

	if (out != null)
	{
	    out.println("The file/folder named \"" + name +
	    "\" was not found in any of the following directories, " +
	    "or their ancestors:");

	    for (int i = 0; i < paths.size(); i++)
		out.println("\t" + paths.get(i));

	    return null;
	}
	else
	{
	    return null;
	}
    }

    /**
     * Removes the last element of path, looks for name in what remains, then climbs one directory
     * at a time. For path /a/b/lib.jar and name x.pref it tries /a/b/x.pref, /a/x.pref and /x.pref
     * before returning null.
     */
    private static File findFile(String name, String path)
    {
	File file;

	if (path != null && path.indexOf(File.separator) != -1)
	{
	    // strip off file name
	    path = path.substring(0, path.lastIndexOf(File.separator));

	    file = new File(path + File.separator + name);
	}
	else
	{
	    // With no path, or one without a separator, the name is resolved against the working
	    // directory only, because File.getParent returns null and the climb stops at once.
	    path = "";
	    file = new File(name);
	}

	if (file.exists())
	{
	    return file;
	}
	else
	{
	    // file doesn't exist here, but maybe it does in a parent of this
	    // directory.
	    path = file.getParent();
	    if (path == null)
		path = "";
	}

	// go up a directory in the hierarchy
	while (file != null && !file.exists())
	{
	    if ( path.indexOf(File.separator) != -1 )
	    {
		// Stripping from the last separator also turns a top-level path into an empty string, so
		// the final candidate sits at the filesystem root.
		path = path.substring(0, path.lastIndexOf(File.separator));
		file = new File(path + File.separator + name);
	    }
	    else
	    {
		file = null;
	    }
	}

	if (file == null)
	    return null;

	if ( !file.exists() )
	    return null;

	return file;
    }

    /**
     * Reads the whole file one character at a time in the platform default charset; the buffer is
     * sized from the file length in bytes only as a starting capacity.
     */
    private static StringBuffer readFile(File f) throws IOException
    {
	BufferedReader br =
	new BufferedReader(new FileReader(f));

	int ch = br.read();

	StringBuffer contents = new StringBuffer((int) f.length());

	while (ch != -1)
	{
	    contents.append((char) ch);

	    ch = br.read();
	}

	br.close();

	return contents;
    }

    /**
     * Cached shared-folder path from the reflective registry call; it stays null after a failure.
     */
    private static String windowsShared;
}
