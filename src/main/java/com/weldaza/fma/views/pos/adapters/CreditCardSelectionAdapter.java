/*
 * Lists the credit-card payment methods from a PaymentState as radio-button rows for choosing the
 * card that pays the cart amount. setState filters and sorts the methods and restores a card
 * already selected in the cart state. A row's check change goes through the CardCheckedListener
 * lambda into applySelection, which updates the shared CartPaymentState, refreshes the affected
 * rows and then tells the outside SelectionListener. Each bind reads the assigned amount back from
 * the cart state, so a row shows as checked exactly when the cart state returns a non-null amount
 * for its method.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldaza.fma.util.CartPaymentState;
import com.weldaza.fma.util.PaymentState;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.converters.PaymentHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public class CreditCardSelectionAdapter extends RecyclerView.Adapter<CreditCardSelectionAdapter.CreditCardRowViewHolder>{

	public interface SelectionListener {
		void onCheckedChanged(boolean isChecked, PaymentMethod method);
	}

	private PaymentConfiguration configuration;
	private PaymentMethod selectedMethod;
	private List<PaymentMethod> methods;
	private BigDecimal amount;
	private CartPaymentState selectionHelper;
	/**
	 * Index into the sorted methods list of the checked row, or NO_POSITION. It lets the
	 * previously checked row be refreshed when another one is chosen.
	 */
	private int selectedPosition;
	private CreditCardRowViewHolder.CardCheckedListener selectionListener;

	public CreditCardSelectionAdapter(PaymentState paymentState, BigDecimal totalAmount, SelectionListener listener) {
		this.amount = totalAmount;
		selectedPosition = RecyclerView.NO_POSITION;
		setState(paymentState);
		// Wraps the caller's listener so adapter and cart state are updated before the caller
		// hears of the change.
		selectionListener = (paymentMethod, position, isChecked) -> applySelection(listener, paymentMethod, position, isChecked);
	}

	private void applySelection(SelectionListener listener, PaymentMethod paymentMethod, int position, boolean isChecked) {
		if (isChecked) {
			selectedMethod = paymentMethod;
			// A null total is assigned as zero rather than passed to the cart state.
			BigDecimal amountToAssign = amount;
			if (amountToAssign == null) {
				amountToAssign = BigDecimal.ZERO;
			}
			selectionHelper.selectMethod(selectedMethod, amountToAssign);
			// The old row is refreshed first so it rebinds from the cart state; the new position
			// is stored only afterwards.
			if (selectedPosition >= 0) {
				notifyItemChanged(selectedPosition);
			}
			selectedPosition = position;
			notifyItemChanged(selectedPosition);
		} else {
			// Unchecking clears both the field and the cart assignment, and leaves no row recorded
			// as selected.
			selectedMethod = null;
			selectionHelper.deselectMethod(paymentMethod);
			notifyItemChanged(position);
			selectedPosition = RecyclerView.NO_POSITION;
		}

		listener.onCheckedChanged(isChecked, paymentMethod);
	}

	public void setState(PaymentState state) {
		selectionHelper = state.getCartState();
		configuration = state.getPaymentConfiguration();
		// Only methods of type "CreditCard" are kept, sorted by the configuration's priority
		// comparator, so every position refers to this sorted list.
		this.methods = PaymentHelper.getMethodsByType(state.getPaymentMethods(), "CreditCard");
		Collections.sort(methods, PaymentHelper.priorityComparator(state.getPaymentConfiguration()));

		List<PaymentMethod> cartMethods = PaymentHelper.getMethodsByType(state.getCartState().getSelectedMethods(), "CreditCard");
		if (!cartMethods.isEmpty()) {
			// Only the first cart credit card is restored. If it is not in the list, indexOf gives
			// -1, which equals NO_POSITION, so applySelection's >= 0 check skips refreshing it.
			selectedPosition = methods.indexOf(cartMethods.get(0));
			selectedMethod = cartMethods.get(0);
		}
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
		// The new total reaches the cart state only on the next check; the refresh rebinds the
		// checked row from the amount the cart state already holds.
		notifyItemChanged(selectedPosition);
	}

	@Override
	public CreditCardRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new CreditCardRowViewHolder(inflater.inflate(R.layout.view_select_cc_row, parent, false));
	}

	@Override
	public void onBindViewHolder(CreditCardRowViewHolder holder, int position) {
		PaymentMethod method = methods.get(position);
		// A non-null amount from the cart state marks the row as checked; the status comes from
		// the payment configuration for this user.
		holder.bind(method, selectionHelper.getAmountForMethod(method),
				PaymentHelper.getMethodStatusForUser(configuration, method), selectionListener);
	}

	@Override
	public int getItemCount() {
		return methods.size();
	}

	public static class CreditCardRowViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Static and shared by all holders, and fetched again in every constructor.
		 */
		static NumberFormat currencyFormat = PaymentHelper.getCurrencyFormat();

		TextView cardLabel;
		TextView amountView;
		RadioButton radioButton;
		private final View expiredView;

		public CreditCardRowViewHolder(View view) {
			super(view);
			currencyFormat = PaymentHelper.getCurrencyFormat();
			radioButton = (RadioButton) view.findViewById(R.id.radiobutton);
			cardLabel = (TextView) view.findViewById(R.id.text_credit_card);
			amountView = (TextView) view.findViewById(R.id.text_card_amount);
			expiredView = view.findViewById(R.id.text_expired);
		}

		private void bind(PaymentMethod method, BigDecimal amountApplied, int status, CardCheckedListener cardListener) {
			// A status of 0 enables the row; any other value disables the radio button and removes
			// the row's click handler.
			boolean canAssign = status == 0;
			updateEnabled(canAssign);

			bindCheckState(amountApplied != null, status, method, amountApplied, cardListener);

			updateCardLabel(method, canAssign);

			expiredView.setVisibility(method.isExpired() ? View.VISIBLE : View.GONE);
		}

		private void updateEnabled(boolean enabled) {
			radioButton.setEnabled(enabled);
			this.itemView.setEnabled(enabled);

			// An enabled row toggles its radio button when clicked, which fires the check
			// listener. RadioButton.toggle does nothing when the button is already checked, so
			// clicking a checked row never unchecks it.
			this.itemView.setOnClickListener(!enabled ? null : (view) -> onRowClicked(view));
		}

		private void onRowClicked(View view) {
			radioButton.toggle();
		}

		private void bindCheckState(boolean isChecked, int status, PaymentMethod method, BigDecimal amount, CardCheckedListener cardListener) {
			// The listener is detached before setChecked so that binding does not fire callbacks
			// and re-enter applySelection; it is attached again afterwards.
			radioButton.setOnCheckedChangeListener(null);
			radioButton.setChecked(isChecked);
			radioButton.setOnCheckedChangeListener(
					(compoundButton, checked) -> handleCheckChanged(status, amount, cardListener, method, compoundButton, checked));
			updateAmountText(isChecked, status, amount);
		}

		private void handleCheckChanged(int status, BigDecimal amount, CardCheckedListener cardListener, PaymentMethod method,
										CompoundButton compoundButton, boolean isChecked) {
			updateAmountText(isChecked, status, amount);
			if (cardListener != null) {
				// The position is taken at event time so the adapter refreshes the row's current
				// index.
				cardListener.onCheckedChanged(method, getAdapterPosition(), isChecked);
			}
		}

		private void updateAmountText(boolean isChecked, int status, BigDecimal amount) {
			Context context = amountView.getContext();
			// Status 3 replaces the amount with the not-accepted message in the smaller subtext
			// font, and that message stays visible even when the row is unchecked.
			int messageId = status == 3 ? R.string.pos_card_not_accepted : 0;
			int textSize = context.getResources().getDimensionPixelSize(messageId != 0 ? R.dimen.subtext_font_size : R.dimen.header_font_size);
			amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			if (messageId != 0) {
				amountView.setText(context.getString(messageId));
			} else if (amount != null) {
				amountView.setText(currencyFormat.format(amount));
			} else {
				amountView.setText("");
			}

			// Otherwise the amount shows only while the row is checked.
			amountView.setVisibility(isChecked || messageId != 0 ? View.VISIBLE : View.GONE);
		}

		private void updateCardLabel(PaymentMethod method, boolean canAssign) {
			Drawable drawable = PaymentHelper.getCardDrawable(PaymentHelper.getCardTypeId(method), cardLabel.getContext(), !canAssign, false);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(cardLabel, drawable, null, null, null);
			String text = cardLabel.getContext().getString(R.string.pos_card_format, method.getCardLastFour());
			cardLabel.setText(text);
		}

		public interface CardCheckedListener {
			void onCheckedChanged(PaymentMethod method, int position, boolean isChecked);
		}
	}

}
