package com.galrelor.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.util.AuthUtils;
import com.weldaza.fma.util.CartPaymentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules checkout rests on: how a total is split across gift cards, account credit and a card,
 * the order methods are offered in, and the status that decides whether a cart may be checked out.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentHelperTest {

    private static PaymentMethod method(String json) {
        return AuthUtils.fromJson(json, PaymentMethod.class);
    }

    private static final PaymentMethod VISA = method("{\"type\":\"CreditCard\",\"token\":\"card-1\",\"cardType\":\"Visa\","
            + "\"cardLastFour\":\"4242\",\"expirationMonth\":12,\"expirationYear\":\"2090\"}");
    private static final PaymentMethod EXPIRED_VISA = method("{\"type\":\"CreditCard\",\"token\":\"card-2\","
            + "\"cardType\":\"Visa\",\"cardLastFour\":\"1111\",\"expirationMonth\":1,\"expirationYear\":\"2001\"}");
    private static final PaymentMethod DISCOVER = method("{\"type\":\"CreditCard\",\"token\":\"card-3\","
            + "\"cardType\":\"Discover\",\"cardLastFour\":\"0004\",\"expirationMonth\":5,\"expirationYear\":\"2090\"}");
    private static final PaymentMethod GIFT_30 = method("{\"type\":\"GiftCard\",\"externalId\":\"GC-30\",\"balance\":30}");
    private static final PaymentMethod GIFT_10 = method("{\"type\":\"GiftCard\",\"externalId\":\"GC-10\",\"balance\":10}");
    private static final PaymentMethod ACCOUNT = method("{\"type\":\"Account\",\"balance\":20}");
    private static final PaymentMethod REWARDS = method("{\"type\":\"Rewards\",\"balance\":50,"
            + "\"minimumConsumptionAmount\":15}");

    private static final PaymentConfiguration VISA_ONLY = AuthUtils.fromJson(
            "{\"creditCardRules\":{\"creditCardTypesAccepted\":[\"Visa\",\"MasterCard\"]}}", PaymentConfiguration.class);

    private static Cart cart(String total) {
        return AuthUtils.fromJson("{\"total\":" + total + ",\"payments\":[]}", Cart.class);
    }

    @Test
    public void balancesTakeWhatTheyCoverAndTheCardTheRest() {
        List<PaymentMethod> offered = Arrays.asList(VISA, GIFT_30, ACCOUNT, GIFT_10);
        CartPaymentState state = new CartPaymentState(cart("100.00"));
        state.addPaymentMethod(VISA);
        assertEquals(new BigDecimal("100.00"), state.getAmountForMethod(VISA));

        // Gift cards go in lowest balance first, then account credit; the card pays what is left.
        PaymentHelper.toggleGiftCards(offered, state);
        PaymentHelper.toggleAccountCredit(offered, state);
        assertEquals(Arrays.asList(VISA, GIFT_10, GIFT_30, ACCOUNT), state.getSelectedMethods());
        assertEquals(new BigDecimal("40.00"), state.getAmountForMethod(VISA));
        assertEquals(new BigDecimal("40.00"), PaymentHelper.getAmountDueForCreditCard(state));
        assertEquals(new BigDecimal("100.00"), PaymentHelper.totalAmount(state.getPaymentAmounts()));
        assertEquals(0, PaymentHelper.computeCartStatus(state, null, cart("100.00")));

        // Toggling gift cards off gives their share back to the card.
        PaymentHelper.toggleGiftCards(offered, state);
        assertNull(state.getAmountForMethod(GIFT_10));
        assertEquals(new BigDecimal("80.00"), state.getAmountForMethod(VISA));

        // Balances larger than the total take only the total; the card then pays nothing.
        CartPaymentState small = new CartPaymentState(cart("25.00"));
        small.addPaymentMethods(Arrays.asList(GIFT_30, VISA));
        assertEquals(new BigDecimal("25.00"), small.getAmountForMethod(GIFT_30));
        assertEquals(BigDecimal.ZERO, small.getAmountForMethod(VISA));
    }

    @Test
    public void methodsAreOfferedUsableFirstAndBySortOrder() {
        List<PaymentMethod> byPriority = new ArrayList<>(Arrays.asList(VISA, ACCOUNT, GIFT_30, GIFT_10));
        Collections.sort(byPriority, PaymentHelper.PaymentMethodOrder.PRIORITY);
        assertEquals(Arrays.asList(GIFT_10, GIFT_30, ACCOUNT, VISA), byPriority);

        // Usable cards first, then expired ones, then brands the studio does not take.
        List<PaymentMethod> cards = new ArrayList<>(Arrays.asList(DISCOVER, EXPIRED_VISA, VISA));
        Collections.sort(cards, PaymentHelper.priorityComparator(VISA_ONLY));
        assertEquals(Arrays.asList(VISA, EXPIRED_VISA, DISCOVER), cards);

        // Only usable cards are available, the current selection first; without a configuration
        // every card of the type is listed.
        PaymentMethod otherVisa = method("{\"type\":\"CreditCard\",\"token\":\"card-4\",\"cardType\":\"Visa\","
                + "\"cardLastFour\":\"9999\",\"expirationMonth\":3,\"expirationYear\":\"2091\"}");
        List<PaymentMethod> all = Arrays.asList(DISCOVER, VISA, EXPIRED_VISA, otherVisa, GIFT_10);
        assertEquals(Arrays.asList(otherVisa, VISA),
                PaymentHelper.filterMethods(VISA_ONLY, all, "CreditCard", "CARD-4", false));
        assertEquals(Arrays.asList(DISCOVER, VISA, EXPIRED_VISA, otherVisa),
                PaymentHelper.filterMethods(null, all, "CreditCard", null, false));
        assertEquals(VISA, PaymentHelper.getFirstCreditCard(VISA_ONLY, all, null));
    }

    @Test
    public void aCartWithoutPaymentsChecksOutWithTheMethodsChosen() {
        // A free cart whose answer carries no payments: nothing to add, and the checkout goes on.
        Boolean[] paid = new Boolean[1];
        PaymentHelper.checkoutCart(AuthUtils.fromJson("{\"total\":0}", Cart.class), Collections.emptyMap(), 5731,
                success -> paid[0] = success);
        assertEquals(Boolean.TRUE, paid[0]);
    }

    @Test
    public void cartStatusDecidesWhetherTheCartMayBeCheckedOut() {
        // No method for a total due: 4; a free cart needs none.
        assertEquals(4, PaymentHelper.computeCartStatus(new CartPaymentState(cart("50.00")), null, cart("50.00")));
        assertEquals(0, PaymentHelper.computeCartStatus(new CartPaymentState(cart("0.00")), null, cart("0.00")));

        // A contract with autopay items needs its autopay method: 6.
        Cart contractCart = AuthUtils.fromJson("{\"total\":50,\"payments\":[],\"items\":[{\"item\":{\"autoPayItem\":true}}],"
                + "\"packages\":[{\"id\":7,\"catalogPackage\":{\"contractTemplate\":{}}}]}", Cart.class);
        CartPackage contract = PaymentHelper.getContractPackage(contractCart);
        CartPaymentState paid = new CartPaymentState(contractCart);
        paid.addPaymentMethod(VISA);
        assertEquals(6, PaymentHelper.computeCartStatus(paid, contract, contractCart));
        contract.setContractPaymentMethod(VISA);
        assertEquals(0, PaymentHelper.computeCartStatus(paid, contract, contractCart));

        // More than a method's balance: 3, even when the amounts add up to the total.
        CartPaymentState overdrawn = new CartPaymentState(cart("50.00"));
        overdrawn.selectMethod(GIFT_10, new BigDecimal("20.00"));
        overdrawn.selectMethod(VISA, new BigDecimal("30.00"));
        assertEquals(3, PaymentHelper.computeCartStatus(overdrawn, null, cart("50.00")));

        // Paying more than the total: 2; less: 1 (50 and 50.00 are the same total).
        CartPaymentState over = new CartPaymentState(cart("50"));
        over.selectMethod(VISA, new BigDecimal("60.00"));
        assertEquals(2, PaymentHelper.computeCartStatus(over, null, cart("50")));
        over.selectMethod(VISA, new BigDecimal("30.00"));
        assertEquals(1, PaymentHelper.computeCartStatus(over, null, cart("50")));
        over.selectMethod(VISA, new BigDecimal("50.00"));
        assertEquals(0, PaymentHelper.computeCartStatus(over, null, cart("50")));

        // Rewards below their minimum amount: 5.
        CartPaymentState rewards = new CartPaymentState(cart("50.00"));
        rewards.selectMethod(REWARDS, new BigDecimal("10.00"));
        rewards.selectMethod(VISA, new BigDecimal("40.00"));
        assertEquals(5, PaymentHelper.computeCartStatus(rewards, null, cart("50.00")));
    }
}
