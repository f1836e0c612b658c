// Stub-server endpoints (stand-in for the CAMS backend) for assessments: part config, categories, assessments, search config, image/video upload.
package stub;

public class AssessEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
