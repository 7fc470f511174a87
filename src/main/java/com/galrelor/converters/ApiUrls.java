/*
 * Builds what the networking code sends to the REST services: URLs, made by joining a host prefix
 * from host() to a fixed path and, where needed, a query string assembled by add, toQuery, join,
 * format and encode; header maps, each a fresh map from getDefaultParams with Authorization or
 * SiteId entries added; and token request bodies. Every host comes from the single ENVIRONMENT
 * constant. The prefix is worked out again on each call, so a change to the system property
 * affects the next URL built. No state is kept between calls.
 */
package com.galrelor.converters;

import com.galrelor.android.util.AuthUtils;
import com.galrelor.domain.Token;
import com.galrelor.domain.TokenModel;
import com.galrelor.domain.apiModels.AuthorizationCodeTokenModel;
import com.galrelor.domain.apiModels.FacebookTokenModel;
import com.galrelor.domain.apiModels.TokenExchangeModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * URLs, headers and token-request bodies of the studio's REST services, built from one
 * ApiEnvironment. The setting "studio.server.url" (a system property), when present, points every
 * host of the environment at that server instead: each host becomes a path under it (connect/,
 * payments/, api/, auth/).
 */
public final class ApiUrls {

    /**
     * Read through System.getProperty, so it applies to the whole process, for example when set
     * with -D or System.setProperty; a null or empty value leaves the environment's hosts in use.
     */
    public static final String SERVER_URL_SETTING = "studio.server.url";

    /**
     * Every host, and the client token in getTokenHeaders, comes from this one environment.
     */
    public static final ApiEnvironment ENVIRONMENT = ApiEnvironment.PRODUCTION;

    /**
     * Both ask for the client_credentials grant with no user name or password; they differ only in
     * the fourth argument, null here and "session" below.
     */
    public static final TokenModel GUEST_TOKEN_MODEL = new TokenModel("client_credentials", null, null, null);
    public static final TokenModel SESSION_TOKEN_MODEL = new TokenModel("client_credentials", null, null, "session");

    private ApiUrls() {
    }

    /**
     * The host of the environment, or its path under the server named by the setting.
     */
    static String host(String environmentUrl) {
        String server = System.getProperty(SERVER_URL_SETTING);
        if (server == null || server.isEmpty()) {
            return environmentUrl;
        }
        String name = environmentUrl.substring(environmentUrl.indexOf("://") + 3);
        name = name.substring(0, name.indexOf('.'));
        // A slash is added to the server only when missing, so S and S/ both give S/connect/; the
        // result always ends in a slash, ready for paths such as users/me.
        return (server.endsWith("/") ? server : server + "/") + name + "/";
    }

    private static String connect() {
        return host(ENVIRONMENT.connectUrl);
    }

    private static String api() {
        return host(ENVIRONMENT.apiUrl);
    }

    private static String auth() {
        return host(ENVIRONMENT.authUrl);
    }

    public static String getPaymentsUrl() {
        return host(ENVIRONMENT.paymentsUrl);
    }

    // Token bodies

    public static TokenModel getCredentialsTokenModel(String username, String password) {
        return new TokenModel("password", username, password, null);
    }

    public static TokenModel getCredentialsTokenModel(String username, String password, String extraData) {
        return new TokenModel("password", username, password, extraData);
    }

    public static FacebookTokenModel getFacebookTokenModel(String facebookToken) {
        return new FacebookTokenModel(facebookToken);
    }

    public static AuthorizationCodeTokenModel getAuthorizationCodeTokenModel(String code, String codeVerifier,
                                                                             String redirectUri) {
        return new AuthorizationCodeTokenModel(code, codeVerifier, redirectUri);
    }

    public static TokenExchangeModel getTokenExchangeModel(String token) {
        return new TokenExchangeModel(token);
    }

    // Headers

    public static HashMap<String, String> getDefaultParams() {
        // A new map on every call, so headers one caller adds never reach another; every header
        // builder below starts here and so includes Accept: application/json.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    public static Map<String, String> getTokenHeaders() {
        HashMap<String, String> headers = getDefaultParams();
        // The client token goes after "Basic " as it stands; nothing here encodes it.
        headers.put("Authorization", "Basic " + ENVIRONMENT.clientToken);
        return headers;
    }

    public static Map<String, String> getApiHeaders() {
        return getDefaultParams();
    }

    /**
     * getSiteHeaders, getSiteIdHeaders and getPasswordResetParams return this same map;
     * getSiteIdHeaders turns 42 into the value "42".
     */
    public static Map<String, String> getSiteParams(String siteId) {
        HashMap<String, String> headers = getDefaultParams();
        headers.put("SiteId", siteId);
        return headers;
    }

    public static Map<String, String> getSiteHeaders(String siteId) {
        return getSiteParams(siteId);
    }

    public static Map<String, String> getSiteIdHeaders(int siteId) {
        return getSiteParams(String.valueOf(siteId));
    }

    public static Map<String, String> getPasswordResetParams(String siteId) {
        return getSiteParams(siteId);
    }

    public static Map<String, String> getAuthHeaders(Token token) {
        HashMap<String, String> headers = getDefaultParams();
        // Without a token the map holds only Accept, so the request goes out without credentials
        // rather than failing here.
        if (token != null) {
            headers.put("Authorization", AuthUtils.getAuthorizationHeader(token.getAccessToken()));
        }
        return headers;
    }

    public static Map<String, String> getAuthParams(Token token, String siteId) {
        Map<String, String> headers = getAuthHeaders(token);
        // Put even when siteId is null, since HashMap accepts null values.
        headers.put("SiteId", siteId);
        return headers;
    }

    public static Map<String, String> getAuthorizedSiteHeaders(Token token, String siteId) {
        return getAuthParams(token, siteId);
    }

    // Auth service

    public static String getTokenUrl() {
        return auth() + "oauth/token";
    }

    public static String getRevokeTokenUrl() {
        return auth() + "oauth/revoke";
    }

    // Account service

    public static String getUserUrl() {
        return connect() + "users/me";
    }

    public static String getUserSitesUrl() {
        return connect() + "users/me/sites";
    }

    public static String getSyncUserUrl() {
        return connect() + "users/sync";
    }

    public static String getSyncCurrentUserUrl() {
        return connect() + "users/me/sync";
    }

    public static String getActivateUserUrl() {
        return connect() + "users/me/activate";
    }

    public static String getLookupEmailUrl(String email) {
        return connect() + "users/lookup?email=" + encode(email);
    }

    public static String getSubmitUserUrl() {
        return connect() + "users";
    }

    public static String getRegisterEngageUserUrl() {
        return connect() + "users/engage";
    }

    public static String getSignUpWithThirdPartyUrl() {
        return connect() + "users/thirdparty/signup";
    }

    public static String getLinkThirdPartyUrl() {
        return connect() + "users/thirdparty/link";
    }

    public static String getProfileUrl(long userId) {
        return connect() + "users/" + userId + "/profile";
    }

    public static String getCancelAccountUrl(int userId) {
        return connect() + "users/" + userId + "/cancel";
    }

    public static String getDeleteUserUrl(long userId) {
        return connect() + "users/" + userId + "/delete";
    }

    public static String getBillingInfoUrl(int userId) {
        return connect() + "users/" + userId + "/billinginfo";
    }

    public static String getBillingInfoItemUrl(long userId, long cardId) {
        return connect() + "users/" + userId + "/billinginfo/" + cardId;
    }

    public static String getPasswordResetUrl() {
        return connect() + "users/passwordreset";
    }

    public static String getVerifyEmailUrl(String userId) {
        return connect() + "users/" + userId + "/verifyemail";
    }

    public static String getCountriesUrl() {
        return connect() + "countries";
    }

    public static String getProvincesUrl(long countryId) {
        return connect() + "countries/" + countryId + "/provinces";
    }

    public static String getRatingUrl(long ratingId) {
        return connect() + "ratings/" + ratingId;
    }

    public static String getDeleteRatingUrl(long ratingId) {
        return connect() + "ratings/" + ratingId;
    }

    public static String getRatingActionUrl(long ratingId) {
        return connect() + "ratings/" + ratingId + "/actions";
    }

    public static String getRatingFlagUrl(long ratingId) {
        return connect() + "ratings/" + ratingId + "/flags";
    }

    public static String getUserRelationToRatingUrl(long ratingId) {
        return connect() + "ratings/" + ratingId + "/relation";
    }

    public static String getVisitReviewUrl() {
        return connect() + "reviews";
    }

    public static String getUserRatingsUrl(int userId) {
        return connect() + "users/" + userId + "/ratings";
    }

    public static String getRatingsByDateUrl(int month, int day, int year) {
        // The numbers go in as given, unpadded: month 3 and day 7 give month=3&day=7.
        return connect() + "ratings?month=" + month + "&day=" + day + "&year=" + year;
    }

    // Site service

    public static String getLocationsUrl() {
        return api() + "locations";
    }

    public static String getLiabilityReleaseUrl() {
        return api() + "liabilityrelease";
    }

    public static String getFileUploadUrl() {
        return api() + "files";
    }

    public static String getServiceCategoriesUrl() {
        return api() + "servicecategories";
    }

    public static String getAddClientToClassUrl(int userId) {
        return api() + "users/" + userId + "/classes";
    }

    public static String getRemoveClientFromClassUrl(int userId, int classId) {
        return api() + "users/" + userId + "/classes/" + classId;
    }

    public static String getAddClientToWaitlistUrl(int userId) {
        return api() + "users/" + userId + "/waitlist";
    }

    public static String getRemoveClientFromWaitlistUrl(int userId, long classId) {
        return api() + "users/" + userId + "/waitlist/" + classId;
    }

    public static String getCancelVisitUrl(int userId, long visitId) {
        return api() + "users/" + userId + "/visits/" + visitId + "/cancel";
    }

    public static String getClassPaymentStatusUrl(long classId, int userId) {
        return api() + "classes/" + classId + "/paymentstatus?userId=" + userId;
    }

    public static String getClassesUrl(String locationIds, Integer activityId, Integer syncId, int[] staffIds,
                                       Integer classId, Calendar startDate, Calendar endDate, int clientId,
                                       Boolean hideCanceled) {
        // A parameter is added only when non-null, in this fixed order; clientId is an int and so
        // is always added. For example locationIds "1,2", clientId 5 and the rest null give
        // classes?locationIds=1,2&clientId=5.
        List<String> query = new ArrayList<>();
        // locationIds is put in unencoded, so it must already be safe in a URL.
        add(query, "locationIds", locationIds);
        add(query, "activityId", activityId);
        add(query, "syncId", syncId);
        add(query, "staffIds", join(staffIds));
        add(query, "classId", classId);
        // Dates become local-time text with no offset, through format below; their colons are not
        // encoded.
        add(query, "startDate", format(startDate));
        add(query, "endDate", format(endDate));
        add(query, "clientId", clientId);
        add(query, "hideCanceled", hideCanceled);
        return api() + "classes" + toQuery(query);
    }

    public static String getEnrollmentsUrl(Integer activityId, Integer syncId, int[] staffIds, Integer[] componentIds,
                                           Integer isCancelled, Calendar startDate, Calendar endDate, int clientId) {
        List<String> query = new ArrayList<>();
        add(query, "activityId", activityId);
        add(query, "syncId", syncId);
        add(query, "staffIds", join(staffIds));
        // Joined by commas like staffIds; an empty array still adds componentIds= with no value,
        // and a null element is written as the text null.
        if (componentIds != null) {
            StringBuilder ids = new StringBuilder();
            for (Integer id : componentIds) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            add(query, "componentIds", ids.toString());
        }
        add(query, "isCancelled", isCancelled);
        add(query, "startDate", format(startDate));
        add(query, "endDate", format(endDate));
        add(query, "clientId", clientId);
        return api() + "enrollments" + toQuery(query);
    }

    // Sales service (payments host): catalog feeds, cart, payments

    private static String sales(int siteId) {
        // The prefix of every sales URL: the payments host, sites/ and the site id with a trailing
        // slash, so sales(12) + "cart" ends in sites/12/cart.
        return getPaymentsUrl() + "sites/" + siteId + "/";
    }

    public static String getCatalogFeedsUrl(int siteId) {
        return sales(siteId) + "catalogfeeds";
    }

    public static String getClassCatalogFeedsUrl(int siteId) {
        return sales(siteId) + "catalogfeeds/classes";
    }

    public static String getAppointmentCatalogFeedsUrl(int siteId) {
        return sales(siteId) + "catalogfeeds/appointments";
    }

    public static String getCatalogFeedPageUrl(int siteId, String catalogFeedId, int skip, int take) {
        return sales(siteId) + "catalogfeeds/" + encode(catalogFeedId) + "?skip=" + skip + "&take=" + take;
    }

    public static String getCatalogUrl(int siteId, String filter, String orderBy, int skip, int take) {
        List<String> query = new ArrayList<>();
        // An empty filter is dropped like a null one, but an empty orderBy still adds $orderby=
        // with no value; skip and take are always added.
        add(query, "$filter", filter == null || filter.isEmpty() ? null : encode(filter));
        add(query, "$orderby", orderBy == null ? null : encode(orderBy));
        add(query, "skip", skip);
        add(query, "take", take);
        return sales(siteId) + "catalog" + toQuery(query);
    }

    public static String getCartUrl(int siteId) {
        return sales(siteId) + "cart";
    }

    public static String getCartActionUrl(int siteId, String action) {
        // action and collection go in unencoded, so callers must pass URL-safe path segments.
        return sales(siteId) + "cart/" + action;
    }

    public static String getCartEntryUrl(int siteId, String collection, long id) {
        return sales(siteId) + "cart/" + collection + "/" + id;
    }

    public static String getPaymentMethodsUrl(int siteId) {
        return sales(siteId) + "paymentmethods";
    }

    public static String getPaymentMethodUrl(int siteId, String type) {
        return sales(siteId) + "paymentmethods/" + encode(type);
    }

    public static String getPaymentConfigurationUrl(int siteId) {
        return sales(siteId) + "paymentconfiguration";
    }

    public static String getGiftCardUrl(int siteId, String number) {
        return sales(siteId) + "giftcards/" + encode(number);
    }

    public static String getCreditCardsUrl(int siteId) {
        return sales(siteId) + "creditcards";
    }

    private static String encode(String value) {
        try {
            // Every Java platform supports UTF-8, so the catch only wraps the checked exception;
            // URLEncoder writes a space as + rather than %20.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(List<String> query, String name, Object value) {
        // Skipping nulls is how every optional parameter above is left out; other values are
        // written with their toString, so Boolean true becomes true.
        if (value != null) {
            query.add(name + "=" + value);
        }
    }

    private static String toQuery(List<String> query) {
        StringBuilder out = new StringBuilder();
        for (String part : query) {
            // The first part gets ? and the rest &; an empty list gives an empty string, so the
            // URL ends at its path with no stray ?.
            out.append(out.length() == 0 ? "?" : "&").append(part);
        }
        return out.toString();
    }

    private static String join(int[] values) {
        // Null gives null, so add drops the parameter; an empty array gives "" and the parameter
        // is still sent with no value; {3, 9} gives 3,9.
        if (values == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int value : values) {
            out.append(out.length() == 0 ? "" : ",").append(value);
        }
        return out.toString();
    }

    private static String format(Calendar calendar) {
        // A new SimpleDateFormat on each call, so no formatter is shared between threads; it uses
        // the default time zone, and Locale.US keeps the digits ASCII.
        return calendar == null ? null
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
