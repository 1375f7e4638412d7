// Stand-in for the nsec-bunker-java admin type AdminException: an admin request was refused by the bunker.
package xyz.lanlevio.nsecbunker.admin;

public class AdminException extends RuntimeException {

    public AdminException(String message) {
        super(message);
    }
}
