/*
 * Lists a user's stored payment methods (gift cards, account credit, and credit or exchange cards)
 * followed by one final add-card row. setMethods drops methods that classify as 0 and orders the
 * rest by their type code. getItemViewType maps a position to a type, with the position equal to
 * the list size reserved for the trailing row, and onCreateViewHolder builds the matching holder.
 * Card rows report clicks to the DeleteListener; the trailing row reports to the
 * PaymentCardListener.
 */
package com.weldaza.fma.views.pos.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.util.DrawableTinter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.converters.PaymentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentViewHolder> {

	public interface PaymentCardListener {
		void onAddCard();

		void onInfo();
	}

	public interface DeleteListener {
		void onDeleteClicked(PaymentMethod method);
	}

	private static final int TYPE_GIFT_CARD = 1;
	private static final int TYPE_ACCOUNT_CREDIT = 2;
	private static final int TYPE_CREDIT_CARD = 3;
	/**
	 * The list is sorted by these values, so gift cards come first, then account credit, then
	 * cards; classifyMethod returns 0 for anything else.
	 */
	private static final int TYPE_INFO = 4;

	private final DeleteListener deleteListener;
	private final PaymentCardListener rowListener;
	private ArrayList<PaymentMethod> paymentMethods;

	public PaymentMethodAdapter(PaymentConfiguration configuration, DeleteListener onDeleteListener, PaymentCardListener cardListener) {
		setMethods(configuration.getPaymentMethods());
		this.deleteListener = onDeleteListener;
		this.rowListener = cardListener;
	}

	public void removeMethod(PaymentMethod method) {
		// The index is taken before removal because removing the method shifts later positions.
		int position = paymentMethods.indexOf(method);
		paymentMethods.remove(method);
		notifyItemRemoved(position);
	}

	@Override
	public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == TYPE_CREDIT_CARD) {
			return new CreditCardViewHolder(inflater.inflate(R.layout.view_available_credit_card, parent, false), deleteListener);
		} else if (viewType == TYPE_GIFT_CARD) {
			return new HeaderViewHolder(inflater.inflate(R.layout.view_simple_header_subtext, parent, false));
		} else if (viewType == TYPE_ACCOUNT_CREDIT) {
			return new HeaderViewHolder(inflater.inflate(R.layout.view_simple_header_subtext, parent, false));
		} else {
			// Reached only by TYPE_INFO, since the stored list holds only types 1 to 3.
			return new AddCardViewHolder(inflater.inflate(R.layout.view_add_card_list_row, parent, false), rowListener);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The extra position one past the list is the add-card row.
		if (position == paymentMethods.size()) {
			return TYPE_INFO;
		}

		return classifyMethod(paymentMethods.get(position));
	}

	private int classifyMethod(PaymentMethod method) {
		// Checks run in order, so a method flagged as both gift card and account is treated as a
		// gift card.
		if (method.isGiftCard()) {
			return TYPE_GIFT_CARD;
		} else if (method.isAccount()) {
			return TYPE_ACCOUNT_CREDIT;
		} else if (method.isCreditCard() || method.isExchangeCard()) {
			return TYPE_CREDIT_CARD;
		}

		return 0;
	}

	@Override
	public void onBindViewHolder(PaymentViewHolder holder, int position) {
		// The trailing row is bound with null; AddCardViewHolder does not read the method.
		holder.bind(position >= paymentMethods.size() ? null : paymentMethods.get(position));
	}

	@Override
	public int getItemCount() {
		// The extra row means an empty method list still shows one add-card row.
		return paymentMethods.size() + 1;
	}

	/**
	 * Builds a new filtered list and does not notify the adapter itself.
	 */
	public void setMethods(List<PaymentMethod> methods) {
		ArrayList<PaymentMethod> methodsWithValue = new ArrayList<>();
		for (PaymentMethod method : methods) {
			if (classifyMethod(method) > 0) {
				methodsWithValue.add(method);
			}
		}

		// Collections.sort is stable, so methods of the same type keep their input order.
		// Subtracting type codes cannot overflow because they range from 1 to 3.
		Collections.sort(methodsWithValue, (method1, method2) -> compareMethods(method1, method2));

		this.paymentMethods = methodsWithValue;
	}

	private int compareMethods(PaymentMethod method1, PaymentMethod method2) {
		return classifyMethod(method1) - classifyMethod(method2);
	}

	abstract static class PaymentViewHolder extends RecyclerView.ViewHolder {
		final View rootView;

		PaymentViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
		}

		abstract View bind(PaymentMethod method);
	}

	private static class HeaderViewHolder extends PaymentViewHolder {
		private final TextView headerView;
		private final TextView subtextView;

		HeaderViewHolder(View itemView) {
			super(itemView);
			headerView = itemView.findViewById(R.id.header);
			subtextView = itemView.findViewById(R.id.subtext);
		}

		@Override
		View bind(PaymentMethod method) {
			if (method.isGiftCard()) {
				headerView.setText(rootView.getContext().getString(R.string.gift_card_label_with_number, method.getExternalId()));
			} else if (method.isAccount()) {
				headerView.setText(rootView.getContext().getString(R.string.account_credit_label));
			}

			// The balance line is set for both gift cards and account credit using the shared
			// currency format.
			subtextView.setText(rootView.getContext().getString(R.string.balance, PaymentHelper.getCurrencyFormat().format(method.getBalance())));
			return rootView;
		}
	}

	private static class CreditCardViewHolder extends PaymentViewHolder {
		private final TextView cardNumberView;
		private final ImageView cardIconView;
		private final View expiredView;
		private DeleteListener listener;

		CreditCardViewHolder(View itemView) {
			super(itemView);
			cardNumberView = itemView.findViewById(R.id.cc_number);
			cardIconView = itemView.findViewById(R.id.cc_icon);
			expiredView = itemView.findViewById(R.id.text_expired);
		}

		CreditCardViewHolder(View itemView, DeleteListener listener) {
			this(itemView);
			this.listener = listener;
		}

		@Override
		View bind(PaymentMethod method) {
			cardNumberView.setText(method.getCardLastFour());
			cardIconView.setImageDrawable(PaymentHelper.getDefaultCardDrawable(PaymentHelper.getCardTypeId(method), cardIconView.getContext()));
			expiredView.setVisibility(method.isExpired() ? View.VISIBLE : View.GONE);
			// A click on the whole row triggers the delete callback; it is set on every bind so
			// the callback captures the method now shown.
			rootView.setOnClickListener(v -> handleDelete(method, v));
			return rootView;
		}

		private void handleDelete(PaymentMethod method, View v) {
			if (listener != null) {
				listener.onDeleteClicked(method);
			}
		}
	}

	private static class AddCardViewHolder extends PaymentViewHolder {
		private final ImageView infoIcon;
		private PaymentCardListener cardListener;

		AddCardViewHolder(View itemView) {
			super(itemView);
			infoIcon = itemView.findViewById(R.id.info_icon);
			// The info icon is tinted once, when the holder is created.
			infoIcon.setImageDrawable(DrawableTinter.tint(itemView.getContext(), R.drawable.ic_mb_info_24dp_green, R.color.primaryAction));
		}

		AddCardViewHolder(View itemView, PaymentCardListener listener) {
			this(itemView);
			cardListener = listener;
		}

		@Override
		View bind(PaymentMethod method) {
			rootView.setOnClickListener(v -> onAddCardClicked(v));
			infoIcon.setOnClickListener(v -> onInfoClicked(v));
			return rootView;
		}

		private void onAddCardClicked(View v) {
			if (cardListener != null) {
				cardListener.onAddCard();
			}
		}

		private void onInfoClicked(View v) {
			if (cardListener != null) {
				cardListener.onInfo();
			}
		}

	}
}
