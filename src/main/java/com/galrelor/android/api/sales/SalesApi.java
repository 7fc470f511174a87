/*
 * Turns each sales operation into one Volley request. Every public method picks the HTTP verb, an
 * ApiUrls address and the reply class, serializes its body, and passes all of it to send. send
 * adds the default parameters, the Authorization header from the shared token and the current
 * activity as tag, then queues the request. Replies and failures reach the given listeners. The
 * request is returned in every case, so callers can keep or cancel it. setToken has to run before
 * the first call, because send reads the token anew each time.
 */
package com.galrelor.android.api.sales;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.android.api.sales.model.HttpResponseMessage;
import com.galrelor.android.api.sales.model.enums.CServiceCategoryType;
import com.galrelor.android.api.sales.model.payments.CartPaymentItem;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.AddPackageToCartRequest;
import com.galrelor.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.galrelor.android.api.sales.model.pos.ConsumerCheckoutRequest;
import com.galrelor.android.api.sales.model.pos.ODataFilters;
import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.cart.CartAbandonReason;
import com.galrelor.android.api.sales.model.pos.cart.CartDiscountItem;
import com.galrelor.android.api.sales.model.pos.cart.CartItem;
import com.galrelor.android.api.sales.model.pos.catalog.AppointmentSearchDefinition;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogFeedResponse;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.api.sales.model.pos.packages.CatalogFeedReference;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.android.util.api.service.oauth.AuthToken;
import com.galrelor.converters.ApiUrls;
import com.galrelor.data.api.request.ApiRequestManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the studio's sales (cart, catalog and payments) service on the payments host. The
 * session hands it its token, which every sales call authenticates with; with no token a call
 * fails at once with a 401. Requests go onto ApiRequestManager's queue, JSON in and out.
 */
public final class SalesApi {

    /**
     * Shared by every call and thread. setToken writes it and send reads it, both under the
     * SalesApi.class lock, since a static synchronized method locks the class object. It is null
     * until set, and setting null again makes later calls fail.
     */
    private static AuthToken token;

    private SalesApi() {
    }

    /**
     * Affects only requests sent afterwards; ones already queued keep the Authorization header
     * they were built with.
     */
    public static synchronized void setToken(AuthToken authToken) {
        token = authToken;
    }

    // Catalog

    /**
     * Creates a catalog feed of the items and packages matching the filters; the reference names
     * the feed its pages are read from.
     */
    public static ApiJsonRequest<CatalogFeedReference> createCatalogFeed(int siteId, ODataFilters filters,
                                                                         Response.Listener<CatalogFeedReference> listener,
                                                                         Response.ErrorListener errorListener) {
        // A null filter and an ODataFilters with no entries both send an empty filter string,
        // because toODataString of an empty list is empty too.
        return send(Request.Method.POST, ApiUrls.getCatalogFeedsUrl(siteId), CatalogFeedReference.class,
                body("filter", filters == null ? "" : filters.toODataString()), listener, errorListener);
    }

    /**
     * Creates a feed of the pricing options that pay for the class (or enrollment) with the id.
     */
    public static ApiJsonRequest<CatalogFeedReference> createClassCatalogFeed(int siteId, long classId,
                                                                              CServiceCategoryType type,
                                                                              Response.Listener<CatalogFeedReference> listener,
                                                                              Response.ErrorListener errorListener) {
        // classId goes as a long and type as its constant name, "Class" or "Enrollment". A null
        // type throws NullPointerException here, before anything is sent.
        Map<String, Object> body = new HashMap<>();
        body.put("classId", classId);
        body.put("type", type.name());
        return send(Request.Method.POST, ApiUrls.getClassCatalogFeedsUrl(siteId), CatalogFeedReference.class,
                AuthUtils.toJson(body), listener, errorListener);
    }

    /**
     * Creates a feed of the pricing options that pay for the appointment described.
     */
    public static ApiJsonRequest<CatalogFeedReference> createAppointmentCatalogFeed(int siteId,
                                                                                    AppointmentSearchDefinition search,
                                                                                    Response.Listener<CatalogFeedReference> listener,
                                                                                    Response.ErrorListener errorListener) {
        // The whole search definition is serialized as the body.
        return send(Request.Method.POST, ApiUrls.getAppointmentCatalogFeedsUrl(siteId), CatalogFeedReference.class,
                AuthUtils.toJson(search), listener, errorListener);
    }

    /**
     * Reads take entries of a created feed from skip on.
     */
    public static ApiJsonRequest<CatalogFeedResponse> getCatalogFeedPage(int siteId, String catalogFeedId, int skip,
                                                                         int take,
                                                                         Response.Listener<CatalogFeedResponse> listener,
                                                                         Response.ErrorListener errorListener) {
        // skip and take page the feed: skip 20 with take 10 reads entries 21 to 30. A GET carries
        // no body.
        return send(Request.Method.GET, ApiUrls.getCatalogFeedPageUrl(siteId, catalogFeedId, skip, take),
                CatalogFeedResponse.class, null, listener, errorListener);
    }

    /**
     * Reads a page of the catalog matching the filters straight away, in the given order (null
     * for the service's own).
     */
    public static ApiJsonRequest<CatalogFeedResponse> getCatalogFeed(int siteId, ODataFilters filters, String orderBy,
                                                                     int skip, int take,
                                                                     Response.Listener<CatalogFeedResponse> listener,
                                                                     Response.ErrorListener errorListener) {
        // Unlike createCatalogFeed, a null filter stays null and reaches ApiUrls.getCatalogUrl as
        // null rather than as an empty string.
        return send(Request.Method.GET,
                ApiUrls.getCatalogUrl(siteId, filters == null ? null : filters.toODataString(), orderBy, skip, take),
                CatalogFeedResponse.class, null, listener, errorListener);
    }

    // Cart

    public static ApiJsonRequest<Cart> getCart(int siteId, Response.Listener<Cart> listener,
                                               Response.ErrorListener errorListener) {
        return send(Request.Method.GET, ApiUrls.getCartUrl(siteId), Cart.class, null, listener, errorListener);
    }

    /**
     * Abandons the client's cart; the next cart call starts an empty one.
     */
    public static ApiJsonRequest<HttpResponseMessage> abandonCart(int siteId, CartAbandonReason reason,
                                                                  Response.Listener<HttpResponseMessage> listener,
                                                                  Response.ErrorListener errorListener) {
        // The reason object is the whole body; the "abandon" action segment of the cart URL
        // selects the operation.
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "abandon"), HttpResponseMessage.class,
                AuthUtils.toJson(reason), listener, errorListener);
    }

    public static ApiJsonRequest<CartItem> addCatalogItemToCart(int siteId, CatalogItem item,
                                                                Response.Listener<CartItem> listener,
                                                                Response.ErrorListener errorListener) {
        // Only the item's id is sent, as the single field catalogItemId. A null item throws before
        // any request is built.
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "items"), CartItem.class,
                body("catalogItemId", item.getId()), listener, errorListener);
    }

    /**
     * Adds the class or enrollment the purchase books to the cart.
     */
    public static ApiJsonRequest<CartItem> addScheduleItemToCart(int siteId, int scheduleId,
                                                                 Response.Listener<CartItem> listener,
                                                                 Response.ErrorListener errorListener) {
        // The schedule id is the single body field scheduleId.
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "scheduleitems"), CartItem.class,
                body("scheduleId", scheduleId), listener, errorListener);
    }

    public static ApiJsonRequest<CartPackage> addPackageToCart(int siteId, AddPackageToCartRequest request,
                                                               Response.Listener<CartPackage> listener,
                                                               Response.ErrorListener errorListener) {
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "packages"), CartPackage.class,
                AuthUtils.toJson(request), listener, errorListener);
    }

    /**
     * Saves a package of the cart as it now is (for a contract, with its autopay method).
     */
    public static ApiJsonRequest<CartPackage> submitCartPackage(int siteId, CartPackage cartPackage,
                                                                Response.Listener<CartPackage> listener,
                                                                Response.ErrorListener errorListener) {
        // The package's own id names the cart entry in the URL, and the whole package is the body.
        // The service thus receives every field as it now stands.
        return send(Request.Method.PUT, ApiUrls.getCartEntryUrl(siteId, "packages", cartPackage.getId()),
                CartPackage.class, AuthUtils.toJson(cartPackage), listener, errorListener);
    }

    /**
     * Applies a promotion code; an unknown or unmatched code fails with the service's error body.
     */
    public static ApiJsonRequest<CartDiscountItem> applyDiscountCode(int siteId, String code,
                                                                     Response.Listener<CartDiscountItem> listener,
                                                                     Response.ErrorListener errorListener) {
        // The code is sent as the single field code; the reply is the discount line the service
        // created.
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "discounts"), CartDiscountItem.class,
                body("code", code), listener, errorListener);
    }

    public static ApiJsonRequest<Void> removeDiscount(int siteId, long discountId, Response.Listener<Void> listener,
                                                      Response.ErrorListener errorListener) {
        // The reply type is Void. send accepts an empty reply for every request, so a DELETE with
        // no content reaches the listener.
        return send(Request.Method.DELETE, ApiUrls.getCartEntryUrl(siteId, "discounts", discountId), Void.class,
                null, listener, errorListener);
    }

    /**
     * Checks out the cart with the payments applied to it; the cart's state then tells how the
     * order went.
     */
    public static ApiJsonRequest<HttpResponseMessage> consumerCheckout(int siteId, ConsumerCheckoutRequest request,
                                                                       Response.Listener<HttpResponseMessage> listener,
                                                                       Response.ErrorListener errorListener) {
        // A null request sends an empty string as the body rather than a serialized null.
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "checkout"), HttpResponseMessage.class,
                request == null ? "" : AuthUtils.toJson(request), listener, errorListener);
    }

    // Cart payments

    public static ApiJsonRequest<CartPaymentItem> addCartPayment(int siteId, PaymentMethod method,
                                                                 Response.Listener<CartPaymentItem> listener,
                                                                 Response.ErrorListener errorListener) {
        // The method is serialized whole. The reply's id is the one updateCartPayment and
        // deleteCartPayment later address.
        return send(Request.Method.POST, ApiUrls.getCartActionUrl(siteId, "payments"), CartPaymentItem.class,
                AuthUtils.toJson(method), listener, errorListener);
    }

    public static ApiJsonRequest<CartPaymentItem> updateCartPayment(int siteId, CartPaymentItem payment,
                                                                    Response.Listener<CartPaymentItem> listener,
                                                                    Response.ErrorListener errorListener) {
        // PUT to the entry of payment.getId(), so the payment must carry the id from
        // addCartPayment's reply. The amount set through getConsumption travels in the body.
        return send(Request.Method.PUT, ApiUrls.getCartEntryUrl(siteId, "payments", payment.getId()),
                CartPaymentItem.class, AuthUtils.toJson(payment), listener, errorListener);
    }

    public static ApiJsonRequest<Void> deleteCartPayment(int siteId, long paymentId, Response.Listener<Void> listener,
                                                         Response.ErrorListener errorListener) {
        // paymentId is the id of a CartPaymentItem from addCartPayment or the cart.
        return send(Request.Method.DELETE, ApiUrls.getCartEntryUrl(siteId, "payments", paymentId), Void.class,
                null, listener, errorListener);
    }

    // Payment methods

    public static ApiJsonRequest<PaymentMethod[]> getPaymentMethods(int siteId,
                                                                    Response.Listener<PaymentMethod[]> listener,
                                                                    Response.ErrorListener errorListener) {
        // The reply is parsed straight into an array of methods.
        return send(Request.Method.GET, ApiUrls.getPaymentMethodsUrl(siteId), PaymentMethod[].class, null,
                listener, errorListener);
    }

    /**
     * The client's method of the given type ("Account", ...).
     */
    public static ApiJsonRequest<PaymentMethod> getPaymentMethod(String type, int siteId,
                                                                 Response.Listener<PaymentMethod> listener,
                                                                 Response.ErrorListener errorListener) {
        // type reaches the URL through ApiUrls.getPaymentMethodUrl. Here the type argument comes
        // before siteId, unlike most methods of this class.
        return send(Request.Method.GET, ApiUrls.getPaymentMethodUrl(siteId, type), PaymentMethod.class, null,
                listener, errorListener);
    }

    public static ApiJsonRequest<PaymentConfiguration> getPaymentConfiguration(int siteId,
                                                                               Response.Listener<PaymentConfiguration> listener,
                                                                               Response.ErrorListener errorListener) {
        return send(Request.Method.GET, ApiUrls.getPaymentConfigurationUrl(siteId), PaymentConfiguration.class,
                null, listener, errorListener);
    }

    /**
     * Looks a gift card up by its number; the reply is the card as a payment method with its
     * balance. An unknown number fails with 404.
     */
    public static ApiJsonRequest<PaymentMethod> lookupGiftCard(String number, int siteId,
                                                               Response.Listener<PaymentMethod> listener,
                                                               Response.ErrorListener errorListener) {
        // The card number goes into the URL through ApiUrls.getGiftCardUrl; there is no body.
        return send(Request.Method.GET, ApiUrls.getGiftCardUrl(siteId, number), PaymentMethod.class, null,
                listener, errorListener);
    }

    /**
     * Stores a new card for the client; the reply is the card as a payment method. A refused
     * card fails with the service's error body.
     */
    public static ApiJsonRequest<PaymentMethod> addCreditCard(int siteId, ConnectCreditCardPaymentAddRequest request,
                                                              Response.Listener<PaymentMethod> listener,
                                                              Response.ErrorListener errorListener) {
        // The request is the JSON body of a POST, card number and billing info included, and is
        // never part of the URL.
        return send(Request.Method.POST, ApiUrls.getCreditCardsUrl(siteId), PaymentMethod.class,
                AuthUtils.toJson(request), listener, errorListener);
    }

    // Sending

    private static String body(String name, Object value) {
        // Wraps one value in a one-entry map before serializing. body("scheduleId", 42), for
        // example, gives an object whose single field scheduleId is 42.
        Map<String, Object> body = new HashMap<>();
        body.put(name, value);
        return AuthUtils.toJson(body);
    }

    private static <T> ApiJsonRequest<T> send(int method, String url, Class<T> type, String body,
                                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The default parameters from ApiUrls go on every request, whatever its verb.
        ApiRequest<T> request = new ApiRequest<>(method, url, type, ApiUrls.getDefaultParams(), body, listener,
                errorListener);
        // Applied to every sales call alike, so a reply without content is not refused.
        request.setAllowEmptyResponse(true);
        // Caching is off, so reads of the cart and payments go to the service each time instead of
        // returning a stored earlier reply.
        request.setShouldCache(false);
        AuthToken current;
        // Copy the token under the lock setToken uses and then work only with the copy. A
        // concurrent setToken then cannot swap it between the null check and the header.
        synchronized (SalesApi.class) {
            current = token;
        }
        // With no token the error goes through deliverError on the caller's thread, before send
        // returns, and the request is never queued. The error listener can therefore run before
        // the caller holds the returned request.
        if (current == null) {
            request.deliverError(new VolleyError(new NetworkResponse(401, null, false, 0, null)));
            return request;
        }
        request.addHeader("Authorization", AuthUtils.getAuthorizationHeader(current.getAccessToken()));
        // Tagged with the current activity so a RequestQueue.cancelAll with that activity as tag
        // can drop the request.
        request.setTag(ApiRequestManager.getCurrentActivity());
        ApiRequestManager.getInstance().getRequestQueue().add(request);
        return request;
    }
}
