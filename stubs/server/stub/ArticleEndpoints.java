// Stub-server endpoints (stand-in for the CAMS backend) for articles: channels, article list/detail, likes, comments (comment-post).
package stub;

public class ArticleEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
    }
}
