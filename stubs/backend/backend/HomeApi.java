package backend;

/** The backend replacement's endpoints for the main screen, home tab, search and popular goods (issue: main screen and home tab). */
final class HomeApi {

    HomeApi(Api api) {
    }
}
