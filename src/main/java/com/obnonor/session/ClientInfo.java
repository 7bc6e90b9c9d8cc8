package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Describes the client environment of a session. toXml writes one child element per field, and
 * fromXml reads the same tags back, so both must keep the same tag names and value formats.
 */
public class ClientInfo implements XmlSerializable {

    // Tag for Client Info xml
    public static final String CLIENT_INFO_TAG = "client-info";

    // Value for clientType when aRex Client is used
    public static final String CLIENT_AREX = "aRex";

    // Value for clientType when jRex Client is used
    public static final String CLIENT_JREX = "jRex";

    // tag for the Client version string
    private static final String CLIENT_VERSION_TAG = "client-version";

    // tag for the JVM Version string
    private static final String JAVA_VERSION_TAG = "java-version";

    // tag for the JVM Vendor string
    private static final String JAVA_VENDOR_TAG = "java-vendor";

    // tag for the Operating System name
    private static final String OS_TAG = "os";

    // tag for the Browser name
    private static final String BROWSER_TAG = "browser";

    // tag for the Operating System version
    private static final String OS_VERSION_TAG = "os-version";

    // tag for the Architecture
    private static final String ARCHITECTURE_TAG = "architecture";

    // tag for the User Agent string of the client
    private static final String USER_AGENT_TAG = "user-agent";

    // tag for the Screen Size
    private static final String SCREEN_SIZE_TAG = "screen-size";

    // tag for the Locale
    private static final String LOCALE_TAG = "locale";

    // tag indicating whether the connection is secure or not
    private static final String IS_CONNECTION_SECURE_TAG = "is-connection-secure";

    // tag for the client type (aRex or jRex)
    private static final String CLIENT_TYPE_TAG = "client-type";

    /**
     * The arguments are {0} tag, {1} text and {2} indent. For example, client-version, 1.2 and
     * INDENT give "    <client-version>1.2</client-version>\n". A null text argument is written as
     * the word null.
     */
    private static final MessageFormat ELEMENT_FORMAT = new MessageFormat("{2}<{0}>{1}</{0}>\n");
    /**
     * The indent {2} appears before the opening tag and again before the closing tag. The body {1}
     * already ends each line with a newline.
     */
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT
            = new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");
    private static final String INDENT = "    ";

    // Obnonor Client Version String
    private String _obnonorClientVersion = null;

    // Java Version (e.g. 1.4.2)
    private String _javaVersion = null;

    // Java Vendor String (e.g. Sun, IBM)
    private String _javaVendor = null;

    // Operating System (e.g. Windows)
    private String _os = null;

    // Application (e.g. Netscape, Mozila, IExplorer)
    private String _browser = null;

    // Operating System Version (such as 1.4, xp etc)
    private String _osVersion = null;

    // Architecture
    private String _architecture = null;

    // User agent
    private String _userAgent = null;

    // Screen Size
    private Dimension _screensize = null;

    // Locale
    private Locale _locale = null;

    // Is the connection secure??
    private boolean _isConnectionSecure = false;

    // Client Type (aRex or jRex)
    private String _clientType = null;

    /**
     * no arg constructor
     */
    public ClientInfo() {
    }

    /**
     * Construct this class from a client info xml element
     *
     * @param element The client info element
     */
    public ClientInfo(Element element) {
        // Fields whose tags are missing from the element stay null, or false for the secure flag.
        fromXml(element);
    }

    /**
     * Construct this object setting all values.
     *
     * @param clientVersion    version string
     * @param javaVersion      jvm version string
     * @param javaVendor       jvm vendor string
     * @param os               operating system string
     * @param browser          browser string
     * @param osVersion        operating system version string
     * @param architecture     architecture string
     * @param userAgent        user agent string
     * @param screensize       screen size
     * @param locale           locale
     * @param isConnectionSecure flag to indicate secure connection
     */
    public ClientInfo(String clientVersion,
                      String javaVersion,
                      String javaVendor,
                      String os,
                      String browser,
                      String osVersion,
                      String architecture,
                      String userAgent,
                      Dimension screensize,
                      Locale locale,
                      boolean isConnectionSecure) {

        _obnonorClientVersion = clientVersion;
        _javaVendor = javaVendor;

        _javaVersion = javaVersion;
        _os = os;
        _browser = browser;
        _osVersion = osVersion;
        _architecture = architecture;
        _userAgent = userAgent;
        _screensize = screensize;
        _locale = locale;
        _isConnectionSecure = isConnectionSecure;
        // The full constructor always records a jRex client. Any other type can only come from
        // XML.
        _clientType = CLIENT_JREX;
    }

    /**
     * Returns the obnonor client version
     *
     * @return String version
     */
    public String getObnonorClientVersion() {
        return _obnonorClientVersion;
    }

    /**
     * Returns the JVM version
     *
     * @return String version
     */
    public String getJavaVersion() {
        return _javaVersion;
    }

    /**
     * Returns the JVM vendor
     *
     * @return String vendor
     */
    public String getJavaVendor() {
        return _javaVendor;

    }

    /**
     * Returns the OS
     *
     * @return String os
     */
    public String getOperatingSystem() {
        return _os;
    }

    /**
     * Returns the name of the browser where the client is running
     *
     * @return String browser
     */
    public String getBrowser() {
        return _browser;
    }

    /**
     * Returns the os version
     *
     * @return String osVersion
     */
    public String getOsVersion() {
        return _osVersion;
    }

    /**
     * Returns the client architecture
     *
     * @return String architecture
     */
    public String getArchitecture() {
        return _architecture;
    }

    /**
     * Returns the client user agent
     *
     * @return String user agent
     */
    public String getUserAgent() {
        return _userAgent;
    }

    /**
     * Returns the screen size
     *
     * @return Dimension screen size
     */
    public Dimension getScreenSize() {
        return _screensize;
    }

    /**
     * Returns the locale
     *
     * @return Locale locale
     */
    public Locale getLocale() {
        return _locale;
    }

    /**
     * is the connection to the client secure
     *
     * @return True if the connection is secure ortherwise False.
     */
    public boolean isConnectionSecure() {
        return _isConnectionSecure;
    }

    /**
     * gets the Client Type that connected to the Obnonor Server
     *
     * @return clientType String
     */
    public String getClientType() {
        return _clientType;
    }

    /**
     * determines if client is jRex
     *
     * @return boolean true if client is jRex
     */
    public boolean isJRexClient() {
        // A null client type makes both this check and isARexClient return false.
        return CLIENT_JREX.equals(_clientType);
    }

    /**
     * determines if client is aRex
     *
     * @return boolean true if client is aRex
     */
    public boolean isARexClient() {
        return CLIENT_AREX.equals(_clientType);
    }

    /**
     * Returns Xml representation of the client info
     *
     * @return String xml representation of the client info
     */
    public String toXml() {
        // MessageFormat instances are not safe for concurrent use, and both formats are shared
        // statics. Holding the ELEMENT_FORMAT lock also covers WRAPPER_ELEMENT_FORMAT, because it
        // is used only inside this block.
        synchronized (ELEMENT_FORMAT) {
            StringBuffer body = new StringBuffer(ELEMENT_FORMAT.format(
                    new Object[]{CLIENT_VERSION_TAG, _obnonorClientVersion, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{JAVA_VERSION_TAG, _javaVersion, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{JAVA_VENDOR_TAG, _javaVendor, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{OS_TAG, _os, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{OS_VERSION_TAG, _osVersion, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{BROWSER_TAG, _browser, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{ARCHITECTURE_TAG, _architecture, INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{USER_AGENT_TAG, _userAgent, INDENT}));
            StringBuffer temp = new StringBuffer();
            // Screen size must be set before calling toXml, or this throws a NullPointerException.
            // It is written as "width,height", e.g. 1024,768, which is the form the parser splits
            // on its comma.
            temp.append(_screensize.width);
            temp.append(",").append(_screensize.height);
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{SCREEN_SIZE_TAG, temp.toString(), INDENT}));
            // Locale must be set before calling toXml. Two commas are always written, even for
            // empty parts. For example, English/US with no variant becomes "en,US,", which the
            // parser needs.
            temp = new StringBuffer(_locale.getLanguage());
            temp.append(",").append(_locale.getCountry());
            temp.append(",").append(_locale.getVariant());
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{LOCALE_TAG, temp.toString(), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{IS_CONNECTION_SECURE_TAG,
                            String.valueOf(_isConnectionSecure), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{CLIENT_TYPE_TAG, String.valueOf(_clientType), INDENT}));
            // The wrapper takes an empty indent, so the client-info element starts at column zero.
            return WRAPPER_ELEMENT_FORMAT.format(
                    new Object[]{CLIENT_INFO_TAG, body.toString(), ""});
        }
    }

    /**
     * parses the xml representation of client info
     *
     * @param xml The xml reprsentation of the client info object
     * @throws ParserException on parse error
     */
    public void fromXml(String xml) throws ParserException {
        // This parses the text and loads the root's children into this existing instance. Fields
        // not named in the XML keep their previous values.
        Document doc = ParserFactory.getParser().parseXml(xml);
        fromXml(doc.getRootElement());
    }

    /**
     * Construct this object from an xml element.
     *
     * @param root the root element
     */
    private void fromXml(Element root) {
        // Every child is cast to Element. Unknown tags are ignored, and a repeated tag overwrites
        // the earlier value. Tags that are absent leave the current field values unchanged.
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;
        for (int i = 0; i < childCount; i++) {
            el = (Element) root.getChildAt(i);
            localName = el.getLocalName();
            if (localName.equals(CLIENT_VERSION_TAG)) {
                _obnonorClientVersion = el.getFirstTextChild();
            } else if (localName.equals(JAVA_VERSION_TAG)) {
                _javaVersion = el.getFirstTextChild();
            } else if (localName.equals(JAVA_VENDOR_TAG)) {
                _javaVendor = el.getFirstTextChild();
            } else if (localName.equals(OS_TAG)) {
                _os = el.getFirstTextChild();
            } else if (localName.equals(BROWSER_TAG)) {
                _browser = el.getFirstTextChild();
            } else if (localName.equals(OS_VERSION_TAG)) {
                _osVersion = el.getFirstTextChild();
            } else if (localName.equals(ARCHITECTURE_TAG)) {
                _architecture = el.getFirstTextChild();
            } else if (localName.equals(USER_AGENT_TAG)) {
                _userAgent = el.getFirstTextChild();
            } else if (localName.equals(SCREEN_SIZE_TAG)) {
                String screenSize = el.getFirstTextChild();
                // Without a comma, indexOf returns -1 and substring throws. Non-numeric parts
                // throw NumberFormatException. For example, "1024,768" becomes a width of 1024 and
                // a height of 768.
                int comma = screenSize.indexOf(",");
                int width = Integer.parseInt(screenSize.substring(0, comma));
                int height = Integer.parseInt(screenSize.substring(comma + 1,
                        screenSize.length()));
                _screensize = new Dimension(width, height);
            } else if (localName.equals(LOCALE_TAG)) {
                String locale = el.getFirstTextChild();
                // The country is the text between the first and last comma. For example, "en,US,"
                // gives en, US and an empty variant. With only one comma, both indexes are equal
                // and the country substring throws.
                int firstComma = locale.indexOf(",");
                int secondComma = locale.lastIndexOf(",");
                String language = locale.substring(0, firstComma);
                String country = locale.substring(firstComma + 1, secondComma);
                String variant = locale.substring(secondComma + 1, locale.length());
                _locale = new Locale(language, country, variant);
            } else if (localName.equals(IS_CONNECTION_SECURE_TAG)) {
                // Only the exact text "true" sets the flag. Any other value, including "TRUE",
                // gives false.
                _isConnectionSecure = "true".equals(el.getFirstTextChild());
            }else if (localName.equals(CLIENT_TYPE_TAG)) {
                // The type is stored as read. isJRexClient and isARexClient match only the exact
                // constant strings.
                _clientType = el.getFirstTextChild();
            }

        }
    }
}
