package backend;

/** The backend replacement's endpoints for login by OAuth, profile, settings and messages. */
final class MemberApi {

    MemberApi(Api api) {
    }
}
