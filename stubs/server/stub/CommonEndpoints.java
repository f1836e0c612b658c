// Stub-server endpoints (stand-in for the CAMS backend) for common: work places and their assess lists (screenless view models), my place.
package stub;

public class CommonEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
