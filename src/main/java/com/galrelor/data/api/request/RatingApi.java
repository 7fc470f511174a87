package com.galrelor.data.api.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.converters.ApiUrls;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.Rating;
import com.galrelor.domain.UserRelationToReview;
import com.galrelor.domain.apiModels.VisitReview;

/**
 * Provides access to the rating API endpoints: fetching ratings, posting reviews, rating actions and flags,
 * and deleting ratings.
 */
public class RatingApi {

	/**
	 * All calls go through sendRequest or sendRequestWithBody. They therefore get the bearer
	 * header and wait while a token refresh runs.
	 */
	private ApiRequestManager apiClient;
	private Context appContext = Application.getAppContext();

	public RatingApi(ApiRequestManager client) {
		this.apiClient = client;
	}

	/**
	 * Fetches a full rating using the id of the rating provided, then passes the result to the given
	 * Response.Listener.
	 */
	public void fetchRatingFor(Rating rating, Response.Listener<Rating> listener, Response.ErrorListener errorListener) {
        // Only the id of the given rating is used. Its other fields are ignored.
        fetchRating(rating.getId(), listener, errorListener);
	}

	public void fetchRating(long ratingId, Response.Listener<Rating> listener, Response.ErrorListener errorListener) {
		apiClient.sendRequest(Request.Method.GET, ApiUrls.getRatingUrl(ratingId), Rating.class,
                ApiUrls.getApiHeaders(), listener, errorListener);
	}

	/**
	 * Submits a new VisitReview provided as a body to the endpoint within this API.
	 *
	 * @param review Must not be null.
	 */
	public void postVisitReview(@NonNull VisitReview review, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
		// Void.class means no body from the response is handed to the listener as data.
		apiClient.sendRequestWithBody(Request.Method.POST,
                ApiUrls.getVisitReviewUrl(),
                Void.class,
                ApiUrls.getApiHeaders(),
                review,
                listener,
                errorListener);
	}

	/**
	 * Submits an action to the endpoint within this API.
	 *
	 * @param rating rating that is having its action updated
	 * @param listener callback that is called on successful completion
	 * @param errorListener callback that is called on request failure
	 */
	public void postRatingAction(@NonNull Rating rating, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
		// The body is non-null, so buildRequest serialises it and the POST carries a body.
		apiClient.sendRequestWithBody(Request.Method.POST,
				ApiUrls.getRatingActionUrl(rating.getId()),
				Void.class,
				ApiUrls.getApiHeaders(),
				"",
				listener,
				errorListener);
	}

    /**
     * Submits a flag action to the endpoint within this API.
     *
     * @param rating rating that is having its flags updated
     * @param listener callback that is called on successful completion
     * @param errorListener callback that is called on request failure
     */
    public void postRatingFlag(@NonNull Rating rating, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        apiClient.sendRequestWithBody(Request.Method.POST,
                ApiUrls.getRatingFlagUrl(rating.getId()),
                Void.class,
                ApiUrls.getApiHeaders(),
                "",
                listener,
                errorListener);
    }

	/**
	 * Deletes a rating given its id
	 *
	 * @param ratingId id of the rating to delete
	 * @param listener callback that is called on successful completion
	 * @param errorListener callback that is called on request failure
	 */
	public void deleteRating(long ratingId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
		apiClient.sendRequest(Request.Method.DELETE,
				ApiUrls.getDeleteRatingUrl(ratingId),
				Void.class,
				ApiUrls.getApiHeaders(),
				listener,
				errorListener);
	}

	/**
	 * Fetches a user-specific representation of a particular rating, using the id from the given rating.
	 */
	public void fetchUserRelationToRating(@NonNull Rating rating, Response.Listener<UserRelationToReview> listener, Response.ErrorListener errorListener) {
		apiClient.sendRequest(Request.Method.GET, ApiUrls.getUserRelationToRatingUrl(rating.getId()),
				UserRelationToReview.class, ApiUrls.getApiHeaders(), listener, errorListener);
	}

	/**
	 * Fetches all ratings this user has submitted.
	 */
	public void fetchMyRatings(Response.Listener<Rating[]> listener, Response.ErrorListener errorListener) {
		// Without a session user, id 0 goes into the URL and the request is still sent.
		int userId = SessionManager.getUser() != null ? SessionManager.getUser().getId() : 0;
		apiClient.sendRequest(Request.Method.GET, ApiUrls.getUserRatingsUrl(userId),
				Rating[].class, ApiUrls.getApiHeaders(), listener, errorListener);
	}

	/**
	 * Fetches all ratings submitted for a given date
	 */
	public void fetchRatingsByDate(int month, int day, int year, Response.Listener<Rating[]> listener, Response.ErrorListener errorListener) {
		// Month, day and year are passed on in this order, unchanged and unchecked.
		apiClient.sendRequest(Request.Method.GET, ApiUrls.getRatingsByDateUrl(month, day, year),
				Rating[].class, ApiUrls.getApiHeaders(), listener, errorListener);
	}


}
