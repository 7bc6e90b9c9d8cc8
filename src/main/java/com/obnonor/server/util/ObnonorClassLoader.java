package com.obnonor.server.util;

import com.obnonor.common.util.PropertiesLoader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Obnonor specific ClassLoader.  With Java 2 classloading it delegates to the
 * parent first.  Otherwise classes that are available through this classloader
 * take precedence over classes that are available through the parent classloader,
 * and resources are looked up here before the parent.
 *
 * <p>
 * The local-first behavior is tuned at initialization time using the properties file associated with this
 * class.  Specifically, the following properties can be set to affect the behavior of this
 * classloader:<br>
 *
 * reservedPackages - a list of package names.  Classes from these packages
 * are loaded parent-first.<br>
 *
 * reservedClasses - a list of class names.  These classes are loaded parent-first.<br>
 *
 * reservedPackagesWithSubPackages - a list of package names.  Any classes from these packages,
 * or sub-packages, are loaded parent-first.<br>
 *
 * force9Point7 - a list of class names.  These classes are always loaded locally first.<br>
 */
public class ObnonorClassLoader extends URLClassLoader {
    
    /** 
     * Marks ObnonorClassLoader to use Java 2 classloading behavior, which is traditional parent-first
     * behavior.
     * 
     * Use this as a parameter to the non-single-instance non-default constructor.
     */
    public static final boolean JAVA_2_CLASSLOADING = true;
    
    /** 
     * Marks ObnonorClassLoader to not use Java 2 classloading behavior, but a locally-loaded
     * classes first behavior.
     * 
     * Use this as a parameter to the non-single-instance non-default constructor.
     */
    public static final boolean SERVLET_9_7_CLASSLOADING = false; 

    /**
     * This must stay above USE_JAVA_2_CLASSLOADING. Static initializers run in textual order, so
     * the property read below sees the loaded file. If loading fails, the default of true applies.
     */
    static
    {
        try {
            PropertiesLoader.load("com/obnonor/server/util/ObnonorClassLoader.properties");
        }
        catch (Throwable t) { t.printStackTrace(); }
    }
    
    /** instruct this classloader to use Java 2 classloading.
     *
     *  Default: true */
    private static final boolean USE_JAVA_2_CLASSLOADING =
        PropertiesLoader.getBoolean("ObnonorClassLoader.useJava2Loading", true);
    
    /**
     * All four properties are lists separated by whitespace, following StringTokenizer's default
     * delimiters.
     */
    private static final String RESERVED_PACKAGES_PROP = 
        "ObnonorClassLoader.reservedPackages";
    
    private static final String RESERVED_CLASSES_PROP = 
        "ObnonorClassLoader.reservedClasses";
    
    private static final String RESERVED_PACKAGES_WITH_SUB_PACKAGES_PROP = 
        "ObnonorClassLoader.reservedPackagesWithSubPackages";
    
    private static final String FORCE_NINE_POINT_SEVEN_CLASSES_PROP =
        "ObnonorClassLoader.force9Point7";
    
    private static ObnonorClassLoader s_instance = null;
    
    /** 
     * Get the single-instance of ObnonorClassLoader associated with this VM. 
     * 
     * You MUST create the instance by calling createInstance(ClassLoader parent) first.
     * 
     * @return the one single instance of the ObnonorClassLoader
     */
    public static ObnonorClassLoader getInstance() {
        // createInstance must have been called first.
        if (s_instance == null)
            throw new IllegalStateException("First the createInstance() method that takes a parent ClassLoader must be called.");
        
        return s_instance;
    }
    
    /** 
     * Creates the single instance of the ObnonorClassLoader.
     */
    public static synchronized void createInstance(ClassLoader parent) {
        // Only one instance may exist at a time. destroyInstance clears it so createInstance can
        // run again.
        if (s_instance != null)
            throw new IllegalStateException("The instance already exists.");
        
        s_instance = new ObnonorClassLoader(USE_JAVA_2_CLASSLOADING, parent);
    }
    
    public static void destroyInstance() {
        s_instance = null;
    }
    
    
    private boolean _useJava2ClassLoading = true;

    private Map _loadedClasses = new HashMap();
    
    private List _reservedClasses = new ArrayList();
    
    private List _reservedPackages = new ArrayList();
    
    private List _reservedPackagesWithSubPackages = new ArrayList();
    
    private List _classesForWhich9Point7IsRequired = new ArrayList();
    
    /**
     * Create a ObnonorClassLoader instance.
     * 
     * This code delegates to the other constructor by passing in the property
     * value when deciding whether to use Java 2 Classloading.
     */
    public ObnonorClassLoader()
    {
        this(USE_JAVA_2_CLASSLOADING); 
    }
    
    /**
     * Create a ObnonorClassLoader instance.
     * 
     * @param useJava2ClassLoading whether or not to use the Java 2 classloading behavior.
     */
    public ObnonorClassLoader(boolean useJava2ClassLoading)
    {
        // The loader starts with no URLs; paths are added later through addURL.
        super(new URL[0]);
        _useJava2ClassLoading = useJava2ClassLoading;
        
        // The reserved and forced lists are read only here, and only in local-first mode.
        // Switching modes later through setUseJava2ClassLoading does not fill them.
        if (!_useJava2ClassLoading) {
            loadInitialReservedClasses();
            loadInitialReservedPackages();
            loadInitialReservedPackagesWithSubPackages();
            loadInitialForceNinePointSevenClasses();
        }
    }

    /**
     * Create a ObnonorClassLoader instance with the specified parent.
     * 
     * @param useJava2ClassLoading whether or not to use the Java 2 classloading behavior.
     * @param parent the parent classloader.
     */
    public ObnonorClassLoader(boolean useJava2ClassLoading, ClassLoader parent)
    {
        super(new URL[0], parent);
        _useJava2ClassLoading = useJava2ClassLoading;
        
        if (!_useJava2ClassLoading) {
            loadInitialReservedClasses();
            loadInitialReservedPackages();
            loadInitialReservedPackagesWithSubPackages();
            loadInitialForceNinePointSevenClasses();
        }
    }

    /**
     * This is widened to public so callers can add paths after construction.
     */
    public synchronized void addURL(URL url) { super.addURL(url); }
    
    /**
     * Parent-first applies in Java 2 mode, or to a reserved name that is not in force9Point7. A
     * forced name always goes local-first, even when it is reserved. A parent-first miss still
     * falls back to this loader's own URLs.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (_useJava2ClassLoading || (isReserved(name) && !is9Point7Forced(name)))
            try { 
                return super.loadClass(name, resolve); 
            }
            catch (ClassNotFoundException e) {
                return loadClassInternal(name, resolve);
            }
        else
            return loadClassServlet9Point7(name, resolve);
    }
    
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }
    
    /**
     * With Java 2 classloading, use the standard lookup; otherwise look for the
     * resource in this context first and delegate to the parent if it is not found.
     */
    public synchronized URL getResource(String name) {
        // In local-first mode, only this loader's own URLs are searched first, and the parent is
        // searched after that.
        if (_useJava2ClassLoading)
            return super.getResource(name);
        
        // load from here
        URL url = findResource(name);
        
        // try the parent.
        if (url == null && getParent() != null)
            url = getParent().getResource(name);
        
        return url;
    }
    
    public boolean isUsingJava2ClassLoading() { return _useJava2ClassLoading; }
    
    /**
     * The reserved lists are not reloaded here.
     */
    void setUseJava2ClassLoading(boolean useJava2) {
        _useJava2ClassLoading = useJava2;
    }
    
    private void loadInitialReservedPackages()
    {
        String reservedPackagesProp =
            PropertiesLoader.getProperty(RESERVED_PACKAGES_PROP);
        if (reservedPackagesProp == null)
        {   
            return;
        }
        
        StringTokenizer toker = new StringTokenizer(reservedPackagesProp);
        while (toker.hasMoreTokens())
        {
            String pkg = toker.nextToken();
            // A trailing dot is appended so "com.foo" matches "com.foo." and not "com.foobar.".
            if (!pkg.endsWith("."))
                pkg = (pkg + ".");
            
            _reservedPackages.add(pkg);
        }
    }
    
    private void loadInitialReservedPackagesWithSubPackages() {
        // When the property is absent, platform and XML API packages default to parent-first.
        String reservedPackagesProp =
            PropertiesLoader.getProperty(RESERVED_PACKAGES_WITH_SUB_PACKAGES_PROP,
                                         "java javax org.w3c.dom org.xml.sax org.apache");
        StringTokenizer toker = new StringTokenizer(reservedPackagesProp);
        while (toker.hasMoreTokens())
        {
            String pkg = toker.nextToken();
            if (!pkg.endsWith("."))
                pkg = (pkg + ".");
            
            _reservedPackagesWithSubPackages.add(pkg);
        }
     
    }
    
    private void loadInitialReservedClasses() {
        String reservedClassesProp =
            PropertiesLoader.getProperty(RESERVED_CLASSES_PROP);
        if (reservedClassesProp == null)
            return;
        
        StringTokenizer toker = new StringTokenizer(reservedClassesProp);
        while (toker.hasMoreTokens())
        {
            String cls = toker.nextToken();
            // Reserved classes must be full names and match exactly.
            _reservedClasses.add(cls);
        }
    }
    
    private void loadInitialForceNinePointSevenClasses() {
        String force9Point7Prop = 
            PropertiesLoader.getProperty(FORCE_NINE_POINT_SEVEN_CLASSES_PROP);
        if (force9Point7Prop == null)
            return;
        
        StringTokenizer toker = new StringTokenizer(force9Point7Prop);
        while (toker.hasMoreTokens())
        {
            String cls = toker.nextToken();
            _classesForWhich9Point7IsRequired.add(cls);
        }
    }
    
    private boolean isReserved(String name) {
        if (name == null || (!isReservedClass(name) && !isFromReservedPackage(name)))
            return false;
        
        return true;
    }
    
    private boolean isReservedClass(String name) {
        
        for (Iterator i = _reservedClasses.iterator(); i.hasNext();)
            if (name.equals(i.next()))
                return true;
        
        return false;
    }
    
    private boolean is9Point7Forced(String name) {
        for (Iterator i = _classesForWhich9Point7IsRequired.iterator(); i.hasNext();)
            if (name.equals(i.next()))
                return true;
        
        return false;
    }
    
    /**
     * The package keeps its trailing dot, matching how the lists are stored. For example,
     * "java.util.Map" gives "java.util.". A class in the default package never counts as reserved
     * by package.
     */
    private boolean isFromReservedPackage(String name) {
        int index = name.lastIndexOf(".");
        if (index < 0)
            return false;
        
        String pkg = name.substring(0, index + 1);
        
        // check reserved packages (not sub-packages).
        for (Iterator i = _reservedPackages.iterator(); i.hasNext();)
            if (pkg.equals(i.next()))
                return true;
            
        // next check reserved packages and sub-packages
        for (Iterator i = _reservedPackagesWithSubPackages.iterator(); i.hasNext();)
            if (pkg.startsWith((String)i.next()))
                return true;
        
        return false;
    }
    
    
    /** loads the class locally first and falls back to the parent classloader. */
    private Class loadClassServlet9Point7(String name, boolean resolve) throws ClassNotFoundException {
     
        Class c = null;
        
        try {
            c = loadClassInternal(name, resolve);
        }
        catch (ClassNotFoundException e) {
            // Without a parent, the local miss is rethrown unchanged.
            if (getParent() != null) {
                c = getParent().loadClass(name);
                if (resolve) resolveClass(c);
            }
            else
                throw e;
        }
        
        
        return c;
    }
    
    private Class loadClassInternal(String name, boolean resolve) throws ClassNotFoundException {
        
        Class c = null;
        // Each found class is cached by name so findClass does not define the same class a second
        // time. That would throw LinkageError.
        if (_loadedClasses.containsKey(name))
            c = (Class)_loadedClasses.get(name);
        
        if (c == null)
        {
            c = findClass(name);
            // findClass throws on a miss, so only classes that were actually found are stored.
            _loadedClasses.put(name, c);
        }
        
        if (resolve)
            resolveClass(c);
        
        return c;
    }
    
}
