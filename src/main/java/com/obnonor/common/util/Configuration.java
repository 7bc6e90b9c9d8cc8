package com.obnonor.common.util;

import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class provides XPath based access to named configuration documents.
 */
public class Configuration {

	/**
	 * This is the default name of the configuration.
	 */
	public static final String OBNONOR_XML = "obnonor.xml";
	public static final String CLIENT_XML = "client.xml";
	public static final String DESKTOP_CLIENT_DEPLOYMENT_XML = "desktop-client-deployment.xml";
	/**
	 * Never reassigned in this class, so every overload without a configuration name reads the
	 * "obnonor.xml" configuration.
	 */
	private static String s_defaultConfigurationName = OBNONOR_XML;

	/**
	 * This is the map of the Named configurations to the configuration documents for the configuration
	 * name
	 */
	private static Map s_nameToConfigurationList = new HashMap();  // Contains String -> ArrayList

    /**
     * Get the list of configuration documents for a configuration name.
     * @return A copy of the list; an empty list is returned (never null) if the configuration is not found.
     */
    public static List getDocumentsByName(String configurationName) {
        // The cast holds because addConfiguration is the only place that stores values, and it
        // always stores an ArrayList. The clone copies the list only; the Document objects are
        // shared with the registry.
        ArrayList list = (ArrayList)s_nameToConfigurationList.get(configurationName);
        return (list==null) ? new ArrayList(0) : (List)list.clone();
    }

    /**
     * Checks to see if the configuration name is present in the configuration.
     * @param String The configuration name to check.
     * @return boolean True if the configuration name was specified as part of
     * the configuration.
     */
    public static boolean isConfigurationPresent(String configurationName) {
        // A name is present once addConfiguration has run for it, and its list then holds at least
        // one document. After clearConfiguration no name is present.
        return s_nameToConfigurationList.containsKey(configurationName);
    }

	/**
	 * Gets the name of the default configuration.
	 * @return String The name of the default configuration.
	 */
	public static String getDefaultConfigurationName() {
		return s_defaultConfigurationName;
	}

	/**
	 * Clears the Map of configuration documents.
	 */
	public static void clearConfiguration() {
		// After this call every getter returns null, an empty list or its default value until
		// configurations are added again.
		s_nameToConfigurationList.clear();
	}

	/**
	 * Adds a configuration to the list of configurations under the specified name.
     * Additional documents can be added to the list by calling this method repeatedly
     * with the same configuration name.
	 * @param configurationName The name of the configuration.
	 * @param config The configuration document.
	 */
	public static synchronized void addConfiguration(String configurationName, Document config) {
		// Lookup and insert run under the class lock, so two first calls for the same name cannot
		// each create a list and lose a document.
		List list = (List)s_nameToConfigurationList.get(configurationName);
        if (list==null) {
            list = new ArrayList();
            s_nameToConfigurationList.put(configurationName, list);
        }
        // Documents are kept in insertion order, and the getters search from the end, so the last
        // added document takes precedence. A document added twice is stored twice.
        list.add(config);
	}

    /* Elements Start **********************************************************/
    /* These accessors return lists of clones of the selected document nodes
     * based on XPath. The documents of the configuration are searched from the
     * most recently added one backwards, and only the first document with a
     * match supplies the result. The return list may be empty (never null).
     */

    /**
     * Get the list of elements from the specified configuration with the specified
     * path.
     * @param path A String which defines the path to the Element in the configuration.
     * @param configurationName The configuration name to use.
     * @return A cloned list of elements.
     */
    public static List getElements(String path, String configurationName ) {
        XPath xp = XPathFactory.createXPath ( path );
        return getElements(xp, configurationName);
    }
    public static List getElements(XPath xp, String configurationName ) {
        List documents = (List)s_nameToConfigurationList.get(configurationName);
        // An unknown configuration name gives an empty list, never null.
        if (documents==null) return new ArrayList(0);
        Vector v = new Vector(0);
        // Searched from the most recently added document back. The loop ends at the first document
        // that yields any node, and nodes from older documents are never merged in.
        for (int i=documents.size()-1;i>=0 && v.size()==0;i--) {
            Document doc = (Document)documents.get(i);
            v = xp.evaluate(doc);
        }
        ArrayList list = new ArrayList();
        for (Enumeration e = v.elements();e.hasMoreElements();) {
            Element element = (Element)e.nextElement();
            // Callers get copies from deepClone(false), not the nodes stored in the registered
            // documents.
            list.add(element.deepClone(false));
        }
        return list;
    }

    /**
     * Get the specified element from the specified configuration with the specified
     * path. Note that this method only returns the first element from
     * the specified configuration.  Null is returned if the element does not
     * exist.
     * @param path A String which defines the path to the Element in the configuration.
     * @param configurationName The configuration name to use.
     * @return A cloned Element.
     */
    public static Element getElement(String path, String configurationName) {
        XPath xp = XPathFactory.createXPath ( path );
        return getElement(xp, configurationName);
    }
    public static Element getElement(XPath xp, String configurationName) {
        List documents = (List)s_nameToConfigurationList.get(configurationName);
        // An unknown configuration name gives null, the same as a path with no match.
        if (documents==null) return null;
        Element e = null;
        // Newest document first; the first one that gives an element wins.
        for (int i=documents.size()-1;i>=0 && e==null;i--) {
            Document doc = (Document)documents.get(i);
            e = xp.evaluateAsElement(doc);
        }
        if (e==null) return null;
        // Returns a copy from deepClone(false), not the stored node.
        return e.deepClone(false);
    }
    /* Elements End ************************************************************/

    /* Strings Start ***********************************************************/
    /* These methods return the string values of the element/attribute nodes
     * selected by an xpath, given either as a String or as an XPath.
     * If no configuration name is passed in, the default configuration is used.
     */
    // no name
    public static List getStrings ( String path){ return getStrings(path, s_defaultConfigurationName);        }
    public static List getStrings ( XPath xpath){ return getStrings(xpath,s_defaultConfigurationName);	}
    // use name
    public static List getStrings ( String path, String configurationName) {
        XPath xp = XPathFactory.createXPath ( path );
        return getStrings(xp, configurationName);
    }
    public static List getStrings ( XPath xp, String configurationName){
        List documents = (List)s_nameToConfigurationList.get(configurationName);
        if (documents==null) return new ArrayList(0);
        List strings = new ArrayList(20);
        // Only the newest document with at least one match contributes strings.
        for (int i=documents.size()-1;i>=0 && strings.size()==0;i--) {
            Document doc = (Document)documents.get(i);
            Vector v = xp.evaluate(doc);
            if (v.size()>0) {
                for (Enumeration e = v.elements();e.hasMoreElements();) {
                    // An element match without text adds a null entry to the list rather than
                    // being skipped.
                    strings.add(getStringFromNode(e.nextElement()));
                }
            }
        }
        return strings;
    }
	/* Strings End *************************************************************/

	/* Single String Start *****************************************************/
	/* These are for returning one String config item.  Variations on these methods
     * take the XPath or the String form of the XPath, with or without a default
     * value, and read from a named configuration (the default configuration if
     * no name is given) or from a single configuration Document.
     */
    // no name, single
    public static String getString ( String pathToElement) { return getStringFromConfig(pathToElement, s_defaultConfigurationName); }
    public static String getString ( XPath pathToElement) { return getStringFromConfig(pathToElement, s_defaultConfigurationName); }

    // use name, single
	public static synchronized String getStringFromConfig ( String pathToElement, String configurationName)	{
	    List documents = (List)s_nameToConfigurationList.get(configurationName);
		if (documents==null) return null;
		String value = null;
		// Documents are read newest first and the first non-null value wins, so a document added
		// later overrides the same path in earlier ones.
		for (int i=documents.size()-1;i>=0 && value==null;i--) {
			Document doc = (Document)documents.get(i);
			value = getStringFromConfig( pathToElement, doc );
		}
		return value;
	}
	public static synchronized String getStringFromConfig ( XPath pathToElement, String configurationName ) {
     	List documents = (List)s_nameToConfigurationList.get(configurationName);
		if (documents==null) return null;
		String value = null;
		// Same search order as the String form: the newest document giving a non-null value wins.
		for (int i=documents.size()-1;i>=0 && value==null;i--) {
			Document doc = (Document)documents.get(i);
			value = getStringFromConfig(pathToElement, doc);
		}
		return value;
	}
    // use CONFIG FILE, single
	public static String getStringFromConfig(String pathToElement, Document configuration){ return getStringFromConfig( XPathFactory.createXPath(pathToElement), configuration ); }
    /**
     * Only the first match is used. When that match is an element without text, null is returned
     * even if later matches carry text.
     */
    public static String getStringFromConfig(XPath pathToElement, Document configuration)  {
		Vector v = pathToElement.evaluate(configuration);
        if (v.size()==0) return null;
        return getStringFromNode(v.elementAt(0));
	}

    // no name, single, default
	public static String getString ( String pathToElement, String defaultValue)		{ return getStringFromConfig(pathToElement, s_defaultConfigurationName, defaultValue); }
    public static String getString ( XPath pathToElement, String defaultValue)		{ return getStringFromConfig(pathToElement, s_defaultConfigurationName, defaultValue); }

    // use name, single, default
    public static String getStringFromConfig ( String pathToElement, String configurationName, String defaultValue) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return defaultValue; else return s;
    }
    public static String getStringFromConfig ( XPath pathToElement, String configurationName, String defaultValue) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return defaultValue; else return s;
    }
     // use CONFIG FILE, single, default
    public static String getStringFromConfig ( String pathToElement, Document configuration, String defaultValue) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return defaultValue; else return s;
    }
    public static String getStringFromConfig ( XPath pathToElement, Document configuration, String defaultValue) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return defaultValue; else return s;
    }
	/* Single String End *******************************************************/

    /* Special Single String Start *********************************************/
    /* Items intended for returning native objects from config items: interval,
     * double, integer, long, percentage, boolean and size.
     */
    // no name, interval
    public static Long getInterval ( String pathToElement) { String s = getString(pathToElement); return (s==null) ? null : parseInterval(s); }
    public static Long getInterval ( XPath pathToElement) { String s = getString(pathToElement); return (s==null) ? null : parseInterval(s); }
    // no name, interval, default
    public static Long	getInterval ( String pathToElement, long defaultValue) { Long l = getInterval ( pathToElement ); return (l==null) ? new Long ( defaultValue ) : l; }
    public static Long	getInterval ( XPath pathToElement, long defaultValue) { Long l = getInterval ( pathToElement ); return (l==null) ? new Long ( defaultValue ) : l; }

    // use name, interval
    public static Long getInterval ( String pathToElement, String configurationName) { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parseInterval(s); }
    public static Long getInterval ( XPath pathToElement, String configurationName) { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parseInterval(s); }
     // use name, interval, default
    public static Long getInterval ( String pathToElement, String configurationName, long defaultValue) {
        // The default covers both a missing value and one without leading digits, for which
        // parseInterval returns null.
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return new Long(defaultValue);
        Long l = parseInterval(s); return (l==null) ? new Long ( defaultValue ) : l;
    }
    public static Long getInterval ( XPath pathToElement, String configurationName, long defaultValue) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return new Long(defaultValue);
        Long l = parseInterval(s); return (l==null) ? new Long ( defaultValue ) : l;
    }
   // use CONFIG FILE, interval, default
    public static Long getInterval ( String pathToElement, Document configuration, long defaultValue) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return new Long(defaultValue);
        Long l = parseInterval(s); return (l==null) ? new Long ( defaultValue ) : l;
    }
    public static Long getInterval ( XPath pathToElement, Document configuration, long defaultValue) {
        String s=getStringFromConfig(pathToElement, configuration); if (s==null) return new Long(defaultValue);
        Long l = parseInterval(s); return (l==null) ? new Long ( defaultValue ) : l;
    }

    // no name, double
    public static Double getDouble( String pathToElement ) { return getDouble (pathToElement, s_defaultConfigurationName); }
    public static Double getDouble ( XPath pathToElement ) { return getDouble (pathToElement, s_defaultConfigurationName); }
    // use name, double
    public static Double getDouble(String pathToElement, String configurationName) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return null;
        // A NumberFormatException becomes null, so a malformed number looks the same as a missing
        // one to the default-value overloads.
        try { return new Double(Double.parseDouble(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Double getDouble( XPath pathToElement, String configurationName) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return null;
        try { return new Double(Double.parseDouble(s)); } catch (NumberFormatException e) { return null; }
    }
    // use name, double, default
    public static Double getDouble ( String pathToElement, String configurationName, double d ) { Double retVal = getDouble(pathToElement, configurationName); return (retVal==null) ? new Double(d) : retVal; }
    public static Double getDouble ( XPath pathToElement, String configurationName, double d ) { Double retVal = getDouble(pathToElement, configurationName); return (retVal==null) ? new Double(d) : retVal; }
    // use CONFIG FILE, double
    public static Double getDouble(String pathToElement, Document configuration) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return null;
        try { return new Double(Double.parseDouble(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Double getDouble( XPath pathToElement, Document configuration) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return null;
        try { return new Double(Double.parseDouble(s)); } catch (NumberFormatException e) { return null; }
    }
    // use CONFIG FILE, double, default
    public static Double getDouble ( String pathToElement, Document configuration, double d ) { Double retVal = getDouble(pathToElement, configuration); return (retVal==null) ? new Double(d) : retVal; }
    public static Double getDouble ( XPath pathToElement, Document configuration, double d ) { Double retVal = getDouble(pathToElement, configuration); return (retVal==null) ? new Double(d) : retVal; }
    // no name, double, default
    public static Double getDouble ( String pathToElement, double d ) { Double retVal = getDouble(pathToElement); return (retVal==null) ? new Double(d) : retVal; }
    public static Double getDouble ( XPath pathToElement, double d ) { Double retVal = getDouble(pathToElement); return (retVal==null) ? new Double(d) : retVal; }

     // integer
    public static Integer getInteger ( String pathToElement) { return getInteger(pathToElement, s_defaultConfigurationName); }
    public static Integer getInteger ( XPath pathToElement) { return getInteger(pathToElement, s_defaultConfigurationName); }
    public static Integer getInteger ( String pathToElement, String configurationName){
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return null;
        // Integer.parseInt does not trim, so text with surrounding whitespace such as " 5 " gives
        // null here (or the default value). getDouble accepts such text because Double.parseDouble
        // ignores leading and trailing whitespace.
        try { return new Integer(Integer.parseInt(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Integer getInteger ( XPath pathToElement, String configurationName) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return null;
        try { return new Integer(Integer.parseInt(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Integer getInteger ( String pathToElement, Document configuration){
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return null;
        try { return new Integer(Integer.parseInt(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Integer getInteger ( XPath pathToElement, Document configuration) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return null;
        try { return new Integer(Integer.parseInt(s)); } catch (NumberFormatException e) { return null; }
    }
	public static Integer getInteger ( String pathToElement, String configurationName, int defaultValue) { Integer l = getInteger ( pathToElement , configurationName); return (l==null) ? new Integer ( defaultValue ) : l; }
    public static Integer getInteger ( XPath pathToElement, String configurationName, int defaultValue) { Integer l = getInteger ( pathToElement , configurationName); return (l==null) ? new Integer ( defaultValue ) : l; }
    public static Integer getInteger ( String pathToElement, Document configuration, int defaultValue) { Integer l = getInteger ( pathToElement , configuration); return (l==null) ? new Integer ( defaultValue ) : l; }
    public static Integer getInteger ( XPath pathToElement, Document configuration, int defaultValue) { Integer l = getInteger ( pathToElement , configuration); return (l==null) ? new Integer ( defaultValue ) : l; }

    // no name, integer, default
	public static Integer getInteger ( String pathToElement, int defaultValue) 		{ Integer l = getInteger ( pathToElement ); return (l==null) ? new Integer ( defaultValue ) : l; }
    public static Integer getInteger ( XPath pathToElement, int defaultValue) 		{ Integer l = getInteger ( pathToElement ); return (l==null) ? new Integer ( defaultValue ) : l; }

    // long
	public static Long getLong(String pathToElement) 		{ return getLong(pathToElement, s_defaultConfigurationName);	}
    public static Long getLong(XPath pathToElement) 		{ return getLong(pathToElement, s_defaultConfigurationName);	}
    public static Long getLong ( String pathToElement, String configurationName) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return null;
        // Long.parseLong does not trim either, so " 5 " gives null or the default value here.
        try { return new Long(Long.parseLong(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Long getLong ( XPath pathToElement, String configurationName) {
        String s = getStringFromConfig(pathToElement, configurationName); if (s==null) return null;
        try { return new Long(Long.parseLong(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Long getLong ( String pathToElement, Document configuration) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return null;
        try { return new Long(Long.parseLong(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Long getLong ( XPath pathToElement, Document configuration) {
        String s = getStringFromConfig(pathToElement, configuration); if (s==null) return null;
        try { return new Long(Long.parseLong(s)); } catch (NumberFormatException e) { return null; }
    }
    public static Long getLong ( String pathToElement, String configurationName, long defaultValue) {
        Long l = getLong ( pathToElement , configurationName); return (l==null) ? new Long ( defaultValue ) : l;
    }
    public static Long getLong ( XPath pathToElement, String configurationName, long defaultValue) {
        Long l = getLong ( pathToElement , configurationName); return (l==null) ? new Long ( defaultValue ) : l;
    }
    public static Long getLong ( String pathToElement, Document configuration, long defaultValue) {
        Long l = getLong ( pathToElement , configuration); return (l==null) ? new Long ( defaultValue ) : l;
    }
    public static Long getLong ( XPath pathToElement, Document configuration, long defaultValue) {
        Long l = getLong ( pathToElement , configuration); return (l==null) ? new Long ( defaultValue ) : l;
    }
    // no name, long, default
	public static Long getLong ( String pathToElement, long defaultValue)           { Long l = getLong ( pathToElement ); return (l==null) ? new Long ( defaultValue ) : l; }
    public static Long getLong ( XPath pathToElement, long defaultValue)            { Long l = getLong ( pathToElement ); return (l==null) ? new Long ( defaultValue ) : l; }

    // percentage values
    public static Double getPercentage ( String pathToElement, Document configuration, double defaultValue) {
        Double d = getPercentage(pathToElement, configuration );
        return ( d==null ) ? new Double ( defaultValue ) : d;
    }
    public static Double getPercentage ( XPath pathToElement, Document configuration, double defaultValue) {
        Double d = getPercentage(pathToElement, configuration );
        return ( d==null ) ? new Double ( defaultValue ) : d;
    }
    public static Double getPercentage ( String pathToElement, String configurationName, double defaultValue) {
        Double d = getPercentage(pathToElement, configurationName );
        return ( d==null ) ? new Double ( defaultValue ) : d;
    }
    public static Double getPercentage ( XPath pathToElement, String configurationName, double defaultValue) {
        Double d = getPercentage(pathToElement, configurationName );
        return ( d==null ) ? new Double ( defaultValue ) : d;
    }
    public static Double getPercentage ( String pathToElement, double defaultValue) {
        Double d = getPercentage ( pathToElement );
        return ( d==null ) ? new Double ( defaultValue ) : d;
    }
    public static Double getPercentage ( XPath pathToElement, double defaultValue) {
        Double d = getPercentage ( pathToElement );
        return ( d==null ) ? new Double ( defaultValue ) : d;
    }
    public static Double getPercentage ( String pathToElement, Document configuration) { String s = getStringFromConfig(pathToElement, configuration); return (s==null) ? null : parsePercentage(s); }
    public static Double getPercentage ( XPath pathToElement, Document configuration) { String s = getStringFromConfig(pathToElement, configuration); return (s==null) ? null : parsePercentage(s); }
    public static Double getPercentage ( String pathToElement, String configurationName) { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parsePercentage(s); }
    public static Double getPercentage ( XPath pathToElement, String configurationName) { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parsePercentage(s); }
    public static Double getPercentage(String pathToElement)  { String s = getString(pathToElement); return (s==null) ? null : parsePercentage(s); }
    public static Double getPercentage( XPath pathToElement)  { String s = getString(pathToElement); return (s==null) ? null : parsePercentage(s); }

    // boolean values
    public static Boolean getBoolean( String pathToElement, Document configuration,boolean defaultValue) {
        Boolean d = getBoolean(pathToElement, configuration );
        return ( d==null ) ? (defaultValue? Boolean.TRUE: Boolean.FALSE) : d;
    }
    public static Boolean getBoolean( XPath pathToElement, Document configuration, boolean defaultValue) {
        Boolean d = getBoolean(pathToElement, configuration );
        return ( d==null ) ? (defaultValue? Boolean.TRUE: Boolean.FALSE) : d;
    }
    public static Boolean getBoolean( String pathToElement, String configurationName, boolean defaultValue) {
        Boolean d = getBoolean(pathToElement, configurationName );
        return ( d==null ) ? (defaultValue? Boolean.TRUE: Boolean.FALSE) : d;
    }
    public static Boolean getBoolean( XPath pathToElement, String configurationName, boolean defaultValue) {
        Boolean d = getBoolean(pathToElement, configurationName );
        return ( d==null ) ? (defaultValue? Boolean.TRUE: Boolean.FALSE) : d;
    }
    public static Boolean getBoolean( String pathToElement, boolean defaultValue) {
        Boolean d = getBoolean ( pathToElement );
        return ( d==null ) ? (defaultValue? Boolean.TRUE: Boolean.FALSE) : d;
    }
    public static Boolean getBoolean( XPath pathToElement, boolean defaultValue) {
        Boolean d = getBoolean ( pathToElement );
        return ( d==null ) ? (defaultValue? Boolean.TRUE: Boolean.FALSE) : d;
    }
    public static Boolean getBoolean(String pathToElement, Document configuration) { String s = getStringFromConfig(pathToElement, configuration); return (s==null) ? null : parseBoolean(s); }
    public static Boolean getBoolean(XPath pathToElement, Document configuration) { String s = getStringFromConfig(pathToElement, configuration); return (s==null) ? null : parseBoolean(s); }
    public static Boolean getBoolean(String pathToElement, String configurationName) { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parseBoolean(s); }
    public static Boolean getBoolean(XPath pathToElement, String configurationName) { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parseBoolean(s); }
    public static Boolean getBoolean(String pathToElement)  { String s = getString(pathToElement); return (s==null) ? null : parseBoolean(s); }
    public static Boolean getBoolean(XPath pathToElement)  { String s = getString(pathToElement); return (s==null) ? null : parseBoolean(s); }

    // size
    public static Long getSize(String pathToElement, Document configuration,long defaultValue)  { Long d = getSize(pathToElement, configuration ); return ( d==null ) ? new Long ( defaultValue ) : d; }
    public static Long getSize(String pathToElement, String configurationName,long defaultValue)  { Long d = getSize(pathToElement, configurationName ); return ( d==null ) ? new Long ( defaultValue ) : d;  }
    public static Long getSize(String pathToElement,long defaultValue)  { Long d = getSize ( pathToElement );  return ( d==null ) ? new Long ( defaultValue ) : d; }
    public static Long getSize(String pathToElement, Document configuration)  { String s = getStringFromConfig(pathToElement, configuration); return (s==null) ? null : parseSize(s); }
    public static Long getSize(String pathToElement, String configurationName)  { String s = getStringFromConfig(pathToElement, configurationName); return (s==null) ? null : parseSize(s); }
    public static Long getSize(String pathToElement)  { String s = getString(pathToElement); return (s==null) ? null : parseSize(s); }

    /* Special Single String End ***********************************************/

    /**
     * Converts a String into a Long which represents the String's interval
     * (in milliseconds).  For example, "10s" would convert to the Long 10000L,
     * and "1day" would convert to the Long 86400000L.  An unknown suffix is
     * treated as milliseconds.
     * @param s The String which represents the length of time.
     * @return A Long which represents the specified interval in milliseconds.
     * Null is returned if the string does not start with a number.  Negative
     * intervals are supported.
     */
    public static Long parseInterval ( String s) {
        s = s.trim();
        StringBuffer buff = new StringBuffer();
        int suffixIndex = -1;

        // Do not parse the first character if it is a '-', only if it is at the front.
        boolean isNegative = s.startsWith("-");
        // Only one leading '-' is removed. "-" alone and "--5" both leave no leading digit and
        // return null.
        if (isNegative) s = s.substring(1);

        for (int i = 0; i < s.length() && suffixIndex == -1; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                suffixIndex = i;
                break;
            }
            buff.append(s.charAt(i));
        }
        if (buff.length() == 0) return null;

        // Only an unsigned run of digits reaches here, but a run larger than Long.MAX_VALUE throws
        // NumberFormatException out of this method and out of every getInterval overload.
        long numeric = Long.parseLong(buff.toString());
        if (isNegative) numeric *= -1L;

        // suffixIndex is never 0 here, because a string whose first character after the sign is
        // not a digit has already returned null. A value of -1 means the whole string was digits.
        if (suffixIndex > 0) {
            s = s.substring(suffixIndex).trim();
            // The suffix is trimmed and lower-cased, so "10 Sec" and "10sec" both give 10000. An
            // unknown suffix such as "10q" gives 10.
            Long multiplier = getIntervalSuffixMultiplier(s.trim().toLowerCase());
            if (multiplier==null) multiplier = new Long(1L);
            return new Long( numeric * multiplier.longValue() );
        } else {
            // The String uses the default "milliseconds" unit
            return new Long(numeric);
        }
    }

    /**
     * Converts a String into a Long which represents the String's size
     * (in bytes).  For example, "10b" would convert to the Long 10L,
     * and "5t" would convert to the Long 5497558138880L.  An unknown suffix
     * is treated as bytes.
     * @param s The String which represents the size.
     * @return A Long which represents the specified size in bytes.
     * Null is returned if the string does not start with a number.  Negative
     * sizes are supported.
     */
    public static Long parseSize ( String s) {
        s = s.trim();
        StringBuffer buff = new StringBuffer();
        int suffixIndex = -1;

        // Do not parse the first character if it is a '-', only if it is at the front.
        boolean isNegative = s.startsWith("-");
        if (isNegative) s = s.substring(1);

        for (int i = 0; i < s.length() && suffixIndex == -1; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                suffixIndex = i;
                break;
            }
            buff.append(s.charAt(i));
        }
        if (buff.length() == 0) return null;

        // As in parseInterval, a digit run larger than Long.MAX_VALUE throws NumberFormatException
        // out of this method and the getSize overloads.
        long numeric = Long.parseLong(buff.toString());
        if (isNegative) numeric *= -1L;

        if (suffixIndex > 0) {
            s = s.substring(suffixIndex).trim();
            // The suffix is lower-cased first, so "10 KB" gives 10240.
            Long multiplier = getSizeSuffixMultiplier(s.trim().toLowerCase());
            if (multiplier==null) multiplier = new Long(1L);
            return new Long( numeric * multiplier.longValue() );
        } else {
            // The String uses the default "bytes" unit
            return new Long(numeric);
        }
    }

    /**
     * Converts a String into a boolean which represents the String as either
     * true or false.
     * @param s The String which represents the boolean
     * @return A Boolean which represents the specified boolean value.
     */
    public static Boolean parseBoolean( String s) {
        // This method never returns null, so getBoolean returns null only when the path has no
        // value. The boolean default is used only in that case.
        if (s==null) return Boolean.FALSE;
        s = s.trim().toLowerCase();
        // Any value beginning with "t" counts as true ("t", "true", " TRUE "). Otherwise only an
        // exact "on" or "enabled" does, so "yes", "1" and the empty string give false.
        return ((s.startsWith("t")) || "on".equals(s) || "enabled".equals(s))?Boolean.TRUE:Boolean.FALSE;
    }

    /**
     * Converts a String into a Double which represents the String's percentage.
     * For example, "50" and "50%" would convert to .50.
     * @param s The String which represents the percentage.
     * @return A Double which represents the specified percentage. Null is
     * returned if the string cannot be parsed.
     */
    private static Double parsePercentage ( String s)
    {
        // Unlike parseInterval and parseSize there is no sign handling, so "-5" returns null. Only
        // leading digits are read, so "12.5%" leaves the suffix ".5%" and also returns null.
        s = s.trim();
        StringBuffer numeric = new StringBuffer();
        int suffixIndex = -1;

        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                suffixIndex = i;
                break;
            }
            numeric.append(s.charAt(i));
        }
        if (numeric.length() == 0) return null;

        double percentage = -1.0;
        try {
            percentage = Double.parseDouble(numeric.toString());
        } catch (NumberFormatException e) {
            // Did not convert into a double
            return null;
        }

        if (suffixIndex > 0) {
            // get percentage suffix (% or perc), or "D" for a value used as is.
            s = s.substring(suffixIndex).trim();
            // The suffix is compared as written, without lower-casing. "50D" gives 50.0, "50%" and
            // "50 percent" give 0.5, and "50d" or "50PERC" give null. An unknown suffix gives null
            // here, while parseInterval and parseSize fall back to a factor of 1.
            Double divisor = getPercentageSuffixDivisor(s);
            if (divisor == null) return null;
            return new Double( percentage/divisor.doubleValue() );
        } else {
            // Without a suffix the number is taken as percent
            return new Double(percentage/100.0);
        }
    }

    private static Double getPercentageSuffixDivisor(String s){
        if ("D".equals(s)) return new Double(1.0);
        else if (("%".equals(s)) || ("perc".equals(s)) || ("perc.".equals(s)) || ("percent".equals(s)) || ("percent.".equals(s))) return new Double(100.0);
        return null;
    }

    /**
     * Multipliers are in milliseconds, matched exactly on the lower-cased suffix with an optional
     * trailing '.'. Here "m" means minutes, while in getSizeSuffixMultiplier it means megabytes. A
     * month is 30 days (30 x 86400000 = 2592000000) and a year is 365 days (365 x 86400000 =
     * 31536000000).
     */
    private static Long getIntervalSuffixMultiplier(String s){
        if ((("ms".equals(s)) ||("ms.".equals(s)) ||("msec".equals(s)) || ("msec.".equals(s)) || ("msecs".equals(s)) || ("msecs.".equals(s)) || ("millis".equals(s)) || ("millis.".equals(s)) || ("millisecond".equals(s)) || ("millisecond.".equals(s)) || ("milliseconds".equals(s)) || ("milliseconds.".equals(s)))) return new Long(1L);

        else if ((("s".equals(s)) || ("s.".equals(s)) || ("sec".equals(s)) || ("sec.".equals(s)) || ("second".equals(s)) || ("second.".equals(s)) || ("seconds".equals(s)) || ("seconds.".equals(s)))) return new Long(1000L);

        else if ((("m".equals(s)) || ("m.".equals(s)) || ("min".equals(s)) || ("min.".equals(s)) || ("minute".equals(s)) || ("minute.".equals(s)) || ("minutes".equals(s)) || ("minutes.".equals(s)))) return new Long(60000L);

        else if ((("h".equals(s)) || ("h.".equals(s)) || ("hr".equals(s)) || ("hr.".equals(s)) || ("hrs".equals(s)) || ("hrs.".equals(s)) || ("hour".equals(s)) || ("hour.".equals(s)) || ("hours".equals(s)) || ("hours.".equals(s)))) return new Long(3600000L);

        else if ((("d".equals(s)) || ("d.".equals(s)) || ("day".equals(s)) || ("day.".equals(s)) || ("days".equals(s)) || ("days.".equals(s)))) return new Long(86400000L);

        else if ((("mon".equals(s)) || ("mon.".equals(s)) || ("month".equals(s)) || ("month.".equals(s)) || ("months".equals(s)) || ("months.".equals(s)))) return new Long(2592000000L);

        else if ((("y".equals(s)) || ("y.".equals(s)) || ("yr".equals(s)) || ("yr.".equals(s)) || ("yrs".equals(s)) || ("yrs.".equals(s)) || ("year".equals(s)) || ("year.".equals(s)) || ("years".equals(s)) || ("years.".equals(s)))) return new Long(31536000000L);
        return null;
    }

    /**
     * Multipliers are powers of 1024, so "2k" gives 2048 and "5t" gives 5 x 1099511627776.
     */
    private static Long getSizeSuffixMultiplier(String s){
        if ((("b".equals(s)) || ("b.".equals(s)) || ("byte".equals(s)) || ("byte.".equals(s)) || ("bytes".equals(s)) || ("bytes.".equals(s)))) return new Long(1L);

        else if ((("k".equals(s)) || ("k.".equals(s)) || ("kb".equals(s)) || ("kb.".equals(s)) || ("kilobyte".equals(s)) || ("kilobyte.".equals(s)) || ("kilobytes".equals(s)) || ("kilobytes.".equals(s)))) return new Long(1024L);

        else if ((("m".equals(s)) || ("m.".equals(s)) || ("mb".equals(s)) || ("mb.".equals(s)) || ("megabyte".equals(s)) || ("megabyte.".equals(s)) || ("megabytes".equals(s)) || ("megabytes.".equals(s)))) return new Long(1024L*1024L);

        else if ((("g".equals(s)) || ("g.".equals(s)) || ("gb".equals(s)) || ("gb.".equals(s)) || ("gigabyte".equals(s)) || ("gigabyte.".equals(s)) || ("gigabytes".equals(s)) || ("gigabytes.".equals(s)))) return new Long(1024L*1024L*1024L);

        else if ((("t".equals(s)) || ("t.".equals(s)) || ("tb".equals(s)) || ("tb.".equals(s)) || ("terabyte".equals(s)) || ("terabyte.".equals(s)) || ("terabytes".equals(s)) || ("terabytes.".equals(s)))) return new Long(1024L*1024L*1024L*1024L);
        return null;
    }

    /**
     * Turns one XPath result into text. An Element gives its first direct String child, or null
     * when it holds only child elements or nothing. Text and Attribute nodes give their value, and
     * any other result, such as a number, goes through String.valueOf.
     */
    private static String getStringFromNode(Object node){
		if (node instanceof Element) {
			Element element = (Element)node;
			Vector children = element.getChildren();
			for (Enumeration e = children.elements();e.hasMoreElements();) {
				node = e.nextElement();
				if (node instanceof String) return (String)node;
			}
			// A null here counts as "not found" for the single-value getters, so a default value
			// applies or an older document is consulted.
			return null;
		} else if (node instanceof Text) {
			Text text = (Text)node;
			return text.getText();
		} else if (node instanceof Attribute) {
			Attribute a = (Attribute)node;
			return a.getValue();
		} else {
			return String.valueOf(node);
		}
    }

	public static String sanitizeQueryString( String qs ){
		// A null query string is passed back as null and not encoded.
		if( qs == null )
			return( null );
        // Encode markup characters such as LT and GT
        return XmlUtils.encode(qs);
	}
}
