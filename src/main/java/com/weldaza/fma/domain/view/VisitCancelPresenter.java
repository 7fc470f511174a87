package com.weldaza.fma.domain.view;

import com.android.volley.VolleyError;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.VisitCancelStatus;
import com.galrelor.domain.apiModels.VisitCancelModel;

/**
 * ViewDomain object handling the logic and requests for canceling a visit.
 */
public class VisitCancelPresenter extends BaseViewDomain {
	/**
	 * Interface for receiving the callbacks from for a VisitCancelPresenter.
	 * 
	 */
	public interface VisitCancelListener {		
		public void onCancelStatusLoaded(VisitCancelModel visitCancelModel);
		public void onCancelError(Exception exception);
	}
	
	private ApiJsonRequest<VisitCancelModel> visitCancelRequest;
	private boolean inProgress = false;
	
	private VisitCancelListener listener;
	
	public VisitCancelListener getListener() {
		return listener;
	}

	public void setListener(VisitCancelListener listener) {
		this.listener = listener;
	}
	
	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	/**
	 * Method to request the cancel status of a visit given its id and its site id.
	 */
	public void loadCancelStatus(final long visitId, final int siteId) {
		// Only one cancel request is kept; a new call cancels the pending one first.
		if (visitCancelRequest != null) visitCancelRequest.cancel();

		// A visitId of 0 sends no request and clears inProgress, as any pending request was
		// cancelled above; the listener gets a model marked cancellable instead.
		if (visitId == 0) {
			setInProgress(false);

			if (getListener() != null) {
				// create a VisitCancelModel model object with the isCancellable
				// flag spoofed to true
				VisitCancelModel visitCancelModel = new VisitCancelModel();
				visitCancelModel.isCancellable = VisitCancelStatus.CANCELLABLE.ordinal();
				getListener().onCancelStatusLoaded(visitCancelModel);
			}
			
		} else {
			// the status comes from the API
			setInProgress(true);

			// The API takes the site id as a string.
			String siteIdString = String.valueOf(siteId);
			visitCancelRequest = ApiRequestManager
	               .getInstance()
	               .getVisitCancelRequests()
	               .getCancelStatus(siteIdString, visitId,
	            		   cancelModel -> onCancelSucceeded(cancelModel), 
	            		   error -> onCancelFailed(error));
		}
	}
	
	// callbacks

	private void onCancelSucceeded(final VisitCancelModel visitCancelModel) {
		setInProgress(false);
		
		if (getListener() != null) {
			getListener().onCancelStatusLoaded(visitCancelModel);
		}
	}
	
	private void onCancelFailed(final VolleyError error) {
		setInProgress(false);
		
		if (getListener() != null) {
			getListener().onCancelError(error);
		}
	}
	
	@Override
	public void cancelRequests() {
		super.cancelRequests();
		if (visitCancelRequest != null) {
			visitCancelRequest.cancel();
			setInProgress(false);
			visitCancelRequest = null;
		}
		// The listener is cleared as well, so callbacks after this call reach no one until
		// setListener is called again.
		listener = null;
	}
}
