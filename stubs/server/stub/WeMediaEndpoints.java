// Stub-server endpoints (stand-in for the CAMS backend) for we-media: regeo, location search, we-media posts.
package stub;

public class WeMediaEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
