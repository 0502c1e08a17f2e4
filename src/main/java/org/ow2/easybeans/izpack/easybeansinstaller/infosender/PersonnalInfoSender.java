package org.ow2.easybeans.izpack.easybeansinstaller.infosender;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelMatchFilter;
import org.ow2.util.geolocation.client.GeoClient;

/**
 * Class in charge to read personnal informations and to send it.
 */
public class PersonnalInfoSender {
    
    /**
     * Logger which writes the medium of an exception raised. Level : OFF, FATAL, ERROR, WARN, INFO, DEBUG or ALL
     */
    private static final Logger LOGGER_EZB = Logger.getLogger(PersonnalInfoSender.class.getName());
    
    /**
     *  Properties read from ezb.properties
     */    
    private Properties ezbProperties = null;
    
    /**
     * Stream used to read the properties file
     */
    private FileInputStream readProperties = null;

    /**
     * Constructor in charge to get personnal and automatic informations about the user
     * configuration.
     * @param path path of the properties file
     */
    public PersonnalInfoSender(String path) {

        // path is joined directly to "ezb.properties", so it must end with a file separator; for
        // example "/opt/ezb/" gives "/opt/ezb/ezb.properties".
        try {
            // A missing or unreadable file is logged inside openPropertiesFile and an empty
            // Properties comes back, so the fields below become null rather than this catch
            // firing.
            ezbProperties = openPropertiesFile(path + "ezb.properties");
        } catch (Exception e) {
            LOGGER_EZB.log(Level.INFO, "Error while reading properties file at " + path + "ezb.properties");
            LOGGER_EZB.log(Level.ERROR , e);
            // This exit stops the whole JVM, not just this sender.
            System.exit(-1);
        }

        // EasyBeans field
        String productName = "EasyBeans";

        // lastversion field
        String productVersion = ezbProperties.getProperty("lastversion");

        // email field
        String email = ezbProperties.getProperty("email");

        // Proxy properties
        String proxyaddress = ezbProperties.getProperty("proxyaddress");
        // Proxy keys absent from the file stay null; GeoClient then logs an error and sends
        // without a proxy.
        String proxyport = ezbProperties.getProperty("proxyport");
        String proxyuser = ezbProperties.getProperty("proxyuser");
        String proxypwd = ezbProperties.getProperty("proxypwd");
        
        // Send request
        GeoClient client = new GeoClient(productName, productVersion, email, proxyaddress, proxyport,
                proxyuser, proxypwd);
        // The request runs on its own thread, so the constructor returns before the send finishes.
        // Because the thread is not a daemon, it keeps the JVM alive until the send ends.
        client.start();
    }
        
    /**
     * Open the Properties file (ezb.properties in this system) 
     * @param file File to open (url.properties, ez.properties ...)
     * @return a java.util.Properties type object
     */
    synchronized public Properties openPropertiesFile(String file) {

        Properties tmp = new Properties();
        
        try {
            readProperties = new FileInputStream(file);
            tmp.load(readProperties);
        } catch (FileNotFoundException e) {
            LOGGER_EZB.log(Level.ERROR , e);
        } catch (IOException e) {
            LOGGER_EZB.log(Level.ERROR , e);
        }
        
        return tmp;
    }
    
    /**
     * Start from here
     * @param args
     */
    public static void main(String [] args) {
        
        PatternLayout layout = new PatternLayout("%d %p - %F:%L - %m%n");  //log file
        PatternLayout layoutconsole = new PatternLayout("%m%n");
        ConsoleAppender stdout = new ConsoleAppender(layoutconsole);
        
        // Each filter denies its level on the console, so the console shows only INFO and WARN.
        // The file appender is not filtered and gets every level.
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
            if (args.length != 0){                                 
                // args[0] is used as a directory prefix, following the same trailing-separator
                // rule as the constructor.
                fileout = new FileAppender(layout, args[0] + "installationnotifier.log");
            } else { 
                fileout = new FileAppender(layout, "sender.log");
            }
            LOGGER_EZB.addAppender(fileout);
            LOGGER_EZB.addAppender(stdout);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The argument check runs after the appenders are attached, so this error reaches
        // sender.log.
        if (args.length < 1) {
            LOGGER_EZB.log(Level.ERROR, "Bad argument at launching time");
            System.exit(-1);
        } else {
            new PersonnalInfoSender(args[0]);
        }
    }
    
}
