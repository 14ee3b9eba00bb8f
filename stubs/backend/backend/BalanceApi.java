package backend;

/** The backend replacement's endpoints for profit, withdrawal, the shopping bank and points. */
final class BalanceApi {

    BalanceApi(Api api) {
    }
}
