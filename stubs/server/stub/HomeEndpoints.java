// Stub-server endpoints (stand-in for the CAMS backend) for home: home tabs, we-media update-count, zone, place home/top.
package stub;

public class HomeEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
