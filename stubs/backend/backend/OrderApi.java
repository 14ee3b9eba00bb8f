package backend;

/** The backend replacement's endpoints for the orders screen. */
final class OrderApi {

    OrderApi(Api api) {
    }
}
