/*
 * Looks up localized message strings in resource bundles named after a class plus a "Res" suffix,
 * formatting them with MessageFormat when arguments are supplied. On a client, unless the ignore
 * flag is set, keys found in one shared combined client bundle win over the per-class bundle.
 * There, bundles are found by searching candidate names from most to least specific, trying a
 * .properties file before a bundle class and caching both hits and misses. On the server the
 * lookup goes to ResourceBundle.getBundle with the server class loader. Any lookup failure makes
 * the key itself the returned message.
 */
package com.obnonor.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

public class ResourceDictionary
{
    /**
     * Appended to the class name to form the base name, so com.x.Foo looks in com.x.FooRes.
     */
    private static final String SUFFIX = "Res";
    /**
     * Initial capacity of the candidate list: base name plus language, country and variant forms.
     */
    private static final int MAX_BUNDLES_SEARCHED = 4;
    /**
     * When true, both getFormatString and getResourceBundle take the server path even on a client.
     */
    private static boolean s_ignoreIsRunningOnClient = false;

    public static void ignoreRunningOnClient()
    {
        s_ignoreIsRunningOnClient = true;
    }

    public static void setIgnoreIsRunningOnClient(boolean flag)
    {
        s_ignoreIsRunningOnClient = flag;
    }

    public static String getMessage( String key, Class resourceClass )
    {
        // An empty argument array means the raw string is returned without MessageFormat, so
        // quotes and braces in it stay literal.
        return getMessage( key, resourceClass, new String[ 0 ] );
    }

    public static String getMessage( String key, Class resourceClass, String value )
    {
        return getMessage( key, resourceClass, new String[] { value } );
    }

    public static String getMessage( String key, Class resourceClass, String[] value )
    {
        return getMessage( key, resourceClass, value, Locale.getDefault() );
    }

    public static String getMessage( String key, String baseName, String[] value )
    {
        return getMessage( key, baseName, value, Locale.getDefault() );
    }

    public static String getMessage( String key, Class resourceClass, Locale locale )
    {
        return getMessage( key, resourceClass, new String[ 0 ], locale );
    }

    public static String getMessage( String key, Class resourceClass, String value, Locale locale )
    {
        return getMessage( key, resourceClass, new String[] { value }, locale );
    }

    public static String getMessage( String key, Class resourceClass, String[] value, Locale locale )
    {
        // For example, key "title" with class com.x.Foo is looked up in bundle com.x.FooRes.
        String baseName = resourceClass.getName() + SUFFIX;
        return getMessage( key, baseName, value, locale );
    }

    public static String getMessage( String key, String baseName, String[] value, Locale locale )
    {
        String formatString;
        // Only this branch runs MessageFormat: a string "{0} files" with value {"3"} yields "3
        // files", and single quotes are treated as escapes here.
        if ( value.length > 0 )
        {
            formatString = getFormatString( baseName, key, locale );
            return MessageFormat.format( formatString, value );
        }
        else
        {
            formatString = getFormatString( baseName, key, locale );
            return formatString;
        }
    }

    private ResourceDictionary()
    {
    }
    /**
     * Never throws: every failure, including a missing bundle or key, is caught and the key is
     * returned instead.
     */
    private static String getFormatString( String baseName, String key, Locale locale )
    {
        String formatString = null;
        try
        {
            if ( (!Utils.isRunningOnClient()) || s_ignoreIsRunningOnClient )
                formatString = getResourceBundle( baseName, locale ).getString( key );
            else
            {
                ResourceBundle bundle = null;
                try
                {
                    bundle = getClientCombinedResourceBundle( locale );
                    // The key set decides whether the combined client bundle or the per-class
                    // bundle supplies the string.
                    if ( s_clientResourceBundleKeys.get( key ) != null )
                        formatString = bundle.getString( key );
                    else
                        formatString = getResourceBundle( baseName, locale ).getString( key );
                }
                catch ( Throwable t )
                {
                    // If the combined bundle can't be built, the per-class bundle is tried; if
                    // that fails too, the outer catch returns the key.
                    formatString = getResourceBundle( baseName, locale ).getString( key );
                }
            }
        }
        catch ( Throwable t )
        {
            formatString = key;
        }
        return formatString;
    }

    /**
     * The combined client bundle, the locale it was built for, and its keys (stored as key to key)
     * for fast membership checks; all three are only changed inside the synchronized builder
     * below.
     */
    private static ResourceBundle s_clientResourceBundle = null;
    private static Locale s_clientResourceBundleLocale = null;
    private static Hashtable s_clientResourceBundleKeys = new Hashtable();
    /**
     * Rebuilds the combined bundle only when none exists yet or the requested locale differs from
     * the last one, so alternating locales cause a rebuild on each switch.
     */
    private static synchronized ResourceBundle getClientCombinedResourceBundle( Locale locale )
    {
        if ( s_clientResourceBundle == null || !locale.equals( s_clientResourceBundleLocale ) )
        {
            String baseName = "com.obnonor.client.CommonResources";
            Vector candidateNames = calculateBundleNames( baseName, locale );
            // Candidate names are ordered least to most specific, so walking backwards tries the
            // most specific first: for fr_CA it tries CommonResources_fr_CA, then _fr, then the
            // base name.
            for ( int i = candidateNames.size() - 1; i > -1; i -= 1 ) {
                s_clientResourceBundle = ResourceDictionary.getBundleWithPropertyFileFirst( ResourceDictionary.class.getClassLoader(), (String)candidateNames.elementAt( i ) );
                if ( s_clientResourceBundle != null )
                    break;
            }
            if ( s_clientResourceBundle == null )
            {
                // Leaves the previous key set and locale untouched; getFormatString catches this
                // and falls back to the per-class bundle.
                throw new MissingResourceException( "Can't find bundle for base name "
                    + baseName + ", locale " + locale,
                    baseName + "_" + locale,
                    "" );
            }
            // The key set is cleared and refilled only after a bundle was found, keeping it in
            // step with s_clientResourceBundle.
            s_clientResourceBundleKeys.clear();
            for ( Enumeration keys = s_clientResourceBundle.getKeys(); keys.hasMoreElements(); )
            {
                Object key = keys.nextElement();
                s_clientResourceBundleKeys.put( key, key );
            }
            s_clientResourceBundleLocale = locale;
        }
        return s_clientResourceBundle;
    }


    /**
     * Client-side bundle cache keyed by locale display name and base name; MISSING_BUNDLE records
     * a failed search, so later requests throw at once without searching the class path again.
     */
    private static Hashtable s_clientResourceNamesToBundles = new Hashtable();
    private static final Object MISSING_BUNDLE = new Object();
    public static synchronized ResourceBundle getResourceBundle( String baseName,
                                                                 Locale locale )
    {
        if ( ( !s_ignoreIsRunningOnClient )
            && Utils.isRunningOnClient() )
        {
            // For example "French (Canada):com.x.FooRes".
            String cacheKey = locale.getDisplayName() + ":" + baseName;
            if ( s_clientResourceNamesToBundles.get( cacheKey ) == MISSING_BUNDLE )
            {
                throw new MissingResourceException( "Can't find bundle for base name "
                    + baseName + ", locale " + locale,
                    baseName + "_" + locale,
                    "" );
            }
            ResourceBundle candidate = (ResourceBundle)s_clientResourceNamesToBundles.get( cacheKey );
            if ( candidate != null ) return candidate;
            Vector candidateNames = calculateBundleNames( baseName, locale );
            for ( int i = candidateNames.size() - 1; i > -1; i -= 1 ) {
                // Same most-specific-first order as the combined bundle; the first hit is cached
                // and ends the search.
                candidate = ResourceDictionary.getBundleWithPropertyFileFirst( ResourceDictionary.class.getClassLoader(), (String)candidateNames.elementAt( i ) );
                if ( candidate != null )
                {
                    s_clientResourceNamesToBundles.put( cacheKey, candidate );
                    break;
                }
            }
            if ( candidate == null )
            {
                s_clientResourceNamesToBundles.put( cacheKey, MISSING_BUNDLE );
                throw new MissingResourceException( "Can't find bundle for base name "
                    + baseName + ", locale " + locale,
                    baseName + "_" + locale,
                    "" );
            }
            return candidate;
        }
        else
        {
            // Server path: calls the three-argument getBundle reflectively with the server class
            // loader.
            ClassLoader classLoader = Utils.getServerClassLoader();
            try
            {
                Method m = ResourceBundle.class.getDeclaredMethod( "getBundle", new Class[] { String.class, Locale.class, ClassLoader.class } );
                return (ResourceBundle)m.invoke( null, new Object[] { baseName, locale, classLoader } );
            }
            catch ( InvocationTargetException e )
            {
                // Runtime exceptions from getBundle, such as MissingResourceException, are
                // rethrown as they are; other failures fall back to the default two-argument
                // lookup.
                if ( e.getTargetException() instanceof RuntimeException )
                    throw (RuntimeException)e.getTargetException();
                return ResourceBundle.getBundle( baseName, locale );
            }
            catch ( Exception e )
            {
                return ResourceBundle.getBundle( baseName, locale );
            }
        }
    }

    /**
     * Returns null, rather than throwing, when neither a properties file nor a ResourceBundle
     * class exists for the name, which lets callers move on to the next candidate.
     */
    private static ResourceBundle getBundleWithPropertyFileFirst(ClassLoader classLoader, String bundleName)
    {
        if ( bundleName == null || classLoader == null )
        {
            throw new NullPointerException();
        }

        // For example com.x.FooRes_fr becomes the resource path com/x/FooRes_fr.properties.
        String resName = bundleName.replace('.', '/') + ".properties";
        final InputStream stream = classLoader.getResourceAsStream(resName);
        if (stream != null)
        {
            BufferedInputStream bis;
            bis = new BufferedInputStream(stream);
            PropertyResourceBundle bundle;
            try {
                bundle = new PropertyResourceBundle(bis);
            } catch (IOException e) {
                bundle = null;
            } finally {
                // The stream is closed whether or not parsing succeeded; a close failure is
                // ignored.
                try { bis.close(); } catch (IOException e1) {}
            }
            // an unreadable properties file falls back to a class-based bundle
            if (bundle != null)
                return bundle;
        }

        try
        {
            Class bundleClass = classLoader.loadClass(bundleName);
            // A class of that name that isn't a ResourceBundle counts as no bundle.
            if (!ResourceBundle.class.isAssignableFrom(bundleClass))
                return null;
            return (ResourceBundle) bundleClass.newInstance();
        } catch (LinkageError ile) {
            return null;
        } catch (ClassNotFoundException cnfe) {
            return null;
        } catch (InstantiationException ie) {
            return null;
        } catch (IllegalAccessException iae) {
            return null;
        }

    }

    /**
     * Builds bundle names from least to most specific; en_US gives [base, base_en, base_en_US],
     * and an empty locale gives only [base].
     */
    private static Vector calculateBundleNames( String baseName, Locale locale )
    {
        Vector candidateNames = new Vector( MAX_BUNDLES_SEARCHED );
        candidateNames.addElement( baseName );
        String language = locale.getLanguage();
        int languageLength = language.length();
        String country = locale.getCountry();
        int countryLength = country.length();
        String variant = locale.getVariant();
        int variantLength = variant.length();

        if ( languageLength + countryLength + variantLength == 0 ) // if it's just a ROOT bundle then we are done
        {
            return candidateNames;
        }

        StringBuffer temp = new StringBuffer( baseName );
        temp.append( '_' );
        temp.append( language );

        // With an empty language but a country, the language name "base_" is skipped, yet the
        // country name becomes "base__US".
        if ( languageLength > 0 ) // only add the language candidate when locale language is not empty
            candidateNames.addElement( temp.toString() );

        if ( countryLength + variantLength == 0 ) // short circuit the calculation when locale country and variant are empty
        {
            return candidateNames;
        }

        temp.append( '_' );
        temp.append( country );

        if ( countryLength > 0 )
            candidateNames.addElement( temp.toString() );

        if ( variantLength == 0 ) // short circuit the calculation when locale variant is empty
        {
            return candidateNames;
        }

        temp.append( '_' );
        temp.append( variant );
        // The variant form is added even when country is empty, for example "base_en__WIN".
        candidateNames.addElement( temp.toString() );
        return candidateNames;
    }
}
