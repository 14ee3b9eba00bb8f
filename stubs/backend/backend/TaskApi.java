package backend;

/** The backend replacement's endpoints for tasks, daily sign-in and the challenge. */
final class TaskApi {

    TaskApi(Api api) {
    }
}
