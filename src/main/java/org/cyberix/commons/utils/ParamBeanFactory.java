package org.cyberix.commons.utils;

/**
 * CDI bean giving access to the application settings.
 */
public class ParamBeanFactory {

    /**
     * @return The root directory under which jobs resolve every path that they read or write, taken
     *         from the system property "cyberix.chrootDir".
     */
    public String getChrootDir() {
        // Null when the property is unset; the test sets it before each run.
        return System.getProperty("cyberix.chrootDir");
    }
}
