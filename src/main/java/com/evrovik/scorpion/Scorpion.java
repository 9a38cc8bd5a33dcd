/*
 * Keeps a per-product license state in two Base64-encoded files under the working directory: a key
 * file and an installation timestamp. The constructor creates the directory, writes the timestamp
 * on first run and calls loadLock, which decodes the stored key and sets the locked flag from
 * verify. unlock checks a key, stores it and reloads it, then reports it to the server.
 * serverUpdate sends the stored key, the days since installation and platform details as GET
 * parameters, and returns the response body.
 */
package com.evrovik.scorpion;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.Base64;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class Scorpion {

	/**
	 * Starts locked, and only loadLock (on finding a key file) and removeLock change it.
	 */
	private boolean locked = true;
	private Logger logger;
	private String baseURL = "http://licensing.example/";
	private String product;
	private String filepath;
	private String datepath;
	private String dirpath;
	private String version;


	public Scorpion(String product, String version) throws IOException {
		logger = Logger.getLogger("com.evrovik.scorpion");
		logger.fine("New scorpion for product " + product + " and version " + version);

		this.product = product;
		this.version = version;

		// The files sit under the current working directory, so launching from another directory
		// finds no key or date there.
		this.dirpath = System.getProperty("user.dir") + System.getProperty("file.separator") + "evrovik" + System.getProperty("file.separator") + product;
		this.filepath = this.dirpath + System.getProperty("file.separator") + "details.dat";
		this.datepath = this.dirpath + System.getProperty("file.separator") + "info.dat";

		FileHelper.createDirs(this.dirpath);

		// Only a missing date file gets a new timestamp, so restarts keep the first-run date until
		// removeLock deletes it.
		if(!FileHelper.exists(this.datepath)) {
			setInstallationDate(new DateTime());
		}

		loadLock();
	}

	public void setInstallationDate(DateTime date) {
		logger.fine("Writing installation date to file " + this.datepath);
		// Stores epoch milliseconds as decimal text; installationDays decodes, trims and parses it
		// back.
		String str = Long.valueOf(date.getMillis()).toString();
		str = Base64.getMimeEncoder().encodeToString(str.getBytes());
		FileHelper.write(str, this.datepath);
		logger.fine("Date " + date + " disguised as " + str);
	}

	public boolean isLocked() {
		logger.finest("Checking if scorpion is locked " + this.locked);
		return this.locked;
	}

	public void unlock(String key) throws IOException {
		logger.fine("Attempting to unlock");
		logger.finer("Raw key is " + key);

		// Reloading after the write sets locked from the file just stored rather than from the
		// argument.
		if(verify(key)) {
			String disguisedKey = Base64.getMimeEncoder().encodeToString(key.getBytes());

			logger.fine("Success");
			logger.finer("Disguised key is " + disguisedKey);
			FileHelper.write(disguisedKey, this.filepath);
			loadLock();  
		}
		else {
			logger.fine("Failed");
		}
		// The server is told of every attempt, valid or not, and its failures are only logged.
		this.serverUnlock(key);
	}

	private String loadLock() throws IOException {
		logger.finest("Loading lock information from file");
		String key = "";

		String str = FileHelper.read(this.filepath);

		// With no key file the locked flag is left as it was and an empty key is returned.
		if(str != null) {
			byte[] temp = Base64.getMimeDecoder().decode(str);
			key = new String(temp);
			logger.finest("Key on file is " + key);

			if(verify(key)) {
				this.locked = false;
			}
			else {
				this.locked = true;
			}
		}
		else {
			logger.finest("No key on file");
		}
		return key;
	}

	public void removeLock() throws IOException {
		logger.finest("Removing lock information from file");
		FileHelper.removeFile(this.filepath);
		FileHelper.removeFile(this.datepath);
		locked = true;
	}

	/**
	 * A key is valid when its first and last characters, read as a decimal
	 * number, equal the sum of the hex digits between them.
	 */
	private boolean verify(String key) {
		logger.finer("Verifying key is valid");
		logger.finer("Key is " + key);
		// Example: "1c2" gives a base of 12 from its first and last characters, and the middle "c"
		// sums to 12, so it is valid; "1a2" sums to 10 and fails. A key under two characters or
		// with a non-hex middle character throws, and the exception reaches the caller.
		int base = Integer.parseInt(key.substring(0,1) + key.substring(key.length()-1,key.length()));
		key = key.substring(1,key.length()-1);

		int sum = 0;
		for(int i=0; i < key.length(); i++) {	
			sum += Integer.parseInt(key.substring(i,i+1), 16);
		}

		// Requiring a positive sum rejects keys such as "000", whose ends and digits are all zero.
		if(base == sum && sum > 0) {
			logger.finer("Key is valid");
			return true;
		}
		else {
			logger.finer("Key is invalid");
			return false;
		}
	}

	public String serverUpdate() {
		logger.fine("Sending update request to server");
		try {
			String key = loadLock();
			// loadLock also refreshes the locked flag here, and an absent key is sent as "0".
			if(key.equals(""))
				key = "0";

			logger.finer("Key is " + key);

			DefaultHttpClient client = new DefaultHttpClient();   
			ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),ProxySelector.getDefault());         
			client.setRoutePlanner(routePlanner);   

			// Spaces become underscores and backslashes become slashes before these values go into
			// the query string, which is built by plain concatenation.
			String javaversion = System.getProperty("sun.boot.library.path").replaceAll(" ","_").replaceAll("\\\\","/");
			String osversion = System.getProperty("os.name").replaceAll(" ","_") + "_" + System.getProperty("os.version") + "_" + System.getProperty("os.arch");

			String actionCall = this.baseURL + "?action=update" + "&product=" + this.product + "&version=" + this.version + "&code=" + key + "&days=" + installationDays() + "&java=" + javaversion + "&os=" + osversion;
			logger.finest("URL is " + actionCall);

			HttpGet getRequest = new HttpGet(actionCall);      
			HttpResponse response = client.execute(getRequest);              
			StatusLine status = response.getStatusLine(); 
			logger.finest("Response status code was " + status.getStatusCode());           
			String results = EntityUtils.toString(response.getEntity());
			logger.finer("Response string was " + results);

			logger.fine("Success");
			return results;
		}
		catch(Exception e) {
			// Any exception, including one from reading or verifying the stored files, yields the
			// literal "Failed" instead of a response body.
			logger.fine("Failed");
			logger.fine(e.getMessage());
			return "Failed";
		}
	}

	private void serverUnlock(String key) {
		logger.fine("Sending unlock event to server");
		logger.finer("Key is " + key);
		
		try {
			DefaultHttpClient client = new DefaultHttpClient();   
			ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),ProxySelector.getDefault());         
			client.setRoutePlanner(routePlanner);          

			String actionCall = this.baseURL + "?action=unlock" + "&product=" + this.product + "&version=" + this.version + "&code=" + key;
			HttpGet getRequest = new HttpGet(actionCall);   
			logger.finest("URL is " + actionCall);   
			  
			HttpResponse response = client.execute(getRequest);            
			StatusLine status = response.getStatusLine();            
			logger.finest("Response status code was " + status.getStatusCode());           
			String results = EntityUtils.toString(response.getEntity());
			logger.finer("Response string was " + results);

			logger.fine("Success");
		}
		catch(Exception e) {
			logger.fine("Failed");
			logger.fine(e.getMessage());
		}
	}

	public int installationDays() throws IOException {
		logger.finest("Fetching the number of days since installation");
		String str = "";
		// -9999 is what callers get when no date file exists.
		int delta = -9999;

		str = FileHelper.read(this.datepath);
		if(str != null) {
			byte[] temp = Base64.getMimeDecoder().decode(str);
			String decoded = new String(temp);

			DateTime installationDate = new DateTime(Long.parseLong(decoded.trim()));
			logger.finest("Disguised date " + str);
			logger.finest("Installation date: " + installationDate);
			DateTime today = new DateTime();
			logger.finest("Today date: " + today + " " + today.getMillis());

			// Counts whole days only, so a timestamp 30 hours old gives 1.
			delta = Days.daysBetween(installationDate, today).getDays();
		}
		else {
			logger.finest("No date on file");
		}
		logger.finest("Number of days: " + delta);
		return delta;
	}    

}
