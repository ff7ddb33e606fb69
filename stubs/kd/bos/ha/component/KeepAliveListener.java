/*
 * Stand-in for the platform's keep-alive listener: one check of one component.
 */
package kd.bos.ha.component;

public interface KeepAliveListener {

    /**
     * @return the address of the component; its status is kept under this key
     */
    String getUrl();

    /**
     * Checks the component once, and throws when it cannot be reached.
     */
    void check() throws Exception;
}
