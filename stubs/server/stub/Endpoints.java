// A module of stub-server endpoints (stand-in for one area of the CAMS backend); StubServer registers each module.
package stub;

public interface Endpoints {
    void register(StubServer s);
}
