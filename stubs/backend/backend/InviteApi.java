package backend;

/** The backend replacement's endpoints for invitations, VIP and the show-your-order screens. */
final class InviteApi {

    InviteApi(Api api) {
    }
}
