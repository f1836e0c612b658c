// Stub-server endpoints (stand-in for the CAMS backend) for assets: asset list, issue orders, votes, place bookings.
package stub;

public class AssetEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
