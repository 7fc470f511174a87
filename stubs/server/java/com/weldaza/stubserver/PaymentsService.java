/* Stand-in for the studio's servers (test code): the sales service (payments/). */
package com.weldaza.stubserver;

/**
 * The sales service (catalog, cart, payments): stored cards are added by StoredCards, the rest is
 * served by SalesService. Errors come in the service's form: a JSON array of {code, message}.
 */
final class PaymentsService extends ServiceBase implements StudioServer.Service {

    /** Adding a stored card (see StoredCards). */
    final StoredCards storedCards;
    /** Catalog, carts, payments and checkout (see SalesService). */
    final SalesService sales;

    PaymentsService(StudioState state) {
        super(state);
        storedCards = new StoredCards(state);
        sales = new SalesService(state, storedCards);
    }

    @Override
    public Object serve(Call call) {
        if (storedCards.handles(call)) {
            return storedCards.serve(call);
        }
        return sales.serve(call);
    }
}
