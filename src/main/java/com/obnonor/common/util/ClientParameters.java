/*
 * Builds the start-up parameter table that a client needs, mostly from XPath lookups in
 * client.xml, plus one push-connection setting from obnonor.xml and a version string from a build
 * properties file. The no-argument init() fills the shared Hashtable field step by step, from
 * plain settings to indexed lists, log and color sections, and finally the free-form applet
 * parameters. Most values are stored as strings, but a few optional flags are stored as Boolean
 * objects. addParameter and init(Hashtable) let callers add to or replace the table, and
 * getParameters hands out a copy of whatever the table holds at that moment.
 */
package com.obnonor.common.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class provides the key to value mapping that a client
 * requires to get started.  This class could be extended when
 * additional parameters are needed that are not predefined in
 * this class.
 */
public class ClientParameters
{
  /**
   * Used only to report malformed log-configuration or systemcolor-configuration entries, at debug
   * level, while init() runs.
   */
  private Log _log = LogFactory.getLog("ClientParameters");

  //--------------------------------------------------------------
  private Hashtable _paramNameToParamValue = new Hashtable();

   //--------------------------------------------------------------
  public Hashtable getParameters()
  {
    // Hashtable.clone is a shallow copy, so callers can add or remove entries without touching
    // this object's table, while keys and values are shared; they are immutable String and Boolean
    // objects here.
    return (Hashtable)_paramNameToParamValue.clone();
  }

  //--------------------------------------------------------------
  public void addParameter(String name, String value)
  {
    // A later call with the same name overwrites the earlier value, including one set by init(); a
    // null name or value throws NullPointerException.
    _paramNameToParamValue.put(name, value);
  }

  //--------------------------------------------------------------
  public void init(Hashtable table)
  {
    // Adopts the caller's table itself, not a copy, so later addParameter or init() calls write
    // into the caller's Hashtable and changes the caller makes show up here.
    _paramNameToParamValue = table;
  }

  //--------------------------------------------------------------
  public void init()
  {
    // The build properties must be loaded before the PropertiesLoader.getProperty calls further
    // down that build the version strings.
    PropertiesLoader.load("com/obnonor/server/buildnum.properties");

    // Pattern for most entries below: read a value at an XPath in client.xml, passing the third
    // argument as the default, and store it trimmed under a fixed client-side key. trim is called
    // directly on the result, so these entries expect a non-null String back.
    _paramNameToParamValue.put("deleteNocabCookie", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/delete-no-cab-cookie",
                                                                                      "client.xml",
                                                                                      "Obnonor/jsp/launcher/deleteNocabCookie.jsp").trim());

    // Boolean settings are unboxed and turned into the text "true" or "false", so the client
    // receives strings; with the default here, an unset value becomes "false".
    _paramNameToParamValue.put("displayUnknownVmInStatus", String.valueOf(Configuration.getBoolean("/client-app/launch-configuration/display-unknown-vm-in-status",
                                                                                                   "client.xml",
                                                                                                   false).booleanValue()));

    _paramNameToParamValue.put("errorBadVM", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/bad-vm",
                                                                                "client.xml",
                                                                                "Obnonor/jsp/launcher/errorBadVM.jsp").trim());

    _paramNameToParamValue.put("allowPushInUnsupportedEnvs", String.valueOf(Configuration.getBoolean("/client-app/launch-configuration/allow-push-in-unsupported-environments",
                                                                                                      "client.xml",
                                                                                                      false).booleanValue()));

    _paramNameToParamValue.put("errorBuggyVM", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/bugy-vm",
                                                                                  "client.xml",
                                                                                  "Obnonor/jsp/launcher/errorBuggyVM.jsp").trim());

    _paramNameToParamValue.put("errorLoadingFailed", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/loading-failed",
                                                                                        "client.xml",
                                                                                        "Obnonor/jsp/launcher/errorLoadingFailed.jsp").trim());

    _paramNameToParamValue.put("errorLoadingTimedout", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/loading-timed-out",
                                                                                          "client.xml",
                                                                                          "Obnonor/jsp/launcher/errorLoadingTimedout.jsp").trim());

    _paramNameToParamValue.put("errorStartingFailed", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-error-pages/starting-failed",
                                                                                        "client.xml",
                                                                                        "Obnonor/jsp/launcher/errorStartingFailed.jsp").trim());

    _paramNameToParamValue.put("initialPage", Configuration.getStringFromConfig("/client-app/launch-configuration/initial-page",
                                                                                "client.xml",
                                                                                "index.xml").trim());

    // The only entry read from obnonor.xml, from its /server section, so the client uses the
    // server's push-connection ping interval. The long interval is narrowed with intValue and
    // stored as text, e.g. the default 15000 becomes "15000".
    _paramNameToParamValue.put("persistent-connection-ping-interval", String.valueOf(Configuration.getInterval("/server/push-connection-manager/ping-interval",
                                                                                                              "obnonor.xml",
                                                                                                              15000L).intValue()));

    // The ping latency tolerance comes from client.xml instead; unset, it is stored as "2000".
    _paramNameToParamValue.put("persistent-connection-ping-latency-tolerance", String.valueOf(Configuration.getInterval("/client-app/push-connection-ping-latency-tolerance",
                                                                                                                        "client.xml",
                                                                                                                        2000L).intValue()));

    // Read as an integer, not an interval, so the default is stored as the text "3".
    _paramNameToParamValue.put("timeout", String.valueOf(Configuration.getInteger("/client-app/launch-configuration/applet-load-timeout",
                                                                                  "client.xml",
                                                                                  3).intValue()));

    _paramNameToParamValue.put("launch-ui-bgcolor", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/background-color",
                                                                                      "client.xml",
                                                                                      "#000000").trim());

    _paramNameToParamValue.put("launch-ui-barcolor", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/bar-color",
                                                                                       "client.xml",
                                                                                       "#00C800").trim());

    _paramNameToParamValue.put("launch-ui-align", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/align",
                                                                                    "client.xml",
                                                                                    "left").trim());

    _paramNameToParamValue.put("launch-ui-fontface", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/fontface",
                                                                                       "client.xml",
                                                                                       "SansSerif").trim());

    // An empty default means the key is always present, holding "" when nothing is configured,
    // which differs from default-style-sheet further down, where the key is left out instead.
    _paramNameToParamValue.put("launch-ui-image-path", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/image-path",
                                                                                         "client.xml",
                                                                                         "").trim());

    _paramNameToParamValue.put("launch-ui-bar-image-path", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/bar-image-path",
                                                                                             "client.xml",
                                                                                             "").trim());

    _paramNameToParamValue.put("launch-ui-title", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/title",
                                                                                    "client.xml",
                                                                                    "").trim());

    _paramNameToParamValue.put("launch-ui-display", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/display",
                                                                                      "client.xml",
                                                                                      "").trim());

    // The trailing @class step selects the progress-handler element's class attribute, not a child
    // element.
    _paramNameToParamValue.put("launch-ui-progress-handler", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/@class",
                                                                                               "client.xml",
                                                                                               "com.obnonor.client.launcher.DefaultProgressHandler").trim());

    // One of the few boolean settings whose default is true, stored as "true" when unset.
    _paramNameToParamValue.put("launch-ui-show-unknown-vm-status", String.valueOf(Configuration.getBoolean("/client-app/launch-configuration/launch-ui/progress-handler/show-unknown-vm-status",
                                                                                                         "client.xml",
                                                                                                         true).booleanValue()));

    _paramNameToParamValue.put("enableHttpRequestMethodCompatible", String.valueOf(Configuration.getBoolean("/client-app/is-http-request-4_0-compatible",
                                                                                                             "client.xml",
                                                                                                             false).booleanValue()));

    _paramNameToParamValue.put("use-http-request-header-for-session-id", String.valueOf(Configuration.getBoolean("/client-app/use-http-request-header-for-session-id",
                                                                                                                 "client.xml",
                                                                                                                 false).booleanValue()));

    _paramNameToParamValue.put("ensurePreFourDotTwoMacroCompatibility", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-macro-compatibility",
                                                                                                                "client.xml",
                                                                                                                false).booleanValue()));

    _paramNameToParamValue.put("ensurePreFourDotTwoResolutionSyntaxCompatibility", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-resolution-syntax-compatibility",
                                                                                                                           "client.xml",
                                                                                                                           false).booleanValue()));

    _paramNameToParamValue.put("ensurePreBugFixTableStateChangeBehaviorOnMouseDown", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-bugfix-table-statechange-behavior-onmousedown",
                                                                                                                             "client.xml",
                                                                                                                             false).booleanValue()));

    _paramNameToParamValue.put("dialog-buffer-enable", String.valueOf(Configuration.getBoolean("/client-app/dialog-buffer-enable",
                                                                                               "client.xml",
                                                                                               true).booleanValue()));

    _paramNameToParamValue.put("tooltip-linebreak-enable", String.valueOf(Configuration.getBoolean("/client-app/tooltip-linebreak-enable",
                                                                                                   "client.xml",
                                                                                                   true).booleanValue()));

    // Unset, the value is stored as "-1".
    _paramNameToParamValue.put("client-connection-timeout", String.valueOf(Configuration.getInterval("/client-app/client-connection-timeout",
                                                                                                "client.xml",
                                                                                                -1L).intValue()));

    _paramNameToParamValue.put("adjust-row-height-enable", String.valueOf(Configuration.getBoolean("/client-app/adjust-row-height-enable",
                                                                                                   "client.xml",
                                                                                                   false).booleanValue()));
    
    _paramNameToParamValue.put("ensurePreFourDotTwoMcoStringArgumentCompatibility", String.valueOf(Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-mco-string-argument-compatibility",
                                                                                                                            "client.xml",
                                                                                                                            false).booleanValue()));

    _paramNameToParamValue.put("useRootElementAsContextInsteadOfDocument", String.valueOf(Configuration.getBoolean("/client-app/use-root-element-as-context-instead-of-document",
                                                                                                                            "client.xml",
                                                                                                                            false).booleanValue()));

    _paramNameToParamValue.put("debug-keys-enabled", String.valueOf(Configuration.getBoolean("/client-app/debug-keys-enabled",
                                                                                              "client.xml",
                                                                                              false).booleanValue()));

    // These settings are passed on as trimmed raw strings rather than parsed booleans or numbers,
    // so the client does its own interpretation; each key holds "" when the setting is absent.
    _paramNameToParamValue.put("open-push-without-protocol", Configuration.getStringFromConfig("/client-app/open-push-without-protocol",
                                                                                     "client.xml",
                                                                                     "").trim());

    _paramNameToParamValue.put("polling-request-without-dom", Configuration.getStringFromConfig("/client-app/polling-request-without-dom",
                                                                                     "client.xml",
                                                                                     "").trim());

    _paramNameToParamValue.put("synchronize-obnonor-server-requests", Configuration.getStringFromConfig("/client-app/synchronize-obnonor-server-requests",
                                                                                     "client.xml",
                                                                                     "").trim());
    
    _paramNameToParamValue.put("keep-last-client-event", Configuration.getStringFromConfig("/client-app/keep-last-client-event",
                                                                                                 "client.xml",
                                                                                                 "").trim());
    
    // The default here is the string "true", not a Boolean.
    _paramNameToParamValue.put("javascript-browser-open-enabled", Configuration.getStringFromConfig("/client-app/javascript-browser-open-enabled",
                                                                                                 "client.xml",
                                                                                                 "true").trim());

    _paramNameToParamValue.put("tooltip-delay", Configuration.getStringFromConfig("/client-app/tooltip-delay",
                                                                                                 "client.xml",
                                                                                                 "").trim());

    _paramNameToParamValue.put("window-deactivation-policy", Configuration.getStringFromConfig("/client-app/window-deactivation-policy",
                                                                                                 "client.xml",
                                                                                                 "").trim());

    _paramNameToParamValue.put("anti-alias-minimum-font-size", Configuration.getStringFromConfig("/client-app/anti-alias-minimum-font-size",
                                                                                                 "client.xml",
                                                                                                 "").trim());

    _paramNameToParamValue.put("permitted-resize-cursor-width", Configuration.getStringFromConfig("/client-app/permitted-resize-cursor-width",
                                                                                                 "client.xml",
                                                                                                 "").trim());

    // Unlike the trimmed entries, this value is wrapped in String.valueOf and not trimmed, so
    // surrounding whitespace in the configuration is kept, and a null result would be stored as
    // the text "null" rather than throwing.
    _paramNameToParamValue.put("session-tracking-cookie-name", String.valueOf(Configuration.getStringFromConfig("/client-app/launch-configuration/jnlp/session-tracking-cookie-name",
                                                                                                                  "client.xml",
                                                                                                                  "JSESSIONID")));

    _paramNameToParamValue.put("url-rewriting-session-name", String.valueOf(Configuration.getStringFromConfig("/client-app/launch-configuration/jnlp/url-rewriting-session-name",
                                                                                                               "client.xml",
                                                                                                               "jsessionid")));

    _paramNameToParamValue.put("window-title", String.valueOf(Configuration.getStringFromConfig("/client-app/launch-configuration/window-title",
                                                                                                "client.xml",
                                                                                                "Welcome To Obnonor")));

    _paramNameToParamValue.put("window-icon-path", String.valueOf(Configuration.getStringFromConfig("/client-app/launch-configuration/window-icon-path",
                                                                                                "client.xml",
                                                                                                "")));
    
   // No booleanValue call here; String.valueOf of the Boolean object uses its toString, which
   // yields the same "true" or "false" text.
   _paramNameToParamValue.put("windows-style-restore", String.valueOf(Configuration.getBoolean("/client-app/windows-style-restore",
                                                                                                "client.xml",
                                                                                                false)));
    
    _paramNameToParamValue.put("layered-pane-type", Configuration.getStringFromConfig("/client-app/layered-pane-type",
                                                                                     "client.xml",
                                                                                     "").trim());

    _paramNameToParamValue.put("ignore-scrollWheelEvent-on-disabled", String.valueOf(Configuration.getBoolean("/client-app/ignore-scrollWheelEvent-on-disabled",
                                                                                                  "client.xml",
                                                                                                  true)));
    
    _paramNameToParamValue.put("upscale-quality", Configuration.getStringFromConfig("/client-app/image-draw-policy/upscale-quality",
                                                                                    "client.xml",
                                                                                    "").trim());

    _paramNameToParamValue.put("downscale-quality", Configuration.getStringFromConfig("/client-app/image-draw-policy/downscale-quality",
                                                                                                 "client.xml",
                                                                                                 "").trim());

    _paramNameToParamValue.put("display-wait-cursor-for-mco-calls", String.valueOf(Configuration.getBoolean("/client-app/display-wait-cursor-for-mco-calls",
                                                                                                  "client.xml",
                                                                                                  false)));

    // The screen-resolution requirements below are stored as trimmed strings, so "" means no
    // requirement was configured, and numeric parsing is left to the client.
    _paramNameToParamValue.put("launch-requirements-error-page", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-requirements/error-page",
                                                                                                   "client.xml",
                                                                                                   "").trim());

    _paramNameToParamValue.put("launch-requirements-minimum-width", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-requirements/minimum-screen-resolution/width",
                                                                                                       "client.xml",
                                                                                                       "").trim());

    _paramNameToParamValue.put("launch-requirements-minimum-height", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-requirements/minimum-screen-resolution/height",
                                                                                                        "client.xml",
                                                                                                        "").trim());

    _paramNameToParamValue.put("qtp-record-fix", Configuration.getStringFromConfig("/client-app/quick-test-pro-record-fix",
                                                                                         "client.xml",
                                                                                         "").trim());

    // The lookups below pass null as the default and check for null, so these keys are only added
    // when the setting exists; an absent key therefore differs from a stored false.
    String configValue;

    // determine 'application-type' specifying in config file
    configValue = Configuration.getStringFromConfig("/client-app/launch-configuration/application-type",
                                                    "client.xml",
                                                    null);

    if( configValue != null )
    {
      // Only application-type among these optional settings is stored as a String; the ones after
      // it are parsed into Boolean objects.
      _paramNameToParamValue.put( "application-type", configValue.trim() );
    }

    // determine uniqueness generation of test-ids
    configValue = Configuration.getStringFromConfig( "/client-app/testids/generate-unique-ids",
                                                     "client.xml",
                                                     null );

    if( configValue != null )
    {
      // Stored as a Boolean object, not as text, so code reading getParameters must accept both
      // String and Boolean values.
      Boolean boolValue = Configuration.parseBoolean( configValue );

      _paramNameToParamValue.put( "test-ids-generate-unique",
                                  boolValue );
    }

    // determine url-rewriting state
    configValue = Configuration.getStringFromConfig( "/client-app/launch-configuration/jnlp/url-rewriting-enable",
                                                     "client.xml",
                                                     null );

    if( configValue != null )
    {
      Boolean boolValue = Configuration.parseBoolean( configValue );

      _paramNameToParamValue.put( "url-rewriting-enable",
                                  boolValue );
    }

    // determine whether test-ids show their ancestors
    configValue = Configuration.getStringFromConfig( "/client-app/testids/show-ancestors",
                                                     "client.xml",
                                                     null );

    if( configValue != null )
    {
      Boolean boolValue = Configuration.parseBoolean( configValue );

      _paramNameToParamValue.put( "test-ids-show-ancestors",
                                  boolValue );
    }

    configValue = Configuration.getStringFromConfig( "/client-app/tab-to-radio-groups",
                                                     "client.xml",
                                                     null );

    if( configValue != null )
    {
      Boolean boolValue = Configuration.parseBoolean( configValue );

      _paramNameToParamValue.put( "tab-to-radio-groups",
                                  boolValue );
    }

    // These rely on the properties loaded at the start of init(); a null property would be
    // concatenated as the text "null".
    String VERSION_MAJOR = PropertiesLoader.getProperty("Obnonor.version.major");
    String VERSION_MINOR = PropertiesLoader.getProperty("Obnonor.version.minor");
    String VERSION_MAINTENANCE = PropertiesLoader.getProperty("Obnonor.version.maintenance");
    String BUILD_NUMBER = PropertiesLoader.getProperty("Obnonor.build.number");
    String BUILD_DATE = PropertiesLoader.getProperty("Obnonor.build.date");
    // For example, major 4, minor 2, maintenance 1 and build 123 give "Obnonor Platform
    // v4.2.1(build 123 " followed by the build date and ")", with no space before the opening
    // parenthesis.
    String OBNONOR_VERSION = "Obnonor Platform v"+VERSION_MAJOR+"."+VERSION_MINOR+"."+VERSION_MAINTENANCE+"(build "+BUILD_NUMBER+" "+BUILD_DATE+")";

    _paramNameToParamValue.put("version", OBNONOR_VERSION);

    _paramNameToParamValue.put("launch-ui-version", Configuration.getStringFromConfig("/client-app/launch-configuration/launch-ui/progress-handler/version",
                                                                                      "client.xml",
                                                                                      VERSION_MAJOR+"."+VERSION_MINOR+"."+VERSION_MAINTENANCE+"."+BUILD_NUMBER).trim());

    // Repeated elements become numbered keys starting at 0: two tag-map-file entries give
    // tag-map-file-0 and tag-map-file-1, in the order the list returns them.
    List list = Configuration.getStrings("/client-app/client-tag-mapping/tag-map-file",
                                         "client.xml");
    int index = 0;
    Iterator tagMapIterator = list.iterator();
    while (tagMapIterator.hasNext())
    {
      // Each list item is cast to String and trimmed, so getStrings must return a list of Strings.
      String file = ((String)tagMapIterator.next()).trim();
      _paramNameToParamValue.put("tag-map-file-" + index, file);
      index++;
    }

    // The whole log-configuration section is optional; when the element is absent, no log keys are
    // added.
    Element logConfigElement = Configuration.getElement("/client-app/log-configuration",
                                                        "client.xml");

    if (logConfigElement != null)
    {
      // get default log level item
      String defaultLevel = logConfigElement.getAttribute("default-log-level");
      if (defaultLevel != null)
      {
        // This key uses an "@" separator for the attribute, while the named log entries use "/".
        _paramNameToParamValue.put("log-configuration@default-log-level", defaultLevel);
      }

      // get list of log named log levels
      XPath xpath = XPathFactory.createXPath("log");
      // A relative "log" step selects the log child elements of log-configuration.
      Vector results = xpath.evaluate(logConfigElement);
      for (int logIndex = 0; logIndex < results.size(); logIndex++)
      {
        Element logElement = (Element)results.elementAt(logIndex);
        String name = logElement.getAttribute("name");
        String level = logElement.getAttribute("log-level");
        // An entry missing either attribute is skipped, but numbering follows the position in
        // results, so keys can have gaps: a malformed second entry gives log0 and log2 with no
        // log1.
        if ((level != null) && (name != null))
        {
          // The value packs both attributes as "name=level", e.g. a logger named ui at level debug
          // becomes "ui=debug".
          _paramNameToParamValue.put("log-configuration/log" + logIndex,
                                     name + "=" + level);
        }
        else
          _log.log(Log.LEVEL_DEBUG, "The logging section of your client configuration is malformed.");
      }

      // get log consumer class names
      xpath = XPathFactory.createXPath("consumers");
      // consumers is looked up as a single element; when it is absent, no consumer keys are
      // written.
      Element logConsumers = xpath.evaluateAsElement(logConfigElement);
      if (logConsumers != null)
      {
        // An attribute step, so the results are Attribute objects, cast as such below, holding
        // each consumer's class name.
        xpath = XPathFactory.createXPath("consumer/@class");
        Vector handlerClasses = xpath.evaluate(logConsumers);
        for (int consumerIndex = 0; consumerIndex < handlerClasses.size(); consumerIndex++)
        {
          Attribute attribute = (Attribute)handlerClasses.elementAt(consumerIndex);
          // Numbered consumer0, consumer1 and so on in document order, each holding the trimmed
          // class name.
          _paramNameToParamValue.put("log-configuration/consumers/consumer" + consumerIndex,
                                     attribute.getValue().trim());
        }
      }

    }

    // Style sheets use the same numbering scheme as the tag map files, giving style-sheet-0,
    // style-sheet-1 and so on.
    list = Configuration.getStrings("/client-app/style-sheets/style-sheet",
                                    "client.xml");

    index = 0;
    Iterator styleSheetIterator = list.iterator();
    while (styleSheetIterator.hasNext())
    {
      String file = ((String)styleSheetIterator.next()).trim();
      _paramNameToParamValue.put("style-sheet-" + index, file);
      index++;
    }

    // get default style sheet if any
    String defaultStylesheet = Configuration.getStringFromConfig("/client-app/style-sheets/default-style-sheet",
                                                                 "client.xml",
                                                                 "").trim();
    // default-style-sheet is only added when non-empty, so clients can test whether the key exists
    // instead of checking for "".
    if(defaultStylesheet.length() > 0)
    {
      _paramNameToParamValue.put("default-style-sheet", defaultStylesheet);
    }

    // Optional section; its entries are packed as "name=value" strings in the same way as the
    // named log levels.
    Element colorDefElement = Configuration.getElement("/client-app/systemcolor-configuration",
                                                       "client.xml");

    if (colorDefElement != null)
    {
      // get list of system color definitions
      int ind = 0;
      XPath xpath = XPathFactory.createXPath("systemColor");
      Vector results = xpath.evaluate(colorDefElement);
      // colorIndex walks every systemColor element, while ind counts only the ones that are
      // stored.
      for (int colorIndex = 0; colorIndex < results.size(); colorIndex++)
      {
        Element colorElement = (Element)results.elementAt(colorIndex);
        String name = colorElement.getAttribute("name");
        String value = colorElement.getAttribute("value");
        if ((value != null) && (name != null))
        {
          // Because ind advances only for complete entries, the numbering has no gaps: if the
          // second of three entries lacks its value, the others become systemColor0 and
          // systemColor1.
          _paramNameToParamValue.put("systemcolor-configuration/systemColor" + ind,
                                     name + "=" + value);
          ind++;
        }
        else
          _log.log(Log.LEVEL_DEBUG, "The system color definition section of your client configuration is malformed.");
      }
    }

    // Exception Handlers
    Element exceptionHandler = Configuration.getElement("/client-app/exception-handlers",
                                                        "client.xml");
    if (exceptionHandler != null)
    {
      // Collects the class attribute of each exception-handler child; the keys are
      // exception-handler-0, exception-handler-1 and so on.
      XPath xpath = XPathFactory.createXPath("exception-handler/@class");
      Vector handlerClasses = xpath.evaluate(exceptionHandler);
      for (int handlerIndex = 0; handlerIndex < handlerClasses.size(); handlerIndex++)
      {
        Attribute attribute = (Attribute)handlerClasses.elementAt(handlerIndex);
        // The cast to Attribute matches the @class step in the expression above.
        _paramNameToParamValue.put("exception-handler-" + handlerIndex,
                                   attribute.getValue().trim());
      }
    }

    // The launch requirement lists below use the same scheme: each include or exclude list for
    // jvm-version, jvm-vendor and user-agent is numbered from 0 under its own key prefix, and an
    // empty list adds no keys.
    list = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-version/include",
                                    "client.xml");

    // index is reset before each list, so every prefix starts its own numbering at 0.
    index = 0;
    Iterator jvmVersionIncludeIterator = list.iterator();
    while (jvmVersionIncludeIterator.hasNext())
    {
      String file = ((String)jvmVersionIncludeIterator.next()).trim();
      _paramNameToParamValue.put("launch-requirements-jvm-version-include-" + index, file);
      index++;
    }

    // Exclude entries are stored next to the include entries; only keys and order are set here.
    list = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-version/exclude",
                                    "client.xml");

    index = 0;
    Iterator jvmVersionExcludeIterator = list.iterator();
    while (jvmVersionExcludeIterator.hasNext())
    {
      String file = ((String)jvmVersionExcludeIterator.next()).trim();
      _paramNameToParamValue.put("launch-requirements-jvm-version-exclude-" + index, file);
      index++;
    }

    // Vendor lists are numbered separately from the version lists.
    list = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-vendor/include",
                                    "client.xml");

    index = 0;
    Iterator jvmVendorIncludeIterator = list.iterator();
    while (jvmVendorIncludeIterator.hasNext())
    {
      String file = ((String)jvmVendorIncludeIterator.next()).trim();
      _paramNameToParamValue.put("launch-requirements-jvm-vendor-include-" + index, file);
      index++;
    }

    // The index counter is reset before each list.
    list = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/jvm-vendor/exclude",
                                    "client.xml");

    index = 0;
    Iterator jvmVendorExcludeIterator = list.iterator();
    while (jvmVendorExcludeIterator.hasNext())
    {
      String file = ((String)jvmVendorExcludeIterator.next()).trim();
      _paramNameToParamValue.put("launch-requirements-jvm-vendor-exclude-" + index, file);
      index++;
    }

    // User-agent patterns are stored trimmed, like the other lists.
    list = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/user-agent/include",
                                    "client.xml");

    index = 0;
    Iterator userAgentIncludeIterator = list.iterator();
    while (userAgentIncludeIterator.hasNext())
    {
      String file = ((String)userAgentIncludeIterator.next()).trim();
      _paramNameToParamValue.put("launch-requirements-user-agent-include-" + index, file);
      index++;
    }

    // The last indexed list; each exclude entry becomes launch-requirements-user-agent-exclude-
    // plus its position.
    list = Configuration.getStrings("/client-app/launch-configuration/launch-requirements/user-agent/exclude",
                                    "client.xml");

    index = 0;
    Iterator userAgentExcludeIterator = list.iterator();
    while (userAgentExcludeIterator.hasNext())
    {
      String file = ((String)userAgentExcludeIterator.next()).trim();
      _paramNameToParamValue.put("launch-requirements-user-agent-exclude-" + index, file);
      index++;
    }

    // Free-form applet parameters are copied last, so a configured name that matches any key above
    // replaces the value stored earlier.
    Element customParams = Configuration.getElement("/client-app/launch-configuration/applet-parameters",
                                                    "client.xml");

    if (customParams != null)
    {
      index = 0;
      // Every child of applet-parameters is cast to Element and read for name and value
      // attributes, so the section is expected to hold only such parameter elements.
      Enumeration children = customParams.getChildren().elements();
      while (children.hasMoreElements())
      {
        Element param = (Element)children.nextElement();

        // Both name and value are passed through XmlUtils.encode before storing, so the table
        // holds their encoded form rather than the raw attribute text.
        String name = XmlUtils.encode(param.getAttribute("name"));
        String value = XmlUtils.encode(param.getAttribute("value"));

        // The configured name is used as the key directly, with no prefix or numbering, unlike the
        // list entries above.
        _paramNameToParamValue.put(name, value);
        index++;
      }
    }
  }
}
