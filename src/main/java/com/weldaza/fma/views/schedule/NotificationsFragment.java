package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.server.api.requests.MessagesRequest;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.util.NotificationRegistrar;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.pos.adapters.NotificationListAdapter;
import com.weldaza.hardcorepilates.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import app.logging.AppLog;

/**
 * Lists messages one page at a time. Every resume reloads from page 0, and onPause throws away the
 * adapter, page and total, so nothing carries over between visits.
 */
public class NotificationsFragment extends BaseListFragment {
	private int page;
	private boolean loadingMore;
	private AppSession session;
	private MessagesRequest request;
	// Counts the device token lookups; only the latest one, if no pause came after it, sends its request.
	private int tokenLookups;

	protected SwipeRefreshLayout refreshLayout;
	private int totalCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = getApp().getSession();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
			R.layout.fragment_notifications, container,
			false);

		Contact contact = null;

		if (session != null && session.getGym() != null)
			contact = session.getGym().getContact();

		if (contact != null)
			getActivity().setTitle(contact.getTitle());

		initViews(view);

		TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(
			null,
			new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
				.colorRes(R.color.menuPrimaryText)
				.sizeDp(150),
			null, null
		);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Always a first load, because onPause has cleared the adapter and the paging counters.
		loadMessages(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Drops any pending request or token lookup before the list and counters below are reset to
		// an empty first page.
		if (request != null) {
			request.cancel();
			request = null;
		}
		tokenLookups++;

		refreshLayout.setRefreshing(false);
		getDialogHelper().hideProgress();

		// With totalCount at 0, the scroll listener cannot start paging until a response sets a
		// new total.
		setListAdapter(null);
		page = 0;
		totalCount = 0;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}

	private void initViews(View v) {
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
		refreshLayout.setOnRefreshListener(() -> reloadFromStart());

		ListView listView = v.findViewById(android.R.id.list);
		final View footer = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_loading, listView, false);
		listView.addFooterView(footer, null, false);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {

				// Load the next page once 70% of the loaded items have been scrolled past
				if (((firstVisibleItem + visibleItemCount >= (int) (totalItemCount * .7)) && (totalItemCount > 0)) &&
					!refreshLayout.isRefreshing()) {
					// Example: with 20 rows loaded, the threshold is (int)(20 * .7) = 14.
					// loadingMore stops repeated onScroll calls from starting the same page twice,
					// and totalCount from the last response stops paging once every message is
					// loaded. The footer row is not a message.
					if (!loadingMore && totalItemCount - listView.getFooterViewsCount() < totalCount) {
						footer.setVisibility(View.VISIBLE);

						loadingMore = true;
						loadNextPage();
					} else {
						footer.setVisibility(View.GONE);
					}
				} else {
					footer.setVisibility(View.GONE);
				}

			}
		});
	}

	private void reloadFromStart() {
		loadMessages(true);
	}

	protected void loadNextPage() {
		// The page number is raised before the request is built, and requestMessages reads it when
		// the token arrives.
		page++;
		loadMessages(false);
	}

	protected void loadMessages(boolean firstLoad) {
		// Dropping the adapter makes onMessagesLoaded build a new list instead of appending to the
		// old one; a next page still on its way is dropped with it.
		if (firstLoad) {
			if (request != null) {
				request.cancel();
			}
			setListAdapter(null);
			page = 0;
			loadingMore = false;
		}

		// The progress dialog is shown only when neither the swipe indicator nor the paging footer
		// is already showing progress.
		if (!refreshLayout.isRefreshing() && !loadingMore) {
			getDialogHelper().showProgress();
		}

		// The messages request needs the device token, so it is sent only from the success
		// callback of the Firebase instance id lookup; a failed lookup ends as a failed request.
		final int lookup = ++tokenLookups;
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnSuccessListener(instanceIdResult -> { if (lookup == tokenLookups) onDeviceTokenReceived(instanceIdResult); })
			.addOnFailureListener(e -> { if (lookup == tokenLookups) onMessagesError(new VolleyError(e)); });
	}

	private void onDeviceTokenReceived(InstanceIdResult instanceIdResult) {
		String deviceToken = instanceIdResult.getToken();

		AppLog.debug("Device Token Id %1$s", deviceToken);

		requestMessages(deviceToken);
	}

	private void requestMessages(String deviceToken) {

		String userId = session.getUserId();

		request = new MessagesRequest(userId, deviceToken, page, response -> onMessagesLoaded(response), error -> onMessagesError(error));
		request.execute();

	}

	/**
	 * Loading messages counts as reading them. System notifications and the unread flag are
	 * cleared, then the host activity refreshes its count and menu.
	 */
	private void onMessagesLoaded(GetAndroidMessagesResponse response){
		if (getActivity() != null)
			NotificationRegistrar.clearNotifications(getActivity());

        NotificationRegistrar.setHasUnreadMessages(false);

		loadingMore = false;
		totalCount = response.getTotal();
		// A null adapter means this is the first page. Later pages are appended to the existing
		// adapter.
		if (this.getListAdapter() == null) {

			NotificationListAdapter adapter = new NotificationListAdapter(getActivity(), response.getMessages());
			setListAdapter(adapter);

		} else
			((NotificationListAdapter) getListAdapter()).addAll(response.getMessages());
		getDialogHelper().hideProgress();

		// The fragment may be detached when the response arrives. The cast assumes the host is
		// MainNavigationActivity.
		if (getActivity() != null) {
			((MainNavigationActivity) getActivity()).refreshUnreadCount();
			((MainNavigationActivity) getActivity()).updateMenu();
		}

		refreshLayout.setRefreshing(false);
	}

	private void onMessagesError(VolleyError error){
		// A failed next page is asked for again at the next scroll.
		if (loadingMore)
			page--;
		loadingMore = false;
		getDialogHelper().hideProgress();
		getDialogHelper().showError(error);
		refreshLayout.setRefreshing(false);
	}
}
