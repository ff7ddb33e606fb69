/*
 * Stand-in for the platform's instance information, read from system properties.
 */
package kd.bos.instance;

public final class Instance {

    /**
     * @return the system property clusterName, or "" when it is unset
     */
    public static String getClusterName() {
        return System.getProperty("clusterName", "");
    }

    /**
     * @return the system property lightweightdeploy
     */
    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweightdeploy");
    }

    private Instance() {
    }
}
