package com.weldaza.fma.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galrelor.android.api.sales.SalesApi;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.cart.CartDiscountItem;
import com.galrelor.android.api.sales.model.pos.cart.CartItem;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.converters.PaymentHelper;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.dataModels.GiftCard;
import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.CartItemBatch;
import com.weldaza.fma.util.CartPaymentState;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.PaymentState;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.pos.adapters.CreditCardSelectionAdapter;
import com.weldaza.fma.views.schedule.PosCategoriesFragment;
import com.weldaza.hardcorepilates.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The checkout of the point of sale. Started with an item or a package (and the booking it pays
 * for, if any), it starts a new cart with them; started without, it checks out the cart as it is
 * (a contract package after its terms were signed). It shows the cart with its totals, takes a
 * promo code, and lets the client split the total across gift cards, account credit and one
 * card (a stored one or a new one); Place order pays and checks the cart out. On success the
 * main screen comes back with result code 555, which shows the success dialog.
 */
public class POSCheckoutActivity extends FMAActionBarActivity implements
        PosCheckoutPresenter.CartListener,
        PosCheckoutPresenter.PaymentConfigListener,
        PosCheckoutPresenter.CartCheckoutListener,
        CartItemBatch.BatchListener,
        CreditCardSelectionAdapter.SelectionListener {

    /**
     * Result code the main screen gets after a purchase.
     */
    public static final int RESULT_CHECKOUT_SUCCESS = 555;

    private static final int REQUEST_ADD_CARD = 444;

    private static final String EXTRA_ITEM = "POSCheckoutActivity.EXTRA_ITEM";
    private static final String EXTRA_PACKAGE = "POSCheckoutActivity.EXTRA_PACKAGE";
    private static final String EXTRA_CLASS = "POSCheckoutActivity.EXTRA_CLASS";
    private static final String EXTRA_APPOINTMENT = "POSCheckoutActivity.EXTRA_APPOINTMENT";
    private static final String EXTRA_ENROLLMENT = "POSCheckoutActivity.EXTRA_ENROLLMENT";

    private PosCheckoutPresenter presenter;
    private DialogHelper dialogHelper;
    private final PaymentState paymentState = new PaymentState();
    private Cart cart;
    private boolean checkingOut;
    /**
     * The card just added in AddPaymentCardActivity, which is to pay; a card kept for this
     * checkout only is not among the client's listed methods.
     */
    private PaymentMethod addedCard;
    private boolean applyGiftCards;
    private CreditCardSelectionAdapter cardAdapter;

    private ClassTypeObject classTypeObject;
    private Appointment appointment;
    private ClassSchedule classSchedule;

    private ViewGroup cartItemsView;
    private TextView subtotalView;
    private TextView discountView;
    private TextView taxView;
    private TextView totalView;
    private EditText promoCodeView;
    private TextView promoMessageView;
    private EditText giftCardNumberView;
    private CheckBox giftCardToggle;
    private CheckBox accountCreditToggle;
    private RecyclerView cardsView;
    private TextView checkoutMessageView;
    private Button placeOrderButton;

    public static Intent createIntent(Context context, CatalogItem item, ClassTypeObject classTypeObject,
                                      Appointment appointment, ClassSchedule classSchedule) {
        return createIntent(context, classTypeObject, appointment, classSchedule)
                .putExtra(EXTRA_ITEM, AuthUtils.serialize(item));
    }

    public static Intent createIntent(Context context, CatalogPackage catalogPackage, ClassTypeObject classTypeObject,
                                      Appointment appointment, ClassSchedule classSchedule) {
        return createIntent(context, classTypeObject, appointment, classSchedule)
                .putExtra(EXTRA_PACKAGE, AuthUtils.serialize(catalogPackage));
    }

    /**
     * The checkout of the cart as it is, such as a contract package once its terms are signed.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, POSCheckoutActivity.class);
    }

    private static Intent createIntent(Context context, ClassTypeObject classTypeObject, Appointment appointment,
                                       ClassSchedule classSchedule) {
        return new Intent(context, POSCheckoutActivity.class)
                .putExtra(EXTRA_CLASS, (Parcelable) classTypeObject)
                .putExtra(EXTRA_APPOINTMENT, (Parcelable) appointment)
                .putExtra(EXTRA_ENROLLMENT, (Parcelable) classSchedule);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_checkout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.checkout_title);

        cartItemsView = (ViewGroup) findViewById(R.id.cart_items);
        subtotalView = (TextView) findViewById(R.id.cart_subtotal);
        discountView = (TextView) findViewById(R.id.cart_discount);
        taxView = (TextView) findViewById(R.id.cart_tax);
        totalView = (TextView) findViewById(R.id.cart_total);
        promoCodeView = (EditText) findViewById(R.id.promo_code);
        promoMessageView = (TextView) findViewById(R.id.promo_message);
        giftCardNumberView = (EditText) findViewById(R.id.gift_card_number);
        giftCardToggle = (CheckBox) findViewById(R.id.gift_card_toggle);
        accountCreditToggle = (CheckBox) findViewById(R.id.account_credit_toggle);
        cardsView = (RecyclerView) findViewById(R.id.credit_cards);
        cardsView.setLayoutManager(new LinearLayoutManager(this));
        cardsView.setNestedScrollingEnabled(false);
        checkoutMessageView = (TextView) findViewById(R.id.checkout_message);
        placeOrderButton = (Button) findViewById(R.id.place_order);

        findViewById(R.id.apply_promo).setOnClickListener(this::onApplyPromoClicked);
        findViewById(R.id.add_gift_card).setOnClickListener(this::onAddGiftCardClicked);
        findViewById(R.id.add_card).setOnClickListener(this::onAddCardClicked);
        giftCardToggle.setOnClickListener(this::onGiftCardToggled);
        accountCreditToggle.setOnClickListener(this::onAccountCreditToggled);
        placeOrderButton.setOnClickListener(this::onPlaceOrderClicked);

        Intent intent = getIntent();
        classTypeObject = intent.getParcelableExtra(EXTRA_CLASS);
        appointment = intent.getParcelableExtra(EXTRA_APPOINTMENT);
        classSchedule = intent.getParcelableExtra(EXTRA_ENROLLMENT);

        dialogHelper = new DialogHelper(this);
        presenter = new PosCheckoutPresenter();
        registerListeners();
        dialogHelper.showProgress();

        CatalogItem item = AuthUtils.deserialize(intent.getStringExtra(EXTRA_ITEM), CatalogItem.class);
        CatalogPackage catalogPackage = AuthUtils.deserialize(intent.getStringExtra(EXTRA_PACKAGE), CatalogPackage.class);
        if (savedInstanceState == null && (item != null || catalogPackage != null)) {
            // A purchase for a class or enrollment also books it: its schedule entry goes in the cart.
            Long scheduleId = classTypeObject != null ? Long.valueOf(classTypeObject.getId())
                    : classSchedule != null ? Long.valueOf(classSchedule.getId()) : null;
            presenter.addItemToCart(item, scheduleId, catalogPackage, this);
        } else {
            presenter.loadCart();
        }
    }

    private void registerListeners() {
        presenter.setCartListener(this);
        presenter.setPaymentConfigListener(this);
        presenter.setCartCheckoutListener(this);
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        dialogHelper.hideProgress();
        super.onDestroy();
    }

    // Cart

    @Override
    public void onItemsAdded() {
        presenter.loadCart();
    }

    @Override
    public void onItemsFailed(VolleyError error) {
        dialogHelper.hideProgress();
        showCheckoutMessage(getString(R.string.generic_error_message));
    }

    @Override
    public void onCartReceived(Cart cart) {
        this.cart = cart;
        showCart(cart);
        if (paymentState.getPaymentConfiguration() == null) {
            presenter.requestPaymentConfiguration();
        } else {
            paymentState.getCartState().setTotal(cart.getTotal());
            dialogHelper.hideProgress();
            showPayments();
        }
    }

    @Override
    public void onCartFailed(Exception e) {
        dialogHelper.hideProgress();
        if (checkingOut) {
            checkingOut = false;
            showCheckoutMessage(getString(R.string.checkout_failed));
        } else {
            showCheckoutMessage(getString(R.string.generic_error_message));
        }
        updatePlaceOrder();
    }

    /**
     * Heard after a promo code was applied or removed, and after the payments of a checkout were
     * put on the cart (then the checkout goes on).
     */
    @Override
    public void onDiscountDone() {
        if (checkingOut) {
            presenter.consumerCheckout();
        } else {
            presenter.loadCart();
        }
    }

    @Override
    public void onDiscountFailed(Exception e) {
        dialogHelper.hideProgress();
        int messageId = PaymentHelper.getPromoErrorMessageId(e);
        promoMessageView.setTextColor(ContextCompat.getColor(this, R.color.errorColor));
        promoMessageView.setText(messageId != 0 ? messageId : R.string.generic_error_message);
        promoMessageView.setVisibility(View.VISIBLE);
    }

    private void showCart(Cart cart) {
        NumberFormat format = PaymentHelper.getCurrencyFormat();
        cartItemsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        if (cart.getItems() != null) {
            for (CartItem cartItem : cart.getItems()) {
                TextView line = (TextView) inflater.inflate(R.layout.checkout_line_row, cartItemsView, false);
                line.setText(Html.fromHtml(cartItem.getItem().getName() + " &mdash; " + format.format(cartItem.getTotal())));
                cartItemsView.addView(line);
            }
        }
        if (cart.getPackages() != null) {
            for (CartPackage cartPackage : cart.getPackages()) {
                TextView line = (TextView) inflater.inflate(R.layout.checkout_line_row, cartItemsView, false);
                line.setText(cartPackage.getCatalogPackage().getName());
                cartItemsView.addView(line);
            }
        }
        subtotalView.setText(getString(R.string.checkout_subtotal) + ": " + format.format(cart.getSubTotal()));
        discountView.setText(getString(R.string.checkout_discount) + ": -" + format.format(cart.getDiscountTotal()));
        discountView.setVisibility(cart.getDiscountTotal().signum() > 0 ? View.VISIBLE : View.GONE);
        taxView.setText(getString(R.string.checkout_tax) + ": " + format.format(cart.getTaxTotal()));
        totalView.setText(getString(R.string.checkout_total) + ": " + format.format(cart.getTotal()));

        CartDiscountItem promo = PaymentHelper.getPromotionCodeDiscount(cart);
        if (promo != null) {
            promoMessageView.setTextColor(ContextCompat.getColor(this, R.color.successAction));
            promoMessageView.setText(getString(R.string.checkout_promo_applied, promo.getCatalogDiscountItem().getCode()));
            promoMessageView.setVisibility(View.VISIBLE);
        }
    }

    // Promo codes and gift cards

    private void onApplyPromoClicked(View view) {
        String code = promoCodeView.getText().toString().trim();
        if (!code.isEmpty()) {
            promoMessageView.setVisibility(View.GONE);
            dialogHelper.showProgress();
            presenter.applyDiscountCode(code);
        }
    }

    /**
     * A gift card is kept on the device only once the studio knows it; the payment methods are
     * then loaded again, which offers it, and gift cards are applied.
     */
    private void onAddGiftCardClicked(View view) {
        String number = giftCardNumberView.getText().toString().trim();
        if (number.isEmpty()) {
            return;
        }
        int siteId = siteId();
        dialogHelper.showProgress();
        SalesApi.lookupGiftCard(number, siteId, method -> {
            ClientDataService.getInstance().saveGiftCard(new GiftCard(number, siteId, SessionManager.getUser().getId()));
            giftCardNumberView.setText("");
            applyGiftCards = true;
            presenter.requestPaymentConfiguration();
        }, error -> {
            dialogHelper.hideProgress();
            giftCardNumberView.setError(getString(R.string.checkout_gift_card_not_found));
        });
    }

    private static int siteId() {
        return StringUtils.parseInt(com.weldaza.fma.Application.getInstance().getSession().getCredentials().getSiteid());
    }

    // Payment methods

    @Override
    public void onConfigReceived(PaymentConfiguration configuration) {
        dialogHelper.hideProgress();
        List<PaymentMethod> previous = paymentState.getCartState().getSelectedMethods();
        paymentState.setPaymentConfiguration(configuration);
        paymentState.setPaymentMethods(new ArrayList<>(configuration.getPaymentMethods()));
        if (addedCard != null && !paymentState.getPaymentMethods().contains(addedCard)) {
            paymentState.getPaymentMethods().add(addedCard);
        }

        CartPaymentState cartState = new CartPaymentState(cart);
        if (!cartState.hasPendingPayment()) {
            // Methods chosen before the reload stay chosen; a gift card just added is applied.
            for (PaymentMethod method : previous) {
                if (paymentState.getPaymentMethods().contains(method) && !method.isCreditCard()) {
                    cartState.addPaymentMethod(method);
                }
            }
            if (applyGiftCards) {
                applyGiftCards = false;
                cartState.addPaymentMethods(PaymentHelper.getGiftCards(paymentState.getPaymentMethods()));
            }
            PaymentMethod card = preferredCard();
            if (card != null) {
                cartState.addPaymentMethod(card);
            }
        }
        paymentState.setCartState(cartState);
        cardAdapter = null;
        showPayments();
    }

    @Override
    public void onConfigFailed(Exception e) {
        dialogHelper.hideProgress();
        showCheckoutMessage(getString(R.string.generic_error_message));
    }

    /**
     * The card just added, else the first card that can pay.
     */
    private PaymentMethod preferredCard() {
        return PaymentHelper.getFirstCreditCard(paymentState.getPaymentConfiguration(),
                paymentState.getPaymentMethods(), addedCard != null ? addedCard.getUniqueIdentifier() : null);
    }

    private void showPayments() {
        CartPaymentState cartState = paymentState.getCartState();
        List<PaymentMethod> methods = paymentState.getPaymentMethods();

        giftCardToggle.setVisibility(PaymentHelper.getGiftCards(methods).isEmpty() ? View.GONE : View.VISIBLE);
        giftCardToggle.setChecked(!PaymentHelper.getGiftCards(cartState.getSelectedMethods()).isEmpty());
        PaymentMethod account = PaymentHelper.getAccountMethod(methods);
        accountCreditToggle.setVisibility(account != null && account.getBalance() != null
                && account.getBalance().signum() > 0 ? View.VISIBLE : View.GONE);
        accountCreditToggle.setChecked(PaymentHelper.getAccountMethod(cartState.getSelectedMethods()) != null);
        if (account != null && account.getBalance() != null) {
            accountCreditToggle.setText(getString(R.string.checkout_apply_account_credit) + " ("
                    + PaymentHelper.getCurrencyFormat().format(account.getBalance()) + ")");
        }

        BigDecimal dueForCard = PaymentHelper.getAmountDueForCreditCard(cartState);
        if (cardAdapter == null) {
            cardAdapter = new CreditCardSelectionAdapter(paymentState, dueForCard, this);
            cardsView.setAdapter(cardAdapter);
        } else {
            cardAdapter.setState(paymentState);
            cardAdapter.setAmount(dueForCard);
            cardAdapter.notifyDataSetChanged();
        }
        checkoutMessageView.setVisibility(View.GONE);
        updatePlaceOrder();
    }

    private void onGiftCardToggled(View view) {
        PaymentHelper.toggleGiftCards(paymentState.getPaymentMethods(), paymentState.getCartState());
        showPayments();
    }

    private void onAccountCreditToggled(View view) {
        PaymentHelper.toggleAccountCredit(paymentState.getPaymentMethods(), paymentState.getCartState());
        showPayments();
    }

    @Override
    public void onCheckedChanged(boolean isChecked, PaymentMethod method) {
        updatePlaceOrder();
    }

    private void onAddCardClicked(View view) {
        startActivityForResult(AddPaymentCardActivity.createIntent(this, paymentState.getPaymentConfiguration(), true),
                REQUEST_ADD_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CARD && resultCode == Activity.RESULT_OK) {
            addedCard = data == null ? null
                    : AuthUtils.deserialize(data.getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
            // The new card is to pay: the card chosen before is let go.
            for (PaymentMethod method : paymentState.getCartState().getSelectedMethods()) {
                if (method.isCreditCard()) {
                    paymentState.getCartState().deselectMethod(method);
                }
            }
            dialogHelper.showProgress();
            presenter.requestPaymentConfiguration();
        }
    }

    // Checkout

    private void updatePlaceOrder() {
        placeOrderButton.setEnabled(cart != null && paymentState.getPaymentConfiguration() != null && !checkingOut);
    }

    private void onPlaceOrderClicked(View view) {
        CartPaymentState cartState = paymentState.getCartState();
        CartPackage contractPackage = PaymentHelper.getContractPackage(cart);
        if (contractPackage != null && contractPackage.getContractPaymentMethod() == null) {
            // The autopay payments are charged to the card paying today.
            for (PaymentMethod method : cartState.getSelectedMethods()) {
                if (method.isCreditCard()) {
                    contractPackage.setContractPaymentMethod(method);
                }
            }
        }

        int status = PaymentHelper.computeCartStatus(cartState, contractPackage, cart);
        if (status != 0) {
            showCheckoutMessage(statusMessage(status));
            return;
        }
        checkingOut = true;
        updatePlaceOrder();
        checkoutMessageView.setVisibility(View.GONE);
        dialogHelper.showProgress();
        presenter.checkoutCart(cart, cartState.getPaymentAmounts());
    }

    private String statusMessage(int status) {
        switch (status) {
            case 1:
                return PaymentHelper.getAmountOwedMessage(this, paymentState.getCartState(),
                        R.plurals.checkout_amount_owed);
            case 2:
                return getString(R.string.checkout_overpaid);
            case 3:
                return getString(R.string.checkout_insufficient_balance);
            case 5:
                return getString(R.string.checkout_rewards_minimum);
            case 6:
                return getString(R.string.checkout_contract_payment_required);
            default:
                return getString(R.string.checkout_select_payment);
        }
    }

    @Override
    public void onCheckoutDone() {
        dialogHelper.hideProgress();
        checkingOut = false;
        Intent intent = new Intent(this, MainNavigationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainNavigationActivity.EXTRA_RESULT_CODE, RESULT_CHECKOUT_SUCCESS);
        // A purchase for a booking goes back to that booking; otherwise the shop shows the success.
        if (classTypeObject == null && appointment == null && classSchedule == null) {
            intent.putExtra(ActivityNavigator.EXTRA_FRAGMENT, PosCategoriesFragment.class.getName());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onCheckoutFailed(Exception e) {
        dialogHelper.hideProgress();
        checkingOut = false;
        showCheckoutMessage(getString(R.string.checkout_failed));
        updatePlaceOrder();
        presenter.loadCart();
    }

    private void showCheckoutMessage(String message) {
        checkoutMessageView.setText(message);
        checkoutMessageView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
