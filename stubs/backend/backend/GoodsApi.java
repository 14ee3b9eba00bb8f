package backend;

/** The backend replacement's endpoints for goods lists, goods detail, favourites, history, shopping orders and the brand tab. */
final class GoodsApi {

    GoodsApi(Api api) {
    }
}
