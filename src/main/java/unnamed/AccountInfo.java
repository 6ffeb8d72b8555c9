/*
 * Plain holder for one account's connection settings and login credentials.
 */
package unnamed;

public final class AccountInfo {

    public String host;
    public int port;
    public String path;
    public int flags;
    public int timeout;
    public int retries;
    public String user;
    public String password;
}
