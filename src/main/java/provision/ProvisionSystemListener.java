package provision;

/**
 * Receives each response line that the provision server sends to a ProvisionSystem
 */
public interface ProvisionSystemListener {
    /**
     * Called with each response line. ProvisionExample ends its program from here once the last
     * line arrives.
     */
    void response(String line);
}
