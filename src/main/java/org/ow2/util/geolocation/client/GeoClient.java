package org.ow2.util.geolocation.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelMatchFilter;
import org.apache.log4j.varia.NullAppender;

/**
 * HttpClient Http class in charge to send http request. The sender read into a
 * property file the destination address of data.
 */
public class GeoClient extends Thread {

	/**
	 * The value is in milliseconds and is used for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * Log declaration. Level : ERROR(Only the medium of the exception
	 * will be written.
	 */
	private static final Logger LOGGER_EZB = Logger.getLogger(GeoClient.class);

	/**
	 * Configuration file.
	 */
	private Properties clientProperties = null;

	private String proxyaddress = null;

	private String proxyport = null;
	
	private String proxyuser = null;
	
	private String proxypwd = null;
	
	private String url = null;
	
	/**
	 * HttpClient log
	 */
	private static final Logger LOGGER_HTTP = Logger.getLogger("org.apache.commons.httpclient");
	/**
	 * This is the wire-level logger; main attaches a NullAppender to it.
	 */
	private static final Logger LOGGER_HTTP_WIRE = Logger.getLogger("httpclient");

	/**
	 * Constructor in charge to send by HTTP different informations.
	 * @param Strings with different inforamtions
	 */
	public GeoClient(String productName, String productVersion, String email,
					 String proxyaddress, String proxyport, String proxyuser,
					 String proxypwd) {

		this.proxyaddress = proxyaddress;
		this.proxyport = proxyport;
		this.proxyuser = proxyuser;
		this.proxypwd = proxypwd;

		try {
			// A resource missing from the classpath makes Properties.load receive null and throw,
			// which lands in this catch and exits the JVM.
			clientProperties = openPropertiesFile("url.properties");
		} catch (Exception e) {
			LOGGER_EZB.log(Level.INFO, "Error while reading properties file at url.properties");
			LOGGER_EZB.log(Level.ERROR , e);
			System.exit(-1);
		}
	
		/*
		 * Construct the URL by adding properties
		 */
		url = clientProperties.getProperty("url") +
			"product=" + productName +
			"&version=" + productVersion +
			"&email=" + email;
		
		url = url +  "&numProc=" + Runtime.getRuntime().availableProcessors() +
			"&jreVersion=" + System.getProperty("java.version") +
			"&jreVendor=" + System.getProperty("java.vendor") +
			"&jvmVersion=" + System.getProperty("java.vm.version") +
		    "&jvmVendor=" + System.getProperty("java.vm.vendor") +
		    "&jvmName=" + System.getProperty("java.vm.name") +
		    "&osName=" + System.getProperty("os.name") +
		    "&osArch=" + System.getProperty("os.arch") +
		    "&osVersion=" + System.getProperty("os.version");
		
		// Only spaces are escaped; every other character in the values is inserted unchanged.
		url = url.replace(" ", "%20");
	}

	/**
	 * Sends the collected information to the configured URL.
	 */
	public void run() {
		sendInfo(url);
	}


	synchronized public Properties openPropertiesFile(String file) {

		Properties tmp = new Properties();

		try {
			// The file is looked up on the classpath through the class loader, not on the file
			// system.
			tmp.load(GeoClient.class.getClassLoader().getResourceAsStream(file));
		} catch (FileNotFoundException e) {
			LOGGER_EZB.log(Level.ERROR , e);
		} catch (IOException e) {
			LOGGER_EZB.log(Level.ERROR , e);
		}

		return tmp;
	}

	/**
	 * Sends the data to a destination
	 * @param host the URL the data is sent to
	 */
	synchronized public void sendInfo(String host) {

		HttpMethod method = null;

		// Create an instance of HttpClient
		HttpClient client = new  HttpClient();

		/*
		 * HTTP Timeout declaration
		 */
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setConnectionTimeout(TIMEOUT);
		params.setSoTimeout(TIMEOUT);
		client.getHttpConnectionManager().setParams(params);

		boolean proxyconfiguration = false;
		boolean pwdconfiguration = false;
		
		/* 
		 * Check if the proxy field are filled.
		 */
		if (proxyaddress != null && proxyport != null) {
			// An empty string counts as unset, so the "" defaults from main send the request
			// directly without a proxy.
			proxyconfiguration = !proxyaddress.equals("") && !proxyport.equals("");
		} 
		
		if (proxyuser != null && proxypwd != null) {
			pwdconfiguration = !proxyuser.equals("") && !proxypwd.equals("");
		}
		
		/*
		 * Try to set proxy configuration if there are not null
		 */
		if (proxyaddress != null && proxyport != null) {
			/*
			 * Client with proxy or without
			 */
			if (proxyconfiguration) {
				HostConfiguration hostConfig = client.getHostConfiguration();
				try {
					// Configure the proxy and the access
					hostConfig.setProxy(proxyaddress, Integer.valueOf(proxyport));
					client.getState().setProxyCredentials(new AuthScope(proxyaddress, Integer.valueOf(proxyport), 
							AuthScope.ANY_REALM), new UsernamePasswordCredentials(proxyuser, proxypwd));
				} catch (Exception e) {
					LOGGER_EZB.log(Level.ERROR, "Bad proxy port parameter");
				}
			}
		} else {
			// null proxy values, for example keys absent from ezb.properties, end up here, and the
			// request still goes out directly.
			LOGGER_EZB.log(Level.ERROR, "Unknown proxy scope parameters");
		}
		
		method = new PutMethod(host);
		
		if (proxyuser != null && proxypwd != null) {
			if (pwdconfiguration) {
				// Proxy authentication is requested only when both the user and the password are
				// non-empty.
				method.setDoAuthentication(true);
			}
		} else {
			LOGGER_EZB.log(Level.ERROR, "Unknown proxy credentials parameters");
		}
						
		/*
		 * Send request and catch exceptions.
		 */
		try {
			// A failed send is only logged. The steps below still run, and releaseConnection is
			// always attempted.
			client.executeMethod(method);
		} catch (HttpException e) {
			LOGGER_EZB.log(Level.ERROR , e);
		} catch (IOException e) {
			LOGGER_EZB.log(Level.ERROR , e);
		}
		
		// Response
		try {
			// This is logged at ERROR, which the console filter set up in main denies, so the
			// response body appears only in the log file.
			LOGGER_EZB.log(Level.ERROR, method.getResponseBodyAsString());
		} catch (Exception e) {
			LOGGER_EZB.log(Level.ERROR, e);
		}

		try {
			// Release the connection.
			method.releaseConnection();
		} catch (Exception e) {
			LOGGER_EZB.log(Level.ERROR, "Error while writing data in destination file : " + e);
		}
	}

	/**
	 * Start from here
	 * @param : args[0] = Product name,
	 *          args[1] = Product version
	 *          args[2] = User email
	 *          args[3] = Proxy address
	 *          args[4] = Proxy port
	 *          args[5] = Proxy username
	 *          args[6] = Proxy password
	 */
	public static void main(String [] args)  {

		PatternLayout layout = new PatternLayout("%d %p - %F:%L - %m%n");  //log file
		PatternLayout layoutconsole = new PatternLayout("%m%n");
		ConsoleAppender stdout = new ConsoleAppender(layoutconsole);
		// This appender discards every event sent to the wire logger.
		NullAppender httpclient = new NullAppender();

		LevelMatchFilter filterError = new LevelMatchFilter();
		LevelMatchFilter filterDebug = new LevelMatchFilter();
		LevelMatchFilter filterFatal = new LevelMatchFilter();

		filterError.setLevelToMatch("ERROR");
		filterDebug.setLevelToMatch("DEBUG");
		filterFatal.setLevelToMatch("FATAL");

		filterError.setAcceptOnMatch(false);
		filterDebug.setAcceptOnMatch(false);
		filterFatal.setAcceptOnMatch(false);


		stdout.addFilter(filterDebug);
		stdout.addFilter(filterError);
		stdout.addFilter(filterFatal);

		try {
			FileAppender fileout;
			FileAppender httpfileout;
			if (args.length != 0){
				// The first argument is the product name and also prefixes the log file names.
				// With no arguments, the logs go to the working directory.
				fileout = new FileAppender(layout, args[0] + "geoclient.log");
				httpfileout = new FileAppender(layout, args[0] + "HttpClient.log");
			} else {
				fileout = new FileAppender(layout, "geoclient.log");
				httpfileout = new FileAppender(layout, "HttpClient.log");
			}
			LOGGER_EZB.addAppender(fileout);
			LOGGER_EZB.addAppender(stdout);
			LOGGER_HTTP.addAppender(httpfileout);
			LOGGER_HTTP_WIRE.addAppender(httpclient);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Name, version and email are required; the four proxy arguments are optional.
		if (args.length < 3) {
			LOGGER_EZB.log(Level.ERROR, "Bad argument at launching time");
			System.exit(-1);
		} else {
			String name = args[0];
			String version = args[1];
			String email = args[2];
			// Missing proxy arguments default to "" rather than null, so sendInfo skips the proxy
			// without logging the "Unknown" errors.
			String address = "";
			String port = "";
			String user = "";
			String pwd = "";
			if (args.length >= 4) {
				address = args[3];
			} 
			if (args.length >= 5) {
				port = args[4];
			} 
			if (args.length >= 6) {
				user = args[5];
			} 
			if (args.length >= 7) {
				pwd = args[6];
			}
			GeoClient client = new GeoClient(name, version, email, address, port, user, pwd);
			// The send runs on a separate non-daemon thread and continues after main returns.
			client.start();
		}
	}
}
