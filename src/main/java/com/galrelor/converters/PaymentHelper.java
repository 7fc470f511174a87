/*
 * Supplies static helpers for the point-of-sale payment flow: it ranks and filters a client's
 * payment methods, checks whether the amounts applied to a cart add up, picks messages and card
 * images, and sends payments to the sales service. Filtering and ranking both rely on
 * getMethodStatus, which many callers feed with the current session's exchange-user flag.
 * computeCartStatus and the sum helpers work on the method-to-amount map held by a
 * CartPaymentState. loadPaymentConfiguration and checkoutCart chain asynchronous SalesApi requests
 * and use atomic counters to track outstanding responses before calling their single completion
 * listener.
 */
package com.galrelor.converters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.annotation.VisibleForTesting;
import android.support.v7.content.res.AppCompatResources;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.FeatureFlags;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CartPaymentState;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.hardcorepilates.R;
import com.google.gson.reflect.TypeToken;
import com.galrelor.android.api.sales.SalesApi;
import com.galrelor.android.api.sales.model.MBApiErrorResponse;
import com.galrelor.android.api.sales.model.payments.CartPaymentItem;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.cart.CartDiscountItem;
import com.galrelor.android.api.sales.model.pos.cart.CartItem;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;
import com.galrelor.android.api.sales.model.pos.catalog.ItemMetadataTemplate;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.api.sales.utils.CreditCardValidator;
import com.galrelor.android.api.sales.utils.ItemMetadataUtil;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.data.session.SessionManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.Location;
import com.galrelor.domain.User;
import com.galrelor.domain.dataModels.GiftCard;
import com.galrelor.domain.pos.util.CartItemUtil;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentHelper {
    /**
     * Two orderings for sorting payment methods, applied ascending so that lower values come
     * first.
     */
    public enum PaymentMethodOrder implements Comparator<PaymentMethod> {
        LOWEST_BALANCE {
            @Override
            public int compare(@NonNull PaymentMethod o1, @NonNull PaymentMethod o2) {
                // Methods with a balance sort by balance, smallest first, and come before methods
                // with no balance; two null balances tie. Example: balances 5, null, 2 sort to 2,
                // 5, null.
                if ((o1.getBalance() != null) && (o2.getBalance() != null)) {
                    return o1.getBalance().compareTo(o2.getBalance());
                } else if ((o1.getBalance() != null) && (o2.getBalance() == null)) {
                    return -1;
                } else if ((o1.getBalance() == null) && (o2.getBalance() != null)) {
                    return 1;
                }

                return 0;
            }
        },

        PRIORITY {
            @Override
            public int compare(@NonNull PaymentMethod o1, @NonNull PaymentMethod o2) {
                // Lower priority numbers sort first, and the values are small constants, so the
                // subtraction cannot overflow. Equal priorities fall back to the lowest balance
                // first.
                int cmp = getPriority(o1) - getPriority(o2);

                if (cmp == 0) {
                    return LOWEST_BALANCE.compare(o1, o2);
                }

                return cmp;
            }

            // Credit cards get 2, gift cards 0, and account, exchange and rewards methods 1. Any
            // other method, or null, gets -1, so those sort first and credit cards last. The
            // checks run in this order, so a method that reports both credit card and gift card
            // counts as a credit card.
            public int getPriority(PaymentMethod method) {
                if (method != null) {
                    if (method.isCreditCard()) {
                        return 2;
                    } else if (method.isGiftCard()) {
                        return 0;
                    } else if ((!method.isAccount()) && (!method.isExchangeCard()) && (!method.isRewards())) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                return -1;
            }
        }
    }

    /**
     * Builds a comparator that ranks methods by their status for the current session. The
     * exchange-user flag is read once here, so every comparison in one sort uses the same value.
     */
    public static Comparator<PaymentMethod> priorityComparator(PaymentConfiguration paymentConfiguration) {
        return buildComparator(isExchangeUserLoggedIn(), paymentConfiguration);
    }

    private static Comparator<PaymentMethod> buildComparator(final boolean isExchangeUser, final PaymentConfiguration paymentConfiguration) {
        // The returned comparator captures both values. A null configuration works only as long as
        // no unexpired credit card is compared, because getMethodStatus dereferences it for those.
        return (a, b) -> comparePriority(isExchangeUser, paymentConfiguration, a, b);
    }

    // Status codes come from getMethodStatus: 0 available, 2 expired, 3 not accepted.
    private static int comparePriority(boolean isExchangeUser,
                                       PaymentConfiguration paymentConfiguration,
                                       PaymentMethod a,
                                       PaymentMethod b) {
        // The switch ranks status 0 first, then 2, then 1, then 3 and any other value. Equal
        // statuses tie at 0, so a stable sort such as Collections.sort keeps their input order.
        // Example: statuses 3, 0, 2 sort to 0, 2, 3.
        int statusA = getMethodStatus(isExchangeUser, paymentConfiguration, a);
        int statusB = getMethodStatus(isExchangeUser, paymentConfiguration, b);
        int result = 0;

        switch (statusA) {
            case 1:
                switch (statusB) {
                    case 0:
                    case 2:
                        result = 1;
                        break;

                    case 1:
                        result = 0;
                        break;

                    case 3:
                        result = -1;
                        break;
                }
                break;

            case 0:
                if (statusB == 0) {
                    result = 0;
                } else {
                    result = -1;
                }
                break;

            case 2:
                if (statusB == 0) {
                    result = 1;
                } else if (statusB == 2) {
                    result = 0;
                } else {
                    result = -1;
                }
                break;

            // Any status other than 0, 1 or 2 ties only with 3 and sorts after every other value.
            default:
                if (statusB == 3) {
                    result = 0;
                } else {
                    result = 1;
                }

                break;
        }

        return result;
    }

    /**
     * Reads the current app session and signed-in user and passes them to isExchangeApproved.
     */
    public static boolean isExchangeUserLoggedIn() {
        AppSession appSession = Application.getInstance().getSession();
        User user = SessionManager.getUser();

        return isExchangeApproved(user, appSession);
    }

    public static boolean isExchangeApproved(@Nullable User user, @Nullable AppSession appSession) {
        // Only the first non-null location decides the answer, and null entries are skipped. A
        // null user, a non-exchange user, a null session or a null location list gives false, as
        // does a list that holds only nulls.
        List<Location> locations = appSession == null ? null : appSession.getLocations();

        if ((user != null) && (user.isExchangeUser()) && (locations != null)) {
            for (Location location : locations) {
                if (location == null) {
                    continue;
                }

                return location.isExchangeApproved();
            }
        }

        return false;
    }

    /**
     * The checks run in a fixed order and the first match wins. A contract package with no
     * contract payment method, while the cart holds auto-pay items, gives 6. A method asked for
     * more than its balance gives 3. Applied amounts above the total give 2, and below it give 1.
     * A rewards method under its minimum consumption gives 5. Otherwise the result is 0.
     */
    public static int computeCartStatus(
            CartPaymentState paymentState,
            CartPackage contractPackage,
            Cart cart) {
        BigDecimal cartTotal = paymentState.getTotal();

        // With nothing selected and a positive total, 4 is returned before any amount check. A
        // zero total with nothing selected skips this check and can still reach 0.
        if (paymentState.getSelectedMethods().isEmpty() && (cartTotal.compareTo(BigDecimal.ZERO) > 0)) {
            return 4;
        }

        if (contractPackage != null) {
            if ((contractPackage.getContractPaymentMethod() == null) && (hasAutoPayItems(cart))) {
                return 6;
            }
        }

        if (findInsufficientMethod(paymentState.getPaymentAmounts()) != null) {
            return 3;
        }

        // Example: a total of 50 with 30 and 10 applied, each within its balance, sums to 40; 50
        // compared to 40 is positive, so this check passes and the next returns 1.
        if (cartTotal.compareTo(totalAmount(paymentState.getPaymentAmounts())) < 0) {
            return 2;
        }

        if (cartTotal.compareTo(totalAmount(paymentState.getPaymentAmounts())) > 0) {
            return 1;
        }

        if (findUnderpaidMethod(paymentState.getPaymentAmounts()) != null) {
            return 5;
        }

        return 0;
    }

    /**
     * Derives both inputs from the cart: its last contract package, and a fresh payment state
     * built from it.
     */
    public static int getCartStatus(Cart cart) {
        CartPackage contractPackage = getContractPackage(cart);
        CartPaymentState paymentState = new CartPaymentState(cart);

        return computeCartStatus(paymentState, contractPackage, cart);
    }

    /**
     * Returns the first entry, in the map's iteration order, that fails hasSufficientBalance; a
     * null key or a null amount also counts as failing. A null map gives null.
     */
    public static PaymentMethod findUnderpaidMethod(Map<PaymentMethod, BigDecimal> paymentMethodMap) {
        if (paymentMethodMap == null) {
            return null;
        }

        for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentMethodMap.entrySet()) {
            PaymentMethod paymentMethod = entry.getKey();
            BigDecimal amountApplied = entry.getValue();

            if (!hasSufficientBalance(paymentMethod, amountApplied)) {
                return paymentMethod;
            }
        }

        return null;
    }

    /**
     * Only rewards methods are checked; any other method with a non-null amount passes. Example: a
     * minimum consumption of 10 with 5 applied compares 10 to 5 as positive, giving false; with 10
     * or more applied the result is true.
     */
    public static boolean hasSufficientBalance(PaymentMethod method, BigDecimal amountApplied) {
        if ((method == null) || (amountApplied == null)) {
            return false;
        }

        boolean result = true;

        if (method.isRewards()) {
            BigDecimal minAmount = method.getMinimumConsumptionAmount();
            int remainder = minAmount.compareTo(amountApplied);

            result = remainder <= 0;
        }

        return result;
    }

    /**
     * Acts as an on/off switch. When no gift card is selected yet, every available gift card is
     * added, lowest balance first; otherwise all selected gift cards are removed by type. One
     * analytics tap event records which way it went.
     */
    public static void toggleGiftCards(final List<PaymentMethod> paymentOptions, CartPaymentState paymentState) {
        List<PaymentMethod> giftCards = getGiftCards(paymentOptions);

        Collections.sort(giftCards, PaymentMethodOrder.LOWEST_BALANCE);

        List<PaymentMethod> selectedGiftCards = getGiftCards(paymentState.getSelectedMethods());

        if (selectedGiftCards.isEmpty()) {
            paymentState.addPaymentMethods(giftCards);

            AnalyticsTracker.getInstance().trackEvent("(POS) | Tap Event",
                    new Object[]{"Tap Event", "Apply gift cards"});
        } else {
            paymentState.removePaymentMethodsOfType("GiftCard");

            AnalyticsTracker.getInstance().trackEvent("(POS) | Tap Event",
                    new Object[]{"Tap Event", "Remove gift cards"});
        }
    }

    /**
     * Switches account credit using the first account method among the available options. When the
     * options hold none, nothing is added, removed or tracked.
     */
    public static void toggleAccountCredit(List<PaymentMethod> paymentOptions,
                                           CartPaymentState paymentState) {
        PaymentMethod accountMethod = getAccountMethod(paymentOptions);
        List<PaymentMethod> selectedOptions = paymentState.getSelectedMethods();
        PaymentMethod selectedAccount = getAccountMethod(selectedOptions);
        boolean accountApplied = (selectedAccount != null);

        if (accountMethod != null) {
            if (!accountApplied) {
                paymentState.addPaymentMethod(accountMethod);

                AnalyticsTracker.getInstance().trackEvent("(POS) | Tap Event",
                        new Object[]{"Tap Event", "Apply account credit"});
            } else {
                paymentState.removePaymentMethod(accountMethod);

                AnalyticsTracker.getInstance().trackEvent("(POS) | Tap Event",
                        new Object[]{"Tap Event", "Remove account credit"});
            }
        }
    }

    /**
     * Sums every applied amount in the map; a null map gives zero.
     */
    public static BigDecimal totalAmount(Map<PaymentMethod, BigDecimal> paymentMethodMap) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        if (paymentMethodMap != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentMethodMap.entrySet()) {
                totalAmount = totalAmount.add(entry.getValue());
            }
        }

        return totalAmount;
    }

    /**
     * Subtracts everything applied to methods other than credit cards, because exclude is true.
     * Example: a total of 100 with 30 on a gift card, 20 on account credit and 50 on a card gives
     * 100 - 50 = 50.
     */
    public static BigDecimal getAmountDueForCreditCard(CartPaymentState paymentState) {
        return paymentState.getTotal()
                .subtract(sumMapAmounts(paymentState.getPaymentAmounts(), "CreditCard", true));
    }

    /**
     * Returns the first payment method whose amount consumed is greater than its total available
     * balance.
     */
    public static PaymentMethod findInsufficientMethod(Map<PaymentMethod, BigDecimal> paymentMethodMaps) {
        if (paymentMethodMaps != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentMethodMaps.entrySet()) {
                PaymentMethod method = entry.getKey();
                BigDecimal currentBalance = method.getBalance();

                // Methods without a known balance are never reported. Example: a balance of 20
                // with 25 applied compares as negative, so this method is returned.
                if ((currentBalance != null) && (currentBalance.compareTo(entry.getValue()) < 0)) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Expiry is checked before acceptance, so an expired card that is also not accepted reports 2.
     * A credit card the configuration does not accept for this user, or an exchange card held by
     * an exchange user while the exchange flag is off, reports 3. Every other method reports 0.
     * The configuration must be non-null whenever the method is an unexpired credit card.
     */
    @VisibleForTesting
    protected static int getMethodStatus(
            boolean isExchangeUser,
            PaymentConfiguration paymentConfiguration,
            PaymentMethod method) {
        if ((method.isCreditCard() && method.isExpired())) {
            return 2;
        } else if ((method.isCreditCard() && !paymentConfiguration.isCardAccepted(isExchangeUser, method)) ||
                (isExchangeUser && method.isExchangeCard() && !FeatureFlags.exchangeEnabled)) {
            return 3;
        }

        return 0;
    }

    /**
     * Same as getMethodStatus, but with the exchange-user flag read from the current session.
     */
    public static int getMethodStatusForUser(PaymentConfiguration paymentConfiguration,
                                             PaymentMethod method) {
        boolean isExchangeUser = isExchangeUserLoggedIn();

        return getMethodStatus(isExchangeUser, paymentConfiguration, method);
    }

    /**
     * Takes the locale, and whether to use the region's currency, from the current session's
     * location settings, which must be present.
     */
    public static NumberFormat getCurrencyFormat() {
        LocationMBOSettings settings = Application.getInstance().getSession().getLocationSettings();

        return CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
    }

    /**
     * Filters by type using configuration-based status for the current session's user. If the
     * selected method is among the results, it is moved to the front.
     */
    @NonNull
    public static List<PaymentMethod> getAvailableMethods(
            PaymentConfiguration paymentConfiguration,
            Collection<PaymentMethod> paymentOptions,
            String paymentMethodType,
            String selectedMethod) {
        boolean isExchangeUser = isExchangeUserLoggedIn();

        return filterMethods(paymentConfiguration, paymentOptions,
                paymentMethodType,
                selectedMethod,
                isExchangeUser);
    }

    @NonNull
    public static List<PaymentMethod> getMethodsByType(Collection<PaymentMethod> paymentOptions,
                                                       String paymentMethodType) {

        // Passing a null configuration skips the status check, so this filters by type only, plus
        // the exchange-card rule.
        return filterMethods(null, paymentOptions, paymentMethodType, null, isExchangeUserLoggedIn());
    }

    /**
     * Keeps non-null methods whose type matches paymentMethodType, ignoring case, so a null type
     * yields an empty list. With a configuration, only methods with status 0 remain. The input
     * order is kept, except that the method whose unique identifier matches selectedMethod moves
     * to index 0.
     */
    @NonNull
    @VisibleForTesting
    public static List<PaymentMethod> filterMethods(PaymentConfiguration paymentConfiguration,
                                                    Collection<PaymentMethod> paymentOptions,
                                                   String paymentMethodType,
                                                   String selectedMethod,
                                                   boolean isExchangeUser) {
        List<PaymentMethod> methods = new ArrayList<>();

        if (paymentOptions != null) {
            PaymentMethod selectedPaymentMethod = null;

            for (PaymentMethod m : paymentOptions) {
                if (m == null) {

                    continue;
                }

                if ((paymentMethodType != null) && (m.getType().equalsIgnoreCase(paymentMethodType))) {
                    if ((paymentConfiguration == null) ||
                            (getMethodStatus(isExchangeUser, paymentConfiguration, m) == 0)) {
                        // The first test holds for an exchange card only while the exchange flag
                        // is on, and the second lets every non-exchange method through.
                        if ((FeatureFlags.exchangeEnabled == m.isExchangeCard()) || (!m.isExchangeCard())) {
                            methods.add(m);

                            if ((selectedMethod != null) &&
                                    (m.getUniqueIdentifier().equalsIgnoreCase(selectedMethod))) {
                                selectedPaymentMethod = m;
                            }
                        }
                    }
                }
            }

            // Example: matches A, B, C with selectedMethod equal to C's identifier become C, A, B.
            // If several methods match the identifier, the last one seen is moved.
            if (selectedPaymentMethod != null) {
                methods.remove(selectedPaymentMethod);
                methods.add(0, selectedPaymentMethod);
            }
        }

        return methods;
    }

    public static List<PaymentMethod> getGiftCards(Collection<PaymentMethod> paymentOptions) {
        // Returns gift cards of any status, since no configuration is passed.
        return getMethodsByType(paymentOptions, "GiftCard");
    }

    /**
     * Returns the first available credit card after the current selection has been moved to the
     * front, so a selection that still passes the filter wins. Returns null when no credit card
     * passes.
     */
    public static PaymentMethod getFirstCreditCard(PaymentConfiguration paymentConfiguration,
                                                Collection<PaymentMethod> paymentOptions,
                                                String currentSelection) {
        List<PaymentMethod> creditCards = getAvailableMethods(paymentConfiguration, paymentOptions,
                "CreditCard",
                currentSelection);

        return (!creditCards.isEmpty()) ? creditCards.get(0) : null;
    }

    /**
     * Returns the first non-null account method in iteration order, or null.
     */
    public static PaymentMethod getAccountMethod(Collection<PaymentMethod> paymentOptions) {
        if (paymentOptions != null) {
            for (PaymentMethod m : paymentOptions) {
                if ((m != null) && (m.isAccount())) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Linear search by billing info item id that returns the first match. A null list or no match
     * gives null, and the elements must be non-null.
     */
    public static PaymentMethod findMethodByBillingItemId(List<PaymentMethod> methods, long id) {
        if (methods != null) {
            for (int i = 0; i < methods.size(); ++i) {
                PaymentMethod method = methods.get(i);

                if (method.getBillingInfoItemId() == id) {
                    return method;
                }
            }
        }

        return null;
    }

    public static BigDecimal getTotalBalance(Collection<PaymentMethod> paymentOptions,
                                             String paymentMethodType) {
        return sumBalances(paymentOptions, paymentMethodType, false);
    }

    /**
     * With exclude false, this sums the balances of methods of the given type; with exclude true,
     * it sums every other type. Methods with null balances add nothing. Example: gift cards with
     * 30 and 20 and an account with 10 give 50 for GiftCard with exclude false, and 10 with
     * exclude true.
     */
    public static BigDecimal sumBalances(Collection<PaymentMethod> paymentMethods,
                                         String paymentMethodType, boolean exclude) {
        BigDecimal sum = BigDecimal.ZERO;

        if (paymentMethods != null) {
            for (PaymentMethod method : paymentMethods) {
                boolean methodIsType = ((method != null) && (method.getType().equalsIgnoreCase(paymentMethodType)));
                // The inequality acts as an exclusive or: a method passes when its type match
                // differs from exclude.
                boolean filtered = exclude != methodIsType;

                if (method != null && method.getBalance() != null && filtered) {
                    sum = sum.add(method.getBalance());
                }
            }
        }

        return sum;
    }

    public static BigDecimal sumCartBalances(Cart cart, String paymentMethodType,
                                             boolean exclude) {
        // Builds a payment state from the cart and sums its applied amounts with the same type
        // filter as sumMapAmounts.
        CartPaymentState paymentState = new CartPaymentState(cart);

        return sumMapAmounts(paymentState.getPaymentAmounts(), paymentMethodType, exclude);
    }

    public static BigDecimal sumMapAmounts(Map<PaymentMethod, BigDecimal> paymentMethodMap,
                                               String paymentMethodType, boolean exclude) {
        BigDecimal sum = BigDecimal.ZERO;

        if (paymentMethodMap != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentMethodMap.entrySet()) {
                PaymentMethod method = entry.getKey();
                BigDecimal amount = entry.getValue();
                // A null type accepts every entry, whatever exclude is. Otherwise the same
                // exclusive-or rule as in sumBalances applies to applied amounts, and null amounts
                // are skipped.
                boolean filtered = (paymentMethodType == null) ||
                        (exclude != method.getType().equalsIgnoreCase(paymentMethodType));

                if ((amount != null) && filtered) {
                    sum = sum.add(amount);
                }
            }
        }

        return sum;
    }

    public static boolean hasPendingPayment(Cart cart) {
        // Builds a fresh payment state from the cart and asks it whether a payment is pending.
        return new CartPaymentState(cart).hasPendingPayment();
    }

    /**
     * True only when the gift card template value is present and equals False, ignoring case; a
     * missing value gives false.
     */
    public static boolean isNotPurchasedInConsumerMode(PaymentMethod method) {
        String purchasedInConsumerMode = method.getValueFromGiftCardTemplate("PurchasedInConsumerMode");

        return (purchasedInConsumerMode != null) && (purchasedInConsumerMode.equalsIgnoreCase("False"));
    }

    /**
     * Returns the first discount whose catalog discount type is PromotionCode, ignoring case, or
     * null.
     */
    public static CartDiscountItem getPromotionCodeDiscount(Cart cart) {
        if ((cart != null) && (cart.getDiscounts() != null)) {
            for (CartDiscountItem discountItem : cart.getDiscounts()) {
                if (discountItem.getCatalogDiscountItem().getDiscountType().equalsIgnoreCase("PromotionCode")) {
                    return discountItem;
                }
            }
        }

        return null;
    }

    /**
     * Returns 0 unless the error is a Volley ServerError whose response body parses as a JSON list
     * of API errors, and the first code in that list is NotFound or CartInvalidDiscounts.
     */
    public static @StringRes int getPromoErrorMessageId(Exception error) {
        int errorResId = 0;

        if ((error != null) && (error instanceof ServerError)) {
            ServerError serverError = (ServerError) error;

            if ((serverError.networkResponse != null) && (serverError.networkResponse.data != null)) {
                Type type = new TypeToken<List<MBApiErrorResponse>>(){}.getType();
                // The body bytes are decoded with the platform default charset, as new
                // String(byte[]) does.
                List<MBApiErrorResponse> errorResponses = (List<MBApiErrorResponse>) AuthUtils.fromJson(
                        new String(serverError.networkResponse.data), type);

                if ((errorResponses != null) && !errorResponses.isEmpty()) {
                    MBApiErrorResponse errorResponse = errorResponses.get(0);

                    if (errorResponse != null) {
                        // Any other code leaves the result at 0, so 0 means no specific message
                        // was found.
                        switch (errorResponse.getCode()) {
                            case "NotFound":
                                errorResId = R.string.shoppingcart_promo_code_not_found;
                                break;

                            case "CartInvalidDiscounts":
                                errorResId = R.string.shoppingcart_promo_code_no_matched;
                                break;
                        }
                    }
                }
            }
        }

        return errorResId;
    }

    /**
     * With no contract package, or a contract with no prorate date, the generic total message is
     * used. Otherwise the choice depends on two things: whether prorating is paid now, and whether
     * the cart also holds non-auto-pay items. Together these pick one of four prorate messages.
     */
    public static @StringRes int getProrateMessageId(Cart cart) {
        CartPackage cartPackage = getContractPackage(cart);

        if (cartPackage != null) {
            ContractItemMetadataTemplate contract = cartPackage.getCatalogPackage().getContractTemplate();

            if (contract.getProrateDate() != null) {
                if (contract.isProratePayNow()) {
                    if (hasNonAutoPayItems(cart)) {
                        return R.string.prorate_message_one_time_due_today;
                    } else {
                        return R.string.prorate_message_due_today;
                    }
                } else {
                    if (hasNonAutoPayItems(cart)) {
                        return R.string.prorate_message_one_time_due_later;
                    } else {
                        return R.string.prorate_message_due_later;
                    }
                }
            } else {
                return R.string.total_dialog_message;
            }
        } else {
            return R.string.total_dialog_message;
        }
    }

    /**
     * Starts true and ANDs in each item's auto-pay flag, so the result is true if any item is not
     * auto-pay. A null cart, null items or an empty list gives false.
     */
    public static boolean hasNonAutoPayItems(Cart cart) {
        boolean allAutoPayItems = true;

        if ((cart != null) && (cart.getItems() != null)) {
            for (CartItem cartItem : cart.getItems()) {
                allAutoPayItems &= cartItem.getItem().isAutoPayItem();
            }
        }

        return !allAutoPayItems;
    }

    /**
     * ORs every item's flag without stopping early. A null array gives false, and elements must be
     * non-null.
     */
    public static boolean hasAutoPayCatalogItem(CatalogItem[] items) {
        boolean hasAutoPayItems = false;

        if (items != null) {
            for (CatalogItem item : items) {
                hasAutoPayItems |= item.isAutoPayItem();
            }
        }

        return hasAutoPayItems;
    }

    /**
     * Same rule for cart items, reading each one's catalog item.
     */
    public static boolean hasAutoPayCartItem(CartItem[] items) {
        boolean hasAutoPayItems = false;

        if (items != null) {
            for (CartItem item : items) {
                hasAutoPayItems |= item.getItem() .isAutoPayItem();
            }
        }

        return hasAutoPayItems;
    }

    public static boolean hasAutoPayItems(Cart cart) {
        return (cart != null) && hasAutoPayCartItem(cart.getItems());
    }

    /**
     * Every package is checked and the last one with a contract template is kept, so with two
     * contract packages the later one is returned.
     */
    public static CartPackage getContractPackage(Cart cart) {
        CartPackage selectedPackage = null;

        if ((cart != null) && (cart.getPackages() != null)) {
            for (CartPackage p : cart.getPackages()) {
                if (p.getCatalogPackage().getContractTemplate() != null) {
                    selectedPackage = p;
                }
            }
        }

        return selectedPackage;
    }

    /**
     * Exchange cards report 5 before any card-type lookup, and other methods map through
     * CreditCardValidator from their card type. Null gives 0.
     */
    public static int getCardTypeId(@Nullable PaymentMethod method) {
        if (method != null) {
            if (method.isExchangeCard()) {

                return 5;
            } else {
                return CreditCardValidator.getCardTypeId(method.getCardType(true));
            }
        }

        return 0;
    }

    /**
     * isSecondary takes precedence over isLarge and picks the disabled image; otherwise isLarge
     * chooses between the large and small images. Ids with no case, including 0, return null.
     */
    public static Drawable getCardDrawable(int cardTypeId,
                                           Context context,
                                           boolean isSecondary,
                                           boolean isLarge) {
        Drawable drawable = null;

        switch (cardTypeId) {
            case 1:
                drawable = AppCompatResources.getDrawable(context,
                        isSecondary ? R.drawable.cc_visa_disabled : isLarge ? R.drawable.cc_visa_lg : R.drawable.cc_visa_sm);
                break;

            case 3:
                drawable = AppCompatResources.getDrawable(context,
                        isSecondary ? R.drawable.cc_mc_disabled : isLarge ? R.drawable.cc_mc_lg : R.drawable.cc_mc_sm);
                break;

            case 4:
                drawable = AppCompatResources.getDrawable(context,
                        isSecondary ? R.drawable.cc_disc_disabled : isLarge ? R.drawable.cc_disc_lg : R.drawable.cc_disc_sm);
                break;

            case 2:
                drawable = AppCompatResources.getDrawable(context,
                        isSecondary ? R.drawable.cc_amex_disabled : isLarge ? R.drawable.cc_amex_lg : R.drawable.cc_amex_sm);
                break;

            case 5:
                drawable = AppCompatResources.getDrawable(context,
                        isSecondary ? R.drawable.ic_mb_card_disabled : isLarge ? R.drawable.ic_mb_card_large : R.drawable.ic_mb_card_small);
                break;
        }

        return drawable;
    }

    public static Drawable getDefaultCardDrawable(int cardTypeId, Context context) {
        // Returns the small, enabled image for the id.
        return getCardDrawable(cardTypeId, context, false, false);
    }

    /**
     * Names the non-card methods in use: the gift card and account credit labels, lower-cased, in
     * that order. When either applies, the plural resource is chosen by the label count, 1 or 2,
     * and the labels are its format arguments. Otherwise the message shows the amount still due on
     * a credit card, formatted in the session currency.
     */
    public static String getAmountOwedMessage(Context context, CartPaymentState paymentState,
                                              @PluralsRes int messageResId) {
        List<String> giftCardLabel = new ArrayList<>();

        if (!getGiftCards(paymentState.getSelectedMethods()).isEmpty()) {
            giftCardLabel.add(context.getString(R.string.gift_card_label).toLowerCase());
        }

        if (getAccountMethod(paymentState.getSelectedMethods()) != null) {
            giftCardLabel.add(context.getString(R.string.account_credit_label).toLowerCase());
        }

        String msg = null;

        if (!giftCardLabel.isEmpty()) {
            String[] labels = giftCardLabel.toArray(new String[giftCardLabel.size()]);

            msg = context.getResources().getQuantityString(messageResId, giftCardLabel.size(), (Object[]) labels);
        } else {
            msg = context.getString(R.string.still_owe_error,
                    PaymentHelper.getCurrencyFormat()
                            .format(getAmountDueForCreditCard(paymentState)));
        }

        return msg;
    }

    /**
     * Runs three stages in order: fetch the site's payment methods, then its configuration, then
     * look up each stored gift card of the signed-in user. The returned request covers the first
     * stage only. responseListener receives the configuration once every stored gift card is
     * handled, or directly when there are none, and every request shares errorListener.
     */
    public static ApiJsonRequest loadPaymentConfiguration(int siteId,
                                                          final Response.Listener<PaymentConfiguration> responseListener,
                                                          Response.ErrorListener errorListener) {
        Response.Listener<PaymentMethod[]> methodListener = methods -> {
            Response.Listener<PaymentConfiguration> configurationListener = configuration -> {
                ArrayList<PaymentMethod> paymentMethods = new ArrayList<>(Arrays.asList(methods));

                // With the balance-template flag on, the Balance template of every exchange card
                // is reset to 0.00 before the methods are stored.
                if (FeatureFlags.exchangeBalanceTemplates) {
                    for (PaymentMethod method : paymentMethods) {
                        if (method.isExchangeCard()) {
                            for (ItemMetadataTemplate template : method.getTemplates()) {
                                if (template.getName().equalsIgnoreCase("Balance")) {
                                    ItemMetadataUtil.setTemplateValue(template, "Balance", "0.00");
                                }
                            }
                        }
                    }
                }

                configuration.setPaymentMethods(paymentMethods);

                // The signed-in user must be present, because its id is read here.
                List<GiftCard> giftCards = ClientDataService.getInstance()
                        .getGiftCards(siteId, SessionManager.getUser().getId());
                // Holds one count per stored gift card. Each card finishes through
                // giftCardCallback, whether it was already applied, discarded or validated.
                final AtomicInteger pendingGiftCardsCounter =
                        new AtomicInteger((giftCards != null) ? giftCards.size() : 0);

                if (pendingGiftCardsCounter.get() > 0) {
                    final List<PaymentMethod> giftCardMethods = new ArrayList<>();
                    // Delivers the configuration once every stored gift card has been handled
                    TaskCallback<Object> giftCardCallback = result -> {
                        // Only the call that takes the count to zero adds the collected gift card
                        // methods and delivers the configuration. Example: three stored cards, one
                        // already applied, give three decrements, and delivery happens on the
                        // last.
                        if (pendingGiftCardsCounter.decrementAndGet() <= 0) {
                            configuration.addPaymentMethods(giftCardMethods);
                            responseListener.onResponse(configuration);
                        }
                    };

                    if (giftCards != null) {
                        for (GiftCard giftCard : giftCards) {
                            // Cards already present among the configuration's methods, matched by
                            // number, skip the lookup.
                            if (!isGiftCardApplied(giftCard, configuration.getPaymentMethods())) {
                                Response.Listener<PaymentMethod> giftCardListener = validatedGiftCard -> {
                                    // Cards whose template says they were not purchased in
                                    // consumer mode are deleted from local storage and not
                                    // offered.
                                    if (isNotPurchasedInConsumerMode(validatedGiftCard)) {
                                        ClientDataService.getInstance().deleteGiftCard(giftCard);
                                        giftCardCallback.onTaskComplete(null);
                                        return;
                                    }

                                    // A positive balance refreshes the stored card's name and
                                    // balance and offers the looked-up method. A zero or negative
                                    // balance deletes the stored card.
                                    if (validatedGiftCard.getBalance().compareTo(BigDecimal.ZERO) > 0) {
                                        giftCard.setName(getCurrencyFormat().format(
                                                validatedGiftCard.getBalance()) + " " + Application.getInstance()
                                                .getString(R.string.gift_card));
                                        giftCard.setBalance(CreditCardValidator.toGiftCardBalance(
                                                validatedGiftCard.getBalance()));

                                        ClientDataService.getInstance().saveGiftCard(giftCard);

                                        giftCardMethods.add(validatedGiftCard);
                                    } else {
                                        ClientDataService.getInstance().deleteGiftCard(giftCard);
                                    }

                                    giftCardCallback.onTaskComplete(null);
                                };

                                SalesApi.lookupGiftCard(giftCard.getNumber(), siteId, giftCardListener, errorListener);
                            } else {
                                giftCardCallback.onTaskComplete(null);
                            }
                        }
                    }
                } else {
                    responseListener.onResponse(configuration);
                }
            };

            SalesApi.getPaymentConfiguration(siteId, configurationListener, errorListener);
        };

        return SalesApi.getPaymentMethods(siteId, methodListener, errorListener);
    }

    /**
     * Applies paymentAmounts to the cart through the sales service, then calls completionCallback
     * once, passing true only when no request reported an error. paymentAmounts must be non-null.
     */
    public static void checkoutCart(
            Cart cart,
            Map<PaymentMethod, BigDecimal> paymentAmounts,
            int siteId,
            final TaskCallback<Boolean> completionCallback) {
        // The add-only path runs for a null cart or a cart with no payments (a null or empty
        // payments array). A cart with existing payments takes the reconcile path below.
        if ((cart == null) || (cart.getPayments() == null) || (cart.getPayments().length == 0)) {
            // Each method's payment is an add followed by an update inside payWithMethod, and each
            // method counts down once: on the update's result, or on the first error. Example: two
            // methods, one of which fails, give two decrements and a final false.
            final AtomicInteger pendingPayments = new AtomicInteger(paymentAmounts.size());
            final AtomicBoolean paidInFull = new AtomicBoolean(true);

            // An empty map completes at once with true.
            if (pendingPayments.get() == 0) {
                if (completionCallback != null) {
                    completionCallback.onTaskComplete(true);
                }
            } else {
                for (final PaymentMethod method : paymentAmounts.keySet()) {
                    Response.Listener<CartPaymentItem> responseListener = item -> {
                        if (pendingPayments.decrementAndGet() == 0) {
                            if (completionCallback != null) {
                                completionCallback.onTaskComplete(paidInFull.get());
                            }
                        }
                    };
                    Response.ErrorListener errorListener = error -> {
                        paidInFull.set(false);

                        if (pendingPayments.decrementAndGet() == 0) {
                            if (completionCallback != null) {
                                completionCallback.onTaskComplete(paidInFull.get());
                            }
                        }
                    };

                    payWithMethod(siteId, method, paymentAmounts.get(method), responseListener,
                            errorListener);
                }
            }
        } else {
            // remainingPayments counts the requests still open, isDone marks that every request
            // has been issued, and paidInFull turns false on any error.
            final AtomicInteger remainingPayments = new AtomicInteger(0);
            final AtomicBoolean isDone = new AtomicBoolean(false);
            final AtomicBoolean paidInFull = new AtomicBoolean(true);

            // Success responses count down only once isDone has been set at the end of this
            // method; errors always count down.
            Response.Listener responseListener = items -> {
                if (isDone.get()) {
                    if (remainingPayments.decrementAndGet() == 0) {
                        if (completionCallback != null) {
                            completionCallback.onTaskComplete(paidInFull.get());
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = error -> {
                paidInFull.set(false);

                if (remainingPayments.decrementAndGet() == 0) {
                    if (completionCallback != null) {
                        completionCallback.onTaskComplete(paidInFull.get());
                    }
                }
            };

            // Existing payments are either updated with their new amount or removed
            for (CartPaymentItem currentPayment : cart.getPayments()) {
                // An existing payment whose method is still in the map with a non-zero amount is
                // updated to the new amount. Any other existing payment is deleted.
                PaymentMethod method = findMethodToUpdate(paymentAmounts, currentPayment);

                if (method != null) {
                    currentPayment.getConsumption().setAmount(paymentAmounts.get(method));

                    remainingPayments.getAndIncrement();

                    SalesApi.updateCartPayment(siteId, currentPayment, responseListener, errorListener);
                } else {
                    remainingPayments.getAndIncrement();

                    SalesApi.deleteCartPayment(siteId, currentPayment.getId(), responseListener, errorListener);
                }
            }

            // Methods with a non-zero amount that are not on the cart yet are added
            for (PaymentMethod method : paymentAmounts.keySet()) {
                // Null and zero amounts are skipped, so a method with zero gets no new payment
                // added.
                if ((paymentAmounts.get(method) != null) &&
                        (paymentAmounts.get(method).compareTo(BigDecimal.ZERO) != 0)) {
                    boolean hasCartPayment = false;

                    for (CartPaymentItem currentPayment : cart.getPayments()) {
                        PaymentMethod paymentMethod = currentPayment.getPaymentMethod();

                        // Uses the same match as findMethodToUpdate: two gift cards with equal
                        // external ids, two account methods, or equal non-null tokens.
                        if (((paymentMethod.isGiftCard() && method.isGiftCard()) && (paymentMethod.getExternalId()
                                .equals(method.getExternalId()))) ||
                                ((paymentMethod.isAccount() && method.isAccount())) ||
                                (((paymentMethod.getToken() != null) && (method.getToken() != null)) && (paymentMethod.getToken()
                                        .equals(method.getToken())))) {
                            hasCartPayment = true;
                        }
                    }

                    if (!hasCartPayment) {
                        // One count covers both the add and the follow-up update, because the
                        // add's success goes to paymentListener and only the update reports to
                        // responseListener.
                        remainingPayments.getAndIncrement();

                        Response.Listener<CartPaymentItem> paymentListener = item -> {
                            item.getConsumption().setAmount(paymentAmounts.get(method));

                            SalesApi.updateCartPayment(siteId, item, responseListener, errorListener);
                        };

                        SalesApi.addCartPayment(siteId, method, paymentListener, errorListener);
                    }
                }
            }

            isDone.set(true);
        }
    }

    // Returns the method matching the payment item, or null when it is absent or its amount is zero.
    private static PaymentMethod findMethodToUpdate(Map<PaymentMethod, BigDecimal> paymentAmounts,
                                                    CartPaymentItem payment) {
        for (PaymentMethod method : paymentAmounts.keySet()) {
            PaymentMethod paymentMethod = payment.getPaymentMethod();

            // A map method matches when both are gift cards with equal external ids, both are
            // account methods, or both carry equal non-null tokens. The map is searched in its
            // iteration order.
            if ((!paymentMethod.isGiftCard() || !method.isGiftCard()
                    || !paymentMethod.getExternalId().equals(method.getExternalId()))
                    && (!paymentMethod.isAccount() || !method.isAccount()) && (paymentMethod.getToken() == null
                    || method.getToken() == null || !paymentMethod.getToken().equals(method.getToken()))) {
                continue;
            }

            // The first matching method ends the search, and a zero amount returns null so the
            // caller deletes the payment. Amounts for matching methods must be non-null.
            if (paymentAmounts.get(method).compareTo(BigDecimal.ZERO) != 0) {
                return method;
            }

            break;
        }

        return null;
    }

    /**
     * Adds a cart payment for the method, then sets its consumption to the amount rounded to 2
     * places and updates it. listener gets the update's result, and errorListener gets a failure
     * of either request. The returned request is the add only.
     */
    public static ApiJsonRequest payWithMethod(int siteId,
                                               final PaymentMethod paymentMethod,
                                               final BigDecimal amount,
                                               final Response.Listener<CartPaymentItem> listener,
                                               final Response.ErrorListener errorListener) {
        Response.Listener<CartPaymentItem> paymentListener = item -> {
            item.getConsumption().setAmount(CreditCardValidator.round(amount, 2));

            SalesApi.updateCartPayment(siteId, item, listener, errorListener);
        };

        return SalesApi.addCartPayment(siteId, paymentMethod, paymentListener, errorListener);
    }

    /**
     * Matches a gift card method whose external id equals the card number, ignoring case.
     * paymentMethods must be non-null.
     */
    @VisibleForTesting
    public static boolean isGiftCardApplied(GiftCard giftCard, List<PaymentMethod> paymentMethods) {
        for (PaymentMethod method : paymentMethods) {
            if ((method.isGiftCard()) &&
                    (method.getExternalId().equalsIgnoreCase(giftCard.getNumber()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any method is a subscriber card according to CartItemUtil; a null list gives
     * false.
     */
    public static boolean hasSubscriberCard(List<PaymentMethod> paymentMethods) {
        if(paymentMethods != null) {
            for (PaymentMethod paymentMethod : paymentMethods) {
                if(CartItemUtil.isSubscriberCard(paymentMethod)) {
                    return true;
                }
            }
        }

        return false;
    }
}
