// Stub-server endpoints (stand-in for the CAMS backend) for account: login, register, recover password (SMS captcha).
package stub;

public class AccountEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
